// Stand-in for the doubango NGN configuration service: entries kept in memory for the life of the process.
package org.fenvavia.ngn.services.impl;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {

	private final Map<String, Object> mEntries = new HashMap<String, Object>();

	@Override
	public synchronized boolean putString(String entry, String value) {
		mEntries.put(entry, value);
		return true;
	}

	@Override
	public synchronized boolean putInt(String entry, int value) {
		mEntries.put(entry, value);
		return true;
	}

	@Override
	public synchronized boolean putBoolean(String entry, boolean value) {
		mEntries.put(entry, value);
		return true;
	}

	@Override
	public synchronized boolean getBoolean(String entry, boolean defaultValue) {
		Object value = mEntries.get(entry);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	/**
	 * Entries take effect as they are put, so there is nothing left to write.
	 */
	@Override
	public boolean commit() {
		return true;
	}
}
