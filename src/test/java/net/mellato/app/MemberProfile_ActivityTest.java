/*
 * Robolectric tests that drive the member profile form against the stub servers. Each test first
 * gets a fresh phone number verified through request_ssoid and verify_ssoid, stores a session for
 * it and builds the activity. The tests then fill views, click buttons and read each validation
 * message from the title of the newest dialog. The server's copy of the account is checked through
 * /account/login. The Facebook session is static, so tearDown clears it after every test.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.Session;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up and profile edit, with the form checks and the Facebook prefill. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfile_ActivityTest {

	@After
	public void tearDown() {
		// Without this, a Facebook session opened by facebookSignInPrefillsForm would still be
		// active when the next test builds the form.
		Session.setActiveSession(null);
	}

	@Test
	public void signUpChecksFormThenRegistersAndOpensMenu() throws Exception {
		String[] acc = verifiedNewNumber();
		MemberProfile_Activity p = signUpForm(acc);
		// The form is empty, so the first check to fail is the name check. Each failed click shows
		// a new dialog, and alertText reads the newest one.
		click(p, R.id.form_profile_OK);
		assertEquals(p.getString(R.string.form_profile_alert_name), alertText());
		type(p, R.id.username_getname, "nok");
		type(p, R.id.profile_getname, "Nok");
		type(p, R.id.profile_getlastname, "Sawat");
		click(p, R.id.form_profile_OK);
		// With the names filled in, the next check to fail is the birth date and time, which are
		// still unset.
		assertEquals(p.getString(R.string.form_profile_alert_datetime), alertText());

		click(p, R.id.tickdate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 6 is July.
		date.updateDate(1990, 6, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper messages queued by the click, so the chosen date reaches the form
		// before the time picker opens.
		shadowOf(Looper.getMainLooper()).idle();
		click(p, R.id.ticktime);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The form shows the year plus 543 (1990 + 543 = 2533) and the month by name (index 6 is
		// July).
		assertEquals("15 July 2533", text(p, R.id.profile_getbirthday));
		// The minute is padded to two digits and the hour is not ("9 : 05"), followed by the
		// string form_profile_time_t.
		assertEquals("9 : 05 " + p.getString(R.string.form_profile_time_t), text(p, R.id.profile_gettime));
		((RadioGroup) p.findViewById(R.id.profile_getgender)).check(R.id.radioFemale);

		click(p, R.id.form_profile_OK);
		assertEquals(p.getString(R.string.form_profile_alert_email), alertText());
		// "nok@" gets past the empty check but fails the address format check, so the second email
		// message appears.
		type(p, R.id.profile_getemail, "nok@");
		click(p, R.id.form_profile_OK);
		assertEquals(p.getString(R.string.form_profile_alert_email2), alertText());
		type(p, R.id.profile_getemail, "nok@example.com");
		click(p, R.id.form_profile_OK);

		// Only a form that passes every check starts the member menu. The lines after it confirm
		// that the registration reached the server.
		assertEquals(MenuMember_Activity.class.getName(), TestSupport.nextStarted(p).getComponent().getClassName());
		JSONObject account = login(acc).getJSONObject("account");
		assertEquals("nok", account.getString("username"));
		// The server stores the Gregorian year with a one-based month (picker month 6 + 1 = 07),
		// and the time as HH:mm:ss with the hour padded ("09:05:00").
		assertEquals("1990-07-15", account.getString("birthDate"));
		assertEquals("09:05:00", account.getString("birthTime"));
		assertEquals("female", account.getString("sex"));
	}

	@Test
	public void editKeepsBirthDateAndSavesChanges() throws Exception {
		String[] acc = verifiedNewNumber();
		HashMap<String, String> v = values(acc);
		// Alternating key/value pairs. The loop below copies each pair into v on top of the ssoid
		// and phone number.
		String[] reg = {"displayName", "pim", "birthDate", "1985-12-03", "birthTime", "23:40:00", "sex", "male",
				"email", "pim@example.com", "username", "pim", "name", "Pim", "surname", "Dee"};
		for (int i = 0; i < reg.length; i += 2) {
			v.put(reg[i], reg[i + 1]);
		}
		// The test requires code "0" from register before it signs in as this account.
		assertEquals("0", TestSupport.post("/account/register", v).getJSONObject("result").getString("code"));
		TestSupport.signIn(acc, "user");

		// The "edit" extra opens the form prefilled from the signed-in account instead of as a
		// blank sign-up.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), MemberProfile_Activity.class).putExtra("edit", true);
		MemberProfile_Activity p = Robolectric.buildActivity(MemberProfile_Activity.class, edit).setup().get();
		// Stored date 1985-12-03 is shown with the year plus 543 (1985 + 543 = 2528).
		assertEquals("3 December 2528", text(p, R.id.profile_getbirthday));
		assertEquals("pim@example.com", text(p, R.id.profile_getemail));
		type(p, R.id.profile_getemail, "pim2@example.com");
		click(p, R.id.form_profile_Edit);
		// The activity finishes itself once the edit is saved. The test waits for that before
		// reading the account back.
		TestSupport.idleUntil(p::isFinishing);

		JSONObject account = login(acc).getJSONObject("account");
		assertEquals("pim2@example.com", account.getString("email"));
		// Only the email was changed, so the birth date and time must come back exactly as
		// registered.
		assertEquals("1985-12-03", account.getString("birthDate"));
		assertEquals("23:40:00", account.getString("birthTime"));
	}

	@Test
	public void facebookSignInPrefillsForm() throws Exception {
		// The form is not filled in, so every prefilled value checked below comes from the
		// Facebook sign-in.
		MemberProfile_Activity p = signUpForm(verifiedNewNumber());
		click(p, R.id.btn_sigup_fb);
		// The username field is only set when the Facebook data arrives, so waiting on it waits
		// for the whole prefill.
		TestSupport.idleUntil(() -> text(p, R.id.username_getname).equals("Somchai Jaidee"));
		assertEquals("Jaidee", text(p, R.id.profile_getlastname));
		// Unlike a date picked in the form, the prefilled birthday keeps the year 1990 with no 543
		// added.
		assertEquals("15 April 1990", text(p, R.id.profile_getbirthday));
		assertEquals("somchai.jaidee@example.com", text(p, R.id.profile_getemail));
		assertEquals(R.id.radioMale, ((RadioGroup) p.findViewById(R.id.profile_getgender)).getCheckedRadioButtonId());
	}

	/** A fresh number whose SMS code the server has verified: phone, ssoid. */
	private static String[] verifiedNewNumber() throws Exception {
		// "06" plus a random number zero-padded to eight digits, so nextInt 42 gives "0600000042".
		String phone = String.format("06%08d", new Random().nextInt(100000000));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("phoneNumber", phone);
		// The stub server hands back the SMS code and the ssoid under content.debug, so no real
		// SMS is needed.
		JSONObject debug = TestSupport.post("/account/request_ssoid", v).getJSONObject("content").getJSONObject("debug");
		v.put("verifyCode", debug.getString("verifyCode"));
		// Verification counts as done when the answer's content carries an isRegistered key.
		assertTrue(TestSupport.post("/account/verify_ssoid", v).getJSONObject("content").has("isRegistered"));
		// Index 0 is the phone and index 1 is the ssoid, the order that values, login and
		// signUpForm read.
		return new String[] {phone, debug.getString("ssoid")};
	}

	/** The sign-up form as MainActivity leaves it for a new number. */
	private static MemberProfile_Activity signUpForm(String[] acc) {
		TestSupport.loadConfig();
		// A "user" session for the new number with the remaining fields empty, as a new number has
		// no profile yet.
		new MySession(RuntimeEnvironment.getApplication()).createLoginSession(acc[0], "user", acc[1], "", "");
		return Robolectric.buildActivity(MemberProfile_Activity.class).setup().get();
	}

	private static HashMap<String, String> values(String[] acc) {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", acc[1]);
		v.put("phoneNumber", acc[0]);
		return v;
	}

	private static JSONObject login(String[] acc) throws Exception {
		JSONObject content = TestSupport.post("/account/login", values(acc)).getJSONObject("content");
		// Fails the test unless the server now knows the account, so callers can read
		// content.account directly.
		assertTrue(content.getBoolean("isRegistered"));
		return content;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String alertText() {
		// The app's alert dialogs put their message in the alert_title view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString();
	}
}
