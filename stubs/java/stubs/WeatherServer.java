/*
 * Stand-in for the weather service, an outside server that can't be had. It serves
 * GET /weather/<city id>?lang=.. on the loopback address, from its own small table: the city, its
 * timezone, the current conditions at the city's station (stamped with the present UTC time) and a
 * three-day forecast from today (local time), in the XML that YandexWeatherForIpadDownloadClient
 * reads. Names are in Russian for lang=ru and in English otherwise; an unknown city gets 404. The
 * test or run that needs it starts it and points the client at getUrl() through the system
 * property com.torbedor.weather.serviceUrl.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class WeatherServer {

	private static final int FORECAST_DAYS = 3;

	/**
	 * id, name (en, ru), country, country code, region, region id, lat, lon, timezone name,
	 * standard name (null: the timezone is sent by name only), standard offset min, dst name,
	 * dst bias min, dst rules
	 * (standard and dst: month week weekday hour minutes), station (en, ru), temp C, sky icon,
	 * pressure hPa, humidity %, wind direction, wind speed m/s
	 */
	private static final Object[][] CITIES = {
		{ 1001, "Moscow", "Москва", "Russia", "RU", "Moscow", 213, "55.7558", "37.6173", "Europe/Moscow", "MSK", 180, null, 0, null,
				"Vnukovo", "Внуково", -4, 3, 1012.5, 81, "sw", 4.0 },
		{ 1002, "Saint Petersburg", "Санкт-Петербург", "Russia", "RU", "Saint Petersburg", 2, "59.9386", "30.3141", "Europe/Moscow", "MSK", 180, null, 0, null,
				"Pulkovo", "Пулково", -2, 5, 1008.0, 88, "w", 6.0 },
		{ 1003, "Kyiv", "Киев", "Ukraine", "UA", "Kyiv", 143, "50.4501", "30.5234", "Europe/Kiev", "EET", 120, "EEST", 60,
				new int[][] { { 10, 5, 0, 4, 0 }, { 3, 5, 0, 3, 0 } }, "Zhuliany", "Жуляны", 1, 2, 1015.0, 75, "s", 3.0 },
		{ 1004, "Minsk", "Минск", "Belarus", "BY", "Minsk", 157, "53.9045", "27.5615", "Europe/Minsk", "+03", 180, null, 0, null,
				"Minsk", "Минск", -1, 3, 1011.0, 84, "sw", 5.0 },
		{ 1005, "Istanbul", "Стамбул", "Turkey", "TR", "Istanbul", 11508, "41.0082", "28.9784", "Europe/Istanbul", "+03", 180, null, 0, null,
				"Ataturk", "Ататюрк", 9, 2, 1018.0, 70, "ne", 7.0 },
		{ 1006, "Kazan", "Казань", "Russia", "RU", "Tatarstan", 43, "55.7961", "49.1064", "Europe/Moscow", "MSK", 180, null, 0, null,
				"Kazan", "Казань", -7, 1, 1020.0, 79, "n", 2.0 },
		{ 1007, "Tehran", "Тегеран", "Iran", "IR", "Tehran", 11481, "35.6892", "51.3890", "Asia/Tehran", null, 210, null, 0, null,
				"Mehrabad", "Мехрабад", 12, 1, 1016.0, 35, "e", 3.0 },
	};

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmm");

	private final HttpServer server;

	public WeatherServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/weather/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/weather";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		boolean ru = query != null && query.contains("lang=ru");
		Object[] city = null;
		try {
			int id = Integer.parseInt(exchange.getRequestURI().getPath().substring("/weather/".length()));
			for (Object[] row : CITIES) {
				if ((Integer) row[0] == id) {
					city = row;
				}
			}
		} catch (NumberFormatException e) {
			// not a city id: not found
		}
		int status = city == null ? 404 : 200;
		byte[] bytes = (city == null ? "unknown city\n" : document(city, ru ? "ru" : "en")).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", city == null ? "text/plain; charset=utf-8" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String document(Object[] c, String lang) {
		boolean ru = "ru".equals(lang);
		int offsetMin = (Integer) c[11];
		int offsetSec = offsetMin * 60;
		int temp = (Integer) c[17];
		int icon = (Integer) c[18];
		double pressure = (Double) c[19];
		int humidity = (Integer) c[20];
		double wind = (Double) c[22];
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		ZonedDateTime local = utc.withZoneSameInstant(ZoneOffset.ofTotalSeconds(offsetSec));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weather>\n");
		xml.append(String.format(Locale.ROOT, "<city lang=\"%s\" name=\"%s\" country=\"%s\" country_code=\"%s\" part=\"%s\" region_id=\"%d\" lat=\"%s\" lon=\"%s\" offset=\"%d\"/>\n",
				lang, c[ru ? 2 : 1], c[3], c[4], c[5], c[6], c[7], c[8], offsetSec));
		xml.append("<timezone name=\"").append(c[9]).append('"');
		if (c[10] != null) {
			xml.append(" standard_name=\"").append(c[10]).append("\" standard_offset=\"").append(offsetMin).append('"');
			if (c[12] != null) {
				xml.append(" dst_name=\"").append(c[12]).append('"');
			}
			xml.append(" dst_bias=\"").append(c[13]).append('"');
		}
		xml.append(">\n");
		if (c[14] != null) {
			int[][] rules = (int[][]) c[14];
			for (int i = 0; i < 2; i++) {
				xml.append(String.format(Locale.ROOT, "<%s month=\"%d\" week=\"%d\" weekday=\"%d\" hour=\"%d\" minutes=\"%d\"/>\n",
						i == 0 ? "standard" : "dst", rules[i][0], rules[i][1], rules[i][2], rules[i][3], rules[i][4]));
			}
		}
		xml.append("</timezone>\n");
		xml.append(String.format(Locale.ROOT, "<current station=\"%s\" lang=\"%s\" date=\"%s\" time=\"%s\" temp=\"%d\" sky_icon=\"%d\" pressure=\"%.1f\" humidity=\"%d\" wind_dir=\"%s\" wind_speed=\"%.1f\" dew_point=\"%d\"/>\n",
				c[ru ? 16 : 15], lang, utc.format(DATE), utc.format(TIME), temp, icon, pressure, humidity, c[21], wind, dewPoint(temp, humidity)));
		xml.append("<forecast>\n");
		for (int d = 0; d < FORECAST_DAYS; d++) {
			// the days run a little warmer, the nights a little cooler than the present temperature
			int min = temp - 3 + d;
			int max = temp + 2 + d;
			xml.append(String.format(Locale.ROOT, "<day date=\"%s\" time=\"1200\" temp_min=\"%d\" temp_max=\"%d\" icon=\"%d\" wind_dir=\"%s\" wind_min=\"%.1f\" wind_max=\"%.1f\" humidity_min=\"%d\" humidity_max=\"%d\" press_min=\"%.1f\" press_max=\"%.1f\" heat_min=\"%d\" heat_max=\"%d\"/>\n",
					local.plusDays(d).format(DATE), min, max, icon, c[21], wind / 2, wind * 1.5, humidity - 10, Math.min(100, humidity + 10),
					pressure - 4, pressure + 4, min, max));
		}
		xml.append("</forecast>\n</weather>\n");
		return xml.toString();
	}

	/** Magnus formula. */
	private static int dewPoint(int temp, int humidity) {
		double gamma = Math.log(humidity / 100.0) + 17.62 * temp / (243.12 + temp);
		return (int) Math.round(243.12 * gamma / (17.62 - gamma));
	}
}
