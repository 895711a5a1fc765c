/*
 * Starts the Facebook SDK for the game and holds the callback manager that activity results feed
 * and the queue of results that the native engine drains.
 */
package com.king.facebook;

import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.king.diamonddiariessaga.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookSdkWrapper {
	private static final Queue<SdkEvent> eventQueue = new ConcurrentLinkedQueue<>();
	private static CallbackManager callbackManager;

	public static synchronized void initialize(Context context) {
		FacebookSdk.setFacebookDomain(context.getString(R.string.facebook_domain));
		FacebookSdk.sdkInitialize(context.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
	}

	public static Queue<SdkEvent> GetEventQueue() { return eventQueue; }

	public static CallbackManager GetCallBackManager() { return callbackManager; }
}
