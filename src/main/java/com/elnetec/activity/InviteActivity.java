/*
 * Lists the device's contacts as checkable rows and runs in one of two modes set by the "isinvite"
 * extra, which defaults to true. In invite mode, any number of rows can be checked. Each change
 * rebuilds invitelist through addInvite, which also updates the count label. Tapping that label
 * opens an editable message dialog, and confirming calls inviteAction. inviteAction posts the
 * numbers to the server and, on success, texts each number. In pick mode, only one row stays
 * marked through adapter.picked, and tapping the label returns that row's phone and name to the
 * caller. The AlphaView letter bar jumps the list to the first row for a letter using
 * alphaIndexer, which onCreate fills alongside data.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.AlphaView;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.ContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener{
	private MyAdapter adapter;
	/**
	 * Maps a contact's alpha key to the position in data of that key's first row; only the first
	 * row seen for each key is stored.
	 */
	HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/**
	 * One row per listed phone number, not per contact, so a contact can fill several rows.
	 */
	List<ContactData> data = new ArrayList<ContactData>();
	/**
	 * Numbers of the checked rows in list order, rebuilt in full by each addInvite call.
	 */
	private List<String> invitelist;
	private TextView countTextView;
	private EditText msgEditText;
    private ListView listView;
    private boolean isinvite;
    private View layinvite;
    private AlphaView.OnAlphaChangedListener rulerListener = new AlphaView.OnAlphaChangedListener() {
		@Override
		public void onTextChanged(char c) {
			if (adapter != null) {
				String tx = c + "";
				// getAlphaIndexed returns -1 when no row has that letter, and the list is then
				// left where it is.
				int position = adapter.getAlphaIndexed(tx);
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		}

		@Override
		public void onSearchPressed() {
		}

		@Override
		public void onActionChanged(boolean pressed) {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_invite);
		// When false, the screen is in pick mode: the invite layout is hidden and the count label
		// becomes the confirm button.
		isinvite = getIntent().getBooleanExtra("isinvite", true);
		setCustomTitle(getActivityTitleId(), true);
		layinvite=findViewById(R.id.rlyt_invite);
		countTextView=(TextView)findViewById(R.id.tv_invitecount);
		if(!isinvite){
			layinvite.setVisibility(View.GONE);
			countTextView.setText(R.string.comm_ok);
		}
		listView = (ListView) findViewById(R.id.all_contact_list);
		adapter=new MyAdapter();
		listView.setAdapter(adapter);
		AlphaView rulerView = (AlphaView) findViewById(R.id.aazz);
		rulerView.setOnRulerChangedListener(rulerListener);
		countTextView.setOnClickListener(this);
		findViewById(R.id.tv_inviterank).setOnClickListener(this);
		String phone=getIntent().getStringExtra("phone");
		List<ContactData> tmp = ContactUtil.getInstance().getList();
		int index=0;
		int selection=0;
		for (ContactData contactData : tmp) {
			for (PhoneData pd : contactData.phones) {
				// Only numbers whose tone is 1 become rows. index is the row position data.add
				// just used plus one, so alphaIndexer records it before the increment. For
				// example, contact A with two such numbers and then contact B give A→0 and B→2.
				if (pd.getTone() == 1) {
					String key = contactData.alpha;
					if (!alphaIndexer.containsKey(key))
						alphaIndexer.put(key, index);
					ContactData cd=new ContactData();
					cd.name=contactData.name;
					cd.phone=pd.getPhone();
					data.add(cd);
					index++;
					// When the caller passes a "phone" extra, the row with that exact number
					// starts marked and becomes adapter.picked. selection equals that row's
					// position at this point, because it is incremented for every added row.
					if(phone!=null)
						if(cd.phone.equals(phone)){
							cd.recommend=true;
							adapter.picked=cd;
							listView.setSelection(selection);
							adapter.notifyDataSetChanged();
							addInvite(data);
						}
					selection++;
				}
			}
		}
	}
	class MyAdapter extends BaseAdapter{
		/**
		 * Unmarks every row and redraws, but leaves invitelist and the count label as they are, so
		 * callers must reset the layout themselves.
		 */
		public void clear(){
			for(ContactData cd:data)
				cd.recommend=false;
			notifyDataSetChanged();
		}
		public int getAlphaIndexed(String alpha) {
			int position = -1;
			if (alphaIndexer != null && alphaIndexer.containsKey(alpha)) {
				position = alphaIndexer.get(alpha);
			}
			return position;
		}
		/**
		 * Invite-mode handler; it reads the row from the tag that getView sets, then rebuilds
		 * invitelist from all rows.
		 */
		CompoundButton.OnCheckedChangeListener cblistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				ContactData contact = (ContactData) buttonView.getTag();
				contact.recommend = isChecked;
				adapter.notifyDataSetChanged();
				addInvite(data);
			}
		};
		/**
		 * Pick-mode selection; before a new row is stored, the previous row's flag is cleared so
		 * that at most one row stays marked.
		 */
		ContactData picked;
		/**
		 * Pick-mode handler for taps on the checkbox itself; the row click path in itemclicklis
		 * repeats the same steps.
		 */
		View.OnClickListener listener= new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(picked!=null)
					picked.recommend=false;
				CheckBox c=(CheckBox)v;
				ContactData cd=(ContactData) v.getTag();
				cd.recommend=c.isChecked();
				picked=cd;
				adapter.notifyDataSetChanged();
			}
		};
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ContactData getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = LayoutInflater.from(InviteActivity.this).inflate(R.layout.list_item_invite, null);
				holder = new ViewHolder();
				holder.nameTextView = (TextView) v.findViewById(R.id.tv_name);
				holder.phoneTextView = (TextView) v.findViewById(R.id.tv_phone);
				holder.chooseCheckBox = (CheckBox) v.findViewById(R.id.cb_contact);
				// Listeners are chosen once per inflated view by mode, and recycled views keep
				// them across rebinding.
				if(isinvite)
					holder.chooseCheckBox.setOnCheckedChangeListener(cblistener);
				else
					holder.chooseCheckBox.setOnClickListener(listener);
				v.setOnClickListener(itemclicklis);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			ContactData data = getItem(position);
			// The tag is set before setChecked because setChecked can fire cblistener. The
			// listener must then write to the row being bound and not to the row this view showed
			// before.
			holder.chooseCheckBox.setTag(data);
			holder.nameTextView.setText(data.name);
			holder.phoneTextView.setText(data.phone);
			// The selector drawable follows the mode: a checkbox look when inviting, a radio look
			// when picking.
			holder.chooseCheckBox.setButtonDrawable(isinvite?R.drawable.checkbox_selector:R.drawable.sl_radiobutton);
			holder.chooseCheckBox.setChecked(data.recommend);
			return v;
		}
		
		class ViewHolder {
			TextView nameTextView;
			TextView phoneTextView;
			CheckBox chooseCheckBox;
		}
	}
	/**
	 * A tap on the row body toggles its checkbox. In invite mode, setChecked fires cblistener,
	 * which does the bookkeeping. In pick mode, setChecked does not fire the checkbox's
	 * OnClickListener, so the same steps are done here.
	 */
	View.OnClickListener itemclicklis=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(isinvite){
			CheckBox cb=(CheckBox)view.findViewById(R.id.cb_contact);
			cb.setChecked(!cb.isChecked());
			}else{
				if(adapter.picked!=null)
					adapter.picked.recommend=false;
				CheckBox c=(CheckBox)view.findViewById(R.id.cb_contact);
				c.setChecked(!c.isChecked());
				ContactData cd=(ContactData) c.getTag();
				cd.recommend=c.isChecked();
				adapter.picked=cd;
				adapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_invitecount:
			if(isinvite){
				// addInvite empties the label when nothing is checked, so an empty label opens no
				// dialog.
				if(countTextView.length()>0){
				BaseDialog dialog = new BaseDialog(this);
				dialog.setTitle("邀请好友赚话费");
				dialog.setmidconView(R.layout.dialog_edittext);
				msgEditText = (EditText)dialog.findViewById(R.id.et_msg);
				// Prefills the message with a resource string followed by the user's kcid; the
				// user may edit it before sending.
				msgEditText.setText(sForR(R.string.recomdingMSG)+UserData.getInstance().kcid);
				dialog.setCancelButton(R.string.comm_cancel);
				dialog.setOtherButtons(new String[]{"马上邀请"});
				dialog.setListener(new BaseDialog.ActionListener() {
					
					@Override
					public void onClick(BaseDialog dialog, int buttonIndex) {
						// Only button index 1 starts the invite; any other index just closes the
						// dialog.
						if (buttonIndex == 1) {
							inviteAction();
						}
					}
				});
				dialog.show();
				}
			}else if(adapter.picked!=null){
				// Returns the picked row's "phone" and "name" with result code 0. Nothing happens
				// until a row has been picked.
				Intent intent=new Intent(this, FamilyPhoneActivity.class);
				intent.putExtra("phone", adapter.picked.phone);
				intent.putExtra("name",adapter.picked.name);
				setResult(0, intent);
				finish();
				}
			break;
		case R.id.tv_inviterank:
			gotoActivity(InviteRankActivity.class);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Shows a progress dialog and runs the server call through AsyncHttp. The request is made in
	 * doInBackground, and the reply is handled in onPostExecute.
	 */
	private void inviteAction() {
		showProgressDialog("", "正在连接服务器...", true, false);
		createUEvent("invite","normal");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues parms = new ContentValues();
				String inv=invitelist.toString();
				// Turns the list's text form into a comma list: ["138", "139"] prints as "[138,
				// 139]", the brackets are stripped, and the spaces are removed, giving "138,139".
				inv=inv.substring(1, inv.length()-1).replaceAll(" ", "");
				parms.put("invitee", inv);
				JSONObject jsonObject = NetTools.getInstance().requestAction("Invite_Notice", parms);
				return jsonObject;
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject jsonObject = (JSONObject) result;
				String resultString = null;
				boolean isPass = false;
				try {
					// The reason is read before the result check, so a non-zero result shows the
					// server's reason. Any exception replaces it with a generic busy message.
					resultString = Tools.getJsonReason(jsonObject);
					if (jsonObject != null && jsonObject.getInt("result") == 0) {
						commitUEvent(jsonObject.getInt("result")+"");
						// SMS messages are sent only after the server returns result 0.
						sendInviteMessage();
						isPass = true;
						showsuccess();
					}
				} catch (Exception e) {
					resultString = "系统繁忙(886), 请稍后再试!";
				}
				if (!isPass) {
					commitUEvent("faild");
					showDialog(R.string.comm_pro, resultString);
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}
	/**
	 * Button 1 switches to the main contacts tab; any other button unchecks all rows and shows the
	 * invite layout again.
	 */
	void showsuccess(){
		BaseDialog dialog = new BaseDialog(this);
		dialog.setMessage("邀请短信发送成功，好友注册成功或充值成功后，您将获赠相应话费。");
		dialog.setCancelButton(R.string.comm_know);
		dialog.setOtherButtons(new String[]{"告诉好友"});
		dialog.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				if (buttonIndex == 1) {
					slideToMainTab(InviteActivity.this, "ContactsActivity");
				} else {
					adapter.clear();
					layinvite.setVisibility(View.VISIBLE);
				}
			}
		});
		dialog.show();
	}
	private void sendInviteMessage() {
		try {
			SmsManager sm = SmsManager.getDefault();
			String msg=msgEditText.getText().toString();
			// Appends a link ending in the user's kcid unless the message already contains it.
			String s="http://wap.invite.example/a"+UserData.getInstance().kcid;
			if(!msg.contains(s))
				msg+=s;
			// All spaces are removed before divideMessage splits the text into SMS-sized parts.
			// The same parts then go to each number. An exception stops the loop and is only
			// printed, so numbers after the failing one get nothing.
			ArrayList<String> msgs = sm.divideMessage(msg.replaceAll(" ", ""));
			for(String s1:invitelist)
				sm.sendMultipartTextMessage(s1, null, msgs,null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void addInvite(List<ContactData> list) {
		invitelist = new ArrayList<String>();
		for(ContactData cd:list)
			if (cd.recommend)
				invitelist.add(cd.phone);
		
		// With nothing checked, the label is cleared and the invite layout is shown. Otherwise the
		// layout is hidden and the label shows the formatted count as HTML.
		if (invitelist.size() == 0) {
			countTextView.setText("");
			layinvite.setVisibility(View.VISIBLE);
		}else{
			layinvite.setVisibility(View.GONE);
			countTextView.setText(Html.fromHtml(String.format(getResources().getString(R.string.invite_count),invitelist.size())));
		}
	}
	@Override
	public int getActivityTitleId() {
		return R.string.invite_title;
	}

}
