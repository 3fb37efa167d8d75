/*
 * Loads phone contacts on a background thread once READ_CONTACTS is granted, shows them under
 * letter sections, and narrows the list on every change of the search text. Next opens
 * ChooseLanguageActivity with request 1000, first loading contacts, languages and language names
 * when the language list is empty. The chosen language's code goes to SmsInviteTask, and its
 * result becomes the body of one SMS intent addressed to every number currently listed. contacts
 * keeps the full list while contactAdapter holds the filtered one, and both adapters are rebuilt
 * rather than updated on each filter.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.f.ContactItem;
import com.elnetec.model.Language;
import com.elnetec.f.SectionIndexer;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactLoaderTask;
import com.elnetec.task.LanguageLoaderTask;
import com.elnetec.h.SmsInviteTask;
import com.elnetec.i.a.ContactListAdapter;
import com.elnetec.i.a.SectionHeaderAdapter;
import com.elnetec.utils.JidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Lists contacts whose numbers are not in ElneTecApplication.accountCache.keySet() and filters them by the search text.
 * It then texts an invite to the listed numbers in the language picked on ChooseLanguageActivity.
 */
public class InviteActivity extends BaseActivity implements ContactListAdapter.ContactSelectListener, TaskCallback {

	private ContactListAdapter contactAdapter;
	private SectionHeaderAdapter sectionAdapter;
	/**
	 * Full list from the last load, which the search filter reads from; loadData replaces it with
	 * an empty list before querying.
	 */
	private ArrayList<ContactItem> contacts;
	private View progressBar;
	private ListView contactList;
	private EditText searchBox;
	/**
	 * Groups by the uppercased first character of the normalized name, so "anna" falls under "A"
	 * and "9Lives" under "#".
	 */
	private SectionIndexer<ContactItem> sectionIndexer = new SectionIndexer<ContactItem>() {
		@Override
		public String getSectionName(ContactItem contactItem) {
            char initial = JidUtils.normalizeName(contactItem.getName()).substring(0, 1).toUpperCase().charAt(0);
            if (initial >= 'A' && initial <= 'Z') {
				return String.valueOf(initial);
			}
			return "#";
		}
	};

