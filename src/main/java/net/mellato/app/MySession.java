/*
 * Keeps login state, user profile, cached JSON text, push registration data and call status in one
 * private SharedPreferences file. The constructor opens that file and creates a single editor.
 * Every write method stages values on that editor and commits at once. Readers go straight to the
 * preferences and fall back to defaults: "" for most strings, false for flags, null for call
 * status, and Integer.MIN_VALUE for the app version. logoutUser wipes the whole file.
 */
package net.mellato.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class MySession {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREF_NAME = "LoginPref";

    /**
     * Set only by createLoginSession and read by isLoggedIn; it is a separate key from
     * IS_LOGIN_FB, so the two login flags change independently.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    private static final String IS_LOGIN_FB = "IsLoggedInFB";

    // All Shared Preferences Keys
    public static final String KEY_USERNAME = "username";

    public static final String KEY_DISPLAYNAME = "displayname";

    public static final String KEY_Call_Stat = "callstat";

    public static final String KEY_BD_DAY = "bd_day";

    public static final String KEY_BD_MONTH = "bd_month";

    public static final String KEY_BD_YEAR = "bd_year";

    public static final String KEY_GENDER = "gender";

    public static final String KEY_EMAIL = "email";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String KEY_FORTUNE_List = "mfortune";

    public static final String KEY_NAME = "name";

    public static final String KEY_SURNAME = "surname";

    public static final String KEY_BIRTHTime_H = "birthtime_h";

    public static final String KEY_BIRTHTime_M = "birthtime_m";

    public static final String KEY_PHONE = "phone";

    public static final String KEY_TYPE_USER = "user_type";

    public static final String KEY_Config_voip = "voip";

    public static final String KEY_Config_im = "im";

    public static final String KEY_SSOID = "ssoid";

    public static final String KEY_ME_Data = "meonline";

    public static final String KEY_MEMBER_HORO_SMS = "horo_sms";

    public static final String EXTRA_MESSAGE = "message";

    // Constructor
    public MySession(Context context){
        this._context = context;
        // Every instance opens the same file name, so separate MySession objects see each other's
        // committed writes.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused by every write method, so anything staged on it
        // goes out with the next commit.
        editor = pref.edit();
    }

    /**
     * The flag and five values go out in one synchronous commit, so isLoggedIn and getUserData see
     * them as soon as this returns.
     */
    public void createLoginSession(String phone,String type, String ssoID, String voip, String im){

        // Store Login
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_TYPE_USER, type);
        editor.putString(KEY_SSOID, ssoID);
        editor.putString(KEY_Config_voip, voip);
        editor.putString(KEY_Config_im, im);

        // commit changes
        editor.commit();
    }

    public void createFBLoginSession(){

        // Store Login
        editor.putBoolean(IS_LOGIN_FB, true);

        // commit changes
        editor.commit();
    }

    /**
     * Returns false when the flag was never set or after logoutUser cleared the file.
     */
    public boolean FBisLoggedIn(){
        return pref.getBoolean(IS_LOGIN_FB, false);
    }

    /**
     * Only the Facebook flag is reset; IS_LOGIN and all stored user data stay in place.
     */
    public void FBLogout(){
        // Store Logout
        editor.putBoolean(IS_LOGIN_FB, false);

        // commit changes
        editor.commit();
    }

    /**
     * All five keys are always present in the map; a value never stored, or cleared, comes back as
     * "".
     */
    public HashMap<String, String> getUserData(){
        HashMap<String, String> user = new HashMap<String, String>();

        user.put(KEY_PHONE, pref.getString(KEY_PHONE, ""));
        user.put(KEY_TYPE_USER, pref.getString(KEY_TYPE_USER, ""));
        user.put(KEY_SSOID, pref.getString(KEY_SSOID, ""));
        user.put(KEY_Config_voip, pref.getString(KEY_Config_voip, ""));
        user.put(KEY_Config_im, pref.getString(KEY_Config_im, ""));

        // return user
        return user;
    }

    public HashMap<String, String> getUserProfile(){
        HashMap<String, String> user = new HashMap<String, String>();

        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, ""));
        user.put(KEY_DISPLAYNAME, pref.getString(KEY_DISPLAYNAME, ""));
        user.put(KEY_NAME, pref.getString(KEY_NAME, ""));
        user.put(KEY_SURNAME, pref.getString(KEY_SURNAME, ""));
        user.put(KEY_BD_DAY, pref.getString(KEY_BD_DAY, ""));
        user.put(KEY_BD_MONTH, pref.getString(KEY_BD_MONTH, ""));
        user.put(KEY_BD_YEAR, pref.getString(KEY_BD_YEAR, ""));
        user.put(KEY_BIRTHTime_H, pref.getString(KEY_BIRTHTime_H, ""));
        user.put(KEY_BIRTHTime_M, pref.getString(KEY_BIRTHTime_M, ""));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, ""));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));

        // return user
        return user;
    }

    /**
     * Parameters are stored under keys of their own meaning, not in argument order: birthday goes
     * to KEY_BD_DAY and sex to KEY_GENDER. On Android, a null argument removes that key, so
     * getUserProfile then returns "" for it.
     */
    public void createUserProfile(String displayname,String birthday, String bd_month,
                                  String bd_year, String birthtime_h, String birthtime_m,
                                  String sex, String email, String username,
                                  String name, String surname){

        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_DISPLAYNAME, displayname);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_SURNAME, surname);

        editor.putString(KEY_BD_DAY, birthday);
        editor.putString(KEY_BD_MONTH, bd_month);
        editor.putString(KEY_BD_YEAR, bd_year);

        editor.putString(KEY_BIRTHTime_H, birthtime_h);
        editor.putString(KEY_BIRTHTime_M, birthtime_m);

        editor.putString(KEY_GENDER, sex);
        editor.putString(KEY_EMAIL, email);

        // commit changes
        editor.commit();
    }

    /**
     * Defaults to false until setMEMBER_HORO_SMS stores a value.
     */
    public boolean isMEMBER_HORO_SMS(){
        return pref.getBoolean(KEY_MEMBER_HORO_SMS, false);
    }

    public void setMEMBER_HORO_SMS(boolean status){
        // Store SMS membership
        editor.putBoolean(KEY_MEMBER_HORO_SMS, status);

        // commit changes
        editor.commit();
    }

    /**
     * clear removes every key in this file, including the Facebook flag, profile, fortune and
     * online JSON, push registration and call status.
     */
    public void logoutUser(){
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * The string is stored as given, with no parsing; getFortuneData returns "" when nothing is
     * stored.
     */
    public void setFortuneData(String fjson){
        editor.putString(KEY_FORTUNE_List, fjson);
        editor.commit();
    }

    public String getFortuneData(){
        return pref.getString(KEY_FORTUNE_List, "");
    }

    public void createInformationOnline(String json){
        editor.putString(KEY_ME_Data, json);
        editor.commit();
    }

    /**
     * Returns "" when createInformationOnline has not stored anything since the last clear.
     */
    public String getInformationOnline(){
        return pref.getString(KEY_ME_Data, "");
    }

    public void setGCM_User(HashMap<String, String> M_GCM){

        editor.putString(PROPERTY_REG_ID, M_GCM.get(PROPERTY_REG_ID));
        // The version is parsed to an int, so "12" is stored as 12. A missing or non-numeric value
        // throws NumberFormatException before commit, which leaves the registration id staged on
        // the shared editor until the next commit.
        editor.putInt(PROPERTY_APP_VERSION, Integer.parseInt(M_GCM.get(PROPERTY_APP_VERSION)));
        editor.commit();
    }

    public HashMap<String, String> getGCM_User(){
        HashMap<String, String> msay = new HashMap<String, String>();
        msay.put(PROPERTY_REG_ID, pref.getString(PROPERTY_REG_ID,""));
        // When no version is stored, this yields String.valueOf(Integer.MIN_VALUE), "-2147483648",
        // not "".
        msay.put(PROPERTY_APP_VERSION, String.valueOf(pref.getInt(PROPERTY_APP_VERSION,Integer.MIN_VALUE)));
        return msay;
    }

    public String GetCall_Status(){
        // Unlike the other string getters, this defaults to null, so callers must handle null
        // before any string calls.
        return pref.getString(KEY_Call_Stat, null);
    }

    public void SetCall_Status(String stat){
        editor.putString(KEY_Call_Stat, stat);
        editor.commit();
    }

}
