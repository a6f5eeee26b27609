/*
 * Covers two member-side checks: the profile tab of the member menu, whose fields must match the
 * signed-in test member and whose edit button opens MemberProfile_Activity in edit mode, and
 * SmackClient's reaction to a lost network. The second test needs no sign-in; it clears the shadow
 * connectivity state, broadcasts a connectivity change and expects the cn_error toast.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My profile tab, the hidden start tab, the network-lost toast. */
@RunWith(RobolectricTestRunner.class)
public class MProfile_ActivityTest {
	private ActivityController<MenuMember_Activity> menu;
	private ActivityController<MainTab_Activity> tab;

	@After
	public void tearDown() {
		TestSupport.close(menu, tab);
	}

	@Test
	public void profileTabShowsSignedInMemberAndOpensEditForm() throws Exception {
		menu = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		tab = MenuMember_ActivityTest.openTab(menu.get(), R.id.btn_mainmenumember_myprofile);
		// Besides the tab that was opened, the tab host keeps a default activity under the id
		// Start.
		assertTrue(tab.get().getLocalActivityManager().getActivity("Start") instanceof TabDeFault);
		// Index 5 is the tab the profile button selects; the cast on the next line relies on it
		// being the current one.
		assertEquals(5, tab.get().getTabHost().getCurrentTab());
		MProfile_Activity p = (MProfile_Activity) tab.get().getLocalActivityManager().getCurrentActivity();

		assertEquals("Nok", text(p, R.id.mprofile_username));
		assertEquals("Naphat Kaewkla", text(p, R.id.mprofile_name));
		assertEquals("14 May 2535", text(p, R.id.mprofile_birthday));
		assertEquals("8 : 45 " + p.getString(R.string.form_profile_time_t), text(p, R.id.mprofile_birthtime));
		assertEquals(p.getString(R.string.form_profile_gender_female), text(p, R.id.mprofile_gender));
		assertEquals("naphat@example.com", text(p, R.id.mprofile_email));
		assertEquals(TestSupport.MEMBER_CREDIT[0], text(p, R.id.mprofile_phone));

		p.findViewById(R.id.mprofile_btn_edit).performClick();
		Intent edit = TestSupport.nextStarted(p);
		assertEquals(MemberProfile_Activity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("edit", false));
	}

	@Test
	public void lostNetworkShowsToast() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		SmackClient client = new SmackClient(screen.get());
		ConnectivityManager cm = (ConnectivityManager) screen.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow ConnectivityManager reports that no connection
		// is up.
		shadowOf(cm).setActiveNetworkInfo(null);
		screen.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered only when the main looper runs, so the toast check has to
		// come after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.get().getString(R.string.cn_error), ShadowToast.getTextOfLatestToast());
		// Undoes the network registration SmackClient made, before the screen is destroyed.
		client.UnregisNetwork();
		screen.destroy();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
