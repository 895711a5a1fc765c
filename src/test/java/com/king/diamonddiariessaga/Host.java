/*
 * Plays the native engine's and Android's side for the tests and the example: records the native
 * callbacks through shadows, hands out the services that the system would bind, and starts the
 * main activity from the manifest.
 */
package com.king.diamonddiariessaga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.facebook.stub.GraphServer;
import com.king.notification.GCMIntentService;
import com.king.notification.PushNotificationSystem;
import com.king.store.GooglePlayIABv3Lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

public class Host {
	public static final List<String> calls = new CopyOnWriteArrayList<>();
	public static GCMIntentService pushService;

	@Implements(PushNotificationSystem.class)
	public static class ShadowPush {
		@Implementation
		protected static void onDeviceIdRegistered(String id) { calls.add("onDeviceIdRegistered " + id); }
	}

	@Implements(GooglePlayIABv3Lib.class)
	public static class ShadowStore {
		@Implementation protected void onSetupFinished(int code, int raw) { calls.add("onSetupFinished " + code + " " + raw); }
		@Implementation protected void onQuerySkuDetailsFinished(int code, com.king.store.billingutil.SkuDetails[] d) { calls.add("onQuerySkuDetailsFinished " + code + " " + (d == null ? null : d.length)); }
		@Implementation protected void onQueryPurchasesFinished(int code, com.king.store.billingutil.Purchase[] p) { calls.add("onQueryPurchasesFinished " + code + " " + (p == null ? null : p.length)); }
		@Implementation protected void onPurchaseFinished(int code, com.king.store.billingutil.Purchase p) { calls.add("onPurchaseFinished " + code + " " + (p == null ? null : p.getSku())); }
		@Implementation protected void onConsumeFinished(int code, com.king.store.billingutil.Purchase p) { calls.add("onConsumeFinished " + code + " " + (p == null ? null : p.getSku())); }
		@Implementation protected void onPurchasesUpdated() { calls.add("onPurchasesUpdated"); }
	}

	/* Binds the services as the system would, then opens the main activity as the launcher does. */
	public static ActivityController<MainActivity> start(Intent launch) {
		calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		GraphServer.install();
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GCMIntentService.class),
				new ComponentName(app, GCMIntentService.class), (pushService = Robolectric.setupService(GCMIntentService.class)).onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, BillingService.class), Robolectric.setupService(BillingService.class).onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/* Waits for work on other threads, running the main looper meanwhile, until cond holds. */
	public static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
