package net.mellato.app;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app's launcher in its host against the running stub servers and prints what
 * its first screen shows (README: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(start)).setup();
		Dialog form = ShadowDialog.getLatestDialog();
		StringBuilder shown = new StringBuilder();
		describe(form.findViewById(R.id.root_formphone), shown);
		System.out.println("Phone form:" + shown);
	}

	/** The visible texts of v and its children: fields as [hint], buttons as <text>. */
	private static void describe(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof EditText) {
			out.append(" [").append(((EditText) v).getHint()).append(']');
		} else if (v instanceof Button) {
			out.append(" <").append(((Button) v).getText()).append('>');
		} else if (v instanceof TextView) {
			out.append(' ').append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
