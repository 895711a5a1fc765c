package com.king.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.NativeProtocol;
import com.facebook.stub.GraphServer;
import com.king.diamonddiariessaga.Host;
import com.king.diamonddiariessaga.MainActivity;
import com.king.facebook.eventdata.InvitableFriendsEventData;
import com.king.facebook.eventdata.InviteEventData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@After
	public void reset() {
		System.clearProperty("graphstub.data");
		FacebookSdkWrapper.GetEventQueue().clear();
		ReflectionHelpers.setStaticField(FetchedAppSettingsManager.class, "fetchedAppSettings", new ConcurrentHashMap<>());
		ReflectionHelpers.setStaticField(FetchedAppSettingsManager.class, "loadingSettings", new AtomicBoolean(false));
	}

	private static SdkEvent next() throws Exception {
		Host.await(() -> !FacebookSdkWrapper.GetEventQueue().isEmpty());
		return FacebookSdkWrapper.GetEventQueue().poll();
	}

	@Test
	public void invitableFriendsReachQueueAndEntryWithoutNameEndsList() throws Exception {
		Host.start(null);
		GraphServer.signIn();
		new InvitableFriends().requestInvitableFriends();
		InvitableFriendsEventData data = (InvitableFriendsEventData) next().data;
		assertFalse(data.error);
		assertEquals(3, data.invitableFriends.length);
		assertEquals("Ben Ortiz", data.invitableFriends[1].name);
		assertTrue(data.invitableFriends[1].isSilhouette);
		assertTrue(data.rawResponse.contains("cleo.png"));

		Path file = Files.createTempFile("graph", ".json");
		Files.writeString(file, Files.readString(Path.of("stubs/graph-data.json")).replace("\"name\": \"Ben Ortiz\", ", ""));
		System.setProperty("graphstub.data", file.toString());
		new InvitableFriends().requestInvitableFriends();
		assertEquals(1, ((InvitableFriendsEventData) next().data).invitableFriends.length);
	}

	@Test
	public void withoutTokenGraphErrorIsQueued() throws Exception {
		Host.start(null);
		AccessToken.setCurrentAccessToken(null);
		new InvitableFriends().requestInvitableFriends();
		InvitableFriendsEventData data = (InvitableFriendsEventData) next().data;
		assertTrue(data.error);
		assertTrue(data.errorMessage.contains("access token"));
		assertEquals(0, data.invitableFriends.length);
	}

	@Test
	public void inviteResultsCancelErrorAndSuccessEachQueueOneFreshEvent() throws Exception {
		MainActivity activity = Host.start(null).get();
		FetchedAppSettingsManager.loadAppSettingsAsync();
		Invite invite = new Invite();
		Host.await(invite::canSend);
		assertTrue(invite.canSend());
		ShadowActivity shadow = shadowOf(activity);
		FacebookException[] outcomes = {new FacebookOperationCanceledException(), new FacebookException("dialog failed"), null};
		String[] expected = {"false true null", "false false dialog failed", "true false null"};
		for (int i = 0; i < outcomes.length; i++) {
			invite.sendInvite("https://example.invalid/app", "");
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
			Intent result = NativeProtocol.createProtocolResultIntent(started.intent, new android.os.Bundle(), outcomes[i]);
			shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
			InviteEventData e = (InviteEventData) FacebookSdkWrapper.GetEventQueue().poll().data;
			assertEquals(expected[i], e.success + " " + e.canceled + " " + e.errorMessage);
			assertNull(FacebookSdkWrapper.GetEventQueue().poll());
		}
	}

	@Test
	public void canSendIsFalseWhenAppSettingsOfferNoDialog() throws Exception {
		Path file = Files.createTempFile("graph", ".json");
		Files.writeString(file, "{\"app\": {}, \"friends\": []}");
		System.setProperty("graphstub.data", file.toString());
		Host.start(null);
		FetchedAppSettingsManager.loadAppSettingsAsync();
		Host.await(() -> FetchedAppSettingsManager.getAppSettingsWithoutQuery(FacebookSdk.getApplicationId()) != null);
		assertFalse(new Invite().canSend());
		assertNull(FacebookSdkWrapper.GetEventQueue().poll());
	}
}
