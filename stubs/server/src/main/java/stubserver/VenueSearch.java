// Stand-in for the Foursquare v2 venue search (GET /v2/venues/search?ll=lat,lng), over the seeded venues.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each seeded venue is {id, name, url, location{lat, lng, address, formattedAddress[]}}. The
 * answer lists them all, nearest to ll first, each location with its distance in metres.
 */
public class VenueSearch {

	private final JSONArray venues;

	public VenueSearch(JSONArray venues) {
		this.venues = venues;
	}

	public void start(String host, int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/v2/venues/search", this::search);
		http.start();
	}

	private void search(HttpExchange exchange) throws IOException {
		// Only ll is read from the query; Foursquare's service also requires client credentials
		// and a version parameter and rejects requests without them, while this stub answers
		// without either.
		double[] ll = parseLl(exchange.getRequestURI().getRawQuery());
		if (ll == null) {
			JSONObject meta = new JSONObject().put("code", 400).put("errorType", "param_error")
					.put("errorDetail", "Must provide a valid ll parameter (lat,lng)");
			answer(exchange, 400, new JSONObject().put("meta", meta).put("response", new JSONObject()));
			return;
		}
		// Every seeded venue is returned, however far away; Foursquare's search also applies
		// radius and limit, 30 results by default, which this stub ignores.
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < venues.length(); i++) {
			JSONObject venue = new JSONObject(venues.getJSONObject(i).toString());
			JSONObject location = venue.getJSONObject("location");
			location.put("distance", Math.round(distance(ll[0], ll[1], location.getDouble("lat"),
					location.getDouble("lng"))));
			found.add(venue);
		}
		found.sort(Comparator.comparingLong(v -> v.getJSONObject("location").getLong("distance")));
		answer(exchange, 200, new JSONObject().put("meta", new JSONObject().put("code", 200))
				.put("response", new JSONObject().put("venues", new JSONArray(found))));
	}

	/** lat,lng from the query, or null when missing or not two numbers in range. */
	private static double[] parseLl(String query) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			if (!pair.startsWith("ll="))
				continue;
			String[] parts = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8).split(",");
			if (parts.length != 2)
				return null;
			try {
				double lat = Double.parseDouble(parts[0].trim());
				double lng = Double.parseDouble(parts[1].trim());
				return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
