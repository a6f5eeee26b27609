/*
 * Tests the member's package tab, which lists the store's packages, and the purchase result when
 * the store does or does not pay. The member's credit is read from the server before and after an
 * unpaid purchase to show nothing was added. The InAppBilling static "paid" flag is set by
 * reflection to choose the outcome, and tearDown sets it back to false.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The package tab lists the store's packages; a purchase the store leaves unpaid credits nothing. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;

	@After
	public void tearDown() throws Exception {
		// Resets the flag before closing, so the next test starts with the store leaving purchases
		// unpaid.
		paid(false);
		TestSupport.close(menu, tab);
	}

	@Test
	public void listsPackagesAndUnpaidBuyCreditsNothing() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		double before = credit();
		tab = MenuMember_ActivityTest.openTab(menu.get(), R.id.btn_mainmenumember_dooduang_package);
		// The package tile opens tab index 4.
		assertEquals(4, tab.get().getTabHost().getCurrentTab());
		InAppBillingActivity shop = (InAppBillingActivity) tab.get().getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) shop.findViewById(R.id.inappbilling_list);
		assertEquals(3, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Gold 60 minutes", ((TextView) row.findViewById(R.id.inappbilling_name)).getText().toString());
		assertEquals("179 THB", ((TextView) row.findViewById(R.id.inappbilling_price)).getText().toString());

		// The flag is still false here, so this purchase is left unpaid.
		rows.performItemClick(row, 1, 1);
		assertEquals(shop.getString(R.string.billing_unpaid), alert());
		// A delta of 0 means the credit must be exactly the same.
		assertEquals(before, credit(), 0);

		paid(true);
		rows.performItemClick(row, 1, 1);
		assertEquals(shop.getString(R.string.billing_paid), alert());
	}

	private static String alert() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString();
	}

	/** The member's call credit over all packages, as the server holds it. */
	private static double credit() throws Exception {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", TestSupport.MEMBER_CREDIT[1]);
		JSONArray packages = TestSupport.post("/package/list", v).getJSONArray("content");
		// Adds up the credit of every package, for example 30 and 60 give 90. An empty list gives
		// 0.
		double sum = 0;
		for (int i = 0; i < packages.length(); i++) {
			sum += packages.getJSONObject(i).getDouble("credit");
		}
		return sum;
	}

	private static void paid(boolean paid) throws Exception {
		// "paid" is a static field, so setBoolean takes a null receiver. setAccessible allows the
		// write even if the field is not public.
		Field f = InAppBilling.class.getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
	}
}
