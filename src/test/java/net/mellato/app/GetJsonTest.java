package net.mellato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GetJson.FeedJson, which every request of the jobs goes through: POST or GET, error answers, no server. */
@RunWith(RobolectricTestRunner.class)
public class GetJsonTest {

	@Test
	public void postsOrGetsKeepsErrorBodiesAndGivesNullWithoutServer() throws Exception {
		// a server that answers with what it received: method, query and body
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", x -> {
			byte[] b = (x.getRequestMethod() + " " + x.getRequestURI().getRawQuery() + " "
					+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		echo.start();
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("ssoid", "a b&c");
		try {
			String base = "http://127.0.0.1:" + echo.getAddress().getPort();
			HashMap<String, String> post = GetJson.FeedJson(base + "/s", values, null, 1);
			assertEquals("200", post.get("Status_Http"));
			assertEquals("POST null ssoid=a+b%26c", post.get("Content_Http"));
			assertEquals("GET ssoid=a+b%26c ", GetJson.FeedJson(base + "/s", values, null, 2).get("Content_Http"));
			HashMap<String, String> missing = GetJson.FeedJson(base + "/missing", null, null, 2);
			assertEquals("404", missing.get("Status_Http"));
			assertEquals("GET null ", missing.get("Content_Http"));
		} finally {
			echo.stop(0);
		}
		assertNull(GetJson.FeedJson("http://127.0.0.1:1/account/login", values, null, 1));
	}
}
