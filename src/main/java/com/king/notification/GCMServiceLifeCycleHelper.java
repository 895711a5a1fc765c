/*
 * Connects the host activity's lifecycle to the push service. On each resume it binds to
 * GCMIntentService and marks the activity as in the foreground. On pause it marks it as in the
 * background and unbinds. Launch and new-intent intents are passed to PushIntentUtils.handlePush
 * so that push payloads are handled. The bound flag and service reference are shared between the
 * connection callbacks and the lifecycle listener.
 */
package com.king.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

public class GCMServiceLifeCycleHelper
{
	private static final String TAG = GCMServiceLifeCycleHelper.class.getSimpleName();
	
	private GCMIntentService service;
	ServiceConnection serviceConnection;
	boolean serviceBounded;

	public GCMServiceLifeCycleHelper()
	{
		final ActivityHelper activityHelper = ActivityHelper.getInstance();
		
		// The connection callbacks are the only place the service reference is set. onResume sets
		// serviceBounded when the bind starts, so a pause before the connection still unbinds.
		serviceConnection = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBounded = false;
				service = null;
			}
			
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				serviceBounded = true;
				GCMIntentService.LocalBinder localBinder = (GCMIntentService.LocalBinder)binder;
				service = localBinder.getGCMIntentService();
				// Foreground is marked only after the bind completes, not at the time onResume
				// runs.
				service.setActivityInForeground();			
			}
		};

		activityHelper.addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener()
		{
			public void onCreate (Bundle savedInstanceState)
			{
				Logging.logInfo(TAG, "### onCreate");
				PushIntentUtils.handlePush(activityHelper.getActivity().getIntent());
			}
			
			public void onNewIntent (Intent intent)
			{
				Logging.logInfo(TAG, "### onNewIntent");
				PushIntentUtils.handlePush(intent);
			}
			
			public void onDestroy ()
			{
				Logging.logInfo(TAG, "### onDestroy");
			}
			
			public void onResume()
			{
				Logging.logInfo(TAG, "### onResume serviceConnection: " + ((serviceConnection != null) ? "true" : "false"));
				Intent i = new Intent(activityHelper.getActivity(), GCMIntentService.class);
				// BIND_AUTO_CREATE creates the service if it is not running, which also reloads
				// the notification cache in its onCreate.
				serviceBounded = activityHelper.getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			
			public void onPause ()
			{
				Logging.logInfo(TAG, "### onPause serviceBounded: " + ((serviceBounded == true) ? "true" : "false"));
				// The flag is cleared by hand because unbindService does not call
				// onServiceDisconnected. Otherwise a later pause would unbind twice.
				if (serviceBounded)
				{
					if (service != null)
						service.setActivityInBackground();
					activityHelper.getActivity().unbindService(serviceConnection);
					serviceBounded = false;
					service = null;
				}
			}
		});
	}
}
