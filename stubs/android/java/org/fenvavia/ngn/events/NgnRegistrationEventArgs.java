// Stand-in for the doubango NGN registration event arguments (Parcelable, sent in ACTION_REGISTRATION_EVENT broadcasts).
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnRegistrationEventArgs extends NgnEventArgs {

	public static final String ACTION_REGISTRATION_EVENT = "org.fenvavia.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

	private final NgnRegistrationEventTypes mEventType;

	public NgnRegistrationEventArgs(NgnRegistrationEventTypes eventType) {
		mEventType = eventType;
	}

	public NgnRegistrationEventTypes getEventType() {
		return mEventType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels only the type name, restored by valueOf; doubango's also carries session id, SIP
		// code and phrase.
		dest.writeString(mEventType.name());
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		@Override
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(NgnRegistrationEventTypes.valueOf(in.readString()));
		}

		@Override
		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
