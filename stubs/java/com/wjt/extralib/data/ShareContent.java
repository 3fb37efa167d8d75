// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.data.ShareContent (not
// served here): the share text the account server suggests.
package com.wjt.extralib.data;

public class ShareContent {
	private final String content;

	public ShareContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
