// Stand-in for the doubango NGN SIP URI helpers.
package org.fenvavia.ngn.utils;

public class NgnUriUtils {

	/**
	 * The uri, trimmed, when it reads "sip:user@host" with a non-empty user and host and no
	 * blanks; null otherwise.
	 */
	public static String makeValidSipUri(String uri) {
		if (uri == null) {
			return null;
		}
		String value = uri.trim();
		if (!value.startsWith("sip:") || value.matches(".*\\s.*")) {
			return null;
		}
		int at = value.indexOf('@');
		if (at <= "sip:".length() || at != value.lastIndexOf('@') || at == value.length() - 1) {
			return null;
		}
		return value;
	}
}
