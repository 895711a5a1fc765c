/*
 * The game's activity: registers itself with ActivityHelper, starts the push and Facebook parts and
 * hands its lifecycle and activity results on. The native engine makes its own calls from there.
 */
package com.king.diamonddiariessaga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.FacebookSdkWrapper;
import com.king.notification.GCMServiceLifeCycleHelper;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.getInstance().setActivity(this);
		FacebookSdkWrapper.initialize(this);
		new GCMServiceLifeCycleHelper();
		ActivityHelper.getInstance().onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ActivityHelper.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		ActivityHelper.getInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookSdkWrapper.GetCallBackManager().onActivityResult(requestCode, resultCode, data);
		ActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
