/*
 * Reads the signed-in user's profile map from MySession and fills read-only text fields from it,
 * turning the stored day, month index, year, birth time and gender code into display text. The
 * fields are filled in onResume rather than onCreate, so the session is read again each time the
 * screen returns to the front, for example after the edit screen opened by the button closes.
 */
package net.mellato.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import net.mellato.app.widget.FontAppButton;
import net.mellato.app.widget.FontAppTextView;

/**
 * Member tab 5: the signed-in profile as kept in MySession, and a button to the edit form.
 */
public class MProfile_Activity extends Activity {
	private MySession mysession;
	private String[] months;
	private FontAppTextView mprofile_username, mprofile_name, mprofile_birthday,
			mprofile_birthtime, mprofile_gender, mprofile_email, mprofile_phone;
	private FontAppButton mprofile_btn_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mprofile);
		mysession = new MySession(this);
		months = getResources().getStringArray(R.array.months_array);

		mprofile_username = (FontAppTextView) findViewById(R.id.mprofile_username);
		mprofile_name = (FontAppTextView) findViewById(R.id.mprofile_name);
		mprofile_birthday = (FontAppTextView) findViewById(R.id.mprofile_birthday);
		mprofile_birthtime = (FontAppTextView) findViewById(R.id.mprofile_birthtime);
		mprofile_gender = (FontAppTextView) findViewById(R.id.mprofile_gender);
		mprofile_email = (FontAppTextView) findViewById(R.id.mprofile_email);
		mprofile_phone = (FontAppTextView) findViewById(R.id.mprofile_phone);
		mprofile_btn_edit = (FontAppButton) findViewById(R.id.mprofile_btn_edit);
		mprofile_btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MProfile_Activity.this, MemberProfile_Activity.class);
				i.putExtra("edit", true);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetProfile();
	}

	/**
	 * Same forms as the edit form: the month is stored 0-based and the year is shown + 543.
	 */
	private void SetProfile() {
		HashMap<String, String> user = mysession.getUserProfile();
		mprofile_username.setText(user.get("username"));
		mprofile_name.setText(user.get("name") + " " + user.get("surname"));
		try {
			// Example: bd_day 5, bd_month 0 and bd_year 1990 show as 5, the first entry of
			// months_array, then 2533. A value that is not a number, a missing value or a month
			// past the end of the array throws, and the catch empties the field.
			mprofile_birthday.setText(user.get("bd_day") + " "
					+ months[Integer.parseInt(user.get("bd_month"))] + " "
					+ (Integer.parseInt(user.get("bd_year")) + 543));
		} catch (Exception e) {
			mprofile_birthday.setText("");
		}
		// An empty hour hides the whole birth time, minute included.
		if (user.get("birthtime_h").length() > 0) {
			mprofile_birthtime.setText(user.get("birthtime_h") + " : " + user.get("birthtime_m")
					+ " " + getResources().getString(R.string.form_profile_time_t));
		} else {
			mprofile_birthtime.setText("");
		}
		// Only the exact codes male and female are translated; any other value shows nothing.
		if (user.get("gender").equals("male")) {
			mprofile_gender.setText(getResources().getString(R.string.form_profile_gender_male));
		} else if (user.get("gender").equals("female")) {
			mprofile_gender.setText(getResources().getString(R.string.form_profile_gender_female));
		} else {
			mprofile_gender.setText("");
		}
		mprofile_email.setText(user.get("email"));
		// The phone comes from a different session map, getUserData, than the rest of the profile.
		mprofile_phone.setText(mysession.getUserData().get("phone"));
	}
}
