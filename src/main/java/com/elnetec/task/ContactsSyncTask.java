/*
 * Uses the application context and has no callback, so its effects are the returned list, the
 * contact cache and the roster broadcast. It collects the phone book's numbers, cut down to digits
 * and "+", into an ordered set so that each number is sent once. It then posts them and turns each
 * returned user into a Contact, caching it in ElneTecApplication.accountCache under the user-name
 * part of its JID.
 */
package com.elnetec.task;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnetec.ElneTecApplication;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;
import com.elnetec.utils.JidUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches the phone book against the backend: sends the phone book's numbers and gets back the
 * users who signed up with one of them. Those users go into the contact cache, and
 * com.elnetec.ACTION_ROSTER_UPDATED is broadcast. Needs READ_CONTACTS (nothing is sent without it).
 */
public class ContactsSyncTask extends ApiTask<Void, List<Contact>> {

    public ContactsSyncTask() {
        super(ElneTecApplication.getInstance(), null);
    }

    @Override
    protected List<Contact> call(Void... params) throws Exception {
        List<Contact> matched = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return matched;
        }
        // LinkedHashSet drops duplicates but keeps phone-book order; for example, "555 0100" and
        // "555-0100" both become "5550100" and are sent once.
        Set<String> numbers = new LinkedHashSet<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number != null) {
                    numbers.add(number.replaceAll("[^+0-9]", ""));
                }
            }
        }
        // With no numbers there is no request and no broadcast.
        if (numbers.isEmpty()) {
            return matched;
        }
        JSONObject body = new JSONObject();
        body.put("phones", new JSONArray(numbers));
        JSONArray items = post("contacts/sync", body).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            Contact contact = Contact.fromJson(items.getJSONObject(i));
            matched.add(contact);
            String key = JidUtils.getUsername(contact.getJid());
            // Existing entries win, so a contact already cached under the key is not replaced; a
            // contact whose JID gives no user name is returned but not cached.
            if (key != null && !ElneTecApplication.accountCache.containsKey(key)) {
                ElneTecApplication.accountCache.put(key, contact);
            }
        }
        // Sent even when no user matched, so listeners are told after every sync that reaches the
        // server.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elnetec.ACTION_ROSTER_UPDATED"));
        return matched;
    }
}
