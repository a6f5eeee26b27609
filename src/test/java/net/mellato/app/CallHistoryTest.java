/*
 * Tests the fortune teller's call-log tab end to end: it creates calls through the server's own
 * call services, opens the log from the menu, and checks every list row against the server's get
 * call log answer. The static call helper takes each service's path and parameter names from
 * LoadConfig, and init builds on it to start a call. The After step closes both activities and
 * restores the agent's online state.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The fortune teller's call log (tab 1): rows from call/get call log, status display, search and refresh. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
	private static final String[] AGENT = TestSupport.AGENT, MEMBER = TestSupport.MEMBER_CREDIT;
	private ActivityController<MenuFortune_Activity> menu;
	private ActivityController<MainTabFortune_Activity> tabs;

	@After
	public void tearDown() throws Exception {
		TestSupport.close(menu, tabs);
		MenuFortune_ActivityTest.restoreOnline(AGENT);
	}

	@Test
	public void showsCallsByStatusThenSearchesAndRefreshes() throws Exception {
		menu = MenuFortune_ActivityTest.open(AGENT);
		// an answered call, rated 4, and one the fortune teller turned down
		String answered = init(MEMBER, AGENT);
		call("accept", "user_param", MEMBER[1], answered);
		call("hangup", "user_param", MEMBER[1], answered);
		call("rating", "user_param", MEMBER[1], answered, "4");
		// Hanging up through agent_param with no accept before it is what makes the second call a
		// turned-down one.
		call("hangup", "agent_param", AGENT[1], init(MEMBER, AGENT));

		TestSupport.tap(menu.get().findViewById(R.id.btn_mainmenufortune_dooduang));
		tabs = Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(menu.get())).setup();
		CallHistory history = (CallHistory) tabs.get().getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) history.findViewById(R.id.listcallview);
		TestSupport.idleUntil(() -> list.getAdapter() != null);
		// The log is fetched again here after the screen loaded it, so both agree as long as
		// nothing else adds calls in between.
		JSONArray log = call("get call log", "agent_param", AGENT[1]).getJSONArray("content");
		assertEquals(log.length(), list.getAdapter().getCount());
		for (int i = 0; i < log.length(); i++) {
			JSONObject c = log.getJSONObject(i);
			// Rows are built straight from the adapter rather than read from the screen, so rows
			// outside the visible area are checked too.
			View row = list.getAdapter().getView(i, null, list);
			RatingBar stars = (RatingBar) row.findViewById(R.id.calllog_rating);
			// finished calls show their duration and stars, all others (missed, rejected, dropped...) the error icon
			boolean done = c.getString("status").matches("endcall|timeup");
			assertEquals(c.getString("username"), text(row, R.id.calllog_name));
			assertEquals(Config.getDateTimeShow(c.getString("create_time")), text(row, R.id.calllog_time));
			assertEquals(c.getString("status"), done ? View.GONE : View.VISIBLE, row.findViewById(R.id.calllog_error).getVisibility());
			assertEquals(done ? View.VISIBLE : View.GONE, row.findViewById(R.id.calllog_timeused).getVisibility());
			assertEquals(done ? View.VISIBLE : View.GONE, stars.getVisibility());
			if (done) {
				assertEquals(c.getString("call_duration"), text(row, R.id.calllog_timeused));
				// A delta of 0 requires the exact star value, which works because ratings are
				// whole numbers.
				assertEquals(c.getInt("user_rating"), stars.getRating(), 0);
			}
			if (c.getString("log_id").equals(answered)) {
				assertEquals("Nok", text(row, R.id.calllog_name));
				assertEquals(4f, stars.getRating(), 0);
			} else if (c.getString("log_id").equals("1")) {
				// the seed call of 754 s, rated 5
				assertEquals("2024/05/01 10:00", text(row, R.id.calllog_time));
				// 754 seconds is 12 minutes and 34 seconds, shown as hours, minutes and seconds
				// with two digits each.
				assertEquals("00:12:34", text(row, R.id.calllog_timeused));
				assertEquals(5f, stars.getRating(), 0);
			}
		}

		// search by caller name, case-insensitively, then back to every row
		TextView search = (TextView) history.findViewById(R.id.edit_fortune);
		search.setText("FAH");
		// FAH must match every username containing fah in any case; count works that number out
		// from the same log.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == count(log, "fah"));
		search.setText("");
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == log.length());

		// refresh shows a call made since
		call("hangup", "user_param", MEMBER[1], init(MEMBER, AGENT));
		history.findViewById(R.id.listcall_refresh).performClick();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == log.length() + 1);
		// Row 0 is the newest call, and this one was hung up before any accept, so it shows the
		// error icon.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.calllog_error).getVisibility());
	}

	/** Calls service call/<name> as the server's own API, the values given by position to the config's param names of array. */
	static JSONObject call(String name, String array, String... values) throws Exception {
		// Example: call("accept", "user_param", id, logId) reads the call/accept service, takes
		// its user_param names, and posts id under the first name and logId under the second.
		HashMap<String, String> service = new LoadConfig(RuntimeEnvironment.getApplication()).getSERVICES("call", name);
		JSONArray names = new JSONObject(service.get(LoadConfig.KEY_PARAM)).getJSONArray(array);
		HashMap<String, String> v = new HashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			v.put(names.getString(i), values[i]);
		}
		JSONObject r = TestSupport.post(service.get(LoadConfig.KEY_PATH), v);
		// Any result code other than 0 fails the test, with the whole reply as the message.
		assertEquals(r.toString(), "0", r.getJSONObject("result").getString("code"));
		return r;
	}

	/** A new call from member to agent on the server, its log_id. */
	static String init(String[] member, String[] agent) throws Exception {
		// Posts the member's second field, the agent's first field and the fixed value
		// standard-30m, and returns the log_id the server created.
		return call("init", "user_param", member[1], agent[0], "standard-30m").getJSONObject("content").getString("log_id");
	}

	private static int count(JSONArray log, String part) throws Exception {
		int n = 0;
		for (int i = 0; i < log.length(); i++) {
			// Only the username is lowercased, so part must already be lowercase.
			n += log.getJSONObject(i).getString("username").toLowerCase().contains(part) ? 1 : 0;
		}
		return n;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
