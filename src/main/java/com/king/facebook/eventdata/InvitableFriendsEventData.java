/*
 * Result of an invitable-friends request: the parsed friends, the raw response and the error
 * state.
 */
package com.king.facebook.eventdata;

public class InvitableFriendsEventData {
	public String rawResponse;
	public InvitableFriend[] invitableFriends;
	public boolean error;
	public String errorMessage;
}
