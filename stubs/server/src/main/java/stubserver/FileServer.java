// Stand-in for the chat file server (port 3200): multipart upload to /api/fileupload, download from /file/<name>.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Uploaded files are kept in dir under a fresh name with the original extension; the answer is
 * {"FileName":name}, which the app turns into http://host:3200/file/name.
 */
public class FileServer {

	private static final String FIELD = "userFile";
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final File dir;

	public FileServer(File dir) {
		this.dir = dir;
	}

	public void start(String host, int port) throws IOException {
		dir.mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/api/fileupload", this::upload);
		http.createContext("/file/", this::download);
		http.start();
	}

	private void upload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "{\"error\":\"POST only\"}");
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
		byte[] file = null;
		String originalName = null;
		if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
			byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0 && file == null) {
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1))
						.getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
				if (headersEnd < 0 || next < 0 || headersEnd > next)
					break;
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				if (headers.contains("name=\"" + FIELD + "\"")) {
					Matcher name = FILENAME.matcher(headers);
					originalName = name.find() ? name.group(1) : "";
					int end = next;
					// The app writes one CRLF more than multipart needs before the closing boundary;
					// it is not part of the file.
					if (end - 2 >= headersEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n')
						end -= 2;
					file = Arrays.copyOfRange(body, headersEnd + 4, end);
				}
				start = next + 2;
			}
		}
		if (file == null) {
			answer(exchange, 400, "{\"error\":\"no " + FIELD + " part\"}");
			return;
		}
		String base = originalName.substring(Math.max(originalName.lastIndexOf('/'),
				originalName.lastIndexOf('\\')) + 1);
		int dot = base.lastIndexOf('.');
		String stored = UUID.randomUUID().toString().replace("-", "")
				+ (dot >= 0 ? base.substring(dot) : "");
		Files.write(new File(dir, stored).toPath(), file);
		answer(exchange, 200, new JSONObject().put("FileName", stored).toString());
	}

	private void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/file/".length());
		File file = new File(dir, name);
		if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
				|| name.startsWith(".") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = URLConnection.guessContentTypeFromName(name);
		exchange.getResponseHeaders().set("Content-Type",
				type != null ? type : "application/octet-stream");
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
