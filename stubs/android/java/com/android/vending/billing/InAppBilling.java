// Stand-in for the app-store in-app billing service: it lists its own catalogue and answers every purchase unpaid.
package com.android.vending.billing;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {

	public static final int RESULT_OK = 0;
	public static final int RESULT_UNPAID = 1;

	// productId, title, price
	private static final String[][] CATALOGUE = {
			{ "mellato.package.15", "15 minutes", "THB 99.00" },
			{ "mellato.package.30", "30 minutes", "THB 179.00" },
			{ "mellato.package.60", "60 minutes", "THB 329.00" } };

	// No payment can be made here; nothing in the app sets this.
	private static boolean paid = false;

	/**
	 * One JSON text per product: {"productId","title","price"}.
	 */
	public ArrayList<String> getSkuDetails() {
		ArrayList<String> details = new ArrayList<String>();
		for (String[] p : CATALOGUE) {
			try {
				details.add(new JSONObject().put("productId", p[0]).put("title", p[1])
						.put("price", p[2]).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return details;
	}

	public int purchase(String productId) {
		return paid ? RESULT_OK : RESULT_UNPAID;
	}
}
