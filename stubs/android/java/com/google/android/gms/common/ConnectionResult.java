// Stand-in for Google Play services' connection result (SUCCESS; other statuses are plain codes, see GooglePlayServicesUtil).
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
