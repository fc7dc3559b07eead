// Stand-in for the ad SDK's ad server (http://adserver.example/adnetwork/...), which is not
// rebuilt: a small HTTP server on 127.0.0.1 port 80 that serves one ad, its banner, and takes
// install reports. stubs/hosts points adserver.example at this machine for the test JVM.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AdServer {

	/** The one ad it serves, as the keys of its JSON answer; a test may change or drop them. */
	public final Map<String, String> ad = new LinkedHashMap<String, String>();
	/** The query strings of the requests it took, as "path?query". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	private AdServer() throws IOException {
		ad.put("app_name", "Sample Puzzle");
		ad.put("description", "A puzzle game to try for free");
		ad.put("market_link", "market://details?id=com.example.puzzle");
		ad.put("timedelay", "7200000");
		ad.put("banner_image_url", "http://adserver.example/adnetwork/banner.png");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/adnetwork/", this::answer);
		server.start();
	}

	public static AdServer start() throws IOException {
		return new AdServer();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
		}
		if (path.endsWith("/adrequest.php")) {
			reply(exchange, 200, "application/json", json(ad).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/downloads.php")) {
			boolean known = !params.getOrDefault("imei", "").isEmpty()
					&& !params.getOrDefault("package_name", "").isEmpty();
			reply(exchange, 200, "text/plain", (known ? "success" : "fail").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/banner.png")) {
			reply(exchange, 200, "image/png", banner());
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String json(Map<String, String> values) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (json.length() > 1) json.append(',');
			json.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** A plain 320x50 banner: one solid bar. */
	private static byte[] banner() throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0x1565C0));
		graphics.fillRect(0, 0, 320, 50);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
