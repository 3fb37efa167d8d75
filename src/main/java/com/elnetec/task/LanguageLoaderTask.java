/*
 * Posts one string as "user", empty when none or null is passed, and copies every key of the
 * reply's "settings" object into a map from code to name.
 */
package com.elnetec.task;

import android.content.Context;

import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the language names the app shows for language codes (e.g. "fr" -> "French"). Parameter:
 * the caller's user id, token or language code, sent along as "user". The result maps each
 * supported language code to its name.
 */
public class LanguageLoaderTask extends ApiTask<String, Map<String, String>> {

    public LanguageLoaderTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Map<String, String> call(String... params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user", params.length > 0 && params[0] != null ? params[0] : "");
        // getJSONObject throws when "settings" is missing, so call() fails instead of returning an
        // empty map.
        JSONObject settings = post("languages/settings", body).getJSONObject("settings");
        // A HashMap, so the codes come back in no set order.
        Map<String, String> result = new HashMap<>();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String code = keys.next();
            result.put(code, settings.getString(code));
        }
        return result;
    }
}
