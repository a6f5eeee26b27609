// Stand-in for the doubango NGN SIP service interface (the members the app calls).
package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipStack;

public interface INgnSipService {

	boolean isRegistered();

	boolean register(Context context);

	boolean stopStack();

	NgnSipStack getSipStack();
}
