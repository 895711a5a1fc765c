package com.king.notification;

/* Extras keys of a push notification. */
public enum NotificationSchedulerKeys {
	KEY_ID
}
