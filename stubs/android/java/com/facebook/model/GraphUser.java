// Stand-in for the Facebook SDK 3.x Graph API user ("me").
package com.facebook.model;

public interface GraphUser {

	/**
	 * A field of the user ("id", "name", "first_name", "last_name", "birthday", "gender",
	 * "email"), or null when the account has none.
	 */
	Object getProperty(String propertyName);

	/**
	 * MM/DD/YYYY.
	 */
	String getBirthday();

	String getFirstName();

	String getLastName();
}
