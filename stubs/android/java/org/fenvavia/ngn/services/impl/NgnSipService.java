// Stand-in for the doubango NGN SIP service: registers this device with its network and broadcasts each registration event.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.Intent;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;

/**
 * Events go out with Context.sendBroadcast as NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
 * the args in NgnEventArgs.EXTRA_EMBEDDED.
 */
public class NgnSipService implements INgnSipService {

	private final NgnSipStack mSipStack = new NgnSipStack();
	private Context mContext;
	private boolean mRegistered;

	@Override
	public synchronized boolean isRegistered() {
		return mRegistered;
	}

	/**
	 * REGISTRATION_INPROGRESS, then REGISTRATION_OK; isRegistered() is true when this returns.
	 */
	@Override
	public synchronized boolean register(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		broadcast(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
		mRegistered = true;
		broadcast(NgnRegistrationEventTypes.REGISTRATION_OK);
		return true;
	}

	/**
	 * A registered device unregisters: UNREGISTRATION_INPROGRESS, then UNREGISTRATION_OK.
	 */
	@Override
	public synchronized boolean stopStack() {
		if (mRegistered) {
			broadcast(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS);
			mRegistered = false;
			broadcast(NgnRegistrationEventTypes.UNREGISTRATION_OK);
		}
		return true;
	}

	@Override
	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	/**
	 * Where this device's events are sent: the running NgnApplication, else the context given to
	 * register(); null before either exists.
	 */
	public synchronized Context getContext() {
		Context app = NgnApplication.getContext();
		return app != null ? app : mContext;
	}

	private void broadcast(NgnRegistrationEventTypes type) {
		Context context = getContext();
		if (context != null) {
			Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
			intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type));
			context.sendBroadcast(intent);
		}
	}
}
