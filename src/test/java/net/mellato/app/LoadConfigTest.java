/*
 * Checks how LoadConfig.getSERVICES answers before and after TestSupport.loadConfig stores the
 * config: an empty map when no config is stored or no service matches, and otherwise the web
 * address, path and method code of the named entry.
 */
package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LoadConfig.getSERVICES, where every request of the jobs finds its address, method and param names. */
@RunWith(RobolectricTestRunner.class)
public class LoadConfigTest {

	@Test
	public void mapsPostToOneElseTwoAndGivesEmptyWithoutEntry() throws Exception {
		LoadConfig config = new LoadConfig(RuntimeEnvironment.getApplication());
		// Before any config is stored, even a known service name gives an empty map rather than
		// null.
		assertTrue(config.getSERVICES("call", "get call log").isEmpty());

		TestSupport.loadConfig();
		HashMap<String, String> log = config.getSERVICES("call", "get call log");
		assertEquals(TestSupport.APP, log.get(LoadConfig.KEY_WEB));
		assertEquals("/call/get_call_log", log.get(LoadConfig.KEY_PATH));
		assertEquals("1", log.get(LoadConfig.KEY_METHOD));
		assertEquals("2", config.getSERVICES("feed", "webview_promotion").get(LoadConfig.KEY_METHOD));
		assertTrue(config.getSERVICES("call", "no such service").isEmpty());
	}
}
