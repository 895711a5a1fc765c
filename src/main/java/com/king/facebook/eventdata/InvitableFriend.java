/*
 * Plain public fields for one friend who can be invited, with no checks.
 */
package com.king.facebook.eventdata;

public class InvitableFriend {
	public String name;
	public String id;
	public String url;
	public boolean isSilhouette;
}
