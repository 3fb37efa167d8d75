/*
 * Shows each call record of one CallData entry as an inflated row, under a header whose name and
 * avatar come from a matching device contact when there is one. A tap on a row dials the number. A
 * long press deletes either that record or every record for the number through CallLogUtil. The
 * records button opens a billing page in the browser.
 */
package com.elnetec.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.MD5;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.objects.CallData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;

import java.util.ArrayList;
import java.util.List;

public class CallogDetailAct extends BaseActivity implements View.OnLongClickListener, View.OnClickListener {
	private CallData calldata;
	private LinearLayout linCallogDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_callog_detail);
		// calldata must be read before init, which iterates its recordList and reads its name and
		// phone; without this extra it stays null and init fails.
		calldata = (CallData) getIntent().getSerializableExtra("calldata");
		init();
	}

	private void init() {
		setCustomTitle(getActivityTitleId(), true);
		ImageView iv = (ImageView) findViewById(R.id.iv_bg);
		linCallogDetail = (LinearLayout) findViewById(R.id.linCallogDetail);
		for (CallData.Record p : calldata.recordList) {
			View v = LayoutInflater.from(this).inflate(R.layout.callog_detail_item, null);
			// Types outside 1 to 3 fall to the default branch and get the missed-call icon.
			int imgid = 0;
			// record type: 1 incoming, 2 outgoing, 3 missed
			switch (p.type) {
			case 2:
				imgid = R.drawable.icon_out;
				break;
			case 3:
				imgid = R.drawable.icon_mis;
				break;
			case 1:
				imgid = R.drawable.icon_in;
				break;
			default:
				imgid = R.drawable.icon_mis;
				break;
			}
			((ImageView) v.findViewById(R.id.ivCallogDetailtype)).setImageResource(imgid);
			((TextView) v.findViewById(R.id.call_log_name)).setText(calldata.name);
			((TextView) v.findViewById(R.id.call_log_phone)).setText(calldata.getDisplayPhone());
			((TextView) v.findViewById(R.id.call_log_area)).setText(calldata.getArea() != null ? calldata.getArea() : "");
			((TextView) v.findViewById(R.id.call_log_time)).setText(Tools.prettyDateFormat(p.time, true));
			View item = v.findViewById(R.id.lincallogitem);
			item.setOnLongClickListener(this);
			item.setOnClickListener(this);
			// The tag pairs the record with its own inflated row, so the long-press handler can
			// delete by _id and remove exactly that row.
			item.setTag(new Object[] { p, v });
			linCallogDetail.addView(v);
		}
		TextView nameTextView = (TextView) findViewById(R.id.tvDetailName);
		nameTextView.setText(calldata.name);
		// The header resolves in order. A matched contact comes first, and its name replaces the
		// call-log name only if it is non-empty. Next comes one fixed service number with its own
		// label and icon. Otherwise a fallback label and the default head icon are shown.
		ContactData cd = ContactUtil.getInstance().getContactData(calldata.getPhone());
		if (cd != null) {
			if (!TextUtils.isEmpty(cd.name)) {
				nameTextView.setText(cd.name);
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
		} else if ("4008109916".equals(calldata.getPhone())) {
			nameTextView.setText("易贷低息贷款");
			ImageView img = (ImageView) findViewById(R.id.head_image);
			img.setImageResource(R.drawable.contact_dk);
		} else {
			nameTextView.setText("未命名");
			ImageView img = (ImageView) findViewById(R.id.head_image);
			img.setImageResource(R.drawable.ic_contact_head);
		}
		findViewById(R.id.btn_records).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Row listeners sit on lincallogitem, so row taps reach the default branch, which dials
		// the same number.
		case R.id.linCallogDetail:
			callPhone(calldata.getPhone());
			break;
		case R.id.btn_records:
			String kc = UserData.getInstance().kcid;
			String pwd = UserData.getInstance().password;
			// sign is the MD5 of kcid followed directly by password, e.g. kcid "a1" and password
			// "p" are hashed as "a1p".
			String sign = MD5.md5(kc + pwd);
			String url = String.format("http://billing.example/mbill.php?act=bill&kc=%s&pwd=%s&sign=%s", kc, pwd, sign);
			Tools.browseWeb(this, url);
			break;
		default:
			callPhone(calldata.getPhone());
			break;
		}
	}

	@Override
	public boolean onLongClick(final View v) {
		final BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(R.string.callogtl);
		dialog.setmidconView(R.layout.dialog_listview);
		ListView lv = (ListView) dialog.findViewById(R.id.lvContent);
		final List<String> liststr = new ArrayList<String>();
		liststr.add(sForR(R.string.callog_del_one));
		liststr.add(sForR(R.string.callog_del_group));
		liststr.add(sForR(R.string.callog_calcel));
		ArrayAdapter<String> ada = new ArrayAdapter<String>(this, R.layout.layout_list_item, liststr);
		lv.setAdapter(ada);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are matched by label text, not position. A label containing del_one
				// deletes one record, and one containing del_group deletes the whole number. The
				// cancel label matches neither and only dismisses.
				String getstr = liststr.get(position);
				if (getstr.indexOf(sForR(R.string.del_one)) != -1) {
					Object[] o = (Object[]) v.getTag();
					CallLogUtil.getInstance().delelteID(((CallData.Record) o[0])._id);
					linCallogDetail.removeView((View) o[1]);
					// Once the last row is removed the activity closes instead of showing an empty
					// list.
					if (linCallogDetail.getChildCount() == 0) {
						finish();
					}
				}
				if (getstr.indexOf(sForR(R.string.del_group)) != -1) {
					CallLogUtil.getInstance().deletePhone(calldata.getPhone());
					linCallogDetail.removeAllViews();
					finish();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
		// Returning true consumes the long press, so the row's click listener does not also dial.
		return true;
	}

	@Override
	public int getActivityTitleId() {
		return R.string.callogdetailtl;
	}

}
