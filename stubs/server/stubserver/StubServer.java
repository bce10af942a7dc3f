package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers that the app names and that can't be had here: the tips server
 * (tip lists with ETags, the push language), the causes server (causes and donations) and the
 * devices server (push registration and push choice), plus the images at the URLs they give.
 * It serves the tip lists from advices_bg.json and advices_en.json in its data folder, keeps the
 * causes of causes.tsv there with their totals in memory, and records each device.
 * Run it by itself: java stubs/server/stubserver/StubServer.java [data folder] [port]
 */
public class StubServer {

	/** A registered device: its push language and push choice (0 until one is sent). */
	public static class Device {
		public volatile String lang;
		public volatile int push;
	}

	private final Path dataDir;
	private final HttpServer server;
	private final Map<Integer, String[]> causes = new LinkedHashMap<>();
	private final Map<Integer, Integer> totals = new ConcurrentHashMap<>();
	private final Map<String, Device> devices = new ConcurrentHashMap<>();

	public StubServer(Path dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		// id, total points, active (1 or 0), image URL, then title, short and long text in each language
		List<String> lines = Files.readAllLines(dataDir.resolve("causes.tsv"), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t");
			int id = Integer.parseInt(f[0]);
			causes.put(id, f);
			totals.put(id, Integer.parseInt(f[1]));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int points(int causeId) {
		return totals.get(causeId);
	}

	public Map<String, Device> devices() {
		return devices;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = form(ex);
		try {
			if (path.matches("/advices_(bg|en)\\.json")) {
				Path file = dataDir.resolve(path.substring(1));
				if (!Files.exists(file)) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				byte[] body = Files.readAllBytes(file);
				ex.getResponseHeaders().set("ETag", "\"" + sha1(body) + "\"");
				send(ex, 200, "application/json", body);
			} else if (path.startsWith("/images/")) {
				send(ex, 200, "image/png", image(path));
			} else if (path.startsWith("/devices/") && "PUT".equals(ex.getRequestMethod())) {
				devices.putIfAbsent(path.substring("/devices/".length()), new Device());
				json(ex, "{\"success\":1}");
			} else if (path.startsWith("/api/settings/")) {
				Device device = devices.get(path.substring("/api/settings/".length()));
				String choice = form.getOrDefault("push_settings", "");
				if (device == null || !choice.matches("[123]")) {
					json(ex, error(device == null ? "Unknown device" : "Unknown push choice"));
					return;
				}
				device.push = Integer.parseInt(choice);
				json(ex, "{\"success\":1}");
			} else if (path.equals("/save_user_lang")) {
				Device device = devices.get(form.getOrDefault("push_token", ""));
				if (device == null) {
					json(ex, error("Unknown device"));
					return;
				}
				device.lang = form.get("lang");
				json(ex, "{\"success\":1}");
			} else if (path.equals("/api/causes") || path.equals("/api/causes_en")) {
				json(ex, causes(path.endsWith("_en") ? 1 : 0));
			} else if (path.equals("/api/donate_points")) {
				json(ex, donate(form));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String causes(int lang) {
		StringBuilder sb = new StringBuilder("{\"success\":1,\"causes\":[");
		String sep = "";
		for (String[] f : causes.values()) {
			int id = Integer.parseInt(f[0]);
			int t = 4 + 3 * lang;
			sb.append(sep).append("{\"cause_id\":").append(id)
					.append(",\"cause_title\":").append(q(f[t]))
					.append(",\"cause_short_description\":").append(q(f[t + 1]))
					.append(",\"cause_long_description\":").append(q(f[t + 2]))
					.append(",\"cause_total_points\":").append(q(String.valueOf(totals.get(id))))
					.append(",\"cause_image_url\":").append(q(f[3]))
					.append(",\"cause_is_active\":").append(q(f[2])).append('}');
			sep = ",";
		}
		return sb.append("]}").toString();
	}

	private synchronized String donate(Map<String, String> form) {
		String email = form.getOrDefault("email", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return error("Invalid email");
		}
		int points;
		int causeId;
		try {
			points = Integer.parseInt(form.getOrDefault("points", ""));
			causeId = Integer.parseInt(form.getOrDefault("cause_id", ""));
		} catch (NumberFormatException e) {
			return error("Invalid points or cause");
		}
		String[] cause = causes.get(causeId);
		if (cause == null) {
			return error("Unknown cause");
		}
		if (!"1".equals(cause[2])) {
			return error("The cause is closed");
		}
		if (points <= 0) {
			return error("Invalid points or cause");
		}
		totals.merge(causeId, points, Integer::sum);
		return "{\"success\":1}";
	}

	/** A small one-colour PNG whose colour follows the image's name. */
	private static byte[] image(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String error(String msg) {
		return "{\"success\":0,\"error\":" + q(msg) + "}";
	}

	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static String sha1(byte[] body) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args.length > 0 ? args[0] : "stubs");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new StubServer(dir, port).start();
		System.out.println("Stub server on 127.0.0.1:" + port + ", data from " + dir.toAbsolutePath());
	}
}
