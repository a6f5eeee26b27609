/*
 * Runs the phone-number sign-in at app start. onCreate reads the stored session and either replays
 * a login for a known user or opens a full-screen form for a number typed as 3 + 3 + 4 characters.
 * Submitting the form runs RequestPhoneSMS, which on success opens a four-character code dialog
 * that runs VerifyPhoneSMS. Login and VerifyPhoneSMS both copy account JSON into MySession, then
 * start MenuFortune_Activity for an "agent" type or MenuMember_Activity for a "user" type. Each
 * task reads its URL, parameter names and HTTP method from a LoadConfig service entry and calls
 * GetJson.FeedJson off the UI thread.
 */
package net.mellato.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.mellato.app.loadwebimage.ImageLoader;
import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Used as a prefix in the birthday debug log written by Login.
	 */
	private String TAG = "MainActivity";
	private ImageLoader imageLoader;
	private DisplayMetrics metrics;

	/**
	 * Supplies the service descriptions. The field initializers of every inner task read it when
	 * the task is constructed, so it must be set before any task is created.
	 */
	private LoadConfig LoadC;

	/**
	 * Shared session store: onCreate reads login state from it, and each task writes the login
	 * session, profile, membership flag or fortune data into it.
	 */
	MySession mysession;
	/**
	 * Shared helper that every task uses to show error and server-message dialogs.
	 */
	AlertDialogManager alert = new AlertDialogManager();
	StringBuilder sb = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_copy);

		imageLoader = new ImageLoader(this);
		// The image cache is cleared each time the activity is created.
		imageLoader.clearCache();

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Created before any task is constructed below, because the tasks' field initializers call
		// LoadC.getSERVICES.
		LoadC = new LoadConfig(this);

		mysession = new MySession(this);

		// A not-logged-in session still goes through logoutUser, so the phone form always starts
		// after a session reset.
		if (!mysession.isLoggedIn()) {
			mysession.logoutUser();
			FirstTime();
		} else {
			HashMap<String, String> user = mysession.getUserData();
			HashMap<String, String> mmuser = mysession.getUserProfile();
			// A stored login is replayed only when the saved profile has a non-blank username. A
			// login whose profile has no username is reset and sent back to the phone form.
			if(mmuser.get("username") != null && !mmuser.get("username").toString().trim().isEmpty()) {
				// The stored ssoid and phone become Login's first and second request parameters.
				new Login(user.get("ssoid"),user.get("phone")).execute();
			} else {
				mysession.logoutUser();
				FirstTime();
			}
		}
	}

	/**
	 * Builds the non-cancelable, full-screen phone form. Only its OK button leads on, to
	 * RequestPhoneSMS.
	 */
	private void FirstTime() {
		Dialog alertDialog = new Dialog(this);
		Window window = alertDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// Window features must be requested before setContentView adds content, so this stays
		// ahead of the setContentView call below.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_white35));
		WindowManager.LayoutParams WMLP = window.getAttributes();
		WMLP.gravity = Gravity.CENTER;
		WMLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
		WMLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(WMLP);
		alertDialog.setContentView(R.layout.form_member);
		// Together with the cancel icon being hidden below, this leaves the OK button as the only
		// way out of the form.
		alertDialog.setCancelable(false);
		final FontAppEditText editphone1 = (FontAppEditText) alertDialog.findViewById(R.id.editphone1);
		final FontAppEditText editphone2 = (FontAppEditText) alertDialog.findViewById(R.id.editphone2);
		final FontAppEditText editphone3 = (FontAppEditText) alertDialog.findViewById(R.id.editphone3);

		final FontAppButton formcheck_btn_ok = (FontAppButton) alertDialog.findViewById(R.id.formcheck_btn_ok);
		ImageView formcheck_cancel = (ImageView) alertDialog.findViewById(R.id.formcheck_cancel);
		// Move focus to the next phone field once the current part is complete
		editphone1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires as soon as the first part holds three characters. For example, typing
				// "081" moves focus and the cursor to the second field.
				if (editphone1.length() == 3) {
					editphone1.clearFocus();
					editphone2.requestFocus();
					editphone2.setCursorVisible(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Same hand-off from the second field to the third. The third field has no watcher,
		// because the OK button ends the input.
		editphone2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editphone2.length() == 3) {
					editphone2.clearFocus();
					editphone3.requestFocus();
					editphone3.setCursorVisible(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		formcheck_cancel.setVisibility(View.GONE);
		formcheck_btn_ok.setOnClickListener(new View.OnClickListener() {
			// Listener fields, overwritten on every click from the trimmed field text.
			String p1 = null;
			String p2 = null;
			String p3 = null;

			@Override
			public void onClick(View v) {
				p1 = editphone1.getText().toString().trim();
				p2 = editphone2.getText().toString().trim();
				p3 = editphone3.getText().toString().trim();

				// Accepts exactly 3, 3 and 4 trimmed characters. For example, "081", "234" and
				// "5678" are accepted, and "08", "234" and "5678" fall to the error alert.
				if (p1 != null && p2 != null && p3 != null && p1.length() == 3 && p2.length() == 3 &&
						p3.length() == 4) {
					// The form is dismissed before the request starts, and nothing here reopens it
					// if the request fails.
					if(alertDialog.isShowing())
					alertDialog.dismiss();
					// The parts are concatenated with no separator, giving a ten-character number
					// such as "0812345678".
					new RequestPhoneSMS(p1 + p2 + p3).execute();
				} else {
					// On invalid input the form stays open behind the alert, so the user can
					// correct the fields.
					alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.alert_error_form));
				}
			}
		});
		alertDialog.show();
		// Posting to the root view defers the keyboard call until the dialog's views are attached,
		// so editphone1 has a window token to pass.
		alertDialog.findViewById(R.id.root_formphone).post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the soft keyboard without waiting for a tap on the field.
				inputMethodManager.toggleSoftInputFromWindow(editphone1.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				editphone1.requestFocus();

			}
		});


	}

	/**
	 * Replays a login with the stored ssoid and phone. For a stored user_type of "user", it also
	 * fetches the agent list in the same background run.
	 */
	private class Login extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;

		/**
		 * Response map from GetJson.FeedJson. It is read through its "Status_Http" and
		 * "Content_Http" keys, and a null map is treated as a connection error.
		 */
		private HashMap<String, String> Login = new HashMap<String, String>();
		private HashMap<String, String> RequestList = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();
		HashMap<String, String> Values2 = new HashMap<String, String>();
		/**
		 * Field initializers like this run at construction on the UI thread, before the
		 * constructor body.
		 */
		private HashMap<String, String> fixedweb = LoadC.getSERVICES("account", "login");
		private HashMap<String, String> fixedweb2;
		private JSONArray params;
		private JSONArray params2;

		public Login(String ssoid, String number) {
			try {
				// The service's "params" value is a JSON object whose "params" array names the
				// request fields. For ["ssoid","phoneNumber"], Values becomes {ssoid=<ssoid>,
				// phoneNumber=<number>}. optString gives "" for a missing index.
				params = new JSONObject(fixedweb.get("params")).getJSONArray("params");
				Values.put(params.optString(0), ssoid);
				Values.put(params.optString(1), number);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// fixedweb2 and params2 stay null unless the stored user_type is "user".
			// doInBackground and onPostExecute repeat this same check before touching them.
			if (mysession.getUserData().get("user_type").equals("user")) {
				fixedweb2 = LoadC.getSERVICES("contact", "list_agent");

				try {
					params2 = new JSONObject(fixedweb2.get("params")).getJSONArray("params");
					Values2.put(params2.optString(0), mysession.getUserData().get("ssoid"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable progress dialog. onPostExecute handles results only while it is still
			// showing.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The HTTP method code comes from the service entry as a string and is parsed to an
			// int. The agent-list call below passes 1 directly.
			Login = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path"), Values, null, Integer.parseInt(fixedweb.get("method")));
			if (mysession.getUserData().get("user_type").equals("user")) {
				RequestList = GetJson.FeedJson(fixedweb2.get("web") + fixedweb2.get("path"), Values2, null, 1);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Results are handled only if the progress dialog is still up. Once it is gone, both
			// responses are ignored.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
				JSONObject result_json_data;
				// FeedJson reports the status as text, so the check compares against "200".
				if (Login != null && Login.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
					try {
						JSONObject json_data = new JSONObject(Login.get("Content_Http"));
						result_json_data = new JSONObject(
								json_data.optString("result"));
						// A result code of "0" means success. Any other code shows the server's
						// message instead.
						if (result_json_data.optString("code").equals(
								"0")) {

							JSONObject content_json_data = new JSONObject(json_data.optString("content"));
							JSONObject config_json_data = new JSONObject(content_json_data.optString("config"));
							JSONObject im_json_data = content_json_data.optJSONObject("im");
							// Only registered accounts are stored and routed onward. When
							// isRegistered is false, this branch does nothing and the activity
							// stays open.
							if (content_json_data.optBoolean("isRegistered")) {
								String[] bd;
								String gender;
								JSONObject account_json_data = new JSONObject(
										content_json_data
												.optString("account"));
								if (account_json_data.optString("sex").trim().equals("female")) {
									gender = getResources().getString(R.string.form_profile_gender_female);
								} else {
									gender = getResources().getString(R.string.form_profile_gender_male);
								}
								bd = account_json_data.optString(
										"birthDate").split("/");
								String email = "";
								if (!account_json_data.isNull("email")) {
									email = account_json_data
											.optString("email");
								}
								String day = "";
								String month = "";
								String year = "";
								String hour = "";
								String min = "";

								// birthDate is parsed as yyyy-MM-dd and birthTime as HH:mm:ss. For
								// "1990-05-07", day is "7", month is "4" because Date.getMonth
								// counts from zero, and year is "1990" because getYear counts from
								// 1900. For "08:05:00", hour is "8" and min is "05".
								SimpleDateFormat mformatbd = new SimpleDateFormat(
										"yyyy-MM-dd");
								SimpleDateFormat mformatbt = new SimpleDateFormat(
										"HH:mm:ss");

								try {
									Date bd2 = mformatbd.parse(account_json_data.optString("birthDate"));
									day = String.valueOf(bd2.getDate());
									month = String.valueOf(bd2.getMonth());
									year = String.valueOf(bd2.getYear() + 1900);
									Config.LogD("birthday", TAG + " d" + day + "m" + month + "y" + year);

									Date bt = mformatbt.parse(account_json_data.optString("birthTime"));
									hour = String.valueOf(bt.getHours());
									if (bt.getMinutes() < 10) {
										min = "0" + bt.getMinutes();
									} else {
										min = bt.getMinutes() + "";
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// The username is passed twice, as both the first and the ninth
								// argument.
								mysession
										.createUserProfile(
												account_json_data
														.optString("username"),
												day,
												month,
												year,
												hour,
												min,
												account_json_data.optString("sex"),
												account_json_data.optString("email"),
												account_json_data
														.optString("username"),
												account_json_data.optString("name"),
												account_json_data.optString("surname"));
								// registeredType picks the session contents and the next screen.
								// "agent" stores the voip JSON and opens MenuFortune_Activity, and
								// "user" stores the package text and opens MenuMember_Activity.
								if (content_json_data.optString("registeredType").trim().equals("agent")) {
									JSONObject voip_json_data = new JSONObject(content_json_data.optString("voip"));
									// Phone and ssoid are read back under these literal keys, so
									// they are non-null only when the service's parameter names
									// are "phoneNumber" and "ssoid".
									mysession.createLoginSession(Values.get("phoneNumber"), content_json_data.optString("registeredType"), Values.get("ssoid"),
											voip_json_data.toString(), im_json_data.toString());

									finish();
									Intent intent = new Intent(MainActivity.this, MenuFortune_Activity.class);
									startActivity(intent);
								} else if (content_json_data.optString("registeredType").trim().equals("user")) {

									JSONArray package_json_data = new JSONArray(content_json_data.optString("package"));
									mysession.createLoginSession(Values.get("phoneNumber"), content_json_data.optString("registeredType"), Values.get("ssoid"),
											content_json_data.optString("package").toString(), im_json_data.toString());

									// The SMS flag is reset to false before the package scan, so a
									// user with no matching package ends up false.
									int total_package = 0;
									mysession.setMEMBER_HORO_SMS(false);
									try {
										total_package = package_json_data.length();
									} catch (Exception e) {
									}

									// The SMS membership is active when a "promotion-15m" package is present
									if (total_package > 0) {
										// For example, packages [{code_name:"basic"},
										// {code_name:"promotion-15m"}] set the flag to true, while
										// [{code_name:"basic"}] leave it false.
										for (int xx = 0; xx < total_package; xx++) {
											JSONObject mpackage_data = package_json_data.getJSONObject(xx);
											String fifteen_minute = mpackage_data.optString("code_name", "");
											if (fifteen_minute.equals("promotion-15m")) {
												mysession.setMEMBER_HORO_SMS(true);
											}
										}
									}
									Intent intent = new Intent(MainActivity.this, MenuMember_Activity.class);
									startActivity(intent);
									finish();
								}
							}

						} else {

							// Closing this alert with its cancel icon sends the user to the home
							// screen and finishes this activity.
							final Dialog malert = alert.showAlertDialogNoButton(MainActivity.this, result_json_data.optString("message"));
							ImageView alertdialog_cancel = (ImageView) malert.findViewById(R.id.alertdialog_cancel);
							alertdialog_cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									malert.dismiss();

									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);
									// NEW_TASK puts the home screen in its own task, apart from
									// this app's task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									finish();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Malformed or missing JSON in the login response ends in the generic
						// connection-error alert.
						alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.cn_error));
					}
				} else {
					alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.cn_error));
				}

				// The agent-list response is handled after the login branch has run, whatever that
				// branch did, including after it started another activity.
				if (mysession.getUserData().get("user_type").equals("user")) {
					if (RequestList != null) {
						if (RequestList.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
							JSONObject json_data;
							try {
								json_data = new JSONObject(RequestList.get("Content_Http"));

								result_json_data = new JSONObject(json_data.optString("result"));
								if (result_json_data.optString("code").equals("0")) {
									// On success the whole response JSON is saved as the session's
									// fortune data.
									mysession.setFortuneData(json_data.toString());
								} else {
									alert.showAlertDialogNoButton(MainActivity.this, result_json_data.optString("message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							// A non-200 reply shows the raw status and body text.
							alert.showAlertDialogNoButton(MainActivity.this, RequestList.get("Status_Http") + "\n" + RequestList.get("Content_Http"));
						}
					} else {
						alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.cn_error));
					}
				}

			}
		}
	}

	/**
	 * Sends the typed code for a phone number. Depending on the reply, it stores a full session
	 * and profile, or a bare session for an unregistered number.
	 */
	private class VerifyPhoneSMS extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		private String ssoid;
		private HashMap<String, String> VerifyPhone = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();
		private HashMap<String, String> fixedweb = LoadC.getSERVICES("account", "verify_ssoid");
		private JSONArray params;

		public VerifyPhoneSMS(String number, String verify, String ssoid) {
			try {
				params = new JSONObject(fixedweb.get("params")).getJSONArray("params");
				// Values go under the configured parameter names first.
				Values.put(params.optString(0), number);
				Values.put(params.optString(1), verify);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The literal keys are then set as well, so Values.get("phoneNumber") below always
			// returns the number. If the configured names match, the same entries are simply
			// overwritten with the same values.
			Values.put("phoneNumber", number);
			Values.put("verifyCode", verify);
			// The ssoid comes from the RequestPhoneSMS response. It is stored in the session but
			// not sent in this request.
			this.ssoid = ssoid;

		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			VerifyPhone = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path"), Values, null, Integer.parseInt(fixedweb.get("method")));
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// As in Login, the reply is handled only while the progress dialog is still showing.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
				JSONObject result_json_data, json_data;
				if (VerifyPhone != null) {
					if (VerifyPhone.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						try {
							json_data = new JSONObject(VerifyPhone.get("Content_Http"));

							result_json_data = new JSONObject(json_data.optString("result"));
							if (result_json_data.optString("code").equals("0")) {
								JSONObject content_json_data = new JSONObject(json_data.optString("content"));
								// A registered account gets a full session and profile. An
								// unregistered one gets a session with empty fourth and fifth
								// values and opens MemberProfile_Activity.
								if (content_json_data.optBoolean("isRegistered")) {
									String[] bd;
									JSONObject config_json_data = new JSONObject(content_json_data.optString("config"));
									JSONObject im_json_data = new JSONObject(content_json_data.optString("im"));
									JSONObject account_json_data = new JSONObject(content_json_data.optString("account"));
									bd = account_json_data.optString("birthDate").split("/");
									String email = "";
									if (!account_json_data.isNull("email")) {
										email = account_json_data.optString("email");
									}

									String day = "";
									String month = "";
									String year = "";
									String hour = "";
									String min = "";

									SimpleDateFormat mformatbd = new SimpleDateFormat("yyyy-MM-dd");
									SimpleDateFormat mformatbt = new SimpleDateFormat("HH:mm:ss");

									try {
										// Same date and time parsing as in Login, so May comes out
										// as month "4", and a failed parse leaves the remaining
										// fields as "".
										Date bd2 = mformatbd.parse(account_json_data.optString("birthDate"));
										day = String.valueOf(bd2.getDate());
										month = String.valueOf(bd2.getMonth());
										year = String.valueOf(bd2.getYear() + 1900);

										Date bt = mformatbt.parse(account_json_data.optString("birthTime"));
										hour = String.valueOf(bt.getHours());
										if (bt.getMinutes() < 10) {
											min = "0" + bt.getMinutes();
										} else {
											min = bt.getMinutes() + "";
										}
									} catch (ParseException e) {
										e.printStackTrace();
									}

									if (content_json_data.optString("registeredType").trim().equals("agent")) {
										// For agents the raw voip string is stored as-is, and the
										// session is created before the profile.
										mysession.createLoginSession(Values.get("phoneNumber"), content_json_data.optString("registeredType").trim(),
												ssoid, content_json_data.optString("voip"), im_json_data.toString());
										mysession.createUserProfile(account_json_data.optString("username"), day,
												month, year, hour, min, account_json_data.optString("sex"),
												account_json_data.optString("email"),
												account_json_data.optString("username"),
												account_json_data.optString("name"), account_json_data.optString("surname"));
										Intent intent = new Intent(MainActivity.this, MenuFortune_Activity.class);
										startActivity(intent);
										finish();

									} else if (content_json_data.optString("registeredType").trim().equals("user")) {
										mysession.createLoginSession(Values.get("phoneNumber"), content_json_data
												.optString("registeredType"), ssoid, content_json_data.optString("package").toString(), im_json_data.toString());

										mysession
												.createUserProfile(
														account_json_data
																.optString("username"),
														day,
														month,
														year,
														hour,
														min,
														account_json_data
																.optString("sex"),
														account_json_data
																.optString("email"),
														account_json_data
																.optString("username"),
														account_json_data
																.optString("name"),
														account_json_data
																.optString("surname"));

										// Here any non-empty package list sets the SMS flag. One
										// package of any code_name gives true, and an empty array
										// gives false.
										JSONArray package_json_data = new JSONArray(content_json_data.optString("package"));
										if (package_json_data.length() == 0) {
											mysession.setMEMBER_HORO_SMS(false);
										} else {
											mysession.setMEMBER_HORO_SMS(true);
										}

										Intent intent = new Intent(MainActivity.this, MenuMember_Activity.class);
										startActivity(intent);
										finish();

									}
								} else {

									// registeredType is stored as sent, which may be an empty
									// string for an unregistered account.
									mysession.createLoginSession(Values.get("phoneNumber"), content_json_data
											.optString("registeredType").trim(), ssoid, "", "");

									Intent intent = new Intent(MainActivity.this, MemberProfile_Activity.class);
									startActivity(intent);
									finish();
								}

							} else {
								// On a non-zero code the session is cleared right away, before the
								// user closes the alert.
								final Dialog malert = alert.showAlertDialogNoButton(MainActivity.this, result_json_data.optString("message"));
								mysession.logoutUser();
								ImageView alertdialog_cancel = (ImageView) malert.findViewById(R.id.alertdialog_cancel);
								alertdialog_cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										malert.dismiss();
										Intent intent = new Intent(Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_HOME);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										finish();
									}
								});
							}
						} catch (JSONException e) {
							// Unparseable JSON clears the session and sends the user to the home
							// screen without an alert.
							e.printStackTrace();
							mysession.logoutUser();
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					} else {
						// A non-200 reply shows the raw status and body.
						alert.showAlertDialogNoButton(MainActivity.this, VerifyPhone.get("Status_Http") + "\n" + VerifyPhone.get("Content_Http"));
					}
				} else {
					alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.cn_error));
				}
			}
		}
	}

	/**
	 * Asks the service to send an SMS code to the number, then opens the code-entry dialog.
	 */
	private class RequestPhoneSMS extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;

		private HashMap<String, String> RequestPhone = new HashMap<String, String>();
		HashMap<String, String> Values = new HashMap<String, String>();
		private HashMap<String, String> fixedweb = LoadC.getSERVICES("account", "request_ssoid");

		public RequestPhoneSMS(String number) {
			try {
				// Values go under the configured parameter name, and also under the literal
				// "phoneNumber" key.
				JSONArray params = new JSONObject(fixedweb.get("params")).getJSONArray("params");
				Values.put(params.optString(0), number);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Values.put("phoneNumber", number);
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getResources().getString(R.string.pleasewait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			RequestPhone = GetJson.FeedJson(fixedweb.get("web") + fixedweb.get("path"), Values, null, Integer.parseInt(fixedweb.get("method")));
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Handled only while the progress dialog is still showing, like the other tasks.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
				if (RequestPhone != null) {
					if (RequestPhone.get("Status_Http").equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
						try {
							JSONObject json_data;
							JSONObject result_json_data;

							json_data = new JSONObject(RequestPhone.get("Content_Http"));
							result_json_data = new JSONObject(json_data.optString("result"));
							// Only a "0" result code opens the code dialog. Other codes close the
							// progress dialog and show nothing more.
							if (result_json_data.optString("code").equals("0")) {
								JSONObject content_json_data = new JSONObject(json_data.optString("content"));
								JSONObject debug_json_data = new JSONObject(content_json_data.optString("debug"));
								// The phone and ssoid passed on to VerifyPhoneSMS come from the
								// response's content.debug object, not from the typed fields.
								String phone = debug_json_data.optString("phoneNumber");
								String ssoid = debug_json_data.optString("ssoid");
								String verifyCode = debug_json_data.optString("verifyCode");

								// Same full-screen, title-less window setup as the phone form,
								// with the code dialog's own layout.
								final Dialog verify_alert = new Dialog(MainActivity.this);
								Window window = verify_alert.getWindow();
								window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
								window.requestFeature(Window.FEATURE_NO_TITLE);
								window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								window.getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_white35));
								WindowManager.LayoutParams WMLP = window.getAttributes();
								WMLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
								WMLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
								WMLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
								window.setAttributes(WMLP);
								verify_alert.setContentView(R.layout.verify_code);
								verify_alert.setCancelable(false);

								final FontAppEditText verify_code = (FontAppEditText) verify_alert.findViewById(R.id.verify_code);
								Config.LogD("MainActivity", "verifyCode received");
								// The field starts empty, so the user types the code.
								verify_code.setText("");

								final FontAppButton verify_code_btn_ok = (FontAppButton) verify_alert.findViewById(R.id.verify_code_btn_ok);

								ImageView verify_code_cancel = (ImageView) verify_alert.findViewById(R.id.verify_code_cancel);
								// With the dialog non-cancelable and this icon hidden, only the OK
								// button closes the code dialog.
								verify_code_cancel.setVisibility(View.GONE);

								verify_alert.show();
								verify_code_btn_ok.setOnClickListener(new View.OnClickListener() {
									// Msms stays null until a click finds exactly four trimmed
									// characters. "123" shows the verify-code alert, and "1234"
									// dismisses the dialog and starts VerifyPhoneSMS.
									private String Msms = null;

									@Override
									public void onClick(View v) {
										// Clicks that arrive after the dialog has been dismissed
										// are ignored, so one code starts only one verification.
										if(verify_alert.isShowing()){
                                            if (verify_code.getText().toString().trim().length() == 4) {
                                                Msms = verify_code.getText().toString().trim();
                                            }

                                            if (Msms == null) {
                                                alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.mellato_verify_code));
                                            } else {
                                                verify_alert.dismiss();
                                                new VerifyPhoneSMS(phone, Msms, ssoid).execute();
                                            }
                                        }
									}
								});
							}
						} catch (JSONException e) {
							// Unparseable JSON clears the session and sends the user to the home
							// screen.
							e.printStackTrace();
							mysession.logoutUser();
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					} else {
						// A non-200 reply shows the raw status and body.
						alert.showAlertDialogNoButton(MainActivity.this, RequestPhone.get("Status_Http") + "\n" + RequestPhone.get("Content_Http"));
					}
				} else {
					// A null response map shows the generic connection-error alert.
					alert.showAlertDialogNoButton(MainActivity.this, getResources().getString(R.string.cn_error));
				}
			}
		}
	}
}
