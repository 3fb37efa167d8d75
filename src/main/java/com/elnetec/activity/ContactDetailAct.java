/*
 * Shows a contact's phone numbers as call rows, with its avatar and an edit button; for one
 * built-in contact it shows web links instead. init builds everything from the field cd and may
 * run repeatedly. The receiver registered in onCreate reloads cd from ContactUtil on each
 * "com.wjt.contact.update" broadcast and calls init again. UserData.refreshContactDetail holds the
 * id of the contact sent to the editor and is reset to -1 after a refresh and on destroy.
 */
package com.elnetec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.ContactUtil;

import java.util.List;

public class ContactDetailAct extends BaseActivity implements
		View.OnClickListener {

	LinearLayout linContactDetail;
	ContactData cd;
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.wjt.contact.update")) {
				List<ContactData> contactList = ContactUtil.getInstance()
						.getList();
				for (ContactData data : contactList) {
					// Contacts are matched by contact_id. If the contact is no longer in the list,
					// cd keeps its old data and the page is rebuilt from that.
					if (data.contact_id == cd.contact_id) {
						cd = data;
						break;
					}
				}
				init();
				UserData.getInstance().refreshContactDetail = -1;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_detail);
		setCustomTitle(getActivityTitleId(), true);
		linContactDetail = (LinearLayout) findViewById(R.id.linContactDetail);
		cd = (ContactData) getIntent().getSerializableExtra("contactData");
		init();
		IntentFilter it = new IntentFilter("com.wjt.contact.update");
		registerReceiver(receiver, it);
	}

	private void init() {
		int height = (int) getResources().getDimension(R.dimen.listHeight);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		((TextView) findViewById(R.id.tvDetailName)).setText(cd.name);
		// Clearing first stops a rerun of init from appending a second copy of every row.
		linContactDetail.removeAllViews();
		for (final PhoneData p : cd.phones) {
			View v = LayoutInflater.from(this).inflate(
					R.layout.contact_detail_item, null);
			// Each row gets the fixed listHeight. Its label is TYPE_STRING indexed by p.type, so a
			// type outside that array throws.
			v.setLayoutParams(lp);
			((TextView) v.findViewById(R.id.tvcontactDetaillable))
					.setText(PhoneData.TYPE_STRING[p.type]);
			TextView tvphone = (TextView) v
					.findViewById(R.id.tvcontactDetailPhone);
			TextView tvarea = (TextView) v
					.findViewById(R.id.tvcontactDetailArea);
			TextView tvrecom = (TextView) v.findViewById(R.id.tv_invite);
			tvphone.setText(p.getDisplayPhone());
			tvarea.setText(p.getArea());
			// The number may take the full window width minus two row heights, which leaves that
			// room for the rest of the row.
			tvphone.setMaxWidth(Tools.getWindowsWidth(1.0) - height * 2);
			View item = v.findViewById(R.id.callItem);
			item.setTag(p);
			item.setOnClickListener(this);
			linContactDetail.addView(v);
			// The invite link shows only when the number is not yet invited and its tone equals 1.
			// Its click passes that number to InviteActivity.
			tvrecom.setVisibility(!p.isInvite && p.tone == 1 ? View.VISIBLE
					: View.GONE);
			tvrecom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactDetailAct.this,
							InviteActivity.class);
					intent.putExtra("phone", p.getPhone());
					gotoActivity(intent);
				}
			});
		}
		Bitmap bm = cd.getHeadImage();
		if (bm != null) {
			Bitmap roundBMap = Tools.toRoundBitmap(bm);
			ImageView img = (ImageView) findViewById(R.id.head_image);
			img.setImageBitmap(roundBMap);
		} else {
			ImageView img = (ImageView) findViewById(R.id.head_image);
			img.setImageResource(R.drawable.ic_contact_head);
		}
		
		// built-in service contacts cannot be edited
		if ("YDDXDK".equals(cd.PY) || "58资讯".equals(cd.name)) {
			findViewById(R.id.iv_edit).setVisibility(View.GONE);
		} else {
			findViewById(R.id.iv_edit).setOnClickListener(this);
		}
		// For this contact the container linc is hidden and the llyt_zixun panel is shown. Each of
		// its three links opens WebViewActivity through setUrlIntent with a title and a URL
		// constant.
		if ("58资讯".equals(cd.name)) {
			findViewById(R.id.linc).setVisibility(View.GONE);
			findViewById(R.id.llyt_zixun).setVisibility(View.VISIBLE);
			int[] ids = new int[] { R.id.llyt_zhaopin, R.id.llyt_zufang, R.id.llyt_jiazheng };
			for (int id : ids) {
				findViewById(id).setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callItem:
			String phone = ((PhoneData) v.getTag()).getPhone();
			this.callPhone(phone);
			break;
		case R.id.iv_edit:
			Tools.editContact(this, cd.contact_id);
			// The id stays set until the update receiver or onDestroy resets it to -1.
			UserData.getInstance().refreshContactDetail = cd.contact_id;
			break;
		case R.id.llyt_zhaopin:
			setUrlIntent("58招聘", URL_ZHAOPIN);
			break;
		case R.id.llyt_zufang:
			setUrlIntent("58租房", URL_ZUFANG);
			break;
		case R.id.llyt_jiazheng:
			setUrlIntent("58家政", URL_JIAZHENG);
			break;
		}
	}
	
	private void setUrlIntent(String title, String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is removed here, so it does not outlive the
		// activity.
		unregisterReceiver(receiver);
		UserData.getInstance().refreshContactDetail = -1;
	}

	@Override
	public int getActivityTitleId() {
		return R.string.contactdetailtl;
	}
}
