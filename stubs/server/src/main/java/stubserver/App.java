// Stand-in for the app server http://<host>:70/monoadmin/...: config, accounts, contacts, packages, calls, reports and feed pages, state in memory seeded from data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all server state in memory and answers each request in serve: images by path, then JSON
 * services or HTML feed pages. Users are keyed by phone number, sessions map an ssoid to a phone
 * number, and calls are keyed by a log id that is their 1-based insertion count. JSON replies
 * share one envelope, result code and message plus content, with code 0 for success.
 */
class App {
	/**
	 * IMG ends in a slash, so a picture's name is whatever follows it; config strips that slash
	 * when it gives the banner image path.
	 */
	static final String BASE = "/monoadmin/index.php", IMG = "/monoadmin/resource/img/upload/", JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
	/**
	 * The registration fields, shared by register and edit in SV so both advertise the same
	 * parameter list.
	 */
	static final String REG = "ssoid,phoneNumber,displayName,birthDate,birthTime,sex,email,username,name,surname";
	// group, name, method, then pairs of (param array name, comma-separated param names); callers fill the names by position.
	static final String[][] SV = {
		{"account", "request_ssoid", "POST", "params", "phoneNumber"},
		{"account", "verify_ssoid", "POST", "params", "phoneNumber,verifyCode"},
		{"account", "login", "POST", "params", "ssoid,phoneNumber"},
		{"account", "register", "POST", "params", REG},
		{"account", "edit", "POST", "params", REG},
		{"account", "setOnlineStatus", "POST", "params", "ssoid,status"},
		{"contact", "list_agent", "POST", "params", "ssoid"},
		{"contact", "single_user", "POST", "params", "ssoid"},
		{"contact", "single_agent", "POST", "params", "ssoid"},
		{"package", "list", "POST", "params", "ssoid"},
		{"call", "init", "POST", "user_param", "ssoid,agentPhone,codeName"},
		{"call", "accept", "POST", "user_param", "ssoid,logId", "agent_param", "ssoid,sipAccount"},
		{"call", "hangup", "POST", "user_param", "ssoid,logId", "agent_param", "ssoid,logId"},
		{"call", "timeup", "POST", "user_param", "ssoid,logId"},
		{"call", "disconnected", "POST", "user_param", "ssoid,logId", "agent_param", "ssoid,logId"},
		{"call", "rating", "POST", "user_param", "ssoid,logId,rating"},
		{"call", "get call log", "POST", "agent_param", "ssoid"},
		{"noti", "saveGCM", "POST", "user_param", "phoneNumber,token"},
		{"report", "send report", "POST", "user_param", "ssoid,title,detail,email"},
		{"feed", "webview_list_augur", "POST", "params", "ssoid"},
		{"feed", "webview get post by follow", "POST", "params", "ssoid"},
		{"feed", "webview_horo_zodiac", "GET"},
		{"feed", "webview_promotion", "GET"},
		{"feed", "webview augur profile", "POST", "params", "ssoid"},
		{"feed", "webview_get my own post", "POST", "params", "ssoid"},
		{"feed", "webview_get activity", "GET"}};
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one (Sunday is 1), as today() does; also the suffixes
	 * of the agent_time_ fields.
	 */
	static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
	/**
	 * The user fields copied by pub; a field the user lacks becomes an empty string through
	 * optString.
	 */
	static final String[] PUB = {"phone_number", "name", "surname", "username", "sex", "birthtime", "birthdate", "email", "user_type", "login_id", "login_time",
		"voip_extension", "profile_pic", "description", "user_subject", "online_status", "user_id", "timestamp"};

	final String host;
	final JSONObject data;
	final XmppServer xmpp;
	/**
	 * Both maps keep insertion order, so user_id (size plus one at insert) and the agent list
	 * follow data.json then sign-up order, and calls are listed by log id; calls are never
	 * removed, so size plus one is always a new id.
	 */
	final Map<String, JSONObject> users = new LinkedHashMap<>(), calls = new LinkedHashMap<>();
	/**
	 * sess maps each ssoid to a phone number and is only added to, so an ssoid stays valid for the
	 * life of the process; gcm maps a phone number to its last saved token.
	 */
	final Map<String, String> sess = new HashMap<>(), gcm = new HashMap<>();
	/**
	 * A phone number's requested but unverified ssoid and 4-digit code; a new request replaces the
	 * old pair.
	 */
	final Map<String, String[]> pending = new HashMap<>();
	/**
	 * Uploaded post images by file name, served under IMG ahead of generated pictures.
	 */
	final Map<String, byte[]> uploads = new HashMap<>();
	/**
	 * Keys phone/code of free-promotion dialogs already shown; loginContent clears a phone's keys
	 * at each sign-in.
	 */
	final Set<String> promoShown = new HashSet<>();
	/**
	 * posts is data.json's own array, so new posts are appended to the seed data in place; reports
	 * are numbered by its length plus one.
	 */
	final JSONArray posts, reports = new JSONArray();
	final Random rnd = new Random();
	/**
	 * Counts sign-ins to give each a fresh login_id.
	 */
	int logins;

