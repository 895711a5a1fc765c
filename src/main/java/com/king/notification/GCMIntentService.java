/*
 * Handles push intents delivered through the wakeful receiver before API 26. It sorts each intent
 * by GCM message type, sends normal messages on as notifications and logs send errors and deleted
 * messages. It always releases the receiver's wake lock at the end. It also restores the
 * notification cache when the service is created and saves it when it is destroyed. Bound clients
 * get the service through LocalBinder to flag whether the activity is in the foreground.
 */
package com.king.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.king.logging.Logging;

public class GCMIntentService extends IntentService
{
	private static final String TAG = GCMIntentService.class.getSimpleName();


	/**
	 * Returned from onBind, so a client in the same process can cast the binder and call the
	 * service directly.
	 */
	public class LocalBinder extends Binder 
	{
		public GCMIntentService getGCMIntentService()
		{
			return GCMIntentService.this;
		}
	}

	/**
	 * Written by GCMSystem once a registration id is loaded or obtained.
	 */
	public static String regId; 

	private IBinder binder = new LocalBinder();
	private boolean isActivityInForeground = false;

	public GCMIntentService()  
	{
		// The name is read once at construction, so GCM_SENDER_ID must already be set by
		// GCMSystem.initialize.
		super(GCMSystem.GCM_SENDER_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{  
		Logging.logDebug(TAG, "Intent: "+ intent);
		if(intent == null)
			return;

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty())  // has effect of unparcelling Bundle
		{
			String messageType = gcm.getMessageType(intent);
			// Every non-empty intent takes a new notification id here, including error and
			// deleted-message types.
			extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(this.getApplicationContext()));

			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{  
				PushIntentUtils.SendMessage(extras, this);
			}  
			else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{  
				OnError("Send error: " + extras.toString());
			}  
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{  
				OnError("Deleted messages on server: " + extras.toString());
			} 
		}  
		// Runs whether or not the extras were empty, so the wake lock taken by startWakefulService
		// is always released.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Binding with BIND_AUTO_CREATE also triggers this, so the cache is loaded whenever the
		// service starts.
		NotificationCache.deserializeQueue(getApplicationContext());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NotificationCache.serializeQueue(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public void setActivityInForeground()  
	{
		Logging.logInfo(TAG, "Activity is in foreground");
		isActivityInForeground = true;
	}

	public void setActivityInBackground()  
	{
		Logging.logInfo(TAG, "Activity is in background");
		isActivityInForeground = false;
	}

	protected void OnError(String error)
	{
		Logging.logInfo(TAG, String.format("Error %s", error));
	}
}
