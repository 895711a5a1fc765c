/*
 * Manages the GCM registration id. initialize stores the sender id, checks through reflection that
 * Google Play Services is usable, then either reuses the id saved in shared preferences or
 * registers on a background task. Either way the id ends up in GCMIntentService.regId and is
 * reported to PushNotificationSystem. A saved id is tied to the app's versionCode and is ignored
 * after an upgrade, which forces a new registration. Every preference, package and GCM call uses
 * the current activity from ActivityHelper.
 */
package com.king.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.king.logging.Logging;
import com.king.core.activityhelper.ActivityHelper;
import com.king.jnihelpers.UsedByNativeCode;

import java.io.IOException;
import java.lang.reflect.Method;

public class GCMSystem
{
	private static final String TAG = GCMSystem.class.getSimpleName();
	/**
	 * Set by initialize, and read later by registration and by the GCMIntentService constructor.
	 */
	public static String GCM_SENDER_ID = "";
	private static final String REG_ID_PREFERENCES = "RegistrationId";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	@UsedByNativeCode
	public static synchronized void initialize(String senderId)
	{
		GCM_SENDER_ID = senderId;

		if (!isSupported())
			return;

		if(isSupported())
		{
			String registrationId = getRegistrationId();
			// An empty result covers both a missing id and one saved under a different app
			// version.
			if (!registrationId.isEmpty())
			{
				GCMIntentService.regId = registrationId;
				PushNotificationSystem.onDeviceIdRegistered(registrationId);
			}
			else
			{
				registerInBackground();
			}
		}
	}

	private static String getRegistrationId()
	{
		final SharedPreferences s = getGCMPreferences();
		// A missing entry defaults to "", which the caller treats as not registered.
		String registrationId = s.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty())
		{
			Logging.logInfo(TAG, "Registration not found.");
			return "";
		}
		// A registration ID stored under another app version is discarded
		int registeredVersion = s.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE, which never matches a positive
		// versionCode, so such an id is discarded.
		if (registeredVersion != getAppVersion())
		{
			Logging.logInfo(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static SharedPreferences getGCMPreferences()
	{
		// The preferences are private to the app and are reached through the current activity, so
		// an activity must exist.
		return ActivityHelper.getInstance().getActivity().getSharedPreferences(REG_ID_PREFERENCES, Context.MODE_PRIVATE);
	}

	@UsedByNativeCode
	public static boolean isSupported()
	{
		int result = isGooglePlayServicesAvailable();
		if (result != ConnectionResult.SUCCESS)
		{
			Logging.logInfo(TAG, "GMS is not supported on this device. Result Code: " + result);
		}
		return (result == ConnectionResult.SUCCESS);
	}

	private static void storeRegistrationId(String registrationId)
	{      
		SharedPreferences s = getGCMPreferences();

		int versionCode = getAppVersion();
		Logging.logInfo(TAG, "Saving regId on app version " + versionCode);

		SharedPreferences.Editor editor = s.edit();
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, versionCode);
		// commit writes the id and its version together and synchronously, so the two stay paired.
		editor.commit();
	}

	private static int isGooglePlayServicesAvailable()
	{
		// The default stays -1 if reflection fails. -1 is not SUCCESS, so isSupported then reports
		// false.
		int result = -1;
		try
		{
			// Looked up by name so that a missing Play Services class is caught below rather than
			// thrown.
			Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			Method m = googlePlayServicesUtilClass.getMethod("isGooglePlayServicesAvailable", android.content.Context.class);
			result = (Integer)m.invoke(googlePlayServicesUtilClass, ActivityHelper.getInstance().getActivity());

			if(result != ConnectionResult.SUCCESS)
			{			
				Logging.logInfo(TAG, "Google Play Services is not available. Return Code: "+result);
			}
		}
		catch(Exception e)
		{
			Logging.logException("Google Play Services is not available or is not properly configured for the game. So can't be used. Should not a problem for devices without google play services installed or version that don't need google play, like China or Amazon builds.", e);
		}
		return result;
	}

	private static void registerInBackground()
	{
		// The AsyncTask is created and executed from the UI thread. The blocking register call
		// then runs in doInBackground.
		ActivityHelper.getInstance().getActivity().runOnUiThread(new Runnable() 
		{		     
			public void run() 
			{
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ActivityHelper.getInstance().getActivity());
							String regid = gcm.register( GCM_SENDER_ID );
							GCMIntentService.regId = regid;
							// The listener is told before the id is saved. On IOException nothing
							// is saved, so the next initialize tries to register again.
							PushNotificationSystem.onDeviceIdRegistered(regid);
							storeRegistrationId( regid );
						} catch (IOException e) {
							Logging.logInfo(TAG, "Fail to get the RegistrationId");
						}
						return null;
					}
				}.execute(null, null, null);
			}
		});
	}

	private static int getAppVersion() 
	{
		try 
		{
			// The versionCode of the installed package is what the saved registration id is
			// compared against.
			PackageInfo packageInfo = ActivityHelper.getInstance().getActivity().getPackageManager().getPackageInfo(ActivityHelper.getInstance().getActivity().getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
