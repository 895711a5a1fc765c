/*
 * The start's example: opens the main activity from the manifest and makes the calls the native
 * engine makes, with input from a data file (-Dexample.input=FILE), printing every result.
 */
package com.king.diamonddiariessaga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.os.Bundle;

import com.android.vending.billing.BillingService;
import com.facebook.internal.NativeProtocol;
import com.facebook.stub.GraphServer;
import com.king.core.Sound;
import com.king.facebook.FacebookSdkWrapper;
import com.king.facebook.InvitableFriends;
import com.king.facebook.Invite;
import com.king.facebook.SdkEvent;
import com.king.facebook.eventdata.InvitableFriend;
import com.king.facebook.eventdata.InvitableFriendsEventData;
import com.king.facebook.eventdata.InviteEventData;
import com.king.notification.GCMSystem;
import com.king.store.GooglePlayIABv3Lib;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * A single test method runs the push, Facebook, store and sound calls in order, and several stages
 * wait on results left by the one before.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	private static void print(String what, Object result) { System.out.println("[engine] " + what + " -> " + result); }

	/**
	 * Prints and clears Host.calls, so the next wait on a non-empty list starts from nothing.
	 */
	private static void drainCalls() {
		for (String call : Host.calls) print("native callback", call);
		Host.calls.clear();
	}

	/**
	 * Empties the shared Facebook queue and tells events apart by data class. Any event that is
	 * not an invite is read as a friends list.
	 */
	private static void drainFacebook() {
		for (SdkEvent e; (e = FacebookSdkWrapper.GetEventQueue().poll()) != null; ) {
			if (e.data instanceof InviteEventData) {
				InviteEventData d = (InviteEventData) e.data;
				print("invite event", "success=" + d.success + " canceled=" + d.canceled + " error=" + d.errorMessage);
				continue;
			}
			InvitableFriendsEventData d = (InvitableFriendsEventData) e.data;
			print("invitable friends event", "error=" + d.error + " " + d.errorMessage + " raw=" + d.rawResponse);
			for (InvitableFriend f : d.invitableFriends)
				print("  friend", f.name + " " + f.id + " " + f.url + " silhouette=" + f.isSilhouette);
		}
	}

	@Test
	public void run() throws Exception {
		// The properties file supplies the keys sender, invite.url, invite.preview, skus,
		// purchase, consume.json and consume.signature.
		Properties in = new Properties();
		try (FileReader r = new FileReader(System.getProperty("example.input"))) {
			in.load(r);
		}
		MainActivity activity = Host.start(null).get();
		print("main activity started", activity.getComponentName().getClassName());

		// Printed once before and once after the Play services package is installed in the shadow
		// package manager, so both answers appear.
		print("GCMSystem.isSupported (no Play services)", GCMSystem.isSupported());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(gms);
		print("GCMSystem.isSupported", GCMSystem.isSupported());
		GCMSystem.initialize(in.getProperty("sender"));
		// Waits until at least one native callback is recorded from initialize.
		Host.await(() -> !Host.calls.isEmpty());
		drainCalls();

		GraphServer.signIn();
		new InvitableFriends().requestInvitableFriends();
		// Waits until the friends request has queued an event.
		Host.await(() -> !FacebookSdkWrapper.GetEventQueue().isEmpty());
		drainFacebook();
		Invite invite = new Invite();
		// Sends the invite only once canSend reports true.
		Host.await(invite::canSend);
		print("Invite.canSend", invite.canSend());
		invite.sendInvite(in.getProperty("invite.url"), in.getProperty("invite.preview"));
		ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
		// If the invite started an activity for result, a result with an empty bundle is fed back
		// before the queue is drained again.
		if (dialog != null) {
			print("dialog shown", dialog.intent.getComponent().getClassName());
			// The user sends the invite: the result that FacebookActivity returns.
			shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
					NativeProtocol.createProtocolResultIntent(dialog.intent, new Bundle(), null));
		}
		drainFacebook();

		// The store is built with 1L and BillingService's public key. update runs inside each
		// wait, so the wait can see callbacks it produces.
		GooglePlayIABv3Lib store = new GooglePlayIABv3Lib(1L, BillingService.publicKey());
		Host.await(() -> {
			store.update();
			return !Host.calls.isEmpty();
		});
		// The skus value is comma-separated, so "a,b" asks for two SKUs.
		store.querySkuDetails(in.getProperty("skus").split(","));
		store.queryPurchases();
		store.purchase(in.getProperty("purchase"), "example");
		// Runs pending main-looper tasks before the billing purchase flow is finished.
		ShadowLooper.idleMainLooper();
		Object[] flow = BillingService.finishPurchaseFlow();
		// Passes 20001 as the request code, along with the flow's result code and intent, straight
		// to MainActivity.onActivityResult.
		activity.onActivityResult(20001, (Integer) flow[0], (Intent) flow[1]);
		store.consume(in.getProperty("consume.json"), in.getProperty("consume.signature"));
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// Keeps calling update until at least six native callbacks are recorded for the store
		// stage.
		Host.await(() -> {
			store.update();
			return Host.calls.size() >= 6;
		});
		drainCalls();
		store.destroy();

		// A two-stream pool. play with 0 is the endless case from SoundTest, so isPlaying is
		// printed before and after stopAll.
		SoundPool pool = new SoundPool.Builder().setMaxStreams(2).build();
		Sound sound = new Sound(pool, pool.load("/sfx/gem.ogg", 1), 500);
		print("Sound.play", sound.play(0, 1f, 0f));
		sound.setVolume(0.5f);
		sound.setPan(-1f);
		print("Sound.isPlaying", sound.isPlaying());
		sound.stopAll();
		print("Sound.isPlaying after stopAll", sound.isPlaying());
	}
}
