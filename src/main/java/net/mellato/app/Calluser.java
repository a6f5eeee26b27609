/*
 * Plain holder for one call-log entry that CallHistory builds from the JSON reply; every field is
 * a string kept exactly as received, and a field never set stays null.
 */
package net.mellato.app;

import android.graphics.Bitmap;

public class Calluser{
  	String Calluser_username = null;
  	String Calluser_name = null;
  	String Calluser_surname = null;
  	String Calluser_caller = null;
  	String Calluser_create_time = null;
  	/**
  	 * Kept as text; CallHistory parses it as an integer star count and uses 0 when that fails.
  	 */
  	String Calluser_user_rating = null;
  	/**
  	 * May hold the text "null" for a JSON null, which the list shows as 00:00:00.
  	 */
  	String Calluser_call_duration = null;
  	/**
  	 * Selects which views a call-log row shows, such as the error icon, or the duration with the
  	 * rating.
  	 */
  	String Calluser_status = null;
    private Bitmap b =null;
    private boolean loaded = false;



	public void setCallUserName(String username) {
		this.Calluser_username = username;
	}
	public String getCallUserName() {
		return this.Calluser_username;
	}


	
	public void setCallName(String name) {
		this.Calluser_name = name;
	}
	public String getCallName() {
		return this.Calluser_name;
	}


	public void setCallSurname(String surname) {
		this.Calluser_surname = surname;
	}
	public String getCallSurname() {
		return this.Calluser_surname;
	}

	public void setCallCaller(String caller) {
		this.Calluser_caller = caller;
	}
	public String getCallCaller() {
		return this.Calluser_caller;
	}
	

	public void setCallCreatedTime(String create_time) {
		this.Calluser_create_time = create_time;
	}
	public String getCallCreatedTime() {
		return this.Calluser_create_time;
	}

	public void setCallRating(String user_rating) {
		this.Calluser_user_rating = user_rating;
	}
	public String getCallRating() {
		return this.Calluser_user_rating;
	}
	

	public void setCallDuration(String call_duration) {
		this.Calluser_call_duration = call_duration;
	}
	public String getCallDuration() {
		return this.Calluser_call_duration;
	}


	public void setCallStatus(String status) {
		this.Calluser_status = status;
	}
	public String getCallStatus() {
		return this.Calluser_status;
	}
	
	
    /**
     * Returns the bitmap field, which no method of this class assigns, so it stays null.
     */
    public Bitmap getbitmap() {
        return b;
    }
}
