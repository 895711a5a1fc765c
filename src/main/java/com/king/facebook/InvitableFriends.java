/*
 * Asks the Facebook Graph API for the current user's invitable friends and hands the result to the
 * SDK wrapper's event queue. requestInvitableFriends posts work to the UI thread, where a GET
 * request for id, name and picture is built and run asynchronously. The completion callback turns
 * the response's data array into InvitableFriend objects and records the raw response and any
 * error. It then queues one event per request. Nothing is returned to the caller, so results reach
 * native code only through that queue.
 */
package com.king.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.InvitableFriend;
import com.king.facebook.eventdata.InvitableFriendsEventData;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitableFriends {

	private static final String tag = InvitableFriends.class.getName();
	
	@UsedByNativeCode
	public InvitableFriends(){
		
	}
	
	@UsedByNativeCode
	public void requestInvitableFriends() {
		// The request is built and started on the UI thread of the activity held by
		// ActivityHelper, so that activity must exist when native code calls this method.
		ActivityHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {


				
				Bundle params = new Bundle();
				params.putString("fields", "id,name,picture");
				// Asks for at most 1000 entries in one page, and the callback reads only the
				// response it is given.
				params.putString("limit", "1000");
		        new GraphRequest(
		                AccessToken.getCurrentAccessToken(),
		                "me/invitable_friends",
		                params,
		                HttpMethod.GET,
		                new GraphRequest.Callback() {
		                    @Override
		                    public void onCompleted(GraphResponse response) {

		                    	// An event is queued whatever the outcome; on failure it still
		                    	// carries the raw response, the friends parsed so far and the
		                    	// error fields.
		                    	final InvitableFriendsEventData eventData = new InvitableFriendsEventData();
		                    	eventData.rawResponse = response.getRawResponse();
		                    	                    	
		                    	List<InvitableFriend> invitableFriendArray = new ArrayList<InvitableFriend>();

		                    	if (response.getJSONObject() != null)
		                    	{
		                    		// A JSONException from any entry ends the loop; friends added
		                    		// before it are kept, later ones are dropped, and the event is
		                    		// still sent.
		                    		try {

		                    	    	JSONArray dataJSONArray = response.getJSONObject().getJSONArray("data");
		                    	    	
		                    	    	if (dataJSONArray != null) {

		                    	    		for (int i=0 ; i<dataJSONArray.length();i++) {

			                    	    		InvitableFriend invitableFriend = new InvitableFriend();

		                    	    			JSONObject friendJSONObject = dataJSONArray.getJSONObject(i);
		                    	    			// A missing name or id throws here, so that entry
		                    	    			// and all later ones are skipped through the catch
		                    	    			// below.
		                    	    			invitableFriend.name = friendJSONObject.getString("name");
		                    	    			invitableFriend.id = friendJSONObject.getString("id");
		                    	    			
		                    	    			JSONObject pictureJSONObject= friendJSONObject.getJSONObject("picture");
		                    	    			
		                    	    			if (pictureJSONObject != null) {
		                    	    				JSONObject dataJSONObject= pictureJSONObject.getJSONObject("data");
				                    	    		if (dataJSONObject != null) {
		                    	    					invitableFriend.url = dataJSONObject.getString("url");
		                    	    					invitableFriend.isSilhouette = dataJSONObject.getBoolean("is_silhouette");
				                    	    		}
		                    	    			}
		                    	    			
	                    		    			invitableFriendArray.add(invitableFriend);
		                    	    			

		                    	    		}
		                    	    	}
		                    	    	
		                    		} catch (JSONException e) {
		                    			Logging.logWarning(tag, "requestInvitableFriends.onCompleted exception " + e.toString());
		                    		}

		                    	}
		                    	
		                    	// With no JSON body or no entries this yields a zero-length array
		                    	// rather than null.
		                    	eventData.invitableFriends = invitableFriendArray.toArray(new InvitableFriend[invitableFriendArray.size()]);

		                    	
		                    	// The error fields are set apart from parsing, so an event can
		                    	// carry both friends and an error.
		                    	if (response.getError() != null) {
		                    		eventData.error = true;
		                    		eventData.errorMessage = response.getError().getErrorMessage();
		                    		
		                    	}
		                    	
		    	            	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(eventData));
		                    }
		                }
		        ).executeAsync();
		        


				
			}
		});
	}

	
}
