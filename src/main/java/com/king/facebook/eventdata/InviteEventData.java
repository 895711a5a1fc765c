/*
 * The outcome of an invite, where success and canceled are separate flags.
 */
package com.king.facebook.eventdata;

public class InviteEventData {
	public boolean success;
	public boolean canceled;
	public String errorMessage;
}
