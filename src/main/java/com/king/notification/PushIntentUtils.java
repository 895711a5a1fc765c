/*
 * Turns push payloads into posted notifications, and handles the payload of a notification that
 * opened the game.
 */
package com.king.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;
import com.king.diamonddiariessaga.R;
import com.king.logging.Logging;

public class PushIntentUtils {
	private static final String TAG = PushIntentUtils.class.getSimpleName();
	private static final String CHANNEL_ID = "push";
	private static final String PREFERENCES = "PushNotifications";
	private static final String PROPERTY_NEXT_ID = "nextNotifId";

	/**
	 * Copies each entry of a known type with its typed setter and stores any other non-null value
	 * as its toString. Null values are skipped, and a null source copies nothing.
	 */
	public static void copyBundleContent(BaseBundle from, BaseBundle to) {
		if (from == null)
			return;
		for (String key : from.keySet()) {
			Object value = from.get(key);
			if (value instanceof String) to.putString(key, (String) value);
			else if (value instanceof Integer) to.putInt(key, (Integer) value);
			else if (value instanceof Long) to.putLong(key, (Long) value);
			else if (value instanceof Double) to.putDouble(key, (Double) value);
			else if (value instanceof Boolean) to.putBoolean(key, (Boolean) value);
			else if (value instanceof String[]) to.putStringArray(key, (String[]) value);
			else if (value != null) to.putString(key, value.toString());
		}
	}

	/**
	 * Hands out ascending ids starting at 1 and stores the next one with a synchronous commit, so
	 * numbering continues across restarts. The class lock keeps two callers in this process from
	 * getting the same id. For example, a stored 7 returns 7 and stores 8.
	 */
	public static synchronized int getNextNotifId(Context context) {
		SharedPreferences s = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		int id = s.getInt(PROPERTY_NEXT_ID, 1);
		s.edit().putInt(PROPERTY_NEXT_ID, id + 1).commit();
		return id;
	}

	/**
	 * Posts a notification from push extras. The id extra is both the notification id and the
	 * PendingIntent request code, so a later push with the same id replaces the shown notification
	 * and updates its intent extras. A missing id becomes 0.
	 */
	public static void SendMessage(Bundle extras, Context context) {
		int id = extras.getInt(NotificationSchedulerKeys.KEY_ID.toString());
		String text = extras.getString("message", "");
		// A missing message gives empty text, and a missing title falls back to the app name,
		// which on API 26 and later also names the channel.
		String title = extras.getString("title", context.getString(R.string.app_name));

		// The launch intent carries every push extra, so handlePush can read the id when the
		// notification opens the game.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open.putExtras(extras);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a channel is required, and creating it again with the same id is allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent).setAutoCancel(true);
		manager.notify(id, builder.build());
		// The id stays cached as shown until handlePush removes it.
		NotificationCache.add(id);
		Logging.logInfo(TAG, "Posted notification " + id);
	}

	/**
	 * Ignores intents without the id extra. Otherwise it drops the id from the cache and cancels
	 * that notification.
	 */
	public static void handlePush(Intent intent) {
		String key = NotificationSchedulerKeys.KEY_ID.toString();
		if (intent == null || !intent.hasExtra(key))
			return;
		int id = intent.getIntExtra(key, 0);
		Logging.logInfo(TAG, "Opened from notification " + id + ": " + intent.getStringExtra("message"));
		NotificationCache.remove(id);
		// This needs ActivityHelper to hold an activity, which MainActivity sets at the start of
		// onCreate.
		Context context = ActivityHelper.getInstance().getActivity();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
