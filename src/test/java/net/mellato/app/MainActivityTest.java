/*
 * Exercises MainActivity's sign-in against the test server: the phone form split into three
 * fields, the SMS code dialog, and the login made at start-up for a stored session. Each
 * new-install case goes through newInstall, enterPhone and then the code dialog, with sentCode
 * reading the code from the server's reply instead of an SMS. appServerDown rewrites the stored
 * config only after the config has loaded, so just the later requests fail and the app's error
 * alert can be checked. Dialogs are found through ShadowDialog.getLatestDialog, so every helper
 * depends on the dialog it wants being the most recent one shown.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in by phone and SMS code, and the returning user's login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void newNumberSignsUpAfterFormAndCodeChecks() throws Exception {
		MainActivity main = newInstall();
		Dialog form = ShadowDialog.getLatestDialog();
		// Two digits in the middle part make the form invalid, which the alert below checks.
		fill(form, R.id.editphone1, "081");
		fill(form, R.id.editphone2, "23");
		fill(form, R.id.editphone3, "4567");
		form.findViewById(R.id.formcheck_btn_ok).performClick();
		assertEquals(main.getString(R.string.alert_error_form), alertText());

		// A random number starting 07 with eight more digits, e.g. nextInt giving 42 makes
		// 0700000042, so the server is most likely seeing it for the first time and signs it up.
		String phone = String.format("07%08d", new Random().nextInt(100000000));
		Dialog verify = enterPhone(main, form, phone);
		// A two-digit code draws the mellato_verify_code alert without the real code being needed.
		fill(verify, R.id.verify_code, "12");
		verify.findViewById(R.id.verify_code_btn_ok).performClick();
		assertEquals(main.getString(R.string.mellato_verify_code), alertText());

		fill(verify, R.id.verify_code, sentCode(verify));
		verify.findViewById(R.id.verify_code_btn_ok).performClick();
		assertEquals(MemberProfile_Activity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
		assertEquals(phone, new MySession(main).getUserData().get("phone"));
	}

	@Test
	public void memberAndFortuneTellerOpenTheirMenus() throws Exception {
		assertEquals(MenuMember_Activity.class.getName(), signInByPhone(TestSupport.MEMBER_CREDIT[0]).getComponent().getClassName());
		assertEquals(MenuFortune_Activity.class.getName(), signInByPhone(TestSupport.AGENT2[0]).getComponent().getClassName());
		assertEquals("agent", new MySession(RuntimeEnvironment.getApplication()).getUserData().get("user_type"));
	}

	@Test
	public void wrongCodeShowsServerMessageAndLeaves() throws Exception {
		MainActivity main = newInstall();
		Dialog verify = enterPhone(main, ShadowDialog.getLatestDialog(), TestSupport.MEMBER_NOCREDIT[0]);
		// Adds one to the real code modulo 10000 and pads it to four digits, so the code sent is
		// wrong: 1234 becomes 1235 and 9999 becomes 0000.
		fill(verify, R.id.verify_code, String.format("%04d", (Integer.parseInt(sentCode(verify)) + 1) % 10000));
		verify.findViewById(R.id.verify_code_btn_ok).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null);
		assertEquals("The verify code is wrong", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_cancel).performClick();
		// Leaving is checked as a start of the home screen together with the activity finishing.
		assertEquals(Intent.CATEGORY_HOME, TestSupport.nextStarted(main).getCategories().iterator().next());
		assertTrue(main.isFinishing());
	}

	@Test
	public void codeCheckWithServerDownShowsError() throws Exception {
		MainActivity main = newInstall();
		Dialog verify = enterPhone(main, ShadowDialog.getLatestDialog(), TestSupport.MEMBER_NOCREDIT[0]);
		fill(verify, R.id.verify_code, sentCode(verify));
		// The server goes down only after the code was fetched, so the request that fails is the
		// code check itself.
		appServerDown();
		verify.findViewById(R.id.verify_code_btn_ok).performClick();
		// Waits until the latest dialog is no longer showing or is an alert with a title,
		// whichever comes first.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null);
		assertEquals(main.getString(R.string.cn_error), alertText());
	}

	@Test
	public void returningFortuneTellerWithServerDownSeesError() throws Exception {
		TestSupport.loadConfig();
		MySession s = new MySession(RuntimeEnvironment.getApplication());
		// A stored login and profile for the agent make MainActivity start as for a returning
		// fortune teller instead of a new install.
		s.createLoginSession(TestSupport.AGENT[0], "agent", TestSupport.AGENT[1], "", "");
		s.createUserProfile("x", "", "", "", "", "", "", "", "x", "", "");
		appServerDown();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null);
		assertEquals(main.getString(R.string.cn_error), alertText());
	}

	@Test
	public void returningMemberIsLoggedInAgain() throws Exception {
		String[] m = TestSupport.MEMBER_CREDIT;
		Intent next = TestSupport.signIn(m, "user");
		assertEquals(MenuMember_Activity.class.getName(), next.getComponent().getClassName());
		HashMap<String, String> values = new HashMap<String, String>();
		// Repeats the login with the same ssoid and phone to compare the server's answer with what
		// the session stored.
		values.put("ssoid", m[1]);
		values.put("phoneNumber", m[0]);
		JSONObject login = TestSupport.post("/account/login", values).getJSONObject("content");
		MySession s = new MySession(RuntimeEnvironment.getApplication());
		assertEquals("user", s.getUserData().get("user_type"));
		assertEquals(login.getJSONObject("im").toString(), s.getUserData().get("im"));
		assertEquals(login.getJSONObject("account").getString("username"), s.getUserProfile().get("username"));
		// The stored fortune data must name the agent's phone, the first entry of
		// TestSupport.AGENT.
		assertTrue(s.getFortuneData().contains(TestSupport.AGENT[0]));
	}

	/** MainActivity on a new install, the config loaded; its phone form is the latest dialog. */
	private static MainActivity newInstall() {
		TestSupport.loadConfig();
		new MySession(RuntimeEnvironment.getApplication()).logoutUser();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Keeps the loaded config but moves the app server to an address where none listens, as when it is down. */
	static void appServerDown() {
		String config = GetJson.FeedJson(TestSupport.APP + "/config", null, null, 2).get("Content_Http");
		new LoadConfig(RuntimeEnvironment.getApplication()).createConFigSession(config.replace(TestSupport.HOST + ":70", "127.0.0.2:70"));
	}

	/** Types phone into the form and sends it; returns the code dialog. */
	private static Dialog enterPhone(MainActivity main, Dialog form, String phone) throws Exception {
		// The phone is split 3, 3 and the rest, e.g. 0812345678 into 081, 234 and 5678.
		fill(form, R.id.editphone1, phone.substring(0, 3));
		fill(form, R.id.editphone2, phone.substring(3, 6));
		fill(form, R.id.editphone3, phone.substring(6));
		form.findViewById(R.id.formcheck_btn_ok).performClick();
		// Waits until the latest dialog holds a verify_code field, that is until the code dialog
		// has replaced the form.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.verify_code) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Signs phone in from a new install with the code the server sent; returns the menu opened. */
	private static Intent signInByPhone(String phone) throws Exception {
		MainActivity main = newInstall();
		Dialog verify = enterPhone(main, ShadowDialog.getLatestDialog(), phone);
		fill(verify, R.id.verify_code, sentCode(verify));
		verify.findViewById(R.id.verify_code_btn_ok).performClick();
		return TestSupport.nextStarted(main);
	}

	/** The code in the server's answer (content.debug) that the app's RequestPhoneSMS received. */
	private static String sentCode(Dialog verify) throws Exception {
		// Reflection walks from the OK button's listener, through its enclosing-instance field
		// this$1, to that object's RequestPhone map, which holds the HTTP result of the phone
		// request.
		View.OnClickListener ok = shadowOf((View) verify.findViewById(R.id.verify_code_btn_ok)).getOnClickListener();
		Field task = ok.getClass().getDeclaredField("this$1");
		task.setAccessible(true);
		Field answer = task.getType().getDeclaredField("RequestPhone");
		answer.setAccessible(true);
		HashMap<?, ?> http = (HashMap<?, ?>) answer.get(task.get(ok));
		// Content_Http holds the reply body; the code sits at content.debug.verifyCode, and any
		// missing key throws a JSONException that fails the test.
		return new JSONObject((String) http.get("Content_Http")).getJSONObject("content").getJSONObject("debug").getString("verifyCode");
	}

	private static void fill(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	private static String alertText() {
		// Throws a NullPointerException when the latest dialog has no alert_title view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString();
	}
}
