/*
 * Runs the server request and the downloads on a new thread, while getBitmap, getKeys and getLink
 * serve the UI thread. Both sides lock the instance around keys, links and bitmaps. Files are
 * named from the set name and the key's hash, so images survive restarts and are downloaded only
 * when no file exists yet.
 */
package com.elnetec.helper;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a set of server images (icons or ads) named by key. updateADS asks the server with the
 * action (param "type" = the set's name) for a "list" of {key, url, link}, downloads the images it
 * has not cached yet into the app's files, and then sends message 3 to the handler.
 * getBitmap(key) answers from memory or from the file cache.
 */
public class UpdateADS {
	private static final String THIS_FILE = "UpdateADS";
	public static final int MSG_LOADED = 3;

	private final Context context;
	private final String action;
	private final Handler handler;
	private final String name;
	/**
	 * Holds images decoded by getBitmap; updateADS never clears it.
	 */
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private final List<String> keys = new ArrayList<String>();
	private final Map<String, String> links = new HashMap<String, String>();

	public UpdateADS(Context context, String action, Handler handler, String name) {
		this.context = context.getApplicationContext();
		this.action = action;
		this.handler = handler;
		this.name = name;
	}

	public void updateADS() {
		new Thread(THIS_FILE) {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					values.put("type", name);
					JSONObject json = NetTools.getInstance().requestAction(action, values);
					// Any failure or a non-zero result leaves keys, links and the handler
					// untouched.
					if (json == null || json.optInt("result", -1) != 0) {
						return;
					}
					JSONArray list = json.optJSONArray("list");
					if (list == null) {
						return;
					}
					// The old keys are cleared in one locked step and the new ones are added one
					// at a time, so a reader during the loop may see a partial list.
					synchronized (UpdateADS.this) {
						keys.clear();
						links.clear();
					}
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						String key = item.getString("key");
						synchronized (UpdateADS.this) {
							keys.add(key);
							links.put(key, item.optString("link", null));
						}
						File file = cacheFile(key);
						// An existing file is never downloaded again, even when the server gives a
						// new url for the same key.
						if (!file.exists()) {
							byte[] data = NetTools.httpGetter(item.optString("url"));
							// The bytes are written only if they decode as a bitmap. A failed or
							// non-image reply therefore leaves no file, and getBitmap keeps
							// returning null for that key although it is listed.
							if (data != null && BitmapFactory.decodeByteArray(data, 0, data.length) != null) {
								FileOutputStream out = new FileOutputStream(file);
								out.write(data);
								out.close();
							}
						}
					}
					handler.sendEmptyMessage(MSG_LOADED);
				} catch (Exception e) {
					Log.e(THIS_FILE, "updateADS " + action + ": " + e);
				}
			}
		}.start();
	}

	private File cacheFile(String key) {
		// Example: name "icons" and key "a", whose hashCode is 97 or hex 61, give
		// ads_icons_61.img.
		return new File(context.getFilesDir(), "ads_" + name + "_" + Integer.toHexString(key.hashCode()) + ".img");
	}

	/** The image of the key, or null while it is not loaded. */
	public synchronized Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = bitmaps.get(key);
		if (bitmap == null) {
			File file = cacheFile(key);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					bitmaps.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	/** The keys of the last answer, in the server's order. */
	public synchronized List<String> getKeys() {
		return new ArrayList<String>(keys);
	}

	/** Where the image of the key leads (a screen name or an http address), or null. */
	public synchronized String getLink(String key) {
		return links.get(key);
	}
}
