/*
 * Stand-in for the nearest-city service, an outside server that can't be had. It serves
 * GET /nearest?lat=..&lon=..[&lang=..] on the loopback address: the ids of the cities of its own
 * small table, one a line, nearest first (at most five). The test or run that needs it starts it
 * and points YandexNearestCityClient at getUrl() through the system property
 * com.norvolin.cities.nearestCityUrl.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NearestCityServer {

	private static final int MAX_CITIES = 5;

	/** city id, latitude, longitude */
	private static final double[][] CITIES = {
		{ 1001, 55.7558, 37.6173 },
		{ 1002, 59.9386, 30.3141 },
		{ 1003, 50.4501, 30.5234 },
		{ 1004, 53.9045, 27.5615 },
		{ 1005, 41.0082, 28.9784 },
		{ 1006, 55.7961, 49.1064 },
		{ 1007, 35.6892, 51.3890 },
		{ 1100, 56.8389, 60.6057 },
	};

	private final HttpServer server;

	public NearestCityServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/nearest", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/nearest";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		StringBuilder body = new StringBuilder();
		int status = 200;
		try {
			final double lat = Double.parseDouble(query.get("lat"));
			final double lon = Double.parseDouble(query.get("lon"));
			List<double[]> cities = new ArrayList<double[]>(List.of(CITIES));
			cities.sort(Comparator.comparingDouble(c -> distanceKm(lat, lon, c[1], c[2])));
			for (double[] city : cities.subList(0, Math.min(MAX_CITIES, cities.size()))) {
				body.append((int) city[0]).append('\n');
			}
		} catch (RuntimeException e) {
			status = 400;
			body.append("lat and lon are required numbers\n");
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Great-circle distance. */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
