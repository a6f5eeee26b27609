package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** J11: the web feeds (WebView_Activity) as the member's and the fortune teller's tabs show them. */
@RunWith(RobolectricTestRunner.class)
public class WebView_ActivityTest {
	private ActivityController<? extends Activity> menu, tab;

	@After
	public void tearDown() throws Exception {
		boolean agent = menu != null && menu.get() instanceof MenuFortune_Activity;
		TestSupport.close(menu, tab);
		if (agent) {
			// the fortune menu went offline as it closed: online again once that request is done
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(20, TimeUnit.SECONDS);
			HashMap<String, String> v = new HashMap<String, String>();
			v.put("ssoid", TestSupport.AGENT[1]);
			v.put("status", "online");
			TestSupport.post("/account/setOnlineStatus", v);
		}
	}

	@Test
	public void memberFeedsAndBackFromAProfile() throws Exception {
		ActivityController<MenuMember_Activity> m = MenuMember_ActivityTest.open(TestSupport.MEMBER_CREDIT);
		menu = m;
		String ssoid = TestSupport.MEMBER_CREDIT[1];

		// follow feed (tab 3), then its activity button
		WebView_Activity feed = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_follow_fortune), 3);
		assertTrue(posted(feed, TestSupport.APP + "/feed/webview_get_post_by_follow", ssoid).contains("The Tower card came up"));
		assertEquals(View.VISIBLE, feed.findViewById(R.id.Group_follow_fortune).getVisibility());
		feed.findViewById(R.id.webview_btn_activity).performClick();
		assertTrue(got(feed, TestSupport.APP + "/feed/webview_get_activity").contains("<h3>Activity</h3>"));
		tab.pause().stop().destroy();

		// fortune-teller list (tab 6): a profile link, then back to the list
		WebView_Activity list = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_profile_fortune), 6);
		String page = posted(list, TestSupport.APP + "/feed/webview_list_augur", ssoid);
		Matcher link = Pattern.compile("href=\"([^\"]*webview_augur_profile/" + TestSupport.AGENT2[0] + "[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		String profile = "http://" + TestSupport.HOST + ":70" + link.group(1);
		WebView web = (WebView) list.findViewById(R.id.web);
		ShadowWebView shadow = shadowOf(web);
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, profile);
		assertTrue(got(list, profile).contains("Astrology and birth charts"));
		assertEquals(2, list.MWeb_History.size());
		shadow.setCanGoBack(true);
		tab.get().findViewById(R.id.tab_icon_main).performClick();
		assertEquals(1, list.MWeb_History.size());
		assertTrue(shadow.wasClearHistoryCalled());
		assertFalse(tab.get().isFinishing());
		tab.get().findViewById(R.id.tab_icon_main).performClick();
		assertTrue(tab.get().isFinishing());
		tab.pause().stop().destroy();

		// zodiac and promotion (tab 6, GET)
		WebView_Activity zodiac = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_dooduang_birthday), 6);
		assertTrue(got(zodiac, TestSupport.APP + "/feed/webview_horo_zodiac").contains("Lucky number today"));
		tab.pause().stop().destroy();
		WebView_Activity promo = tab(MenuMember_ActivityTest.openTab(m.get(), R.id.btn_mainmenumember_dooduang_prepaid), 6);
		assertTrue(got(promo, TestSupport.APP + "/feed/webview_promotion").contains("Gold 60 minutes"));
	}

	@Test
	public void fortuneTellerOwnPostsProfileAndPromotion() throws Exception {
		Intent intent = TestSupport.signIn(TestSupport.AGENT, "agent");
		ActivityController<MenuFortune_Activity> m = Robolectric.buildActivity(MenuFortune_Activity.class, intent).setup();
		menu = m;
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		WebView_Activity own = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_follow_fortune), 3);
		assertTrue(posted(own, TestSupport.APP + "/feed/webview_get_my_own_post", TestSupport.AGENT[1]).contains("The Tower card came up"));
		tab.pause().stop().destroy();
		WebView_Activity profile = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_myprofile), 4);
		assertTrue(got(profile, TestSupport.APP + "/feed/webview_augur_profile/" + TestSupport.AGENT[0] + "?ssoid=" + TestSupport.AGENT[0])
				.contains("Tarot and palm reading"));
		tab.pause().stop().destroy();
		WebView_Activity promo = tab(fortuneTab(m.get(), R.id.btn_mainmenufortune_promotion), 5);
		assertTrue(got(promo, TestSupport.APP + "/feed/webview_promotion").contains("Gold 60 minutes"));
	}

	private ActivityController<MainTabFortune_Activity> fortuneTab(MenuFortune_Activity m, int tile) throws Exception {
		MenuMember_ActivityTest.tap(m.findViewById(tile));
		return Robolectric.buildActivity(MainTabFortune_Activity.class, TestSupport.nextStarted(m)).setup();
	}

	/** The web view the tab host opened at index. */
	private WebView_Activity tab(ActivityController<? extends TabActivity> host, int index) {
		tab = host;
		assertEquals(index, host.get().getTabHost().getCurrentTab());
		return (WebView_Activity) host.get().getLocalActivityManager().getCurrentActivity();
	}

	/** The page w loaded by GET (the web view's last URL), as the server answers it. */
	private static String got(WebView_Activity w, String url) {
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.web)).getLastLoadedUrl());
		return GetJson.FeedJson(url, null, null, 2).get("Content_Http");
	}

	/** The page w posted the ssoid to (its history; a web view keeps no record of a POST here), as the server answers it. */
	private static String posted(WebView_Activity w, String url, String ssoid) {
		Web_History last = w.MWeb_History.get(w.MWeb_History.size() - 1);
		assertEquals(url, last.getUrl());
		assertEquals(Web_History.Method_POST, last.getMethod());
		assertEquals("ssoid=" + ssoid, last.getContent());
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", ssoid);
		return GetJson.FeedJson(url, v, null, 1).get("Content_Http");
	}
}
