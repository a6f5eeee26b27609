// Stand-in for the doubango NGN library's Application base class: it keeps the running application so the SIP stand-in can broadcast without a screen.
package org.fenvavia.ngn;

import android.app.Application;
import android.content.Context;

public class NgnApplication extends Application {

	private static NgnApplication sInstance;

	public NgnApplication() {
		sInstance = this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		sInstance = this;
	}

	/**
	 * The running application, or null when the app's Application is not an NgnApplication.
	 */
	public static Context getContext() {
		return sInstance;
	}
}
