/*
 * Tests the member's report form, opened from the menu's forum tile, which gets the form as tab 7.
 * The first test fills in and sends a report, then reads the server's debug report list to check
 * what was stored. The second test submits invalid input and checks that a validation alert
 * appears each time and the form stays open. Both tests use the shared open helper, and tearDown
 * closes the two activity controllers it sets.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The report form (tab 7): its checks, and report/send report, which the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class Forum_ActivityTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;

	@After
	public void tearDown() {
		TestSupport.close(menu, tab);
	}

	@Test
	public void sendsReport() throws Exception {
		Forum_Activity form = open();
		assertEquals("naphat@example.com", ((EditText) form.findViewById(R.id.forum_profile_getemail)).getText().toString());
		// System.nanoTime makes the detail unique to this run, so the report can be found among
		// those the server already keeps.
		String detail = "The call dropped after a minute " + System.nanoTime();
		((EditText) form.findViewById(R.id.forum_getforum)).setText(detail);
		((Spinner) form.findViewById(R.id.forum_title)).setSelection(2);
		form.findViewById(R.id.form_forum_OK).performClick();
		// The success toast is checked only after the form starts finishing, and idleUntil keeps
		// the looper running until that happens.
		TestSupport.idleUntil(() -> form.isFinishing());
		assertEquals(form.getString(R.string.forum_send_success), ShadowToast.getTextOfLatestToast());

		// The debug endpoint takes no parameters and returns every kept report under "content".
		JSONArray reports = TestSupport.post("/debug/reports", null).getJSONArray("content");
		JSONObject kept = null;
		// If more than one report has the same detail, the loop keeps the last match.
		for (int i = 0; i < reports.length(); i++) {
			if (reports.getJSONObject(i).getString("detail").equals(detail)) {
				kept = reports.getJSONObject(i);
			}
		}
		assertEquals(TestSupport.MEMBER_CREDIT[0], kept.getString("phone_number"));
		// Spinner position 2 was selected above, and the server stores it under this title.
		assertEquals("Package and payment", kept.getString("title"));
		assertEquals("naphat@example.com", kept.getString("email"));
	}

	@Test
	public void checksEmailThenDetail() throws Exception {
		Forum_Activity form = open();
		EditText email = (EditText) form.findViewById(R.id.forum_profile_getemail);
		// The cases run in the form's check order: an empty email, an address with no final domain
		// part, then a valid address with an empty detail. Each case lines up with the alert at
		// the same index.
		String[][] cases = {{"", "x"}, {"naphat@example", "x"}, {"naphat@example.com", ""}};
		int[] alerts = {R.string.forum_profile_getemail_alert, R.string.forum_profile_getemail_alert2, R.string.forum_getforum_alert};
		for (int i = 0; i < cases.length; i++) {
			email.setText(cases[i][0]);
			((EditText) form.findViewById(R.id.forum_getforum)).setText(cases[i][1]);
			form.findViewById(R.id.form_forum_OK).performClick();
			assertEquals(form.getString(alerts[i]),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString());
			// The alert is closed so that the next case starts with no alert open.
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertFalse(form.isFinishing());
	}

	/**
	 * Asserts the tab's current activity is the form before casting it, so a wrong tab fails with
	 * a clear message instead of a ClassCastException.
	 */
	private Forum_Activity open() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		tab = MenuMember_ActivityTest.openTab(menu.get(), R.id.btn_mainmenumember_forum);
		assertTrue(tab.get().getLocalActivityManager().getCurrentActivity() instanceof Forum_Activity);
		return (Forum_Activity) tab.get().getLocalActivityManager().getCurrentActivity();
	}
}
