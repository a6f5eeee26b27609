/*
 * Shows a member profile form that either signs a new member up or, when started with the "edit"
 * extra, edits a stored profile. The fields can be filled from the stored profile, from a Facebook
 * user JSON passed in the "fb_user" extra, or from a live Facebook login through logincallback.
 * The date and time pickers write into the shared bd_day/bd_month/bd_year and mhourOfDay/mminute
 * fields. CheckForm then reads those fields to build a Register or EditProFile task. On success,
 * Register stores a session and profile and then runs Login, which saves the server's account data
 * and opens the member menu. Each year shown on screen is the stored year plus 543.
 */
package net.mellato.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppEditText;
import net.mellato.app.widget.FontAppTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfile_Activity extends FragmentActivity implements
		View.OnClickListener {
	String TAG = "MemberProfile_Activity";
	AlertDialogManager alert = new AlertDialogManager();

	private FontAppTextView subhead_head_txt;
	private ImageView subhead_icon_main;

	private FontAppButton tickdate, ticktime;
	private FontAppButton form_profile_OK;
	private LinearLayout form_profile_group;
	private FontAppEditText username_getname, profile_getname,
			profile_getlastname;

	private FontAppEditText profile_getbirthday;
	/**
	 * Month names indexed by zero-based month (0 to 11), loaded in onCreate before any prefill or
	 * picker callback reads them.
	 */
	private String months[];
	/**
	 * Seed values for the picker dialogs. They start as the current date and time and are replaced
	 * in onCreateDialog when editing.
	 */
	private int day, month, year, hour, min;
	private Calendar cal;

	private FontAppEditText profile_gettime;

	private RadioGroup profile_getgender;
	private FontAppEditText profile_getemail;

	private LinearLayout formprofile_layout_bgwhite;

	private FontAppButton btn_sigup_fb;

	/**
	 * Must receive every lifecycle call and activity result, which the overrides below forward, so
	 * the Facebook session keeps its state.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Does nothing; changes to the login button's session are handled by logincallback instead.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	};

	private FontAppButton form_profile_Edit;
	private MySession mysession;
	/**
	 * Set from the "edit" extra. It hides the sign-up group, shows the Edit button and makes
	 * onCreateDialog seed the pickers from the stored profile.
	 */
	boolean edit = false;

	private LoadConfig LoadC;
	/**
	 * Stays null when the "fb_user" extra is missing, empty or not valid JSON, which sends the
	 * edit prefill down the stored-profile branch.
	 */
	private JSONObject obj_fb = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_profile);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		LoadC = new LoadConfig(this);
		mysession = new MySession(this);

		// Loaded before the prefill code below, because both prefill branches index this array.
		months = getResources().getStringArray(R.array.months_array);
		// A single snapshot, so the pickers default to the date and time at which the screen was
		// created.
		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);

		subhead_head_txt = (FontAppTextView) findViewById(R.id.subhead_head_txt);
		subhead_head_txt
				.setText(getResources().getString(R.string.tabmenu_signup));

		subhead_icon_main = (ImageView) findViewById(R.id.subhead_icon_main);
		subhead_icon_main.setVisibility(View.GONE);

		form_profile_group = (LinearLayout) findViewById(R.id.form_profile_group);
		form_profile_Edit = (FontAppButton) findViewById(R.id.form_profile_Edit);

		username_getname = (FontAppEditText) findViewById(R.id.username_getname);
		profile_getname = (FontAppEditText) findViewById(R.id.profile_getname);
		profile_getlastname = (FontAppEditText) findViewById(R.id.profile_getlastname);
		profile_getbirthday = (FontAppEditText) findViewById(R.id.profile_getbirthday);
		profile_gettime = (FontAppEditText) findViewById(R.id.profile_gettime);
		profile_getgender = (RadioGroup) findViewById(R.id.profile_getgender);
		profile_getemail = (FontAppEditText) findViewById(R.id.profile_getemail);

		formprofile_layout_bgwhite = (LinearLayout) findViewById(R.id.formprofile_layout_bgwhite);

		btn_sigup_fb = (FontAppButton) findViewById(R.id.btn_sigup_fb);
		btn_sigup_fb.setOnClickListener(this);

		tickdate = (FontAppButton) findViewById(R.id.tickdate);
		tickdate.setOnClickListener(this);
		ticktime = (FontAppButton) findViewById(R.id.ticktime);
		ticktime.setOnClickListener(this);
		form_profile_OK = (FontAppButton) findViewById(R.id.form_profile_OK);
		form_profile_OK.setOnClickListener(this);

		form_profile_OK
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {

								// Multiplication binds first, so the margin is the white layout's
								// height minus half the button's height, truncated: 400 - 60 * 0.5
								// = 370. The listener stays registered, so this reruns on every
								// layout pass; the params are set only when the margin changes,
								// since setting them asks for another pass.
								int margintop = (int) (formprofile_layout_bgwhite
										.getHeight() - form_profile_OK
										.getHeight() * 0.5);

								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) form_profile_OK
										.getLayoutParams();
								if (lp.topMargin == margintop) return;
								lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
								lp.setMargins(0, margintop, 0, 0);
								form_profile_OK.setLayoutParams(lp);
							}
						});

		// Same margin rule as the OK button, but the params are cast to FrameLayout.LayoutParams.
		// The Edit button's parent must therefore be a FrameLayout, or the cast throws
		// ClassCastException on the first layout pass.
		form_profile_Edit
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {

								int margintop = (int) (formprofile_layout_bgwhite
										.getHeight() - form_profile_Edit
										.getHeight() * 0.5);

								FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) form_profile_Edit
										.getLayoutParams();
								if (lp.topMargin == margintop) return;
								lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
								lp.setMargins(0, margintop, 0, 0);
								form_profile_Edit.setLayoutParams(lp);

							}
						});

		// With no extras the form stays in sign-up mode with empty fields and today's date as the
		// picker default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String fb_user = extras.getString("fb_user");
			if (fb_user != null && fb_user.length() > 0) {
				try {
					obj_fb = new JSONObject(fb_user);
				} catch (JSONException e1) {
					// A parse failure is only logged; obj_fb stays null.
					e1.printStackTrace();
				}
			}
			// getBoolean returns false when the key is absent, so edit mode needs an explicit
			// true.
			edit = extras.getBoolean("edit");
			if (edit) {
				subhead_head_txt.setText(getResources().getString(
						R.string.form_profile_txt_edit));

				form_profile_group.setVisibility(View.GONE);
				form_profile_Edit.setVisibility(View.VISIBLE);

				// Each get(...).toString() below expects the key to be present in the stored
				// profile.
				HashMap<String, String> user = mysession.getUserProfile();
				username_getname.setText(user.get("username").toString());

				// The stored strings are joined as they are, so an hour of "7" and a minute of
				// "05" show as "7 : 05" plus the suffix text.
				profile_gettime.setText(user.get("birthtime_h").toString()
						+ " : " + user.get("birthtime_m").toString() + " "
						+ getResources().getString(R.string.form_profile_time_t));

				// Facebook branch: the birth time still comes from the stored profile, while the
				// names, birthday, gender and email come from obj_fb.
				if (obj_fb != null) {
					try {
						// If either part is not a number, both parts fall back to 0.
						mhourOfDay = Integer.parseInt(user.get("birthtime_h"));
						mminute = Integer.parseInt(user.get("birthtime_m"));
					} catch (NumberFormatException e) {
						mhourOfDay = 0;
						mminute = 0;
					}

					profile_getname.setText(obj_fb.optString("first_name"));
					profile_getlastname.setText(obj_fb.optString("last_name"));

					// Facebook birthday comes as MM/DD/YYYY
					String[] d_m_y = obj_fb.optString("birthday").split("/");

					String myday, mymonth, myyear;

					// Index 0 is the month (made zero-based), index 1 the day and index 2 the
					// year. For example, "07/15/1990" gives bd_month 6, bd_day 15 and bd_year
					// 1990, shown as "15 <months[6]> 2533".
					try {
						for (int i = 0; i < d_m_y.length; i++) {
							if (i == 1) {
								try {
									bd_day = Integer.parseInt(d_m_y[i]);
								} catch (Exception e) {
									e.toString();
									bd_day = 0;
								}
							}
							if (i == 0) {
								try {
									bd_month = Integer.parseInt(d_m_y[i]) - 1;
								} catch (Exception e) {
									e.toString();
									bd_month = -1;
								}
							}
							if (i == 2) {
								try {
									bd_year = Integer.parseInt(d_m_y[i]);
								} catch (Exception e) {
									e.toString();
									bd_year = -1;
								}
							}
						}

						// The sentinels 0 for the day and -1 for the month and year, set when a
						// part fails to parse, turn that part into the text "unknow".
						if (bd_day == 0)
							myday = "unknow";
						else
							myday = bd_day + "";

						if (bd_month == -1)
							mymonth = "unknow";
						else
							mymonth = months[bd_month] + "";

						if (bd_year == -1)
							myyear = "unknow";
						else
							myyear = (bd_year + 543) + "";

						profile_getbirthday.setText(myday + " " + mymonth + " "
								+ myyear);
					} catch (Exception e) {
						e.toString();
						bd_day = 0;
						bd_month = 0;
						bd_year = 0;
					}

					// optString returns an empty string for a missing key, so any value other than
					// "male", including a missing one, checks Female.
					String gender = obj_fb.optString("gender");
					if (gender != null) {
						if (gender.equals("male")) {
							profile_getgender.check(R.id.radioMale);
						} else {
							profile_getgender.check(R.id.radioFemale);
						}
					}
					// A missing email key yields an empty string, which clears the field.
					String email = obj_fb.optString("email");
					if (email != null) {
						profile_getemail.setText(email);
					}
				} else {
					// Stored-profile branch: y is the stored year plus 543. If any one field fails
					// to parse, all the date and time fields and y reset to 0.
					int y;
					try {
						bd_day = Integer.parseInt(user.get("bd_day"));
						bd_month = Integer.parseInt(user.get("bd_month"));
						bd_year = Integer.parseInt(user.get("bd_year"));
						mhourOfDay = Integer.parseInt(user.get("birthtime_h"));
						mminute = Integer.parseInt(user.get("birthtime_m"));
						y = Integer.parseInt(user.get("bd_year").toString()) + 543;
					} catch (NumberFormatException e) {
						bd_day = 0;
						bd_month = 0;
						bd_year = 0;
						mhourOfDay = 0;
						mminute = 0;
						y = 0;
					}

					profile_getname.setText(user.get("name").toString());
					profile_getlastname.setText(user.get("surname").toString());
					// The day is shown from the raw stored string, while the month name comes from
					// the parsed zero-based index, e.g. "15", 6 and 1990 give "15 <months[6]>
					// 2533".
					profile_getbirthday.setText(user.get("bd_day").toString()
							+ " " + months[bd_month] + " " + y);

					if (user.get("gender").toString().equals("male")) {
						profile_getgender.check(R.id.radioMale);
					} else {
						profile_getgender.check(R.id.radioFemale);
					}
					profile_getemail.setText(user.get("email").toString());
				}

				// The Edit button gets its listener only in edit mode.
				form_profile_Edit.setOnClickListener(this);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity creates a dialog for a given id only once and reuses it. These seeds
		// therefore apply only to the first showDialog for each id.
		if (edit) {
			HashMap<String, String> user = mysession.getUserProfile();
			try {
				if (obj_fb == null) {
					// The stored bd_month is passed to the picker as it is, which works because
					// the profile stores months zero-based.
					day = Integer.parseInt(user.get("bd_day"));
					month = Integer.parseInt(user.get("bd_month"));
					year = Integer.parseInt(user.get("bd_year"));
				} else {
					day = bd_day;
					month = bd_month;
					year = bd_year;
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			try {
				hour = Integer.parseInt(user.get("birthtime_h"));
				min = Integer.parseInt(user.get("birthtime_m"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Id 0 opens the date picker and id 1 opens a 12-hour time picker; any other id returns
		// null.
		return id == 0 ? new DatePickerDialog(this, datePickerListener, year,
				month, day) : id == 1 ? new TimePickerDialog(this,
				timePickerListener, hour, min, false) : null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// selectedMonth is already zero-based, so it indexes months directly. The year is
			// stored as picked, while the display adds 543: picking 1990-07-15 shows "15
			// <months[6]> 2533" and stores bd_month 6.
			profile_getbirthday.setText(selectedDay + " "
					+ months[selectedMonth] + " " + (selectedYear + 543));
			bd_day = selectedDay;
			bd_month = selectedMonth;
			bd_year = selectedYear;
		}
	};

	/**
	 * The birth time sent by CheckForm. It is set by the time picker or prefilled in onCreate.
	 */
	protected int mhourOfDay, mminute;

	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mhourOfDay = hourOfDay;
			mminute = minute;
			String min = "";
			// Only the minute is padded to two digits: 9:05 shows as "9 : 05" plus the suffix.
			if (minute < 10) {
				min = "0" + minute;
			} else {
				min = minute + "";
			}
			profile_gettime.setText(hourOfDay
					+ " : "
					+ min
					+ " "
					+ getResources().getString(R.string.form_profile_time_t));
		}
	};

	/**
	 * The birth date sent by CheckForm, with a zero-based month. CheckForm adds 1 before sending.
	 */
	private int bd_day, bd_month, bd_year;

	@Override
	public void onClick(View v) {
		if (v.equals(tickdate)) {
			showDialog(0);
		} else if (v.equals(ticktime)) {
			showDialog(1);
		} else if (v.equals(form_profile_OK)) {
			// 0 makes CheckForm start Register; 1 makes it start EditProFile.
			CheckForm(0);
		} else if (v.equals(form_profile_Edit)) {
			CheckForm(1);
		} else if (v.equals(btn_sigup_fb)) {
			// When the app's own flag says Facebook is logged in, an opened session is closed, its
			// token cleared and the flag reset, while a closed session is reopened.
			if (mysession.FBisLoggedIn()) {
				Session mFacebookSession = Session.getActiveSession();
				if (mFacebookSession.isOpened()) {
					Session.getActiveSession().closeAndClearTokenInformation();
					Session.setActiveSession(null);

					mysession.FBLogout();
				} else {
					if (mFacebookSession.isClosed()) {
						Session.openActiveSession(this, true, logincallback);
					}
				}
			} else {
				// The permission list is used only through openForRead, when a session exists that
				// is neither opened nor closed. The other cases call openActiveSession without
				// that list.
				Session.OpenRequest request = new Session.OpenRequest(this);
				request.setPermissions(Arrays.asList("public_profile",
						"email", "user_birthday"));
				request.setCallback(logincallback);
				Session fbSession = Session.getActiveSession();
				if (null == fbSession) {
					Session.openActiveSession(this, true, logincallback);
				} else {
					if (!fbSession.isOpened() && !fbSession.isClosed()) {
						fbSession.openForRead(request);
					} else {
						Session.openActiveSession(this, true, logincallback);
					}
				}
			}

		}
	}

	private Session.StatusCallback logincallback = new Session.StatusCallback() {

		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			// When the session is open, the profile is fetched asynchronously and copied into the
			// form. Any other state clears the form.
			if (session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// The button text and the Facebook login flag are set on every completion,
						// even when the user is null.
						btn_sigup_fb.setText("Facebook Connect");
						mysession.createFBLoginSession();
						if (user != null) {
							Config.LogD(TAG,
									"birthday:"
											+ user.getProperty("birthday"));
							Config.LogD(TAG,
									"birthday:" + user.getBirthday());
							Config.LogD(TAG,
									"email:" + user.getProperty("email"));
						}

						if (user != null) {
							// These defaults remain when the Graph user has no first or last name.
							String firstName = "FirstName";
							String lastName = "LastName";
							String email = "";
							String gender = "";
							if (user.getFirstName() != null) {
								firstName = user.getProperty("first_name")
										.toString();
							}
							if (user.getLastName() != null) {
								lastName = user.getProperty("last_name")
										.toString();
							}
							if (user.getProperty("email") != null) {
								email = user.getProperty("email").toString();
							}
							if (user.getProperty("gender") != null) {
								gender = user.getProperty("gender").toString();
							}
							String Name = firstName + " " + lastName;

							if (user.getProperty("birthday") != null) {
								// The birthday is read as MM/DD/YYYY, but here the year is shown
								// without adding 543. For example, "07/15/1990" shows "15
								// <months[6]> 1990" and stores bd_month 6.
								String[] d_m_y = user.getProperty("birthday")
										.toString().split("/");

								String b_d = d_m_y[1];
								String b_m = d_m_y[0];
								String b_y = d_m_y[2];

								try {
									int month = (Integer.parseInt(b_m) - 1);
									profile_getbirthday.setText(b_d + " "
											+ months[month] + " " + b_y);
									bd_day = Integer.parseInt(b_d);
									bd_month = month;
									bd_year = Integer.parseInt(b_y);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// The username field receives the full name joined with a space, e.g.
							// "Ann Lee".
							username_getname.setText(Name);
							profile_getname.setText(firstName);
							profile_getlastname.setText(lastName);
							// Any gender other than "male", including an empty one, checks Female.
							if (gender.equals("male")) {
								profile_getgender.check(R.id.radioMale);
							} else {
								profile_getgender.check(R.id.radioFemale);
							}
							profile_getemail.setText(email);
						} else {
							Config.LogD(TAG, "Error User Null");
						}
					}
				}).executeAsync();
			} else {
				btn_sigup_fb.setText("Facebook DisConnect");
				username_getname.setText(null);
				profile_getname.setText(null);
				profile_getlastname.setText(null);
				profile_getbirthday.setText(null);
				profile_gettime.setText(null);
				// Resets the gender choice to Male, since clearing the text fields alone would
				// leave the previous choice checked.
				profile_getgender.check(R.id.radioMale);
				profile_getemail.setText(null);
			}
		}
	};

	/**
	 * The checks run in order: username, names, birthday and time, email present, email pattern.
	 * The first failure shows an alert and stops. The values sent come from the bd_* and time
	 * fields, so the birthday and time text are only checked for being non-empty.
	 */
	private void CheckForm(int i) {

		String username = username_getname.getText().toString().trim();
		String name = profile_getname.getText().toString().trim();
		String lastname = profile_getlastname.getText().toString().trim();
		String birthday = profile_getbirthday.getText().toString().trim();
		String time = profile_gettime.getText().toString().trim();

		int selectedId = profile_getgender.getCheckedRadioButtonId();

		RadioButton radioSexButton = (RadioButton) findViewById(selectedId);

		// The gender is the checked button's visible label. Register and EditProFile compare it
		// with the male string resource to turn it back into "male" or "female".
		String gender = radioSexButton.getText().toString().trim();
		String email = profile_getemail.getText().toString().trim();

		if (username.isEmpty()) {
			alert.showAlertDialogNoButton(MemberProfile_Activity.this,
					getResources().getString(R.string.form_profile_alert_name));
		} else {
			if (name.isEmpty() || lastname.isEmpty()) {
				alert.showAlertDialogNoButton(MemberProfile_Activity.this,
						getResources().getString(
								R.string.form_profile_alert_name));
			} else {
				if (birthday.isEmpty() || time.isEmpty()) {
					alert.showAlertDialogNoButton(MemberProfile_Activity.this,
							getResources().getString(
									R.string.form_profile_alert_datetime));
				} else {
					if (email.isEmpty()) {
						alert.showAlertDialogNoButton(
								MemberProfile_Activity.this,
								getResources().getString(
										R.string.form_profile_alert_email));
					} else {
						if (isEmailValid(email)) {

							// Supplies the ssoid and phone that identify the account in both
							// requests.
							HashMap<String, String> user = mysession
									.getUserData();

							Config.LogD("birthday", "MemberProfile d" + bd_day
									+ "m" + bd_month + "y" + bd_year);
							if (i == 0) {
								// The month is sent one-based: a bd_month of 6 is sent as "7".
								new Register(user.get("ssoid"), user
										.get("phone"), username, bd_day + "",
										(bd_month + 1) + "", bd_year + "",
										mhourOfDay, mminute, gender, email,
										username, name, lastname).execute();
							} else if (i == 1) {
								new EditProFile(user.get("ssoid"), user
										.get("phone"), username, bd_day + "",
										(bd_month + 1) + "", bd_year + "",
										mhourOfDay, mminute, gender, email,
										username, name, lastname).execute();
							}

						} else {
							alert.showAlertDialogNoButton(
									MemberProfile_Activity.this,
									getResources().getString(
											R.string.form_profile_alert_email2));
						}
					}
				}
			}
		}
	}

	boolean isEmailValid(CharSequence email) {
		// The whole string must match the platform's email pattern, not just a part of it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes the result of the Facebook login activity back to the session through uiHelper.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Logs in with ssoid and phone using the "account"/"login" service settings. On success it
	 * stores the login session. If the account is registered it also stores the server profile,
	 * and for registeredType "user" it sets the SMS flag and opens the member menu.
	 */
	private class Login extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private HashMap<String, String> Login = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();
		private HashMap<String, String> fixedweb;
		private JSONArray params;

		public Login(String ssoid, String number) {
			fixedweb = LoadC.getSERVICES("account", "login");
			try {
				JSONObject fixed = new JSONObject(fixedweb.get("params"));
				params = fixed.getJSONArray("params");

				// The request keys are the names at positions 0 and 1 of the configured params
				// array. The Values.get("phoneNumber") and Values.get("ssoid") calls below find
				// values only if the config uses those names.
				Values.put(params.optString(0), ssoid);
				Values.put(params.optString(1), number);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MemberProfile_Activity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params0) {
			// FeedJson returns a map holding "Status_Http" and "Content_Http", or null, which
			// onPostExecute reports as a connection error.
			Login = GetJson.FeedJson(
					fixedweb.get("web") + fixedweb.get("path"), Values, null,
					Integer.parseInt(fixedweb.get("method")));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is handled only while the progress dialog is still showing.
			if (pDialog.isShowing()) {
				pDialog.dismiss();

				if (Login != null) {
					if (Login.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						try {
							JSONObject json_data = new JSONObject(Login
									.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(
									json_data.optString("result"));
							// A code of "0" in the result object means success; any other code
							// shows the server's message.
							if (result_json_data.optString("code").equals("0")) {

								JSONObject content_json_data = new JSONObject(
										json_data.optString("content"));

								JSONObject config = new JSONObject(
										content_json_data.optString("config"));

								mysession.createLoginSession(
										Values.get("phoneNumber"), "user",
										Values.get("ssoid"), content_json_data
												.optString("package")
												.toString(),
										content_json_data.optString("im")
												.toString());

								if (content_json_data
										.optBoolean("isRegistered")) {
									JSONObject account_json_data = new JSONObject(
											content_json_data
													.optString("account"));

									String gender;
									if (account_json_data.optString("sex")
											.trim().equals("female")) {
										gender = getResources()
												.getString(
														R.string.form_profile_gender_female);
									} else {
										gender = getResources()
												.getString(
														R.string.form_profile_gender_male);
									}
									String[] removetime = account_json_data
											.optString("birthDate").split("/");
									if (!account_json_data.isNull("email")) {
										String s_email = account_json_data
												.optString("email");
									}

									// The birth date is parsed as yyyy-MM-dd and the time as
									// HH:mm:ss. For example, "1990-07-15" and "08:05:00" give day
									// "15", month "6" (zero-based from getMonth), year "1990",
									// hour "8" and min "05".
									SimpleDateFormat mformatbd = new SimpleDateFormat(
											"yyyy-MM-dd");

									SimpleDateFormat mformatbt = new SimpleDateFormat(
											"HH:mm:ss");

									String day = "";
									String month = "";
									String year = "";

									String hour = "";
									String min = "";

									try {
										Date bd = mformatbd
												.parse(account_json_data
														.optString("birthDate"));
										day = String.valueOf(bd.getDate());
										month = String.valueOf(bd.getMonth());
										year = String
												.valueOf((bd.getYear() + 1900));

										Date bt = mformatbt
												.parse(account_json_data
														.optString("birthTime"));
										hour = String.valueOf(bt.getHours());
										if(bt.getMinutes()<10){
											min = "0"+String.valueOf(bt.getMinutes());
										}else{
											min = ""+bt.getMinutes();
										}

									} catch (ParseException e) {
										e.printStackTrace();
									}

									// The month is stored zero-based, which the edit prefill in
									// onCreate relies on when it indexes months.
									mysession.createUserProfile(
											account_json_data
													.optString("username"),

													day,
															month,
															year,
															
															hour,
															min,

											account_json_data.optString("sex"),
											account_json_data
													.optString("email"),
											account_json_data
													.optString("username"),
											account_json_data
													.optString("name"),
											account_json_data
													.optString("surname"));
									// Only registeredType "user" leaves this screen. An empty
									// package array turns the SMS flag off.
									if (content_json_data
											.optString("registeredType").trim()
											.equals("user")) {

										JSONArray package_json_data = new JSONArray(
												content_json_data
														.optString("package"));

										if (package_json_data.length() == 0) {
											mysession.setMEMBER_HORO_SMS(false);
										} else {
											mysession.setMEMBER_HORO_SMS(true);
										}

										Intent intent = new Intent(
												MemberProfile_Activity.this,
												MenuMember_Activity.class);
										startActivity(intent);
										finish();
									}
								}
							} else {
								alert.showAlertDialogNoButton(
										MemberProfile_Activity.this,
										result_json_data.optString("message"));
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
							alert.showAlertDialogNoButton(MemberProfile_Activity.this,
									Login.get("Status_Http") + "\n" + Login.get("Content_Http"));
						}
					} else {
						alert.showAlertDialogNoButton(
								MemberProfile_Activity.this, Login
										.get("Status_Http")
										+ "\n" + Login.get("Content_Http"));
					}
				} else {
					alert.showAlertDialogNoButton(MemberProfile_Activity.this,
							getResources().getString(R.string.cn_error));
				}
			}
		}
	}

	/**
	 * Registers a member using the "account"/"register" service settings. The ten values are
	 * stored under the configured param names in the order given, and a success starts Login.
	 */
	private class Register extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private HashMap<String, String> Register = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();

		private HashMap<String, String> fixedweb;
		private JSONArray params;

		public Register(String ssoid, String number, String displayname,
				String bd_day, String bd_month, String bd_year,
				int mhourOfDay, int mminute, String sex, String email,
				String username, String name, String surname) {
			fixedweb = LoadC.getSERVICES("account", "register");

			try {
				JSONObject fixed = new JSONObject(fixedweb.get("params"));
				params = fixed.getJSONArray("params");

				String bd = "";
				String bt = "";
				try {
					// The parts are joined without padding, e.g. "1990-7-15" and a birth time of
					// "8:5:00".
					bd = bd_year + "-" + bd_month + "-" + bd_day;
					bt = mhourOfDay + ":" + mminute + ":00";
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				String gender;

				// Only a label equal to the male string maps to "male"; every other label maps to
				// "female".
				if (sex.equals(getResources().getString(
						R.string.form_profile_gender_male))) {
					gender = "male";
				} else {
					gender = "female";
				}

				Values.put(params.optString(0), ssoid);
				Values.put(params.optString(1), number);
				Values.put(params.optString(2), displayname);
				Values.put(params.optString(3), bd);
				Values.put(params.optString(4), bt);
				Values.put(params.optString(5), gender);
				Values.put(params.optString(6), email);
				Values.put(params.optString(7), username);
				Values.put(params.optString(8), name);
				Values.put(params.optString(9), surname);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MemberProfile_Activity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params0) {
			Register = GetJson
					.FeedJson(fixedweb.get("web") + fixedweb.get("path"),
							Values, null, Integer.parseInt(fixedweb
									.get("method")));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();

				if (Register != null) {
					if (Register.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						try {
							Config.LogD("json_data", Register.get("Content_Http"));
							JSONObject json_data = new JSONObject(Register
									.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(
									json_data.optString("result"));
							if (result_json_data.optString("code").equals("0")) {

								// The package and im values are stored empty here; Login fills
								// them from the server afterwards.
								mysession.createLoginSession(
										Values.get("phoneNumber"), "user",
										Values.get("ssoid"),"","");

								// bd_day, bd_month and bd_year here are the activity's fields, so
								// the stored month is zero-based, unlike the one-based month sent
								// to the server.
								mysession.createUserProfile(
										Values.get("displayName"),

										"" + bd_day, "" + (bd_month ), ""
												+ bd_year,
												"" + mhourOfDay,
												"" + mminute, Values.get("sex"),
										Values.get("email"),

										Values.get("username"),

										Values.get("name"),

										Values.get("surname"));

								// Logs in right after registering, using the same ssoid and phone,
								// so the session and profile come from the server.
								new Login(Values.get("ssoid"), Values.get("phoneNumber"))
										.execute();

							} else {
								alert.showAlertDialogNoButton(
										MemberProfile_Activity.this,
										result_json_data.optString("message"));
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
							alert.showAlertDialogNoButton(MemberProfile_Activity.this,
									Register.get("Status_Http") + "\n" + Register.get("Content_Http"));
						}
					} else {
						alert.showAlertDialogNoButton(
								MemberProfile_Activity.this, Register
										.get("Status_Http")
										+ "\n" + Register.get("Content_Http"));
					}
				} else {
					alert.showAlertDialogNoButton(MemberProfile_Activity.this,
							getResources().getString(R.string.cn_error));
				}
			}
		}
	}

	/**
	 * Same request building as Register, but uses the "account"/"edit" service settings. On
	 * success it rewrites the local session and profile and closes the screen.
	 */
	private class EditProFile extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private HashMap<String, String> Edit = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();

		private HashMap<String, String> fixedweb;
		private JSONArray params;

		public EditProFile(String ssoid, String number, String displayname,
				String bd_day, String bd_month, String bd_year,

				int mhourOfDay, int mminute,

				String sex, String email, String username, String name,
				String surname) {
			fixedweb = LoadC.getSERVICES("account", "edit");

			try {
				JSONObject fixed = new JSONObject(fixedweb.get("params"));
				params = fixed.getJSONArray("params");

				String bd = "";
				String bt = "";
				try {
					bd = bd_year + "-" + bd_month + "-" + bd_day;
					Config.LogD("birthday", bd);
					bt = mhourOfDay + ":" + mminute + ":00";
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				String gender;

				if (sex.equals(getResources().getString(
						R.string.form_profile_gender_male))) {
					gender = "male";
				} else {
					gender = "female";
				}
				Values.put(params.optString(0), ssoid);
				Values.put(params.optString(1), number);
				Values.put(params.optString(2), displayname);
				Values.put(params.optString(3), bd);
				Values.put(params.optString(4), bt);
				Values.put(params.optString(5), gender);
				Values.put(params.optString(6), email);
				Values.put(params.optString(7), username);
				Values.put(params.optString(8), name);
				Values.put(params.optString(9), surname);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MemberProfile_Activity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params0) {
			Edit = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path"),
					Values, null, Integer.parseInt(fixedweb.get("method")));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();

				if (Edit != null) {
					if (Edit.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						try {
							JSONObject json_data = new JSONObject(
									Edit.get("Content_Http"));
							Config.LogD("edit", Edit.get("Content_Http"));
							JSONObject result_json_data = new JSONObject(
									json_data.optString("result"));
							if (result_json_data.optString("code").equals("0")) {

								// Re-reads the current voip and im values so that rewriting the
								// login session keeps them.
								mysession.createLoginSession(
										Values.get("phoneNumber"), "user",
										Values.get("ssoid"),
										mysession.getUserData().get("voip"),
										mysession.getUserData().get("im"));

								// The activity's fields are stored with the month zero-based,
								// matching what the next edit prefill expects.
								mysession.createUserProfile(
										Values.get("displayName"),

										bd_day + "",
										bd_month + "",
										bd_year+ "",
								
										
										mhourOfDay+ "",
										mminute+ "",
										Values.get("sex"),
										
										Values.get("email"),

										Values.get("username"),

										Values.get("name"),

										Values.get("surname"));

								// Returns to the previous screen only after the server reports
								// code "0".
								finish();

							} else {
								alert.showAlertDialogNoButton(
										MemberProfile_Activity.this,
										result_json_data.optString("message"));
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					} else {
						alert.showAlertDialogNoButton(
								MemberProfile_Activity.this, Edit
										.get("Status_Http")
										+ "\n" + Edit.get("Content_Http"));
					}
				} else {
					alert.showAlertDialogNoButton(MemberProfile_Activity.this,
							getResources().getString(R.string.cn_error));
				}
			}
		}
	}

}
