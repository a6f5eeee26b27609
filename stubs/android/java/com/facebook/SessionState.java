// Stand-in for the Facebook SDK 3.x session states.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
