/*
 * Shows Facebook's app invite dialog and reports its outcome to the SDK wrapper's event queue. The
 * constructor creates the dialog for the current activity and registers a callback with the
 * wrapper's callback manager. Results therefore arrive only once the activity's result reaches
 * that manager. canSend reports whether the dialog can be shown, and sendInvite builds the invite
 * content and shows it.
 */
package com.king.facebook;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.InviteEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

public class Invite {

	private static final String tag = Invite.class.getName();

	private AppInviteDialog appInviteDialog = null;

	@UsedByNativeCode
	public Invite(){

		appInviteDialog = new AppInviteDialog(ActivityHelper.getInstance().getActivity());

		appInviteDialog.registerCallback(FacebookSdkWrapper.GetCallBackManager(),
				new FacebookCallback<AppInviteDialog.Result>() {

			// Whichever of the three callbacks fires fills in and queues a fresh event object, so no
			// result carries fields left over from an earlier one.
			InviteEventData inviteEventData = new InviteEventData();

			@Override
			public void onCancel() {
				Logging.logInfo(tag, "onCancel");
				inviteEventData = new InviteEventData();

				inviteEventData.success = false;
				inviteEventData.canceled = true;

				FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(inviteEventData));

			}

			@Override
			public void onError(FacebookException exception) {
				Logging.logInfo(tag, "onError " + exception);
				inviteEventData = new InviteEventData();

				inviteEventData.success = false;
				inviteEventData.errorMessage = exception.toString();

				FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(inviteEventData));

			}

			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				Logging.logInfo(tag, "onSuccess " + result.toString());
				inviteEventData = new InviteEventData();

				inviteEventData.success = true;

				FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(inviteEventData));

			}
		});
	}

	@UsedByNativeCode
	public boolean canSend() {
		return AppInviteDialog.canShow();
	}

	public void sendInvite(String appLinkUrl, String previewImageUrl)
	{
		// When the dialog cannot be shown, nothing happens and no event is queued.
		if(AppInviteDialog.canShow())
		{

			AppInviteContent.Builder appInviteContentBuilder = new AppInviteContent.Builder();
			appInviteContentBuilder.setApplinkUrl(appLinkUrl);

			// The preview image is optional; a null or empty string leaves it unset.
			if(previewImageUrl != null && previewImageUrl.length() > 0)
				appInviteContentBuilder.setPreviewImageUrl(previewImageUrl);

			AppInviteContent content = appInviteContentBuilder.build();
			AppInviteDialog.show(ActivityHelper.getInstance().getActivity(), content);

		}
	}
}
