package com.king.diamonddiariessaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startRegistersActivityAndForwardsLifecycleAndResults() {
		ActivityController<MainActivity> controller = Host.start(null);
		MainActivity activity = controller.get();
		assertSame(activity, ActivityHelper.getInstance().getActivity());

		final List<String> seen = new ArrayList<>();
		ActivityHelper.getInstance().addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener() {
			public void onCreate(Bundle b) { seen.add("create"); }
			public void onNewIntent(Intent i) { seen.add("newIntent"); }
			public void onResume() { seen.add("resume"); }
			public void onPause() { seen.add("pause"); }
			public void onDestroy() { seen.add("destroy"); }
		});
		ActivityHelper.getInstance().addActivityResultListener((requestCode, resultCode, data) -> seen.add("result " + requestCode + " " + resultCode));

		controller.pause().resume();
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 7),
				ClassParameter.from(int.class, -1), ClassParameter.from(Intent.class, null));
		controller.pause().stop().destroy();
		assertEquals(List.of("pause", "resume", "result 7 -1", "pause", "destroy"), seen);
	}
}
