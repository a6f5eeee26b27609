// Stand-in for the doubango NGN configuration keys the app sets and reads.
package org.fenvavia.ngn.utils;

public class NgnConfigurationEntry {

	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
	public static final String GENERAL_INTERCEPT_OUTGOING_CALLS = "GENERAL_INTERCEPT_OUTGOING_CALLS";
	public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART";
	public static final String GENERAL_AEC = "GENERAL_AEC";
	public static final String MEDIA_CODECS = "MEDIA_CODECS";
}
