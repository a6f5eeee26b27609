// Stand-in for the app-store in-app billing service: it lists the packages of the stub server's data file (data.json, which the build puts on the class path) and answers every purchase unpaid.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {

	public static final int RESULT_OK = 0;
	public static final int RESULT_UNPAID = 1;

	// No payment can be made here; nothing in the app sets this.
	private static boolean paid = false;

	/**
	 * One JSON text per package of the data file's "catalog": {"productId","title","price"}.
	 */
	public ArrayList<String> getSkuDetails() {
		ArrayList<String> details = new ArrayList<String>();
		try {
			Scanner data = new Scanner(InAppBilling.class.getResourceAsStream("/data.json"), "UTF-8");
			JSONArray catalog = new JSONObject(data.useDelimiter("\\A").next()).getJSONArray("catalog");
			data.close();
			for (int i = 0; i < catalog.length(); i++) {
				JSONObject p = catalog.getJSONObject(i);
				details.add(new JSONObject().put("productId", p.getString("code_name"))
						.put("title", p.getString("display_name")).put("price", p.getString("price")).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details;
	}

	public int purchase(String productId) {
		return paid ? RESULT_OK : RESULT_UNPAID;
	}
}
