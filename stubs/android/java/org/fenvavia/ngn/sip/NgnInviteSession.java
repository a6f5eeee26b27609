// Stand-in for the doubango NGN INVITE (call) session base class and its call states.
package org.fenvavia.ngn.sip;

public abstract class NgnInviteSession {

	public enum InviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
	}

	protected InviteState mState = InviteState.NONE;

	public InviteState getState() {
		return mState;
	}
}
