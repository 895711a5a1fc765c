/*
 * Hands each incoming push broadcast to a background worker, picking the route by platform level.
 * On API 26 and above, the intent's extras are copied into a PersistableBundle and a one-off job
 * is scheduled for the job-service class. Below that, the same intent is pointed at the
 * intent-service class and started while a wake lock is held. Subclasses can redirect either route
 * by overriding the two class-name getters.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.king.logging.Logging;

import java.lang.reflect.Method;
import java.util.Random;

@TargetApi(21)
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Logging.logDebug("GCMBroadcastReceiver", "onReceive");
		startGCMService(context, intent);
	}
	
	/**
	 * Used only on the API 26+ path, as the JobService target of the scheduled job.
	 */
	protected String getGCMIntentJobServiceName()
	{
		return GCMIntentJobService.class.getName();
	}
	
	/**
	 * Used only on the pre-26 path, as the component the wakeful intent is redirected to.
	 */
	protected String getGCMIntentServiceName()
	{
		return GCMIntentService.class.getName();
	}

	private void startGCMService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) 
		{
			ComponentName gcmIntentServiceName = new ComponentName(context.getPackageName(), getGCMIntentJobServiceName());
			PersistableBundle extras = new PersistableBundle();

			// Copies the intent extras into the job extras through reflection
			try {
				Class BaseBundle_class = Class.forName("android.os.BaseBundle");
				Class PushIntentUtils_class = Class.forName("com.king.notification.PushIntentUtils");

				Method copyBundleContent = PushIntentUtils_class.getDeclaredMethod("copyBundleContent", BaseBundle_class, BaseBundle_class);
				// A null receiver works because the looked-up method is static. Any lookup or
				// invoke failure is rethrown unchecked, so no job is scheduled for that broadcast.
				copyBundleContent.invoke(null, intent.getExtras(), extras);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			Random rand = new Random();
			// Each job gets a random id, so two pushes arriving close together are unlikely to
			// replace each other's pending job.
			JobInfo jobInfo = new JobInfo.Builder(rand.nextInt(), gcmIntentServiceName)
				.setOverrideDeadline(100) // Start it almost immediately
				.setExtras(extras)
				.build();

			JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(jobInfo);
		} 
		else 
		{
			// setComponent changes this intent and returns it. startWakefulService keeps a wake
			// lock until the service calls completeWakefulIntent.
			startWakefulService(context, (intent.setComponent(new
					ComponentName(context.getPackageName(), getGCMIntentServiceName()))));
		}
	}
}
