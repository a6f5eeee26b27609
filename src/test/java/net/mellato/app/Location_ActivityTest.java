/*
 * Drives the place picker from a member's chat: Session.open signs the member in and opens the
 * chat, the location button's for-result intent is built as a Location_Activity, and the picker's
 * result is fed back into the chat by hand. The first test checks the order of the venue list, the
 * marker moves and the type 1 message the fortune teller's client receives, then reopens the sent
 * place read-only. The second builds the picker alone with the play-services property set and
 * expects the venue search to work with no map.
 */
package net.mellato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The place picker started from a member's chat, and the location message it sends. */
@RunWith(RobolectricTestRunner.class)
public class Location_ActivityTest {
	/**
	 * Reuses LiveChatTest's session helper, so the member sign-in, the peer connection and its
	 * inbox are set up the same way and closed after each test.
	 */
	private final LiveChatTest.Session s = new LiveChatTest.Session();

	@After
	public void tearDown() throws Exception {
		s.close();
	}

	@Test
	public void listsVenuesNearestFirstAndSendsThePickedOne() throws Exception {
		LiveChat c = s.open();
		TestSupport.tap(c.findViewById(R.id.btn_location));
		// Takes the intent the chat started for a result, so the picker built next receives
		// exactly the extras the chat sent.
		ShadowActivity.IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Location_Activity.class.getName(), request.intent.getComponent().getClassName());
		Location_Activity picker = Robolectric.buildActivity(Location_Activity.class, request.intent).setup().get();

		// around the device's fix (-Dmellato.location=13.7563,100.5018): the venues nearest first,
		// the nearest chosen, the marker on the device
		ListView venues = (ListView) picker.findViewById(R.id.listaddress);
		// The venue list fills asynchronously; reading it before the adapter has rows would give
		// an empty names array.
		TestSupport.idleUntil(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 0);
		String[] names = new String[venues.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ChatListTest.text(venues.getAdapter().getView(i, null, venues), R.id.place_name_item);
		}
		assertArrayEquals(new String[] { "Democracy Monument", "Mahakan Fort", "Giant Swing", "Khao San Road",
				"Golden Mount (Wat Saket)" }, names);
		// The nearest venue is the one chosen at start, shown in the address field.
		assertEquals("Democracy Monument", ChatListTest.text(picker.getWindow().getDecorView(), R.id.c_address));
		GoogleMap map = ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(13.7563, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(100.5018, map.getMarkers().get(0).getPosition().longitude, 1e-9);

		// a tap on a venue moves the marker there; its info window returns it to the chat
		venues.performItemClick(venues.getAdapter().getView(2, null, venues), 2, 2);
		assertEquals("Giant Swing", ChatListTest.text(picker.getWindow().getDecorView(), R.id.c_address));
		Marker marker = map.getMarkers().get(0);
		// Only the latitude is checked here; the longitude 100.501152 is checked later in the sent
		// message and on the read-only map.
		assertEquals(13.751563, marker.getPosition().latitude, 1e-9);
		map.clickInfoWindow(marker);
		assertTrue(picker.isFinishing());
		// Robolectric does not carry a finished activity's result back to its caller, so the
		// picker's result code and intent are delivered to the chat by hand.
		shadowOf(c).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// the chat sends it as a type 1 message and shows it
		JSONObject out = s.received();
		assertEquals(1, out.getInt("type"));
		assertEquals("Giant Swing", out.getString("name"));
		assertEquals(13.751563, out.getDouble("lat"), 1e-9);
		assertEquals(100.501152, out.getDouble("lng"), 1e-9);
		assertEquals("Address:Giant Swing", ChatListTest.text(s.last(), R.id.chat_sender_descript));

		// a tap on the sent place shows it again, read-only
		s.last().findViewById(R.id.chat_sender_descript).performClick();
		ShadowActivity.IntentForResult view = shadowOf(c).getNextStartedActivityForResult();
		// The default of true makes this fail when the extra is missing, not only when it is set
		// to true.
		assertFalse(view.intent.getBooleanExtra("edit_loc", true));
		Location_Activity shown = Robolectric.buildActivity(Location_Activity.class, view.intent).setup().get();
		GoogleMap shownMap = ((MapFragment) shown.getFragmentManager().findFragmentById(R.id.map)).getMap();
		TestSupport.idleUntil(() -> shownMap.getMarkers().size() == 1);
		assertEquals(100.501152, shownMap.getMarkers().get(0).getPosition().longitude, 1e-9);
		// A marker that cannot be dragged is what makes this view read-only.
		assertFalse(shownMap.getMarkers().get(0).isDraggable());
	}

	@Test
	public void searchesWithoutAMapWhenMapServicesAreOutOfDate() throws Exception {
		// Set before the activity is built and cleared in finally, so later tests never see it.
		System.setProperty("mellato.playservices", "2");
		ActivityController<Location_Activity> picker = null;
		try {
			picker = Robolectric.buildActivity(Location_Activity.class).setup();
			// With the property set, the map fragment gives no map, yet the venue list below must
			// still fill.
			assertNull(((MapFragment) picker.get().getFragmentManager().findFragmentById(R.id.map)).getMap());
			ListView venues = (ListView) picker.get().findViewById(R.id.listaddress);
			TestSupport.idleUntil(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 0);
			assertEquals("Democracy Monument", ChatListTest.text(picker.get().getWindow().getDecorView(), R.id.c_address));
		} finally {
			System.clearProperty("mellato.playservices");
			// No menu controller exists in this test, hence the null first argument; picker is
			// still null if setup threw.
			TestSupport.close(null, picker);
		}
	}
}
