package net.mellato.app;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time form the chat rows and the call log show: a stored time and the server's create_time. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void showsStoredAndServerTimesToTheMinute() throws Exception {
		assertEquals("2016/03/05 14:07", Config.getDateTimeShow("2016-03-05 14:07:59"));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("ssoid", TestSupport.AGENT[1]);
		String created = TestSupport.post("/call/get_call_log", v).getJSONArray("content").getJSONObject(0)
				.getString("create_time");
		assertEquals(created.substring(0, 16).replace('-', '/'), Config.getDateTimeShow(created));
	}
}
