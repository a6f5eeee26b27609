// Stand-in for the doubango NGN base class of event arguments carried in broadcasts.
package org.fenvavia.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {

	public static final String EXTRA_EMBEDDED = "org.fenvavia.ngn.events.NgnEventArgs.EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}
}
