// Stand-in for the doubango NGN call (INVITE) event arguments (Parcelable, sent in ACTION_INVITE_EVENT broadcasts).
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnInviteEventArgs extends NgnEventArgs {

	public static final String ACTION_INVITE_EVENT = "org.fenvavia.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";

	private final long mSessionId;

	public NgnInviteEventArgs(long sessionId) {
		mSessionId = sessionId;
	}

	public long getSessionId() {
		return mSessionId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the session id is parcelled; doubango's version also carries event type, media type
		// and phrase.
		dest.writeLong(mSessionId);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		@Override
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in.readLong());
		}

		@Override
		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
