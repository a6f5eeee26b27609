/*
 * Keeps one configuration JSON string in the "ConfigPref" shared preferences under "configall" and
 * reads parts of it back as string maps. createConFigSession must store the string before the
 * getters return anything; until then the stored value is an empty string, parsing fails, and the
 * JSON getters return empty maps. getSERVER takes content.servers, and getSERVICES(group, name)
 * takes content.services.group.name and adds the app server address from getSERVER.
 */
package net.mellato.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadConfig {

	public static final String KEY_SERVER_APP = "app";
	public static final String KEY_SERVER_VOIP = "voip";
	public static final String KEY_SERVER_IM = "im";
	private final String KEY_SERVER_SERVICES = "services";
	public static final String KEY_WEB = "web";
	public static final String KEY_METHOD = "method";
	public static final String KEY_PATH = "path";
	public static final String KEY_PARAM = "params";
	public static final String KEY_ConFig = "configall";
	private static final String PREF_NAME = "ConfigPref";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	Context _context;
	/**
	 * 0 is the value of Context.MODE_PRIVATE.
	 */
	int PRIVATE_MODE = 0;

	public LoadConfig(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is kept and reused for every write and for Clear.
		editor = pref.edit();
	}

	// stores the raw config JSON
	public void createConFigSession(String config) {
		editor.putString(KEY_ConFig, config); 
		editor.commit();
	}

	/**
	 * Returns the raw stored text, or "" when nothing was saved.
	 */
	public HashMap<String, String> getConFigData() {
		HashMap<String, String> JsonData = new HashMap<String, String>();

		JsonData.put(KEY_ConFig, pref.getString(KEY_ConFig, "")); 

		return JsonData;
	}

	public HashMap<String, String> getSERVER() {
		HashMap<String, String> SERVER = new HashMap<String, String>();
		try {
			// Missing objects make optString return "", and new JSONObject("") throws; because the
			// puts come after all parsing, a failure returns an empty map, while missing app, voip
			// or im keys only give "" values.
			JSONObject json_data = new JSONObject(pref.getString(KEY_ConFig, ""));
			JSONObject content_json_data = new JSONObject(
					json_data.optString("content"));
			JSONObject servers_json_data = new JSONObject(
					content_json_data.optString("servers"));
			String app = servers_json_data.optString("app");
			String voip = servers_json_data.optString("voip");
			String im = servers_json_data.optString("im");
			SERVER.put(KEY_SERVER_APP, app);
			SERVER.put(KEY_SERVER_VOIP, voip);
			SERVER.put(KEY_SERVER_IM, im);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SERVER;
	}

	public HashMap<String, String> getSERVICES() {
		HashMap<String, String> SERVER = new HashMap<String, String>();
		try {
			// Reads "services" from the top level of the stored JSON, not from inside "content".
			JSONObject content_json_data = new JSONObject(pref.getString(KEY_ConFig, ""));
			JSONObject services_json_data = new JSONObject(
					content_json_data.optString("services"));
			String services = services_json_data.toString();
 			SERVER.put(KEY_SERVER_SERVICES, services);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SERVER;
	}
	/**
	 * Removes every key in "ConfigPref", not only the config string.
	 */
	public void Clear() {
		// Clear all data from Shared Preferences
		editor.clear();
		editor.commit();
	}
	public HashMap<String, String> getSERVICES(String sevicegroup,String sevicename) {
		HashMap<String,String> WEB_SERVICES = new HashMap<String,String>();
		// Parses the stored JSON once here and again below; if this first parse fails the web
		// entry is null.
		String url_app = getSERVER().get(KEY_SERVER_APP);
		try {
            JSONObject json_data = new JSONObject(pref.getString(LoadConfig.KEY_ConFig, ""));
        	JSONObject content_json_data = new JSONObject(json_data.optString("content"));
        	JSONObject services_json_data = new JSONObject(content_json_data.optString("services"));
        	// For example ("user", "login") reads content.services.user.login; an unknown group or
        	// name throws and leaves the map empty.
        	JSONObject group_json_data = new JSONObject(services_json_data.optString(sevicegroup));
        	JSONObject name_json_data = new JSONObject(group_json_data.optString(sevicename));
        	String path =  name_json_data.optString("path");
        	int method;
        	// 1 = POST, 2 = GET
        	if(name_json_data.optString("method").toString().trim().equals("POST")){
        		method = 1;
        	}else{
        		method = 2;
        	}
        	WEB_SERVICES.put(KEY_WEB, url_app);
        	WEB_SERVICES.put(KEY_PATH, path);
        	WEB_SERVICES.put(KEY_METHOD,String.valueOf(method));
        	// Holds the whole service object as JSON text, path and method included.
        	WEB_SERVICES.put(KEY_PARAM, name_json_data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return WEB_SERVICES;
	}
}
