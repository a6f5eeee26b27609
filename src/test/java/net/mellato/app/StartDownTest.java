/*
 * Starts the launcher with the server unreachable and expects an alert titled with cn_error, with
 * no next activity started.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher with the server out of reach (run with -Dmellato.host on an address where nothing listens). */
@RunWith(RobolectricTestRunner.class)
public class StartDownTest {

	@Test
	public void noServerShowsConnectionError() throws Exception {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		// The launcher's config request fails in the background, so the test waits for the alert
		// to appear.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title);
		assertEquals(start.getString(R.string.cn_error), title.getText().toString());
		// With no config the launcher goes no further and starts no activity.
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
