/*
 * Robolectric tests that open the member menu and the fortune-teller menu, tap a tile and check
 * which page the tab's WebView_Activity loaded. A GET load is read from the shadow web view's last
 * loaded URL, and a POST load is read from the activity's own MWeb_History record. The tests also
 * check how a page's file input gets its result back, and how the back icon steps back through the
 * history. The fields menu and tab keep the open controllers so that tearDown can close them.
 * tab() replaces the tab field on each call, so each test destroys a tab before it opens the next.
 */
package net.mellato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web feeds (WebView_Activity) as the member's and the fortune teller's tabs load them, and a page's file input. */
@RunWith(RobolectricTestRunner.class)
public class WebView_ActivityTest {
	/**
	 * Set by the tests and by tab(); tearDown closes whatever is left open here.
	 */
	private ActivityController<? extends Activity> menu, tab;

	@After
	public void tearDown() throws Exception {
		// This is worked out before TestSupport.close runs. Only a test that opened
		// MenuFortune_Activity calls restoreOnline for the agent account.
		boolean agent = menu != null && menu.get() instanceof MenuFortune_Activity;
		TestSupport.close(menu, tab);
		if (agent) {
			MenuFortune_ActivityTest.restoreOnline(TestSupport.AGENT);
		}
	}

	@Test
	public void memberFeedsAndBackFromAProfile() throws Exception {
		// Entry 1 of the MEMBER_CREDIT account is the ssoid that the feeds send in their POST
		// body.
		ActivityController<MenuMember_Activity> m = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		menu = m;
		String ssoid = TestSupport.MEMBER_CREDIT[1];

		// follow feed (tab 3), then its activity button
		WebView_Activity feed = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_follow_fortune), 3);
		posted(feed, TestSupport.APP + "/feed/webview_get_post_by_follow", ssoid);
		assertEquals(View.VISIBLE, feed.findViewById(R.id.Group_follow_fortune).getVisibility());
		feed.findViewById(R.id.webview_btn_activity).performClick();
		got(feed, TestSupport.APP + "/feed/webview_get_activity");

		// a page's file input: the image chooser; the picked image reaches the page, a cancel gives null
		WebView feedWeb = (WebView) feed.findViewById(R.id.web);
		// A one-slot array so that the lambda can store what the chooser callback receives.
		final Uri[][] picked = new Uri[1][];
		Uri image = Uri.parse("content://media/external/images/media/7");
		// First pass: RESULT_OK with the image, so picked becomes [image]. Second pass:
		// RESULT_CANCELED with no data, so picked becomes null.
		for (Uri back : new Uri[] {image, null}) {
			// The chrome client must return true, which means it keeps the callback until a result
			// comes back.
			assertTrue(shadowOf(feedWeb).getWebChromeClient().onShowFileChooser(feedWeb, v -> picked[0] = v, null));
			Intent chooser = shadowOf(feed).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// Delivers the result for the chooser intent that the activity started, through its
			// onActivityResult.
			shadowOf(feed).receiveResult(chooser, back == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(back));
			assertArrayEquals(back == null ? null : new Uri[] {image}, picked[0]);
		}
		// the camera returns an intent without data: the page gets the file the camera was given
		shadowOf(feedWeb).getWebChromeClient().onShowFileChooser(feedWeb, v -> picked[0] = v, null);
		Intent chooser = shadowOf(feed).getNextStartedActivityForResult().intent;
		// The first initial intent of the chooser carries MediaStore.EXTRA_OUTPUT, the file URI
		// that the page must get back.
		Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// RESULT_OK with an empty intent, so the URI comes from EXTRA_OUTPUT and not from the
		// intent's data.
		shadowOf(feed).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new Uri[] {photo}, picked[0]);
		// The next call to tab() overwrites the tab field, so this host has to be torn down here.
		tab.pause().stop().destroy();

		// fortune-teller list (tab 6): a profile link, then back to the list
		WebView_Activity list = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_profile_fortune), 6);
		posted(list, TestSupport.APP + "/feed/webview_list_augur", ssoid);
		String profile = TestSupport.APP + "/feed/webview_augur_profile/" + TestSupport.AGENT2[0] + "?ssoid=" + ssoid;
		WebView web = (WebView) list.findViewById(R.id.web);
		ShadowWebView shadow = shadowOf(web);
		// Plays a link tap; got() then proves the client loaded the URL itself.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, profile);
		got(list, profile);
		// Two records: the list's POST, then the profile.
		assertEquals(2, list.MWeb_History.size());
		// With canGoBack set, the first tap on the main icon steps back and does not close the
		// tab.
		shadow.setCanGoBack(true);
		tab.get().findViewById(R.id.tab_icon_main).performClick();
		assertEquals(1, list.MWeb_History.size());
		assertTrue(shadow.wasClearHistoryCalled());
		// After the step back the history holds one record and the web view's history is cleared,
		// so only the next tap finishes the activity.
		assertFalse(tab.get().isFinishing());
		tab.get().findViewById(R.id.tab_icon_main).performClick();
		assertTrue(tab.get().isFinishing());
		tab.pause().stop().destroy();

		// zodiac and promotion (tab 6, GET)
		WebView_Activity zodiac = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_dooduang_birthday), 6);
		got(zodiac, TestSupport.APP + "/feed/webview_horo_zodiac");
		tab.pause().stop().destroy();
		WebView_Activity promo = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_dooduang_prepaid), 6);
		got(promo, TestSupport.APP + "/feed/webview_promotion");
	}

	@Test
	public void fortuneTellerOwnPostsProfileAndPromotion() throws Exception {
		// Signs in the AGENT account as an agent. The intent it returns starts the fortune-teller
		// menu.
		Intent intent = TestSupport.signIn(TestSupport.AGENT, "agent");
		ActivityController<MenuFortune_Activity> m = Robolectric.buildActivity(MenuFortune_Activity.class, intent).setup();
		menu = m;
		// Waits until the dialog shown during setup has closed before any tile is tapped.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		WebView_Activity own = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_follow_fortune), 3);
		posted(own, TestSupport.APP + "/feed/webview_get_my_own_post", TestSupport.AGENT[1]);
		tab.pause().stop().destroy();
		WebView_Activity profile = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_myprofile), 4);
		// The own profile uses AGENT[0] both in the path and as the ssoid.
		got(profile, TestSupport.APP + "/feed/webview_augur_profile/" + TestSupport.AGENT[0] + "?ssoid=" + TestSupport.AGENT[0]);
		tab.pause().stop().destroy();
		WebView_Activity promo = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_promotion), 5);
		got(promo, TestSupport.APP + "/feed/webview_promotion");
	}

	/**
	 * The tap only records a started intent under Robolectric, so the tab host is built from that
	 * intent.
	 */
	private ActivityController<MainTabFortune_Activity> fortuneTab(MenuFortune_Activity m, int tile) throws Exception {
		TestSupport.tap(m.findViewById(tile));
		return Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(m)).setup();
	}

	/** The web view the tab host opened at index. */
	private WebView_Activity tab(ActivityController<? extends TabActivity> host, int index) {
		tab = host;
		// Fails when the host opened a different tab than the tile should select.
		assertEquals(index, host.get().getTabHost().getCurrentTab());
		return (WebView_Activity) host.get().getLocalActivityManager().getCurrentActivity();
	}

	/** w loaded url by GET (the web view's last URL). */
	private static void got(WebView_Activity w, String url) {
		// Only a load by URL is recorded as the last loaded URL, which is why POST pages are
		// checked with posted().
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.web)).getLastLoadedUrl());
	}

	/** w posted the ssoid to url (its history; a web view keeps no record of a POST here). */
	private static void posted(WebView_Activity w, String url, String ssoid) {
		// The newest history record is the last one in the list.
		Web_History last = w.MWeb_History.get(w.MWeb_History.size() - 1);
		assertEquals(url, last.getUrl());
		assertEquals(Web_History.Method_POST, last.getMethod());
		assertEquals("ssoid=" + ssoid, last.getContent());
	}
}
