/*
 * Stand-in for the radar server behind GlobalConfig's addresses. It serves, from a folder of
 * frame images laid out as <land>/real/<yyyyMMddHHmm>.png and <land>/forecast/<yyyyMMddHHmm>.png:
 *   /<land>/real.json and /<land>/forecast.json  the land's JSON: "products" entry 1 holds the
 *       forecast layers and entry 3 the real-data layers, each layer with "path" (the image's
 *       address here), "radarDate" and "datetime" (both the file's yyyyMMddHHmm);
 *   /<land>/real/<file> and /<land>/forecast/<file>  the images themselves;
 * and 404 for anything else. Run by itself: java -cp target/classes radarserver.RadarServer
 * [folder [port]] (defaults: stubs/radar-frames, 8089).
 */
package radarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadarServer implements HttpHandler {

	private static final Pattern JSON = Pattern.compile("/(\\d+)/(real|forecast)\\.json");
	private static final Pattern IMAGE = Pattern.compile("/(\\d+)/(real|forecast)/(\\d{12}\\.png)");

	private final File mRoot;
	private final HttpServer mServer;

	public RadarServer(File root, int port) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher json = JSON.matcher(path);
		Matcher image = IMAGE.matcher(path);
		File file;
		if (json.matches()) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String land = json.group(1);
			String body = "{\"products\":[{\"layers\":[]},{\"layers\":" + layers(base, land, "forecast")
					+ "},{\"layers\":[]},{\"layers\":" + layers(base, land, "real") + "}]}";
			send(exchange, 200, "application/json", body.getBytes("UTF-8"));
		} else if (image.matches()
				&& (file = new File(mRoot, image.group(1) + "/" + image.group(2) + "/" + image.group(3))).isFile()) {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	/** The layers of one kind of frame, oldest first, as a JSON array. */
	private String layers(String base, String land, String kind) {
		String[] names = new File(mRoot, land + "/" + kind).list();
		StringBuilder sb = new StringBuilder("[");
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (!name.matches("\\d{12}\\.png")) {
					continue;
				}
				String stamp = name.substring(0, 12);
				sb.append(sb.length() > 1 ? "," : "")
						.append("{\"path\":\"").append(base).append('/').append(land).append('/').append(kind)
						.append('/').append(name).append("\",\"radarDate\":\"").append(stamp)
						.append("\",\"datetime\":\"").append(stamp).append("\"}");
			}
		}
		return sb.append(']').toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/radar-frames");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		RadarServer server = new RadarServer(root, port);
		System.out.println("Radar server on http://localhost:" + server.getPort() + "/ serving " + root);
	}
}
