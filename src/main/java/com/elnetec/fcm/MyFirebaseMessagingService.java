/*
 * Receives Firebase Cloud Messaging pushes, copies their data map into a Bundle and posts one
 * system notification per tweet or sender, whose tap starts MessageIntentService with that same
 * Bundle. Notification ids come from the static counter lastNotificationId and the static map
 * notificationIds, so a repeated tag reuses its id and replaces the earlier notification. Sound
 * depends on the session's sound setting, on whether XMPPService is running and on
 * ElneTecApplication.inBackground. On Android O and later the "com.elnetec" channel is created on
 * every call. New FCM tokens are stored in SessionManager.
 */
package com.elnetec.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.XMPPService;
import com.elnetec.session.SessionManager;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.EmojiProcessor;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The counter starts at 2, so the first id handed out is 3; being static and unsaved, it
     * starts again at 2 whenever the process restarts.
     */
    public static int lastNotificationId = 2;

    // One notification id per tweet or sender, so later messages replace the earlier notification
    public static Map<String, Integer> notificationIds = new LinkedHashMap<>();

    /**
     * Static so any Context can post; params must be non-null, a null title is passed on as is,
     * and a null body becomes empty text.
     */
    public static void showNotification(Context context, String title,
                                        String body, Bundle params, RemoteMessage remoteMessage) {
        SpannableString spannableString;
        if (body == null) {
            body = "";
        }
        spannableString = new SpannableString(body);
        try {
            // Emoji spans are sized at 12dp; any failure, even an Error, is printed and the plain
            // text is shown instead.
            EmojiProcessor.addEmojis(context, spannableString, DisplayUtils.dpToPx(context, 12), 1, DisplayUtils.dpToPx(context, 12), false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The tag is tweet_id when present, else fullname; with neither, or an empty value, no
        // notification is posted and no id is used up.
        String tag = params.getString("tweet_id");
        if (tag == null) {
            tag = params.getString("fullname");
        }
        if (TextUtils.isEmpty(tag)) return;

        // Example: the first tag "a" gets id 3 and then "b" gets 4; a later push tagged "a" reuses
        // 3, so notify replaces the first notification.
        Integer notificationId = notificationIds.get(tag);
        if (notificationId == null) {
            notificationId = ++lastNotificationId;
            notificationIds.put(tag, notificationId);
        }
        Intent launchIntent = new Intent(context, MessageIntentService.class);
        launchIntent.putExtras(params);
        // Using the notification id as the request code keeps one PendingIntent per tag, and
        // FLAG_UPDATE_CURRENT swaps in the newest params, so a tap delivers the latest push's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The resource id form: "android.resource://<package>/<id>".
        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.light_message_01);
        // This builder constructor takes no channel; on O and later the channel id is set below,
        // before build.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_large));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentText(spannableString);
        notificationBuilder.setContentIntent(pendingIntent);

        // Sound plays only when the user enabled it, the XMPP service is not running, and the app
        // is in the background (inBackground is true while the app is hidden).
        if (SessionManager.getInstance(context).isSoundEnabled() && !isServiceRunning(context, XMPPService.class) && ElneTecApplication.inBackground) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel's importance and sound govern the alert, and
        // createNotificationChannel on an existing id leaves them unchanged, so the values from
        // the first push stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The push priority picks the channel importance (a RemoteMessage priority is no importance value).
            int importance = remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH
                    ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.elnetec", context.getString(R.string.app_name), importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
            channel.setSound(defaultSoundUri, audioAttributes);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId("com.elnetec");
        }

        Notification n = notificationBuilder.build();
        try {
            // The per-tag id makes a repeat push replace its earlier notification; a thrown error
            // is printed so the push handler does not crash.
            notificationManager.notify(notificationId.intValue(), n);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as in MessageIntentService: it matches any running service by full class name.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Bundle params = new Bundle();
        // Each data entry is copied as a String extra; the Bundle becomes the tap intent's extras,
        // so keys such as tweet, sender and room_id reach MessageIntentService unchanged.
        Iterator keys = remoteMessage.getData().keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            params.putString(key, remoteMessage.getData().get(key));
        }

        // A data-only push has no notification part: it shows with no title and an empty body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        showNotification(this,
                notification != null ? notification.getTitle() : null,
                notification != null ? notification.getBody() : null,
                params, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The refreshed token is only stored in the session; nothing here sends it to a server.
        SessionManager.getInstance(this).setPushToken(token);
    }
}
