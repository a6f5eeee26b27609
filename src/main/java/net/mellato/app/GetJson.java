package net.mellato.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls one web service and hands back its answer as text. Callers run it in doInBackground.
 */
public class GetJson {
	private static final int POST = 1;

	/**
	 * method 1 POSTs params form-encoded (UTF-8); 2 GETs with them as the query string. The
	 * result holds "Status_Http" (the status code as text) and "Content_Http" (the body, also for
	 * error statuses), or is null when the server cannot be reached. notUsed is null at every
	 * call site and is ignored.
	 */
	public static HashMap<String, String> FeedJson(String url, HashMap<String, String> params,
			String notUsed, int method) {
		HashMap<String, String> result = new HashMap<String, String>();
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			if (method != POST && query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (method == POST) {
				byte[] body = query.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
			result.put("Status_Http", String.valueOf(status));
			result.put("Content_Http", readAll(in));
			Config.LogD("GetJson", url + " -> " + status);
			return result;
		} catch (IOException e) {
			Config.LogE("GetJson", url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// A null value is sent as an empty one.
	private static String encodeParams(HashMap<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				if (e.getValue() != null) {
					sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
		}
		return sb.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		return bos.toString("UTF-8");
	}
}
