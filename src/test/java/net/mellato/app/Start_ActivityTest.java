/*
 * Builds the launcher and waits for it to start MainActivity and finish. It then checks that the
 * config it stored points at the stub app server and gives request_ssoid method "1". Finally it
 * builds MainActivity from that intent and checks that the phone field shows.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher loads the config, then MainActivity shows the phone form. */
@RunWith(RobolectricTestRunner.class)
public class Start_ActivityTest {

	@Test
	public void loadsConfigThenShowsPhoneForm() throws Exception {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		Intent next = TestSupport.nextStarted(start);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		LoadConfig config = new LoadConfig(RuntimeEnvironment.getApplication());
		// The config is read back through a new LoadConfig, so what is checked is the stored copy.
		assertEquals(TestSupport.APP, config.getSERVER().get(LoadConfig.KEY_SERVER_APP));
		assertEquals("1", config.getSERVICES("account", "request_ssoid").get(LoadConfig.KEY_METHOD));

		Robolectric.buildActivity(MainActivity.class, next).setup();
		// MainActivity shows the phone entry inside a dialog, so the field is looked up in the
		// newest dialog.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.editphone1).isShown());
	}
}
