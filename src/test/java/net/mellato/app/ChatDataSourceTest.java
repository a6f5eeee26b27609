package net.mellato.app;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule the chat lists rest on with two conversations: the newest first, each read on its own. */
@RunWith(RobolectricTestRunner.class)
public class ChatDataSourceTest {
	private static final String ME = "0812000005@127.0.0.1";
	private static final String A = "0891000001@127.0.0.1";
	private static final String B = "0891000002@127.0.0.1";
	private final ChatDataSource rows = new ChatDataSource(RuntimeEnvironment.getApplication());

	private void add(String from, String to, String time, String unread) {
		HashMap<String, String> r = new HashMap<String, String>();
		r.put("sender", from);
		r.put("receiver", to);
		r.put("typepackage", "0");
		r.put("package", "{\"type\":0,\"msg\":\"" + time + "\"}");
		r.put("created_at", time);
		r.put("user_see", unread);
		rows.createChat(r);
	}

	@Test
	public void newestConversationFirstEachReadOnItsOwn() {
		rows.open();
		add(A, ME, "2016-03-05 10:00:00", "1");
		add(ME, A, "2016-03-05 10:01:00", "0");
		add(A, ME, "2016-03-05 10:02:00", "1");
		add(B, ME, "2016-03-05 09:00:00", "1");

		// one row per conversation, the newest conversation first
		List<ChatHIstory> last = rows.getLastChats(ME);
		assertEquals(2, last.size());
		assertEquals("2016-03-05 10:02:00", last.get(0).getTime());
		assertEquals(B, last.get(1).getSender());

		// opening A's chat reads A's messages only
		rows.UpdateMesNoti(ME, A);
		assertEquals(0, rows.getNoti(ME, A));
		assertEquals(1, rows.getNoti(ME, B));
		assertEquals(1, rows.getAllNoti());
	}
}
