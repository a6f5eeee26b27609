// Stand-in for the app's servers: starts the app server (:70), XMPP (:3222), file server (:3200) and venue search (:3300) on -Dmellato.host.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

public class Main {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Vysper/MINA fail now and then on TLS 1.3 handshakes; this must be set before the JVM makes
		// its first TLS context.
		if (System.getProperty("jdk.tls.server.protocols") == null) System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		String host = System.getProperty("mellato.host", "127.0.0.1");
		// The jar (or target/classes) lies in stubs/server/target, so data.json is two levels up.
		File code = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File data = new File(System.getProperty("mellato.data", new File(code.getParentFile().getParentFile(), "data.json").getPath())).getAbsoluteFile();
		File work = new File(data.getParentFile(), "target");
		File files = new File(work, "files");
		files.mkdirs();
		JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		System.out.println("data " + data);
		XmppServer xmpp = new XmppServer(host, new File(System.getProperty("mellato.keystore", new File(work, "xmpp.jks").getPath())));
		App app = new App(host, d, xmpp);
		xmpp.start();
		new FileServer(files).start(host, 3200);
		new VenueSearch(d.getJSONArray("venues")).start(host, 3300);
		HttpServer s = HttpServer.create(new InetSocketAddress(host, 70), 0);
		s.createContext("/monoadmin/", app::serve);
		s.start();
		System.out.println("stub servers ready");
	}
}
