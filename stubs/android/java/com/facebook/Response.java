// Stand-in for the Facebook SDK 3.x Graph API response (handed to callbacks; the app reads nothing from it).
package com.facebook;

public class Response {

	Response() {
	}
}
