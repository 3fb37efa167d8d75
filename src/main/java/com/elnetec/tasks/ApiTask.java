/*
 * Wraps AsyncTask so subclasses only write call. doInBackground runs call and parks any exception
 * in error, and onPostExecute then chooses onTaskFailed or onTaskCompleted from that field. post
 * is the shared HTTP path: it combines a base URL, read once from assets and cached for the
 * process, with the session token, and maps status codes to ApiException or IOException.
 */
package com.elnetec.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elnetec.api.error.ApiException;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base of the chat app's backend tasks. A subclass implements {@link #call} (run off the main
 * thread) and usually talks to the REST backend through {@link #post}; the callback hears
 * onTaskStarted before the call and onTaskCompleted or onTaskFailed after it, on the main thread.
 *
 * HTTP conventions (the backend and every task follow them):
 * - the base URL is the setting {@code api_base_url} of the asset config.properties, ending in '/';
 *   an endpoint path such as "auth/login" is appended to it;
 * - every request is a POST with a JSON object body (Content-Type application/json, UTF-8); when
 *   the session holds a token it is sent as {@code Authorization: Bearer <token>};
 * - a 2xx reply is a JSON object, the result; lists are carried inside it (e.g. {"items": [...]});
 * - any other status carries {"code": int, "message": "..."} and becomes an ApiException with
 *   that code and message.
 */
public abstract class ApiTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    public static final String CONFIG_ASSET = "config.properties";
    public static final String BASE_URL_KEY = "api_base_url";
    /**
     * Timeouts in milliseconds: ten seconds to connect and thirty to read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Cached after the first successful getBaseUrl for the life of the process, so edits to the
     * asset are seen only after a restart. Guarded by the class lock that getBaseUrl holds.
     */
    private static String baseUrl;

    protected final Context context;
    protected final TaskCallback<Result> callback;
    /**
     * Set only on the background thread and read in onPostExecute; null means call returned
     * normally.
     */
    private Exception error;

    @SuppressWarnings("unchecked")
    public ApiTask(Context context, TaskCallback callback) {
        // The application context is kept so a task that outlives its activity does not hold the
        // activity; the given context is the fallback when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /**
     * The work of the task, run off the main thread. An exception thrown here is handed to
     * onTaskFailed.
     */
    protected abstract Result call(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return call(params);
        } catch (Exception e) {
            error = e;
            // Returning null here is why onPostExecute checks error rather than the result: a
            // successful call may also return null, as LogoutTask does.
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onTaskStarted(this);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Without a callback, the result and any error are dropped; getError still reports the
        // error.
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onTaskFailed(this, error);
        } else {
            callback.onTaskCompleted(this, result);
        }
    }

    /** The exception the last run raised, or null. */
    public Exception getError() {
        return error;
    }

    public Context getContext() {
        return context;
    }

    /** The backend base URL from the app setting {@code api_base_url} (assets/config.properties). */
    public static synchronized String getBaseUrl(Context context) throws IOException {
        // A failed load leaves baseUrl null, so the next call tries again.
        if (baseUrl == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                properties.load(in);
            }
            String url = properties.getProperty(BASE_URL_KEY);
            if (TextUtils.isEmpty(url)) {
                throw new IOException(BASE_URL_KEY + " is not set in " + CONFIG_ASSET);
            }
            // Trims spaces and adds a trailing slash when missing, so a setting ending in v1
            // becomes v1/ and an endpoint path can be appended directly.
            baseUrl = url.trim().endsWith("/") ? url.trim() : url.trim() + "/";
        }
        return baseUrl;
    }

    /**
     * POSTs the JSON body to the endpoint path and returns the JSON reply. An error reply becomes
     * an ApiException with the server's code and message; a transport failure an IOException.
     */
    protected JSONObject post(String path, JSONObject body) throws IOException, ApiException {
        // A leading slash is stripped, so /auth/login and auth/login give the same URL against the
        // slash-ended base.
        URL url = new URL(getBaseUrl(context) + (path.startsWith("/") ? path.substring(1) : path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The token is read from SessionManager on every request, so the header follows
            // sign-in and sign-out without rebuilding tasks. It is separate from the body token
            // that some tasks add.
            String token = SessionManager.getInstance(context).getToken();
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body is sent as {}, so the server always receives a JSON object.
            byte[] payload = (body != null ? body : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, lower ones from the input
            // stream. The error stream may be null, which counts as an empty reply.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readFully(in);
            JSONObject reply;
            try {
                // An empty reply becomes an empty object, so a 2xx reply with no body returns {}
                // and callers' opt lookups see absent keys.
                reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                // Unparseable text is reported as IOException whatever the status, before any
                // ApiException is built.
                throw new IOException("Malformed reply from " + url + " (HTTP " + status + ")", e);
            }
            if (status < 200 || status >= 300) {
                // The server's code and message take precedence; a 404 with an empty body becomes
                // ApiException 404 with the message HTTP 404. A 3xx status also ends up here.
                throw new ApiException(reply.optInt("code", status),
                        reply.optString("message", "HTTP " + status));
            }
            return reply;
        } finally {
            // Runs on every path, including thrown errors, so each request releases its
            // connection.
            connection.disconnect();
        }
    }

    /**
     * Reads to end of stream in 4 KB chunks, closes the stream and decodes the bytes as UTF-8.
     */
    private static String readFully(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