	/**
	 * Requires data to hold agents, members, posts and calls arrays, with catalog, banners and
	 * zodiac read later by the pages; each seeded user is tagged with its type and added through
	 * addUser.
	 */
	App(String host, JSONObject data, XmppServer xmpp) throws Exception {
		this.host = host;
		this.data = data;
		this.xmpp = xmpp;
		// Agents are loaded before members, so agents get the lowest user_ids.
		for (String t : new String[] {"agents", "members"})
			for (Object o : data.getJSONArray(t)) {
				JSONObject u = (JSONObject) o;
				u.put("user_type", t.equals("agents") ? "agent" : "user");
				addUser(u);
				// A seeded user with an ssoid is signed in from the start.
				if (u.has("ssoid")) sess.put(u.getString("ssoid"), u.getString("phone_number"));
			}
		posts = data.getJSONArray("posts");
		for (Object o : data.getJSONArray("calls")) {
			JSONObject c = (JSONObject) o;
			// Seed calls get log ids 1, 2, 3 in file order; the id is also written into the call,
			// as call() and get_call_log read log_id from it.
			calls.put(String.valueOf(calls.size() + 1), c.put("log_id", String.valueOf(calls.size() + 1)));
		}
	}

	/**
	 * Needs phone_number, im_password and username, which also go to xmpp.addAccount with the
	 * agent flag; user_id is the count before insertion plus one, so the third user gets 3.
	 */
	void addUser(JSONObject u) throws Exception {
		u.put("user_id", String.valueOf(users.size() + 1));
		if (!u.has("timestamp")) u.put("timestamp", now());
		xmpp.addAccount(u.getString("phone_number"), u.getString("im_password"), u.getString("username"), agent(u));
		users.put(u.getString("phone_number"), u);
	}

