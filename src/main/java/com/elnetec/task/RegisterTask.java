/*
 * Registers an account with one POST to auth/register, built from nine positional parameters. The
 * avatar is added as base64 only when it is an existing regular file. The reply's token is copied
 * into its user object before parsing, the same shape LoginTask handles.
 */
package com.elnetec.task;

import android.content.Context;
import android.util.Base64;

import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Contact;
import com.elnetec.tasks.ApiTask;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Creates the account of a verified phone number. Parameters, in order: avatar File (may be
 * null), phone number, first name, last name, password, language code, accent (may be empty),
 * access key (from AccessKeyTask) and device token. The avatar is sent as base64. The result is
 * the new user with its session token.
 */
public class RegisterTask extends ApiTask<Object, Contact> {

    public RegisterTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Contact call(Object... params) throws Exception {
        // The cast throws ClassCastException if the first parameter is neither a File nor null.
        // Fewer than nine parameters throw ArrayIndexOutOfBoundsException. Both reach
        // onTaskFailed.
        File avatar = (File) params[0];
        JSONObject body = new JSONObject();
        body.put("phone", text(params[1]));
        body.put("first_name", text(params[2]));
        body.put("last_name", text(params[3]));
        body.put("password", text(params[4]));
        body.put("language", text(params[5]));
        body.put("accent", text(params[6]));
        body.put("access_key", text(params[7]));
        body.put("device_token", text(params[8]));
        // A null avatar, or a path that is not an existing file, is left out of the body rather
        // than failing the task.
        if (avatar != null && avatar.isFile()) {
            body.put("avatar_data", Base64.encodeToString(readFile(avatar), Base64.NO_WRAP));
        }
        JSONObject reply = post("auth/register", body);
        JSONObject user = reply.getJSONObject("user");
        // An absent token in the reply becomes an empty string on the user object.
        user.put("token", reply.optString("token"));
        return Contact.fromJson(user);
    }

    /**
     * Null becomes an empty string; any other object is sent as its toString value.
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Loads the whole file into memory in 8 KB chunks; the stream is closed on every path.
     */
    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }
}
