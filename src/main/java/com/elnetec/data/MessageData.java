/*
 * Holds one message-centre entry or pop-up notice as a Serializable bag of public fields. The
 * four-argument constructor fills the fields a locally created notice needs and stamps it with the
 * current time; the no-argument one leaves every field at its default for code that sets fields
 * directly.
 */
package com.elnetec.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of the message centre or one notice to pop up. category groups messages in the
 * centre; action is the simple name of the screen (in com.elnetec.activity) the message leads to;
 * data3 is the one-line summary shown in lists.
 */
public class MessageData implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public String kcid;
	public String category;
	public String type;
	public String title;
	public String content;
	public String action;
	public String data3;
	public long time;
	public boolean read;

	public MessageData() {
	}

	public MessageData(String category, String title, String content, String action) {
		this.category = category;
		this.title = title;
		this.content = content;
		this.action = action;
		// The list summary starts out as the full content, so a notice built here shows its whole
		// text in lists until data3 is set otherwise.
		this.data3 = content;
		this.time = System.currentTimeMillis();
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}

	public String getData3() {
		return data3;
	}

	public String getTimeString() {
		// Gives month-day and 24-hour hour:minute, without the year, in the device's default time
		// zone; Locale.CHINA only fixes the symbols used, not the zone.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}
}
