/*
 * A background task that reads the device phone book, fetches the language list from the backend,
 * saves that list through LanguageStore and returns both lists as a Pair. Phone contacts come
 * sorted by display name, with numbers cut down to digits and plus signs. Without the permission,
 * the contact list is empty while the languages still load. A failed request or a bad reply throws
 * out of call() after the contacts are read but before anything is stored.
 */
package com.elnetec.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.LanguageStore;
import com.elnetec.model.PhoneContact;
import com.elnetec.model.Language;
import com.elnetec.tasks.ApiTask;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the phone book's contacts (name and number; none without the READ_CONTACTS permission)
 * and the backend's list of languages with their accents, which it also stores in
 * LanguageStore. The result pairs the two lists:
 * first the phone contacts, second the languages.
 */
public class ContactLoaderTask extends ApiTask<Void, Pair<List<PhoneContact>, List<Language>>> {

    public ContactLoaderTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Pair<List<PhoneContact>, List<Language>> call(Void... params) throws Exception {
        List<PhoneContact> contacts = loadPhoneContacts();
        // getJSONArray throws when the reply lacks "items", so such a reply throws out of call()
        // instead of giving no languages.
        JSONArray items = post("languages/list", null).getJSONArray("items");
        List<Language> languages = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            languages.add(Language.fromJson(items.getJSONObject(i)));
        }
        // Saving comes only after every item has parsed, so a bad item leaves the store untouched.
        LanguageStore.get(context).saveLanguages(languages);
        return new Pair<>(contacts, languages);
    }

    private List<PhoneContact> loadPhoneContacts() {
        List<PhoneContact> contacts = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (number != null) {
                    // Keeps only digits and "+"; for example, "+1 (555) 010-0199" becomes
                    // "+15550100199".
                    contacts.add(new PhoneContact(name, number.replaceAll("[^+0-9]", "")));
                }
            }
        }
        return contacts;
    }
}