	// ---------- HTTP ----------
	void serve(HttpExchange x) throws IOException {
		// Any exception below becomes a 500 reply carrying the exception text, so a failing
		// handler still answers.
		try {
			String path = x.getRequestURI().getPath();
			Map<String, byte[]> files = new HashMap<>();
			// The body is read once for every request, before routing, so image paths, services
			// and feeds all see the same parsed parameters.
			Map<String, String> q = params(x, files);
			System.out.println(x.getRequestMethod() + " " + path + " " + q.keySet());
			// An upload of that name first, else a generated picture for a name some user or
			// banner uses, else 404.
			if (path.startsWith(IMG)) {
				String pic = path.substring(IMG.length());
				byte[] b = uploads.get(pic);
				send(x, 200, "image/png", b != null ? b : known(pic) ? png(pic) : null);
				return;
			}
			// Splits into group, name and a trailing argument, e.g.
			// /monoadmin/index.php/contact/user/0811111111 gives key contact/user and arg
			// 0811111111; paths outside BASE give an empty key that no service matches.
			String[] s = path.startsWith(BASE + "/") ? path.substring(BASE.length() + 1).split("/", 3) : new String[] {""};
			String key = s[0] + (s.length > 1 ? "/" + s[1] : ""), arg = s.length > 2 ? s[2] : "";
			// A user's picture by phone number: their uploaded file, else one generated from their
			// profile_pic name or, when that is empty, from the phone number; an unknown number
			// gets 404.
			if (key.equals("account/userImage")) {
				JSONObject u = users.get(arg);
				send(x, 200, "image/png", u == null ? null : uploads.containsKey(u.optString("profile_pic")) ? uploads.get(u.optString("profile_pic"))
						: png(u.optString("profile_pic").isEmpty() ? arg : u.optString("profile_pic")));
				return;
			}
			// Answered outside the lock below because freePromotion synchronizes on this itself;
			// the reply is plain text 1 or 0.
			if (key.equals("free_promotion/checkFreePromotion")) {
				send(x, 200, "text/plain", freePromotion(q).getBytes());
				return;
			}
			String r = null;
			// Services and feed pages read and change state only under this lock, so such requests
			// are handled one at a time.
			synchronized (this) {
				// A feed name the switch does not know gives null, which falls through to the 404
				// below, as a null from service does.
				if (key.startsWith("feed/")) {
					r = feed(s[1], arg, q, files);
					if (r != null) {
						send(x, 200, HTML, r.getBytes(StandardCharsets.UTF_8));
						return;
					}
				} else r = service(key, arg, q);
			}
			send(x, 200, JSON, r == null ? null : r.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	/**
	 * A null body turns any reply into a 404 text reply; the exchange is closed after writing, so
	 * send must be the last call on x.
	 */
	static void send(HttpExchange x, int st, String type, byte[] b) throws IOException {
		if (b == null) {
			st = 404;
			b = "not found".getBytes();
			type = "text/plain";
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(st, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	// Query string plus the body: form-urlencoded, multipart (files go to files, their names to the map) or a JSON object.
	static Map<String, String> params(HttpExchange x, Map<String, byte[]> files) throws IOException {
		Map<String, String> q = new HashMap<>();
		form(q, x.getRequestURI().getRawQuery());
		byte[] b = x.getRequestBody().readAllBytes();
		// The body is also decoded as ISO-8859-1, one char per byte, so multipart parts can be cut
		// as strings and turned back into their exact bytes; ct is the text null when the header
		// is missing.
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")), t = new String(b, StandardCharsets.ISO_8859_1);
		if (ct.startsWith("multipart/")) {
			// Takes the boundary from the header, quoted or not, and adds the two dashes that mark
			// each part in the body.
			String bd = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : t.split(java.util.regex.Pattern.quote(bd))) {
				// Header and content are split at the first blank line; pieces without one, such
				// as the closing dashes, are skipped.
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h), name = head.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
				// Drops the CRLF before the next boundary; Math.max keeps an empty value from
				// giving a negative range.
				byte[] v = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
				// A file field puts its file name in q and its bytes in files under the field
				// name, e.g. image gives photo.jpg in q and the picture bytes in files.
				if (head.contains("filename=\"")) {
					q.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
					files.put(name, v);
				} else q.put(name, new String(v, StandardCharsets.UTF_8));
			}
		} else if (t.trim().startsWith("{")) {
			JSONObject j = new JSONObject(new String(b, StandardCharsets.UTF_8));
			for (String k : j.keySet()) q.put(k, j.optString(k));
		} else form(q, new String(b, StandardCharsets.UTF_8));
		return q;
	}

	/**
	 * Pairs without = or with an empty name are dropped; a later duplicate name overwrites the
	 * earlier one, so body values win over query values.
	 */
	static void form(Map<String, String> q, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A null content becomes an empty object rather than JSON null, so clients can always read
	 * content.
	 */
	static String res(String code, String msg, Object content) {
		return new JSONObject().put("result", new JSONObject().put("code", code).put("message", msg))
				.put("content", content == null ? new JSONObject() : content).toString();
	}

	static String ok(Object content) {
		return res("0", "success", content);
	}

	/**
	 * Local time as yyyy-MM-dd HH:mm:ss; the fields run from largest to smallest, so these strings
	 * sort by time as plain text, which the feed and activity sorts rely on.
	 */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Seconds as hours, minutes and seconds, e.g. 3725 gives 01:02:05.
	 */
	static String hms(int s) {
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/**
	 * Two decimals with a dot whatever the default locale, e.g. 1.5 gives 1.50.
	 */
	static String cr(double c) {
		return String.format(Locale.US, "%.2f", c);
	}

	static boolean agent(JSONObject u) {
		return "agent".equals(u.optString("user_type"));
	}

	/**
	 * True when any value is null or only whitespace; with no arguments it is false.
	 */
	static boolean blank(String... v) {
		for (String s : v) if (s == null || s.trim().isEmpty()) return true;
		return false;
	}

	/**
	 * Parses strictly, so a date such as 2000-02-30 gives null instead of rolling over, then
	 * prints in the fixed format, e.g. 2000-1-5 becomes 2000-01-05; a null or unparsable value
	 * gives null.
	 */
	static String reformat(String v, String in, String out) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(in);
			f.setLenient(false);
			return new SimpleDateFormat(out).format(f.parse(v));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * n random lowercase hex digits, e.g. 32 for an ssoid and 10 for a password.
	 */
	String token(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16)));
		return b.toString();
	}

	// The registered user behind q's ssoid, or null.
	JSONObject me(Map<String, String> q) {
		// Null also when the session's phone has no account yet, as between verify and register.
		String ph = sess.get(q.getOrDefault("ssoid", ""));
		return ph == null ? null : users.get(ph);
	}

	/**
	 * Linear search of data.json's catalog by code_name; null when none matches.
	 */
	JSONObject catalog(String code) {
		for (Object o : data.getJSONArray("catalog")) if (((JSONObject) o).getString("code_name").equals(code)) return (JSONObject) o;
		return null;
	}

	/**
	 * The user's own package entry, with its remaining credit, for a code, or null; requires u to
	 * have a packages array.
	 */
	JSONObject pkg(JSONObject u, String code) {
		for (Object o : u.optJSONArray("packages")) if (((JSONObject) o).getString("code_name").equals(code)) return (JSONObject) o;
		return null;
	}

	// A user as the app's Fortune reads it (passwords left empty).
	JSONObject pub(JSONObject u) {
		JSONObject o = new JSONObject();
		for (String k : PUB) o.put(k, u.optString(k));
		for (String d : DAYS) o.put("agent_time_" + d, u.optString("agent_time_" + d));
		// im_account is the phone number; an agent's voip_account is its voip_extension, a
		// member's its own voip_account.
		return o.put("im_account", u.getString("phone_number")).put("im_password", "").put("voip_password", "")
				.put("voip_account", agent(u) ? u.optString("voip_extension") : u.optString("voip_account"));
	}

	/**
	 * Joins each held package with its catalog entry, so every held code must be in the catalog;
	 * call_duration is the credit in minutes as whole seconds, e.g. credit 2.5 gives 150 and shows
	 * as 2.50, and every package carries the member's one VoIP account and password.
	 */
	JSONArray pkgs(JSONObject u) {
		JSONArray r = new JSONArray();
		for (Object o : u.optJSONArray("packages")) {
			JSONObject p = (JSONObject) o, k = catalog(p.getString("code_name"));
			double c = p.getDouble("credit");
			r.put(new JSONObject().put("code_name", p.getString("code_name")).put("display_name", k.getString("display_name")).put("credit", cr(c))
					.put("voip_account", u.getString("voip_account")).put("voip_password", u.getString("voip_password"))
					.put("call_duration", String.valueOf((int) (c * 60))).put("call_prefix", k.getString("call_prefix")));
		}
		return r;
	}

	/**
	 * Sign-in content for verify, login, register and edit: an unknown number is reported as not
	 * registered; a known one gets a new login time and id, its profile and IM credentials, then
	 * VoIP credentials for an agent or the package list for a member.
	 */
	JSONObject loginContent(String phone) {
		JSONObject u = users.get(phone), c = new JSONObject().put("config", new JSONObject());
		// The free-promotion dialog shows once per sign-in.
		promoShown.removeIf(k -> k.startsWith(phone + "/"));
		if (u == null) return c.put("isRegistered", false).put("registeredType", "user");
		u.put("login_time", now()).put("login_id", String.valueOf(++logins));
		c.put("isRegistered", true).put("registeredType", u.getString("user_type"))
				.put("account", new JSONObject().put("username", u.getString("username")).put("name", u.getString("name")).put("surname", u.getString("surname"))
						.put("sex", u.getString("sex")).put("birthDate", u.getString("birthdate")).put("birthTime", u.getString("birthtime")).put("email", u.getString("email")))
				.put("im", new JSONObject().put("user", phone).put("password", u.getString("im_password")));
		return agent(u) ? c.put("voip", new JSONObject().put("extension", u.getString("voip_extension")).put("password", u.getString("voip_password")))
				: c.put("package", pkgs(u));
	}

	// ---------- services ----------
	String service(String key, String arg, Map<String, String> q) throws Exception {
		JSONObject u = me(q);
		switch (key) {
		case "config": {
			String app = "http://" + host + ":70" + BASE;
			JSONObject sv = new JSONObject();
			for (String[] e : SV) {
				// Spaces in a service name become underscores in its path, e.g. get call log
				// becomes /call/get_call_log, matching the case labels below, while the name keeps
				// its spaces as the key.
				JSONObject o = new JSONObject().put("path", "/" + e[0] + "/" + e[1].replace(' ', '_')).put("method", e[2]);
				// Each pair after the method becomes an array, e.g. user_param holding ssoid and
				// logId.
				for (int i = 3; i < e.length; i += 2) o.put(e[i], new JSONArray(e[i + 1].split(",")));
				if (!sv.has(e[0])) sv.put(e[0], new JSONObject());
				sv.getJSONObject(e[0]).put(e[1], o);
			}
			// The app URL, the voip and im host:port pairs and the banner list all use the host
			// this server was started with.
			return ok(new JSONObject().put("servers", new JSONObject().put("app", app).put("voip", host + ":2030").put("im", host + ":3222"))
					.put("services", sv).put("banners", new JSONObject().put("image_path", "http://" + host + ":70" + IMG.substring(0, IMG.length() - 1))
							.put("banner", data.getJSONArray("banners"))));
		}
		case "account/request_ssoid": {
			String ph = q.getOrDefault("phoneNumber", "");
			// Only 10 digits; the new ssoid and a zero-padded code, e.g. 7 gives 0007, wait in
			// pending and are printed and returned under debug.
			if (!ph.matches("\\d{10}")) return res("1", "The phone number must have 10 digits", null);
			String ss = token(32), code = String.format("%04d", rnd.nextInt(10000));
			pending.put(ph, new String[] {ss, code});
			System.out.println("SMS to " + ph + ": verify code " + code + " (ssoid " + ss + ")");
			return ok(new JSONObject().put("debug", new JSONObject().put("phoneNumber", ph).put("ssoid", ss).put("verifyCode", code)));
		}
		case "account/verify_ssoid": {
			String ph = q.getOrDefault("phoneNumber", "");
			String[] p = pending.get(ph);
			if (p == null) return res("4", "No code was requested for this number", null);
			// A wrong code keeps the pending pair, so the user can retry; a right one consumes it
			// and turns its ssoid into a session.
			if (!p[1].equals(q.get("verifyCode"))) return res("2", "The verify code is wrong", null);
			pending.remove(ph);
			sess.put(p[0], ph);
			return ok(loginContent(ph));
		}
		case "account/login": {
			String ph = q.getOrDefault("phoneNumber", "");
			// The ssoid must belong to this very phone number.
			if (!ph.equals(sess.get(q.getOrDefault("ssoid", "")))) return res("3", "Your session has expired, please sign in again", null);
			return ok(loginContent(ph));
		}
		case "account/register":
		case "account/edit": {
			boolean edit = key.endsWith("edit");
			String ph = q.getOrDefault("phoneNumber", "");
			if (!ph.equals(sess.get(q.getOrDefault("ssoid", "")))) return res("3", "Your session has expired, please sign in again", null);
			// Catches both mismatches in one test: editing a number without an account, or
			// registering one that already has one.
			if (edit == (u == null)) return res("5", edit ? "This number has no account" : "This number is already registered", null);
			// Unpadded input is accepted, e.g. 1990-1-2 and 7:5:0 become 1990-01-02 and 07:05:00.
			String bd = reformat(q.get("birthDate"), "y-M-d", "yyyy-MM-dd"), bt = reformat(q.get("birthTime"), "H:m:s", "HH:mm:ss"), sex = q.get("sex"), em = q.get("email");
			// Sex must be exactly male or female, and the email needs one @ and a dot after it.
			if (bd == null || bt == null || !"male".equals(sex) && !"female".equals(sex) || blank(q.get("username"), q.get("name"), q.get("surname"))
					|| em == null || !em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return res("1", "Please check name, birth date, birth time, sex and email", null);
			// A new member gets random IM and VoIP passwords, no packages or follows, and VoIP
			// account 7001 plus the user count, e.g. 7004 when three users exist.
			if (u == null) u = new JSONObject().put("phone_number", ph).put("user_type", "user").put("im_password", token(10)).put("voip_password", token(10))
					.put("profile_pic", "").put("packages", new JSONArray()).put("follows", new JSONArray()).put("voip_account", String.valueOf(7001 + users.size()));
			// Names are stored trimmed; edit changes the existing user object in place.
			u.put("username", q.get("username").trim()).put("name", q.get("name").trim()).put("surname", q.get("surname").trim()).put("sex", sex)
					.put("birthdate", bd).put("birthtime", bt).put("email", em);
			// Only register adds, after the fields are set, so addUser can read username.
			if (!edit) addUser(u);
			return ok(loginContent(ph));
		}
		case "account/setOnlineStatus": {
			if (u == null) return res("3", "Your session has expired, please sign in again", null);
			String st = q.getOrDefault("status", "");
			// call/init refuses only offline; busy still takes calls.
			if (!st.matches("online|busy|offline")) return res("1", "Status must be online, busy or offline", null);
			u.put("online_status", st);
			return ok(new JSONObject().put("online_status", st));
		}
		case "contact/list_agent": {
			// Only checks that the ssoid is a session, so a verified number without an account can
			// still list agents.
			if (!sess.containsKey(q.getOrDefault("ssoid", ""))) return res("3", "Your session has expired, please sign in again", null);
			JSONArray r = new JSONArray();
			for (JSONObject a : users.values()) if (agent(a)) r.put(pub(a));
			return ok(r);
		}
		case "contact/single_user":
		case "contact/single_agent":
		case "contact/user": {
			if (u == null) return res("3", "Your session has expired, please sign in again", null);
			// No arg means the caller's own entry; single_user refuses an agent target,
			// single_agent a member, and contact/user takes anyone; the entry comes wrapped in an
			// array.
			JSONObject t = arg.isEmpty() ? u : users.get(arg);
			if (t == null || key.endsWith("_user") && agent(t) || key.endsWith("_agent") && !agent(t)) return res("4", "No such user", null);
			return ok(new JSONArray().put(pub(t)));
		}
		case "contact/userBySipAccount": {
			// Needs no session; the content is the member's entry itself, not an array.
			for (JSONObject m : users.values()) if (!agent(m) && m.getString("voip_account").equals(arg)) return ok(pub(m));
			return res("4", "No member has the SIP account " + arg, null);
		}
		case "package/list":
			if (u == null) return res("3", "Your session has expired, please sign in again", null);
			return agent(u) ? res("5", "Only members hold packages", null) : ok(pkgs(u));
		case "call/init": {
			// Only a member may start a call, to a known agent, with a package they hold.
			if (u == null || agent(u)) return res("3", "Your session has expired, please sign in again", null);
			JSONObject a = users.get(q.getOrDefault("agentPhone", "")), p = pkg(u, q.getOrDefault("codeName", ""));
			if (a == null || !agent(a)) return res("4", "No such fortune teller", null);
			if (p == null) return res("4", "You do not hold this package", null);
			// Seconds allowed, e.g. credit 2.5 minutes gives 150; a credit under one second's
			// worth rounds down to 0 and is refused.
			int allowed = (int) (p.getDouble("credit") * 60);
			if (allowed <= 0) return res("5", "No call credit left in this package", null);
			if (a.getString("online_status").equals("offline")) return res("5", a.getString("username") + " is not available now", null);
			for (JSONObject c : calls.values())
				// An answered call that outlived its time by a minute was abandoned, so it no longer keeps the fortune teller busy.
				if (c.getString("agent").equals(a.getString("phone_number")) && c.getString("status").equals("answered")
						&& System.currentTimeMillis() - c.getLong("answer") < (c.getInt("allowed") + 60) * 1000L) return res("5", a.getString("username") + " is on another call", null);
			String id = String.valueOf(calls.size() + 1);
			// A new call starts as invite with no duration or rating; the reply's call_duration is
			// the allowed seconds.
			calls.put(id, new JSONObject().put("log_id", id).put("member", u.getString("phone_number")).put("agent", a.getString("phone_number"))
					.put("code_name", p.getString("code_name")).put("allowed", allowed).put("status", "invite").put("create_time", now()).put("duration", 0).put("user_rating", 0));
			return ok(new JSONObject().put("log_id", id).put("call_duration", String.valueOf(allowed)));
		}
		case "call/accept":
		case "call/hangup":
		case "call/timeup":
		case "call/disconnected":
		case "call/rating":
			// The op name is the key without the call/ prefix.
			return call(key.substring(5), u, q);
		case "call/get_call_log": {
			if (u == null || !agent(u)) return res("3", "Your session has expired, please sign in again", null);
			List<JSONObject> l = new ArrayList<>();
			// Inserting each at the front lists the agent's calls newest first; each call's member
			// must still be a user.
			for (JSONObject c : calls.values()) if (c.getString("agent").equals(u.getString("phone_number"))) l.add(0, c);
			JSONArray r = new JSONArray();
			for (JSONObject c : l) {
				JSONObject m = users.get(c.getString("member"));
				r.put(new JSONObject().put("log_id", c.getString("log_id")).put("name", m.getString("name")).put("surname", m.getString("surname"))
						.put("username", m.getString("username")).put("caller", m.getString("phone_number")).put("create_time", c.getString("create_time"))
						.put("user_rating", String.valueOf(c.getInt("user_rating"))).put("call_duration", hms(c.getInt("duration"))).put("status", c.getString("status")));
			}
			return ok(r);
		}
		// For tests: what the server keeps (a member's GCM token, the reports).
		case "debug/gcm":
			// An empty token when none was saved for that phone number.
			return ok(new JSONObject().put("phoneNumber", arg).put("token", gcm.getOrDefault(arg, "")));
		case "debug/reports":
			return ok(reports);
		case "noti/saveGCM": {
			String ph = q.getOrDefault("phoneNumber", "");
			// Keyed by phone number, not session; a new token replaces the old one.
			if (!users.containsKey(ph)) return res("4", "No account for this phone number", null);
			if (blank(q.get("token"))) return res("1", "The token is missing", null);
			gcm.put(ph, q.get("token"));
			System.out.println("GCM token for " + ph + ": " + q.get("token"));
			return ok(new JSONObject().put("phoneNumber", ph));
		}
		case "report/send_report": {
			if (u == null) return res("3", "Your session has expired, please sign in again", null);
			String em = q.getOrDefault("email", "");
			if (!em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || blank(q.get("title"), q.get("detail"))) return res("1", "Please give an email, a title and the detail", null);
			// Reports are numbered 1, 2, 3 and kept only in memory.
			JSONObject r = new JSONObject().put("report_id", String.valueOf(reports.length() + 1)).put("phone_number", u.getString("phone_number"))
					.put("title", q.get("title")).put("detail", q.get("detail")).put("email", em).put("create_time", now());
			reports.put(r);
			System.out.println("report " + r);
			return ok(r);
		}
		}
		return null;
	}

	// accept, hangup, timeup, disconnected and rating on one call, by the member (logId) or the fortune teller (logId, or sipAccount for accept).
	String call(String op, JSONObject u, Map<String, String> q) {
		if (u == null) return res("3", "Your session has expired, please sign in again", null);
		String ph = u.getString("phone_number");
		JSONObject c = null;
		// An agent accepts by the member's SIP account, not log id; the last matching invite or
		// answered call wins, which is the newest from that member.
		if (op.equals("accept") && agent(u)) {
			for (JSONObject k : calls.values())
				if (k.getString("agent").equals(ph) && k.getString("status").matches("invite|answered")
						&& users.get(k.getString("member")).getString("voip_account").equals(q.getOrDefault("sipAccount", ""))) c = k;
		} else {
			c = calls.get(q.getOrDefault("logId", ""));
			// Otherwise the call must belong to the caller in their role: the member field for a
			// member, the agent field for an agent.
			if (c != null && !ph.equals(c.getString(agent(u) ? "agent" : "member"))) c = null;
		}
		if (c == null) return res("4", "No such call", null);
		String st = c.getString("status");
		JSONObject m = users.get(c.getString("member"));
		JSONObject r = new JSONObject().put("log_id", c.getString("log_id"));
		switch (op) {
		case "accept":
			// Accepting an answered call again reports it without resetting the answer time.
			if (st.equals("invite")) c.put("status", "answered").put("answer", System.currentTimeMillis());
			else if (!st.equals("answered")) return res("5", "This call has already ended", null);
			return ok(r.put("caller_number", m.getString("phone_number")).put("profilePic", m.getString("profile_pic")).put("call_duration", String.valueOf(c.getInt("allowed"))));
		case "rating":
			// Digits only, rounded, e.g. 4.6 gives 5 and 4.4 gives 4; anything else is 0 and
			// refused.
			int v = q.getOrDefault("rating", "").matches("\\d+(\\.\\d*)?") ? Math.round(Float.parseFloat(q.get("rating"))) : 0;
			if (v < 1 || v > 5) return res("1", "The rating must be 1 to 5", null);
			// Only endcall and timeup calls can be rated; rating again replaces the earlier value.
			if (!st.matches("endcall|timeup")) return res("5", "Only a finished call can be rated", null);
			c.put("user_rating", v);
			return ok(r.put("user_rating", String.valueOf(v)));
		}
		// An unanswered call: disconnected stays disconnected, an agent's hangup becomes rejected
		// and a member's misscalled; timeup is refused as there was no talk time.
		if (st.equals("invite")) {
			if (op.equals("timeup")) return res("5", "This call was not answered", null);
			c.put("status", op.equals("disconnected") ? "disconnected" : agent(u) ? "rejected" : "misscalled");
		} else if (st.equals("answered")) {
			// Charged by the time the call really lasted, time-up included, never more than allowed.
			int secs = (int) Math.min(c.getInt("allowed"), (System.currentTimeMillis() - c.getLong("answer")) / 1000);
			// hangup is stored as endcall; timeup and disconnected keep their names.
			c.put("status", op.equals("hangup") ? "endcall" : op).put("duration", secs);
			JSONObject p = pkg(m, c.getString("code_name"));
			// Credit is in minutes, e.g. 2.5 less 90 seconds leaves 1.00, and it stops at zero.
			p.put("credit", Math.max(0, p.getDouble("credit") - secs / 60.0));
			System.out.println("call " + c.getString("log_id") + " " + c.getString("status") + " " + hms(secs) + ", credit left " + cr(p.getDouble("credit")));
		}
		// A call in any other status skips both branches and is only reported; the credit shows
		// 0.00 when the member has no such package.
		JSONObject p = pkg(m, c.getString("code_name"));
		return ok(r.put("status", c.getString("status")).put("call_duration", hms(c.getInt("duration"))).put("credit", cr(p == null ? 0 : p.getDouble("credit"))));
	}

	synchronized String freePromotion(Map<String, String> q) {
		JSONObject u = users.get(q.getOrDefault("userID", ""));
		String code = q.getOrDefault("promotionCode", "");
		// userID is a phone number here; 1 only for a member holding that package whose dialog has
		// not been shown since their last sign-in, the add itself marking it shown.
		return u != null && !agent(u) && pkg(u, code) != null && promoShown.add(u.getString("phone_number") + "/" + code) ? "1" : "0";
	}

	// ---------- images ----------
	boolean known(String pic) {
		// Generated pictures are limited to names some profile or banner refers to, so other names
		// under IMG give 404.
		for (JSONObject u : users.values()) if (pic.equals(u.optString("profile_pic"))) return true;
		for (Object o : data.getJSONArray("banners")) if (pic.equals(((JSONObject) o).optString("banner_picture"))) return true;
		return false;
	}

	// A small placeholder picture: a head-and-shoulders shape on a colour taken from the name.
	static byte[] png(String seed) throws IOException {
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		// The hash fills the low seven bits of each colour byte and 0x808080 sets the high bit, so
		// every channel lies in 128 to 255.
		g.setColor(new Color(0x808080 | seed.hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(20, 10, 24, 24);
		// The wider oval runs past the bottom edge, leaving rounded shoulders under the head
		// circle.
		g.fillOval(8, 38, 48, 44);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// ---------- feed pages ----------
	static String h(String s) {
		// Escapes the five HTML special characters; & goes first so the entities added after it
		// are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * The title is escaped but body is put in as is, so callers escape their own text.
	 */
	static String page(String title, CharSequence body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + h(title)
				+ "</title><style>body{font-family:sans-serif;margin:8px}.c{border-bottom:1px solid #ddd;padding:8px 0;overflow:hidden}"
				+ ".p{width:48px;height:48px;border-radius:24px;float:left;margin-right:8px}img{max-width:100%}small{color:#777}</style></head><body><h3>" + h(title)
				+ "</h3>" + body + "</body></html>";
	}

	String profileUrl(String phone, String ssoid) {
		// A relative link that keeps the viewer's ssoid in the query, so the profile page knows
		// who is signed in.
		return BASE + "/feed/webview_augur_profile/" + phone + "?ssoid=" + enc(ssoid);
	}

	String share(String phone) {
		// The shared link points at the profile without any ssoid.
		return " <a href=\"https://m.facebook.com/sharer.php?u=" + enc("http://" + host + ":70" + BASE + "/feed/webview_augur_profile/" + phone) + "\">Share</a>";
	}

	String postHtml(JSONObject p, String ssoid) {
		// The author must be a known user; the image line is left out when the post has none.
		JSONObject a = users.get(p.getString("author"));
		String img = p.optString("image");
		return "<div class=\"c\"><a href=\"" + profileUrl(a.getString("phone_number"), ssoid) + "\"><img class=\"p\" src=\"" + IMG + h(a.getString("profile_pic")) + "\"><b>"
				+ h(a.getString("username")) + "</b></a> <small>" + p.getString("time") + "</small><p>" + h(p.getString("text")) + "</p>"
				+ (img.isEmpty() ? "" : "<img src=\"" + IMG + h(img) + "\"><br>") + share(a.getString("phone_number")) + "</div>";
	}

	String postsHtml(Collection<String> authors, String ssoid) {
		List<JSONObject> l = new ArrayList<>();
		// A null authors means every post; posts sort newest first by their time strings.
		for (Object o : posts) if (authors == null || authors.contains(((JSONObject) o).getString("author"))) l.add((JSONObject) o);
		l.sort((a, b) -> b.getString("time").compareTo(a.getString("time")));
		StringBuilder b = new StringBuilder();
		for (JSONObject p : l) b.append(postHtml(p, ssoid));
		return b.length() == 0 ? "<p>No posts yet.</p>" : b.toString();
	}

	static String today() {
		// Lowercase day name in the server's local time zone.
		return DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * Builds a feed page by name under serve's lock and returns HTML, or null for an unknown name;
	 * pages needing a session show a sign-in message rather than failing.
	 */
	String feed(String name, String arg, Map<String, String> q, Map<String, byte[]> files) throws IOException {
		String ss = q.getOrDefault("ssoid", "");
		// The viewer: the owner of the ssoid; the profile page's GET for a fortune teller carries a phone number instead.
		JSONObject v = me(q) != null ? me(q) : users.get(ss);
		// Only a real session counts as signed in, so a viewer found by phone number can read but
		// not follow.
		boolean signed = me(q) != null;
		StringBuilder b = new StringBuilder();
		switch (name) {
		case "webview_list_augur":
			if (!signed) return page("Fortune tellers", "<p>Your session has expired, please sign in again.</p>");
			for (JSONObject a : users.values())
				if (agent(a)) b.append("<div class=\"c\"><a href=\"" + profileUrl(a.getString("phone_number"), ss) + "\"><img class=\"p\" src=\"" + IMG + h(a.getString("profile_pic"))
						+ "\"><b>" + h(a.getString("username")) + "</b></a><br>" + h(a.getString("user_subject")) + "<br><small>" + a.getString("online_status") + ", today "
						+ h(a.optString("agent_time_" + today())) + "</small></div>");
			return page("Fortune tellers", b);
		case "webview_get_post_by_follow":
			if (!signed) return page("Following", "<p>Your session has expired, please sign in again.</p>");
			// A member with no follows gets a hint; an agent sees every post.
			if (!agent(v) && v.getJSONArray("follows").isEmpty()) return page("Following", "<p>You follow no fortune teller yet. Open a profile and choose Follow.</p>");
			// follows holds phone numbers, turned into strings before matching authors.
			return page("Following", postsHtml(agent(v) ? null : v.getJSONArray("follows").toList().stream().map(String::valueOf).toList(), ss));
		case "webview_get_my_own_post": {
			if (!signed || !agent(v)) return page("My posts", "<p>Only a signed-in fortune teller can post.</p>");
			String me = v.getString("phone_number");
			// A POST with text adds the post before the page is built, so it shows at once;
			// without text the page is only shown.
			if (!blank(q.get("text"))) {
				String img = "";
				byte[] f = files.get("image");
				if (f != null && f.length > 0) {
					// post, the next count and the upload's extension, e.g. post5.jpg; a name
					// without an extension matches the second choice, leaving $1 empty.
					img = "post" + (posts.length() + 1) + q.get("image").replaceAll(".*(\\.[A-Za-z0-9]+)$|.*", "$1");
					uploads.put(img, f);
				}
				posts.put(new JSONObject().put("author", me).put("time", now()).put("text", q.get("text").trim()).put("image", img));
			}
			b.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + BASE + "/feed/webview_get_my_own_post\"><input type=\"hidden\" name=\"ssoid\" value=\""
					+ h(ss) + "\"><textarea name=\"text\" rows=\"3\" style=\"width:100%\" placeholder=\"What's new?\"></textarea><br><input type=\"file\" name=\"image\" accept=\"image/*\"> "
					+ "<input type=\"submit\" value=\"Post\"></form>");
			return page("My posts", b.append(postsHtml(List.of(me), ss)));
		}
		case "webview_augur_profile": {
			JSONObject a = users.get(arg);
			if (a == null || !agent(a)) return page("Profile", "<p>No such fortune teller.</p>");
			JSONArray fol = v == null ? null : v.optJSONArray("follows");
			String ph = a.getString("phone_number");
			// follow=1 adds the agent and follow=0 removes it; earlier copies are removed first,
			// so the list holds each agent at most once.
			if (signed && fol != null && q.containsKey("follow")) {
				// Walks backwards so removing an entry does not skip the next one.
				for (int i = fol.length() - 1; i >= 0; i--) if (fol.getString(i).equals(ph)) fol.remove(i);
				if (q.get("follow").equals("1")) fol.put(ph);
			}
			// Counts the agent's finished calls and averages only the rated ones, e.g. ratings 5
			// and 4 over three calls show 3 calls, rating 4.5 of 5.
			int n = 0, sum = 0, rated = 0;
			for (JSONObject c : calls.values())
				if (c.getString("agent").equals(ph) && c.getString("status").matches("endcall|timeup")) {
					n++;
					if (c.getInt("user_rating") > 0) {
						rated++;
						sum += c.getInt("user_rating");
					}
				}
			b.append("<div class=\"c\"><img class=\"p\" src=\"" + IMG + h(a.getString("profile_pic")) + "\"><b>" + h(a.getString("username")) + "</b><br>"
					+ h(a.getString("name") + " " + a.getString("surname")) + "<br><small>" + a.getString("online_status") + "</small></div><p><b>" + h(a.getString("user_subject"))
					+ "</b></p><p>" + h(a.getString("description")) + "</p><p>" + n + " calls" + (rated > 0 ? String.format(Locale.US, ", rating %.1f of 5", (double) sum / rated) : "") + "</p><table>");
			for (String d : DAYS) b.append("<tr><td>" + d + "</td><td>" + h(a.optString("agent_time_" + d)) + "</td></tr>");
			b.append("</table><p>");
			if (signed && fol != null) {
				boolean f = fol.toList().contains(ph);
				// The link flips the current state; &amp; is the escaped & inside the href.
				b.append("<a href=\"" + profileUrl(ph, ss) + "&amp;follow=" + (f ? "0\">Unfollow" : "1\">Follow") + "</a> ");
			}
			return page(a.getString("username"), b.append(share(ph)).append("</p>").append(postsHtml(List.of(ph), ss)));
		}
		case "webview_horo_zodiac": {
			Calendar c = Calendar.getInstance();
			String md = new SimpleDateFormat("MM-dd").format(c.getTime());
			JSONArray z = data.getJSONArray("zodiac");
			b.append("<p>" + new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + "</p>");
			for (int i = 0; i < z.length(); i++) {
				JSONObject s = z.getJSONObject(i);
				String f = s.getString("from"), t = s.getString("to");
				// A sign whose range wraps the year end, e.g. from 12-22 to 01-19, has from after
				// to, so today matches when on or after from or on or before to.
				boolean now = f.compareTo(t) <= 0 ? md.compareTo(f) >= 0 && md.compareTo(t) <= 0 : md.compareTo(f) >= 0 || md.compareTo(t) <= 0;
				// The lucky number is day of year plus 7 times the sign's index, mod 9 plus one,
				// so 1 to 9, e.g. day 100 for the second sign gives 107 mod 9 plus 1, which is 9.
				b.append("<div class=\"c\"" + (now ? " style=\"background:#ffe\"" : "") + "><b>" + h(s.getString("sign")) + "</b> <small>" + f + " to " + t + (now ? ", born now" : "")
						+ "</small><br>" + h(s.getString("text")) + "<br><small>Lucky number today: " + ((c.get(Calendar.DAY_OF_YEAR) + 7 * i) % 9 + 1) + "</small></div>");
			}
			return page("Horoscope", b);
		}
		case "webview_promotion":
			// The catalog is listed for anyone, with no session needed.
			for (Object o : data.getJSONArray("catalog")) {
				JSONObject k = (JSONObject) o;
				b.append("<div class=\"c\"><b>" + h(k.getString("display_name")) + "</b><br>" + k.getInt("minutes") + " minutes of calls, " + h(k.getString("price")) + "</div>");
			}
			return page("Promotions", b);
		case "webview_get_activity": {
			// Mixes posts and finished calls, a call dated by its creation time; each post author
			// and call agent must still be a user.
			List<String[]> l = new ArrayList<>();
			for (Object o : posts) {
				JSONObject p = (JSONObject) o;
				l.add(new String[] {p.getString("time"), users.get(p.getString("author")).getString("username") + " posted: " + p.getString("text")});
			}
			for (JSONObject c : calls.values())
				if (c.getString("status").matches("endcall|timeup"))
					l.add(new String[] {c.getString("create_time"), users.get(c.getString("agent")).getString("username") + " finished a " + hms(c.getInt("duration")) + " call"
							+ (c.getInt("user_rating") > 0 ? ", rated " + c.getInt("user_rating") + " of 5" : "")});
			l.sort((x, y) -> y[0].compareTo(x[0]));
			// Newest first by time string, keeping at most the first 20.
			for (String[] e : l.subList(0, Math.min(20, l.size()))) b.append("<div class=\"c\"><small>" + e[0] + "</small><br>" + h(e[1]) + "</div>");
			return page("Activity", b);
		}
		}
		return null;
	}
}