	/**
	 * Query contact list
	 */
	private ArrayList<ContactItem> queryContacts() {
		ArrayList<ContactItem> items = new ArrayList<>();
		ContentResolver cr = getContentResolver();
		// Only contacts that have a phone number, ordered by display name ascending.
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		int counter = 0;
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String name = cursor.getString(1);

			// One query per contact for all its numbers, so a contact with two unregistered
			// numbers produces two items.
			Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[]{id}, null);
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(0);
				if (isRegisteredNumber(phoneNumber)) continue;
				char initial = JidUtils.normalizeName(name).substring(0, 1).toUpperCase().charAt(0);
				if (initial >= 'A' && initial <= 'Z') {
					items.add(new ContactItem(id, name, phoneNumber));
				} else {
					// Names that do not start with A–Z are inserted at a rising index, keeping
					// them in query order ahead of all letter names. For "1x", "Anna", "2y": "1x"
					// goes to 0, "Anna" is appended, "2y" goes to 1, giving [1x, 2y, Anna], which
					// matches the "#" section coming first.
					items.add(counter++, new ContactItem(id, name, phoneNumber));
				}
			}
			phoneCursor.close();
		}
		cursor.close();
		return items;
	}

	private void filterContacts(String word) {
		// Typing before the first load finishes changes nothing, since the adapter does not exist
		// yet.
		if (contactAdapter == null) return;
		if (word.length() == 0) {
			contactAdapter = new ContactListAdapter(this, contacts, this);
			contactAdapter.updateItems(contactAdapter.getItems());
			sectionAdapter = new SectionHeaderAdapter(this, contactAdapter, R.layout.item_invite_section, R.id.tv_section_header, sectionIndexer);
			contactList.setAdapter(sectionAdapter);
		} else {
			List<ContactItem> temp = new ArrayList<>();
			for (ContactItem contactItem : contacts) {
				// Matches names case-insensitively, and phones either as stored or with spaces
				// removed. For example, "5550100" matches "+1 555 0100" only through the
				// space-free form.
				if (contactItem.getName().toLowerCase().contains(word.toLowerCase())
						|| contactItem.getPhone().contains(word)
						|| contactItem.getPhone().replaceAll(" ", "").contains(word)
                        || JidUtils.normalizeName(contactItem.getName()).toLowerCase().contains(word.toLowerCase())) {
					temp.add(contactItem);
				}
			}

			contactAdapter = new ContactListAdapter(this, temp, this);
			contactAdapter.updateItems(contactAdapter.getItems());
			sectionAdapter = new SectionHeaderAdapter(this, contactAdapter, R.layout.item_invite_section, R.id.tv_section_header, sectionIndexer);
			contactList.setAdapter(sectionAdapter);
		}
	}

	private boolean isRegisteredNumber(String phone) {
		// Linear scan of every cached account; PhoneNumberUtils.compare lets numbers match despite
		// formatting differences.
		for (String userId : ElneTecApplication.accountCache.keySet()) {
			// Entries in accountCache.keySet() carry no leading "+", so one is added before comparing. For example,
			// "441234" is compared as "+441234".
			if (PhoneNumberUtils.compare(this, phone, "+" + userId)) {
				return true;
			}
		}
		return false;
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty list ends the click here, so neither the loaders nor the chooser start.
			if (contactAdapter == null || contactAdapter.getItems().size() <= 0) return;
			// If ElneTecApplication.languages is empty, ContactLoaderTask fills phoneContacts and languages, then
			// LanguageLoaderTask fills settings. Only after that does onTaskCompleted open the language
			// chooser.
			if (ElneTecApplication.languages.size() == 0) {
				// Load the missing data first
				new ContactLoaderTask(InviteActivity.this, InviteActivity.this).execute();
			} else {
				Intent i = new Intent(InviteActivity.this, ChooseLanguageActivity.class);
				i.putExtra("title", getString(R.string.txt_choose_language_for_invite));
				// Request code 1000 is handled in onActivityResult, which starts the invite.
				startActivityForResult(i, 1000);
			}
		}
	};

	/**
	 * Setup views
	 */
	public void setupViews() {
		setToolbarTitle(R.string.action_invite);
		setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setRightButton(R.string.txt_next, nextClickListener);
		progressBar = findViewById(R.id.progress_bar);
		contactList = findViewById(R.id.list_contacts);
		searchBox = findViewById(R.id.edt_search);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke rebuilds both adapters from the full list.
				filterContacts(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_invite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				// The chooser returns a Language under "selected_item"; only its code is sent to
				// SmsInviteTask, whose progress and result come back through this activity's
				// TaskCallback methods.
				Language language = (Language) data.getSerializableExtra("selected_item");
				new SmsInviteTask(this, this).execute(language.getCode());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Contacts permission granted: load the contacts
					loadData();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Contacts are queried only while the list is empty and no load is running (its progress
		// bar is shown). A load that found no contacts is therefore retried on every resume.
		if ((contacts == null || contacts.size() == 0) && progressBar.getVisibility() != View.VISIBLE) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				loadData();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS}, 10);
			}
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		contacts = new ArrayList<>();
		// Search stays disabled while contacts is being replaced, and the visible progress bar
		// keeps onResume from starting a second load.
		searchBox.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Querying and adapter building run off the main thread; only the view updates are
				// posted back with runOnUiThread.
				contacts = queryContacts();
				contactAdapter = new ContactListAdapter(InviteActivity.this, contacts, InviteActivity.this);
				sectionAdapter = new SectionHeaderAdapter(InviteActivity.this, contactAdapter, R.layout.item_invite_section, R.id.tv_section_header, sectionIndexer);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						contactList.setAdapter(sectionAdapter);
						searchBox.setEnabled(true);
					}
				});
			}
		}).start();
	}

    @Override
	public void onContactChecked(ContactItem item, int position, boolean checked) {
		// The section adapter wraps contactAdapter, so notifying it redraws the checked state.
		sectionAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskStarted(ApiTask task) {
		showProgress(true);
	}

	@Override
	public void onTaskFailed(ApiTask task, Exception e) {
		showProgress(false);
		showError(e);
	}

	@Override
	public void onTaskCompleted(ApiTask task, Object data) {
		if (task instanceof SmsInviteTask) {
			showProgress(false);
			StringBuilder builder = new StringBuilder();
			for (ContactItem contact : contactAdapter.getItems()) {
				// Builds one recipient URI, so "+1 555" and "+1 777" give "smsto:+1 555,+1 777".
				builder.append(builder.length() == 0 ? "smsto:" : ",");
				builder.append(contact.getPhone());
			}
			// Start an activity to send a message to multiple phone number
			try {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(builder.toString()));
				smsIntent.putExtra("sms_body", (String)data);
				startActivity(smsIntent);
			} catch (ActivityNotFoundException e) {
				// Reached when no installed app handles the SENDTO intent.
				showMessage(R.string.msg_no_sim);
			}
		} else if(task instanceof ContactLoaderTask){
			// first replaces ElneTecApplication.phoneContacts and second replaces languages.
			Pair result = (Pair) data;
			ElneTecApplication.phoneContacts.clear();
			ElneTecApplication.phoneContacts.addAll((Collection) result.first);
			ElneTecApplication.languages.clear();
			ElneTecApplication.languages.addAll((Collection) result.second);
			// Loads language names for the current session's jid; the next branch opens the
			// chooser once that finishes.
			new LanguageLoaderTask(this, this).execute(SessionManager.getInstance(this).getJid());
		}else if(task instanceof LanguageLoaderTask){
            // putAll merges the names into the existing map rather than replacing it.
            ElneTecApplication.languageNames.putAll((Map) data);
            showProgress(false);
            Intent i = new Intent(InviteActivity.this, ChooseLanguageActivity.class);
            i.putExtra("title", getString(R.string.txt_choose_language_for_invite));
            startActivityForResult(i, 1000);
        }
	}
}
