// Stand-in for the doubango NGN configuration service interface (the members the app calls).
package org.fenvavia.ngn.services;

public interface INgnConfigurationService {

	boolean putString(String entry, String value);

	boolean putInt(String entry, int value);

	boolean putBoolean(String entry, boolean value);

	boolean getBoolean(String entry, boolean defaultValue);

	boolean commit();
}
