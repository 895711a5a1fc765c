/*
 * Runs a push job that the receiver scheduled. It stamps a fresh notification id into the job
 * extras, then on a new thread copies them into a plain Bundle and passes it to
 * PushIntentUtils.SendMessage. When that is done it tells the scheduler the job has finished.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.king.logging.Logging;

@TargetApi(21)
public class GCMIntentJobService extends JobService
{
	private static final String TAG = GCMIntentJobService.class.getSimpleName();

	@Override
	public boolean onStartJob(final JobParameters jobParameters) 
	{
		final JobService jobService = this;
		final PersistableBundle extras = jobParameters.getExtras();
		if (extras == null)
		{
			// Returning false tells the scheduler no work is pending, so the job ends at once.
			return false;
		}

		// The id is added before the copy on the worker thread, so the sent Bundle carries it.
		extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(this.getApplicationContext()));

		new Thread(new Runnable() {
			@Override
			public void run() {

				Bundle b = new Bundle();

				PushIntentUtils.copyBundleContent(extras, b);
				PushIntentUtils.SendMessage(b, jobService);

				jobService.jobFinished(jobParameters, false);
			}
		}).start();

		// Returning true keeps the job alive until jobFinished is called from the worker thread.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		Logging.logInfo(TAG, "GCMIntentJobService onStopJob!");	
		// Returning true asks the scheduler to reschedule the interrupted job.
		return true;
	}		
}
