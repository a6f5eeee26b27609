/*
 * Holds one venue's id, name, url, verified flag and a raw location JSON string. The lat, lng and
 * address getters each parse that string again on every call and pull out one member. They fall
 * back to 0 or null when the string is absent, empty or unparseable, or when it lacks that member.
 */
package net.mellato.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//class FoursquareVenue
public class FoursquareVenue {
	public FoursquareVenue() {

	}

	boolean verified = false;

	String id;
	String name;
	String url;
	String location;

	//Set and Get ID
	public void SetId(String mid) {
		id = mid;
	}

	public String GetId() {
		// Reports an empty id as null; id must have been set before this is called.
		return id.length() > 0 ? id : null;
	}

	//Set and Get Name
	public void SetName(String name) {
		this.name = name;
	}

	public String GetName() {
		return name.length() > 0 ? name : null;
	}

	//Set and Get URL
	public void SetUrl(String url) {
		this.url = url;
	}

	public String GetUrl() {
		return url.length() > 0 ? url : null;
	}

	//Set and Get verified
	public void SetVerified(boolean v) {
		if (v) {
			verified = v;
		} else {
			verified = false;
		}
	}

	public boolean GetVerified() {
		return verified;
	}

	//Set and Get Location
	public void SetLocation(String location) {
		this.location = location;
	}

	public String GetLocation() {
		// Unlike the other getters, this one also maps a null location to null, so the location
		// helpers below work before SetLocation is called.
		return location != null && location.length() > 0 ? location : null;
	}

	//Get for LatLng
	public double GetLat() {
		// A missing, null or unparseable lat all return 0, the same as a real latitude of 0.
		double Lat = 0;
		String loc = GetLocation();
		if (loc != null && loc.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(loc);
				if (jsonObject.has("lat")) {
					if (!jsonObject.isNull("lat")) {
						// optDouble returns NaN when lat is present but not a number.
						Lat = jsonObject.optDouble("lat");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Lat;
	}

	public double GetLng() {
		double Lng = 0;
		String loc = GetLocation();
		if (loc != null && loc.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(loc);
				if (jsonObject.has("lng")) {
					if (!jsonObject.isNull("lng")) {
						Lng = jsonObject.optDouble("lng");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Lng;
	}

	//Get Address from the location JSON
	public String getAddressFromLocation() {

		String Address = null;
		String loc = GetLocation();
		if (loc != null && loc.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(loc);
				if (jsonObject.has("address")) {
					if (!jsonObject.isNull("address")) {
						Address = jsonObject.optString("address");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Address;
	}

	//Get formattedAddress lines from the location JSON, joined by spaces
	public String getFormatAddressFromLocation() {

		String Address = null;
		String loc = GetLocation();
		if (loc != null && loc.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(loc);
				if (jsonObject.has("formattedAddress")) {
					if (!jsonObject.isNull("formattedAddress")) {
						JSONArray jarray=jsonObject.getJSONArray("formattedAddress");
						if(jarray!=null&&jarray.length()>0){
							for(int i=0;i<jarray.length();i++){
								// The i==0 step swaps the initial null for an empty string, and
								// each line gets a trailing space: ["1 Main St","Springfield"]
								// gives "1 Main St Springfield ". An empty array leaves the result
								// null.
								Address=(i==0)?"":Address;
								Address=Address+jarray.get(i).toString()+" ";
							}
							
						}
			
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Address;
	}

}
