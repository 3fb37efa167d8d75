/*
 * Builds notifications on one fixed channel, named after the app, and posts them through the
 * system NotificationManager under the caller's id.
 */
package com.elnetec.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elnetec.R;

/**
 * Posts and clears the calling app's notifications.
 */
public class NotifiManager {
	private static final String CHANNEL_ID = "cn.tallk.notice";

	/** Posts a notification under id; a tap starts the intent. */
	public static void show(Context context, Intent intent, String title, String text, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		// Channels exist only from API 26 on. Creating one that already exists leaves its settings
		// as they are, so repeating this on every show changes nothing else.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The id doubles as the request code, so each id keeps its own PendingIntent and
		// FLAG_UPDATE_CURRENT replaces that intent's extras on reuse. FLAG_IMMUTABLE is required
		// from API 31.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true)
				.setContentIntent(pi);
		// Posting again with the same id replaces the earlier notification instead of adding
		// another.
		nm.notify(id, builder.build());
	}

	public static void cancelAll(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
