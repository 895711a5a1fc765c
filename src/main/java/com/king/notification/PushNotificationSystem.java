package com.king.notification;

/* The native engine's push callbacks. */
public class PushNotificationSystem {
	public static native void onDeviceIdRegistered(String deviceId);
}
