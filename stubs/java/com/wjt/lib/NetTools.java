// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.NetTools (not served here):
// sends an action with its parameters to the vendor's account server. Here every request is answered
// by the in-memory AccountServer in this folder; nothing goes over the network.
package com.wjt.lib;

import android.content.ContentValues;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetTools {

	private static NetTools instance;
	private static String baseUrl;
	private static String invite;
	private static String version;

	private String kcid;
	private String pwd;

	/** Whether the last request was answered with result 0. */
	public boolean lastResultSuccess;
	/** The result code of the last request as text, "404" when there was no answer. */
	public String lastResultCode;

	public static void init(String baseUrl, String invite, String version) {
		NetTools.baseUrl = baseUrl;
		NetTools.invite = invite;
		NetTools.version = version;
	}

	public static synchronized NetTools getInstance() {
		if (instance == null) {
			instance = new NetTools();
		}
		return instance;
	}

	public void setAccount(String kcid, String pwd) {
		this.kcid = kcid;
		this.pwd = pwd;
	}

	public JSONObject requestAction(String action) {
		return requestAction(action, null);
	}

	/** Returns the server's answer, or null when there is none. */
	public JSONObject requestAction(String action, ContentValues params) {
		Map<String, String> p = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.valueSet()) {
				p.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		JSONObject json = AccountServer.request(action, kcid, pwd, p, version);
		int result = json == null ? 404 : json.optInt("result", 404);
		lastResultSuccess = result == 0;
		lastResultCode = String.valueOf(result);
		return json;
	}

	/** Reads the body of a URL; null for an empty or unreadable URL. */
	public static byte[] httpGetter(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
