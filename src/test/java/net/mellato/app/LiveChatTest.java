package net.mellato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A member's chat with a fortune teller, whose device is a plain XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
	static final String ME = TestSupport.MEMBER_NOCREDIT[0] + "@" + TestSupport.HOST;
	static final String AGENT = TestSupport.AGENT[0] + "@" + TestSupport.HOST;

	private final Session s = new Session();
	private ChatDataSource rows;

	@After
	public void tearDown() throws Exception {
		s.close();
	}

	/** A member's chat with a fortune teller, whose device is a plain XMPP client. */
	static class Session {
		ActivityController<MenuMember_Activity> menu;
		ActivityController<LiveChat> chat;
		XMPPTCPConnection peer;
		PacketCollector inbox;
		ListView list;

		/** The member signs in (the menu logs in to chat), the fortune teller comes online, the member opens their chat. */
		LiveChat open() throws Exception {
			menu = Robolectric.buildActivity(MenuMember_Activity.class,
					TestSupport.signIn(TestSupport.MEMBER_NOCREDIT, "user")).setup();
			peer = TestSupport.peer(TestSupport.AGENT);
			inbox = peer.createPacketCollector(new AndFilter(new MessageTypeFilter(Message.Type.chat),
					new FromMatchesFilter(ME, true)));
			chat = Robolectric.buildActivity(LiveChat.class, new Intent(RuntimeEnvironment.getApplication(),
					LiveChat.class).putExtra("user", AGENT).putExtra("name", "Somchai")).setup();
			list = (ListView) chat.get().findViewById(R.id.listMessages);
			TestSupport.idleUntil(() -> list.getAdapter() != null);
			return chat.get();
		}

		/** The next message the fortune teller gets from the member, decoded as the app encodes it. */
		JSONObject received() throws Exception {
			Message[] m = new Message[1];
			TestSupport.idleUntil(() -> (m[0] = (Message) inbox.pollResult()) != null);
			return new JSONObject(new String(Base64.decode(m[0].getBody(), Base64.DEFAULT), "UTF-8"));
		}

		View row(int i) {
			return list.getAdapter().getView(i, null, list);
		}

		View last() {
			return row(list.getAdapter().getCount() - 1);
		}

		void close() throws Exception {
			if (peer != null) {
				peer.disconnect();
			}
			TestSupport.close(menu, chat);
		}
	}

	private ChatDataSource rows() {
		if (rows == null) {
			rows = new ChatDataSource(RuntimeEnvironment.getApplication());
			rows.open();
		}
		return rows;
	}

	private ChatHIstory stored() {
		return rows().getOneChatHis(ME, AGENT, 1).get(0);
	}

	@Test
	public void showsEarlierMessagesSendsTextAndShowsReply() throws Exception {
		// eleven earlier messages over two days, the first six on Saturday 5 March 2016
		for (int i = 0; i < 11; i++) {
			HashMap<String, String> r = new HashMap<String, String>();
			r.put("sender", i % 2 == 0 ? AGENT : ME);
			r.put("receiver", i % 2 == 0 ? ME : AGENT);
			r.put("typepackage", "0");
			r.put("package", new JSONObject().put("type", 0).put("msg", "m" + i).toString());
			r.put("created_at", (i < 6 ? "2016-03-05 14:0" : "2016-03-06 09:0") + (i % 6) + ":30");
			r.put("user_see", "0");
			r.put("name_display", "Somchai");
			rows().createChat(r);
		}
		LiveChat c = s.open();
		// the last ten, oldest first, with the day shown where it changes
		assertEquals(10, s.list.getAdapter().getCount());
		assertEquals("m1", ChatListTest.text(s.row(0), R.id.chat_sender_descript));
		assertEquals("14:01", ChatListTest.text(s.row(0), R.id.chat_sender_time));
		assertEquals("Sat 5 Mar", ChatListTest.text(s.row(0), R.id.chat_day_time));
		assertEquals(View.GONE, s.row(1).findViewById(R.id.chat_day_time).getVisibility());
		assertEquals("Sun 6 Mar", ChatListTest.text(s.row(5), R.id.chat_day_time));
		assertEquals(View.VISIBLE, c.findViewById(R.id.btn_showprevious).getVisibility());
		// an image still being sent when the earlier messages are shown is the row marked sent
		File image = new File(c.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		Robolectric.buildContentProvider(PickedMedia.class).create("media");
		TestSupport.tap(c.findViewById(R.id.choosefile));
		pick(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		c.findViewById(R.id.btn_showprevious).performClick();
		assertEquals(12, s.list.getAdapter().getCount());
		assertEquals("m0", ChatListTest.text(s.row(0), R.id.chat_receiver_descript));
		assertEquals(2, s.received().getInt("type"));
		assertEquals(3, stored().getType());

		// text out: Base64 of {"type":0,"msg":...}, kept and shown
		String text = "question " + System.nanoTime();
		((EditText) c.findViewById(R.id.chatET)).setText(text);
		c.findViewById(R.id.sendBtn).performClick();
		JSONObject out = s.received();
		assertEquals(0, out.getInt("type"));
		assertEquals(text, out.getString("msg"));
		assertEquals(text, ChatListTest.text(s.last(), R.id.chat_sender_descript));

		// text in, in the same encoding: stored read and shown
		ChatListTest.send(s.peer, ME, "answer");
		TestSupport.idleUntil(() -> "answer".equals(ChatListTest.text(s.last(), R.id.chat_receiver_descript)));
		assertEquals(AGENT, stored().getSender());
		assertEquals("answer", new JSONObject(stored().getPackage()).getString("msg"));
		assertEquals(0, rows().getNoti(ME, AGENT));
	}

	@Test
	public void textWrittenWhileDisconnectedIsKeptUnsentThenResent() throws Exception {
		LiveChat c = s.open();
		XMPPTCPConnection connection = (XMPPTCPConnection) Config.msmack.GetConnection();
		// the network drops
		ReflectionHelpers.callInstanceMethod(connection, "notifyConnectionError",
				ClassParameter.from(Exception.class, new SocketException("network lost")));
		assertFalse(connection.isAuthenticated());

		((EditText) c.findViewById(R.id.chatET)).setText("later");
		c.findViewById(R.id.sendBtn).performClick();
		assertEquals(6, stored().getType());
		assertEquals(View.VISIBLE, s.last().findViewById(R.id.chat_sender_send_f).getVisibility());

		// the network returns: Smack logs in again on its own thread, the app renews its chat and says so; resend
		FutureTask<Void> reconnect = new FutureTask<Void>(() -> {
			connection.connect();
			return null;
		});
		new Thread(reconnect).start();
		reconnect.get();
		TestSupport.idleUntil(() -> c.getString(R.string.cn_ok).equals(ShadowToast.getTextOfLatestToast()));
		s.last().findViewById(R.id.chat_sender_send_f).performClick();
		Dialog retry = ShadowDialog.getLatestDialog();
		retry.findViewById(R.id.alert_retry_btn_resend).performClick();
		assertEquals("later", s.received().getString("msg"));
		assertEquals(0, stored().getType());
		assertEquals(View.GONE, s.last().findViewById(R.id.chat_sender_send_f).getVisibility());

		// a send that fails while signed in is kept unsent the same way
		refuseChat(connection);
		((EditText) c.findViewById(R.id.chatET)).setText("refused");
		c.findViewById(R.id.sendBtn).performClick();
		assertEquals(6, stored().getType());
	}

	/** The connection stays signed in but fails to send chat messages. */
	private static void refuseChat(XMPPConnection connection) {
		connection.addPacketInterceptor(p -> {
			throw new IllegalStateException("not sent");
		}, new MessageTypeFilter(Message.Type.chat));
	}

	@Test
	public void pickedImageAndVideoAreUploadedLinkedAndShown() throws Exception {
		LiveChat c = s.open();
		File image = new File(c.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		File video = new File(c.getCacheDir(), "picked.mp4");
		Files.write(video.toPath(), "not really a video".getBytes("UTF-8"));
		Robolectric.buildContentProvider(PickedMedia.class).create("media");

		// image: the chooser's pick is uploaded, then its link sent
		TestSupport.tap(c.findViewById(R.id.choosefile));
		pick(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		JSONObject out = s.received();
		assertEquals(2, out.getInt("type"));
		String url = out.getString("url");
		assertTrue(url, url.startsWith("http://" + TestSupport.HOST + ":3200/file/"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), download(url));
		assertEquals(3, stored().getType());
		// a tap on it shows it
		s.last().findViewById(R.id.chat_sender_file_image).performClick();
		Intent show = TestSupport.nextStarted(c);
		assertEquals(url, show.getStringExtra("imageurl"));
		ImageView shown = (ImageView) Robolectric.buildActivity(LiveChat_ShowImage.class, show).setup().get()
				.findViewById(R.id.livechat_imageView);
		TestSupport.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		// a pick whose file is gone, or that has no file path, sends nothing and changes no row
		TestSupport.tap(c.findViewById(R.id.choosefile));
		pick(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(c.getCacheDir(), "gone.png"));
		TestSupport.tap(c.findViewById(R.id.choosefile));
		pick(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

		// video: uploaded and linked the same way; a tap downloads and plays it
		TestSupport.tap(c.findViewById(R.id.choose_clip));
		pick(c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
		out = s.received();
		assertEquals(3, out.getInt("type"));
		assertEquals(5, stored().getType());
		s.last().findViewById(R.id.chat_sender_file_vdo).performClick();
		Intent play = TestSupport.nextStarted(c);
		assertEquals(out.getString("url"), play.getStringExtra("vdourl"));
		VideoView player = (VideoView) Robolectric.buildActivity(LiveChat_ShowVDO.class, play).setup().get()
				.findViewById(R.id.livechat_videoView);
		TestSupport.idleUntil(() -> shadowOf(player).getVideoURIString() != null);
		assertArrayEquals(Files.readAllBytes(video.toPath()),
				Files.readAllBytes(new File(shadowOf(player).getVideoURIString()).toPath()));
		assertEquals(3, ((ChatHIstory) s.list.getAdapter().getItem(0)).getType());

		// the link of an uploaded image is not sent: kept as an image not sent, with a retry
		refuseChat(Config.msmack.GetConnection());
		TestSupport.tap(c.findViewById(R.id.choosefile));
		pick(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		TestSupport.idleUntil(() -> s.last().findViewById(R.id.chat_sender_send_f).getVisibility() == View.VISIBLE);
		assertEquals(2, stored().getType());
	}

	/** The chooser the app started answers with the picked file's media uri. */
	private static void pick(LiveChat c, Uri table, File file) throws Exception {
		Intent chooser = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		PickedMedia.file = file;
		shadowOf(c).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(table, "1")));
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The device's media store, holding the one picked file. */
	public static class PickedMedia extends ContentProvider {
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { file == null ? null : file.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return file.getName().endsWith(".png") ? "image/png" : "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
