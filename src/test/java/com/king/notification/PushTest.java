package com.king.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PersistableBundle;

import com.king.diamonddiariessaga.Host;
import com.king.diamonddiariessaga.MainActivity;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		controller = Host.start(null);
		activity = controller.get();
	}

	private void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(gms);
	}

	private SharedPreferences prefs() { return activity.getSharedPreferences("RegistrationId", Context.MODE_PRIVATE); }

	@Test
	public void registersOnceThenReusesSavedIdAndRenewsItAfterUpgrade() throws Exception {
		installPlayServices();
		assertTrue(GCMSystem.isSupported());
		GCMSystem.initialize("1234");
		Host.await(() -> prefs().contains(GCMSystem.PROPERTY_REG_ID));
		String id = prefs().getString(GCMSystem.PROPERTY_REG_ID, "");
		assertTrue(id.startsWith("1234:"));
		assertEquals(id, GCMIntentService.regId);
		assertEquals("onDeviceIdRegistered " + id, Host.calls.get(0));

		prefs().edit().putString(GCMSystem.PROPERTY_REG_ID, "saved").commit();
		GCMSystem.initialize("1234");
		assertEquals("onDeviceIdRegistered saved", Host.calls.get(1));

		prefs().edit().putInt("appVersion", 99).commit();
		GCMSystem.initialize("1234");
		Host.await(() -> Host.calls.size() > 2);
		assertEquals("onDeviceIdRegistered " + id, Host.calls.get(2));
	}

	@Test
	public void missingPlayServicesOrFailedRegistrationRegistersNothing() throws Exception {
		assertFalse(GCMSystem.isSupported());
		GCMSystem.initialize("1234");
		installPlayServices();
		GCMSystem.initialize("");
		Thread.sleep(200);
		Host.await(() -> false);
		assertTrue(Host.calls.isEmpty());
		assertFalse(prefs().contains(GCMSystem.PROPERTY_REG_ID));
	}

	private static Intent push(String type) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your lives are full!");
		return type == null ? i : i.putExtra("message_type", type);
	}

	@Test
	public void pushRunsJobThatPostsNotificationAndOpeningItHandlesPayload() throws Exception {
		new GCMBroadcastReceiver().onReceive(activity, push(null));
		JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
		assertEquals(GCMIntentJobService.class.getName(), job.getService().getClassName());

		Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
		for (Constructor<?> k : JobParameters.class.getDeclaredConstructors())
			if (k.getParameterCount() > c.getParameterCount()) c = k;
		Object[] args = new Object[c.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> t = c.getParameterTypes()[i];
			args[i] = t == PersistableBundle.class ? job.getExtras() : t == int.class ? 0 : t == boolean.class ? false : null;
		}
		c.setAccessible(true);
		assertTrue(Robolectric.setupService(GCMIntentJobService.class).onStartJob((JobParameters) c.newInstance(args)));

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.await(() -> shadowOf(nm).size() == 1);
		assertEquals(1, shadowOf(nm).size());
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, NotificationCache.getQueue().size());

		controller.newIntent(open);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(NotificationCache.getQueue().isEmpty());
	}

	@Test
	public void resumeBindsServiceInForegroundAndPauseUnbindsIt() {
		assertTrue((Boolean) ReflectionHelpers.getField(Host.pushService, "isActivityInForeground"));
		controller.pause();
		assertFalse((Boolean) ReflectionHelpers.getField(Host.pushService, "isActivityInForeground"));
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void belowApi26ServiceSortsMessageTypes() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			shadowOf(activity.getApplication()).clearStartedServices();
			new GCMBroadcastReceiver().onReceive(activity, push(null));
			Intent started = shadowOf(activity.getApplication()).getNextStartedService();
			assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
			GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
			service.onHandleIntent(started);
			service.onHandleIntent(push("send_error"));
			service.onHandleIntent(push("deleted_messages"));
			service.onHandleIntent(new Intent().putExtras(new android.os.Bundle()));
			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).size());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void cacheWrittenOnServiceDestroyIsReadOnNextCreate() {
		org.robolectric.android.controller.ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
		NotificationCache.add(41);
		service.destroy();
		NotificationCache.remove(41);
		Robolectric.buildService(GCMIntentService.class).create();
		assertEquals(41, (int) NotificationCache.getQueue().peek());
	}
}
