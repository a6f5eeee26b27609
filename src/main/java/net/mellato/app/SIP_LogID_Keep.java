package net.mellato.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Uses its own "LogIDPref" file, so MySession.logoutUser never removes the log id.
 */
public class SIP_LogID_Keep {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    public static final String PREF_NAME = "LogIDPref";

    public static final String KEY_Logid = "logid";	
 
    // Constructor
    public SIP_LogID_Keep(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    //Record SIP LogID
    public void createLogID(String logid){


        editor.putString(KEY_Logid, logid);
        editor.commit();
    }
    
    //Clear SIP LogID
    public void ClearLogID(){

    	// Clearing the whole file drops only the log id, the one key written here.
    	editor.clear();
    	editor.commit();
    }
    
    
    
    //Get SIP LogID
    public String GetLogID(){

    	// Returns an empty string when no log id is stored.
    	return pref.getString(KEY_Logid, "");
    }    
    
}
