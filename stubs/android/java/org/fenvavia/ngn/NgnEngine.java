// Stand-in for the doubango NGN engine: one per process, owning the configuration, SIP and sound services of this device.
package org.fenvavia.ngn;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.INgnSoundService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnSoundService;

public class NgnEngine {

	private static NgnEngine sInstance;

	private final NgnConfigurationService mConfigurationService = new NgnConfigurationService();
	private final NgnSipService mSipService = new NgnSipService();
	private final NgnSoundService mSoundService = new NgnSoundService();
	private boolean mStarted;

	private NgnEngine() {
	}

	public static synchronized NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	public synchronized boolean start() {
		mStarted = true;
		return true;
	}

	/**
	 * Stopping the engine stops the SIP stack too, so a registered device unregisters.
	 */
	public synchronized boolean stop() {
		if (mSipService.isRegistered()) {
			mSipService.stopStack();
		}
		mStarted = false;
		return true;
	}

	public synchronized boolean isStarted() {
		return mStarted;
	}

	public INgnConfigurationService getConfigurationService() {
		return mConfigurationService;
	}

	public INgnSipService getSipService() {
		return mSipService;
	}

	public INgnSoundService getSoundService() {
		return mSoundService;
	}
}
