// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.data.ShareStatus (not
// served here): the account server's answer to a reported share.
package com.wjt.extralib.data;

public class ShareStatus {
	private final String msg;

	public ShareStatus(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
