/*
 * Tags a Facebook result with an int type that matches its data class, so a consumer can tell
 * invitable-friend lists from invite outcomes.
 */
package com.king.facebook;

import com.king.facebook.eventdata.InvitableFriendsEventData;
import com.king.facebook.eventdata.InviteEventData;

/* One Facebook result waiting on the queue that the native engine drains. */
public class SdkEvent {
	public static final int INVITABLE_FRIENDS = 1;
	public static final int INVITE = 2;

	public final int type;
	public final Object data;

	/**
	 * The constructor is private, so the two create overloads are the only way to pair a type with
	 * data.
	 */
	private SdkEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public static SdkEvent create(InvitableFriendsEventData data) { return new SdkEvent(INVITABLE_FRIENDS, data); }

	public static SdkEvent create(InviteEventData data) { return new SdkEvent(INVITE, data); }
}
