/*
 * Holds the game's activity and hands its lifecycle events and activity results to the parts that
 * registered for them.
 */
package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton holding the current activity and two listener lists. MainActivity
 * forwards each of its callbacks here, and each one is passed to the registered listeners in the
 * order they were added.
 */
public class ActivityHelper {
	public interface ActivityLifeCycleListener {
		void onCreate(Bundle savedInstanceState);
		void onNewIntent(Intent intent);
		void onResume();
		void onPause();
		void onDestroy();
	}

	public interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static final ActivityHelper instance = new ActivityHelper();

	private Activity mActivity;
	/**
	 * Copy-on-write lists mean that dispatch walks a snapshot. A listener can add or remove
	 * listeners during a callback without breaking the loop, and a listener added then is first
	 * called on the next event.
	 */
	private final List<ActivityLifeCycleListener> mLifeCycleListeners = new CopyOnWriteArrayList<>();
	private final List<ActivityResultListener> mResultListeners = new CopyOnWriteArrayList<>();

	public static ActivityHelper getInstance() { return instance; }

	public Activity getActivity() { return mActivity; }

	/**
	 * Setting a new activity drops every listener, so anything registered earlier must register
	 * again afterwards. MainActivity calls this before it forwards the lifecycle onCreate.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
		mLifeCycleListeners.clear();
		mResultListeners.clear();
	}

	/**
	 * There is no duplicate check, so a listener added twice runs twice per event.
	 */
	public void addActivityLifeCycleListener(ActivityLifeCycleListener listener) { mLifeCycleListeners.add(listener); }

	public void addActivityResultListener(ActivityResultListener listener) { mResultListeners.add(listener); }

	public void removeActivityResultListener(ActivityResultListener listener) { mResultListeners.remove(listener); }

	public void onCreate(Bundle savedInstanceState) {
		for (ActivityLifeCycleListener l : mLifeCycleListeners) l.onCreate(savedInstanceState);
	}

	public void onNewIntent(Intent intent) {
		for (ActivityLifeCycleListener l : mLifeCycleListeners) l.onNewIntent(intent);
	}

	public void onResume() {
		for (ActivityLifeCycleListener l : mLifeCycleListeners) l.onResume();
	}

	public void onPause() {
		for (ActivityLifeCycleListener l : mLifeCycleListeners) l.onPause();
	}

	public void onDestroy() {
		for (ActivityLifeCycleListener l : mLifeCycleListeners) l.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityResultListener l : mResultListeners) l.onActivityResult(requestCode, resultCode, data);
	}
}
