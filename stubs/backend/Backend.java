/*
 * Backend replacement for the app's own server (stand-in, not the real service): started inside
 * this JVM, it serves the JSON API over https on port 8892 (see Api; Weibo's certificate and TLS
 * context), keeps crash logs posted to port 8899, and on port 80, by Host header, takes Qiniu-style
 * uploads (up.qiniu.com), serves the stored files on the file hosts, the web pages of service.example
 * and a small reverse geocoder standing in for api.map.baidu.com; Weibo stands in for api.weibo.com
 * on 443. The host names reach 127.0.0.1 through -Djdk.net.hosts.file.
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class Backend {
	static Store S = new Store();
	private static boolean started;
	private static final String JSON = "application/json; charset=utf-8";
	private static final Set<String> FILE_HOSTS = Set.of("cdn.service.example", "avatars.example", "files.example",
			"images.example", "branelia.qiniudn.com");
	/** city, province, district, street, lat, lng, latin name */
	private static final String[][] PLACES = {
			{ "北京市", "北京市", "东城区", "东长安街", "39.9042", "116.4074", "Beijing" },
			{ "上海市", "上海市", "黄浦区", "南京东路", "31.2304", "121.4737", "Shanghai" },
			{ "广州市", "广东省", "越秀区", "中山五路", "23.1291", "113.2644", "Guangzhou" },
			{ "深圳市", "广东省", "福田区", "深南大道", "22.5431", "114.0579", "Shenzhen" },
			{ "杭州市", "浙江省", "上城区", "延安路", "30.2741", "120.1551", "Hangzhou" },
			{ "成都市", "四川省", "锦江区", "春熙路", "30.5728", "104.0668", "Chengdu" },
			{ "武汉市", "湖北省", "江岸区", "解放大道", "30.5928", "114.3055", "Wuhan" },
			{ "西安市", "陕西省", "碑林区", "东大街", "34.3416", "108.9398", "Xi'an" },
			{ "南京市", "江苏省", "玄武区", "中山路", "32.0603", "118.7969", "Nanjing" } };
	private static final Map<String, String> PAGES = Map.of("/about/contract_mobile.html",
			"<h2>Branelia user agreement</h2><p>By registering you agree to post only content you own, to respect"
					+ " other users and to let Branelia show your topics to other users.</p>",
			"/about4mobile", "<h2>About Branelia</h2><p>Branelia: share a picture and a few words with the people"
					+ " of your city, push the topics you like and talk with their authors.</p>");

	interface Handler {
		void handle(HttpExchange x, byte[] body) throws IOException;
	}

	private Backend() {
	}

	/**
	 * Binds ports 8892, 8899, 80 and 443 once; later calls do nothing. The servers are started from a
	 * daemon thread, so their threads are daemons too and never keep the JVM alive.
	 */
	public static synchronized void start() {
		if (started)
			return;
		IOException[] failure = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				Weibo.start();
				HttpsServer api = HttpsServer.create(new InetSocketAddress("0.0.0.0", 8892), 50);
				api.setHttpsConfigurator(new HttpsConfigurator(Weibo.tls));
				serve(api, 8892, Backend::api);
				serve(8899, Backend::crash);
				serve(80, Backend::web);
			} catch (IOException e) {
				failure[0] = e;
			}
		}, "backend-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("Backend cannot bind its ports", failure[0]);
		started = true;
	}

	/** Forgets all users, sessions, topics, messages, files, logs and the published version. */
	public static synchronized void reset() {
		S = new Store();
	}

	/** The version the update check reads from GET /app/version. */
	public static synchronized void publishVersion(int code, String name) {
		S.versionCode = code;
		S.versionName = name;
	}

	/** Bodies of the crash logs posted to dev.service.example:8899/message, oldest first. */
	public static synchronized List<String> crashLogs() {
		return new ArrayList<String>(S.crashLogs);
	}

	/** Statuses posted to the Weibo stand-in, as its JSON answers, oldest first. */
	public static synchronized List<String> weiboStatuses() {
		return new ArrayList<String>(S.weiboStatuses);
	}

	/** Reports of topics and comments, e.g. "topic <id> by <user id>", oldest first. */
	public static synchronized List<String> reports() {
		return new ArrayList<String>(S.reports);
	}

	/** The user as it sees itself through the API (with options and counters), as JSON text, or null. */
	public static synchronized String user(String account) {
		Store.User u = S.byAccount(account);
		return u == null ? null : Api.userView(u, u).toString();
	}

	/** Bytes stored under an upload key, or null. */
	public static synchronized byte[] file(String key) {
		return S.files.get(key);
	}

	private static void serve(int port, Handler h) throws IOException {
		serve(HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50), port, h);
	}

	static void serve(HttpServer srv, int port, Handler h) {
		srv.createContext("/", x -> {
			try {
				h.handle(x, x.getRequestBody().readAllBytes());
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", "server error");
			} finally {
				x.close();
			}
		});
		srv.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-" + port);
			t.setDaemon(true);
			return t;
		}));
		srv.start();
	}

	static void send(HttpExchange x, int code, String type, Object body) {
		try {
			byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", type);
			boolean head = "HEAD".equals(x.getRequestMethod());
			x.sendResponseHeaders(code, head ? -1 : b.length == 0 ? -1 : b.length);
			if (!head)
				x.getResponseBody().write(b);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void api(HttpExchange x, byte[] body) {
		String reply;
		synchronized (Backend.class) {
			reply = Api.handle(x.getRequestMethod(), x.getRequestURI().getRawPath(),
					form(x.getRequestURI().getRawQuery()), x.getRequestHeaders(), body);
		}
		if (reply == null)
			send(x, 404, JSON, "{\"status\":404,\"message\":\"Not found\"}");
		else
			send(x, 200, JSON, reply);
	}

	private static void crash(HttpExchange x, byte[] body) {
		if (!"POST".equals(x.getRequestMethod()) || !"/message".equals(x.getRequestURI().getPath())) {
			send(x, 404, JSON, "{\"status\":404,\"message\":\"Not found\"}");
			return;
		}
		synchronized (Backend.class) {
			S.crashLogs.add(new String(body, StandardCharsets.UTF_8));
		}
		send(x, 200, JSON, "{\"status\":0}");
	}

	private static void web(HttpExchange x, byte[] body) {
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
		String path = x.getRequestURI().getPath();
		if (host.equals("up.qiniu.com") && "POST".equals(x.getRequestMethod()))
			upload(x, body);
		else if (host.equals("api.map.baidu.com") && path.startsWith("/geocoder/v2"))
			send(x, 200, JSON, geocode(form(x.getRequestURI().getRawQuery()).get("location")));
		else if (host.equals("service.example") && PAGES.containsKey(path))
			send(x, 200, "text/html; charset=utf-8",
					"<html><head><meta charset=\"utf-8\"></head><body>" + PAGES.get(path) + "</body></html>");
		else if (FILE_HOSTS.contains(host) && path.length() > 1)
			file(x, path.substring(1));
		else
			send(x, 404, "text/plain", "Not found");
	}

	// ---- uploads and files

	/** Qiniu-style multipart upload: key, crc32, token and file parts. */
	private static void upload(HttpExchange x, byte[] body) {
		Map<String, byte[]> parts = multipart(x.getRequestHeaders().getFirst("Content-Type"), body);
		String token = text(parts.get("token")), key = text(parts.get("key")), crc = text(parts.get("crc32"));
		byte[] file = parts.get("file");
		String error = null, issued;
		int code = 401;
		synchronized (Backend.class) {
			issued = token == null ? null : S.tokens.get(token);
			if (issued == null || (key != null && !key.equals(issued)))
				error = "invalid upload token";
			else if (file == null) {
				code = 400;
				error = "file is missing";
			} else if (crc != null && !crc.trim().equals(String.valueOf(crc32(file)))) {
				code = 406;
				error = "crc32 mismatch";
			} else
				S.files.put(issued, file);
		}
		if (error != null) {
			x.getResponseHeaders().set("X-Log", error);
			send(x, code, JSON, "{\"error\":\"" + error + "\"}");
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("hash", md5(file));
		o.addProperty("key", issued);
		send(x, 200, JSON, o.toString());
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");

	/** Tolerant multipart/form-data parser: part name → bytes. */
	static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!bm.find())
			return parts;
		byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(body, delim, 0), next; i >= 0; i = next) {
			int start = i + delim.length;
			next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int crlf = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), lf = indexOf(body,
					"\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int head = crlf >= 0 && crlf < next ? crlf : lf, skip = head == crlf ? 4 : 2;
			if (head < 0 || head > next)
				continue;
			Matcher nm = NAME.matcher(new String(body, start, head - start, StandardCharsets.ISO_8859_1));
			int end = next;
			if (end > 0 && body[end - 1] == '\n')
				end--;
			if (end > 0 && body[end - 1] == '\r')
				end--;
			if (nm.find())
				parts.put(nm.group(1), Arrays.copyOfRange(body, head + skip, Math.max(head + skip, end)));
		}
		return parts;
	}

	private static int indexOf(byte[] b, byte[] p, int from) {
		outer: for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (b[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static long crc32(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte d : MessageDigest.getInstance("MD5").digest(b))
				sb.append(String.format("%02x", d));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Serves a stored key; "<key>_thumb.jpg" gives the same bytes; preset masks are plain colours. */
	private static void file(HttpExchange x, String rawKey) {
		String key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8);
		String base = key.endsWith("_thumb.jpg") ? key.substring(0, key.length() - "_thumb.jpg".length()) : key;
		byte[] b;
		synchronized (Backend.class) {
			b = S.files.containsKey(key) ? S.files.get(key) : S.files.get(base);
		}
		if (b == null && base.startsWith("tuimi/"))
			b = preset(base);
		if (b == null) {
			send(x, 404, "text/plain", "Not found");
			return;
		}
		String type = b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
				: b.length > 1 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
						: new String(b, 0, Math.min(5, b.length), StandardCharsets.ISO_8859_1).equals("#!AMR")
								? "audio/amr" : "application/octet-stream";
		send(x, 200, type, b);
	}

	/** A preset background (tuimi/mask...): one solid colour chosen by its name. */
	private static byte[] preset(String name) {
		BufferedImage img = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[640 * 640];
		Arrays.fill(px, Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.8f));
		img.setRGB(0, 0, 640, 640, px, 0, 640);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Width and height of a stored image given by URL, or {0, 0}. */
	static int[] imageSize(String url) {
		String key = url == null ? "" : url.replaceFirst("^https?://[^/]+/", "").replaceFirst("\\?.*$", "");
		try {
			BufferedImage img = S.files.containsKey(key) ? ImageIO.read(new ByteArrayInputStream(S.files.get(key))) : null;
			return img == null ? new int[2] : new int[] { img.getWidth(), img.getHeight() };
		} catch (IOException e) {
			return new int[2];
		}
	}

	// ---- places

	/** Baidu-style reverse geocoding of "lat,lng": the nearest city of the table wins. */
	private static String geocode(String location) {
		JsonObject o = new JsonObject();
		double lat, lng;
		try {
			String[] ll = location.split(",");
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			o.addProperty("status", 2);
			o.addProperty("message", "Parameter invalid: location");
			return o.toString();
		}
		String[] best = PLACES[0];
		for (String[] p : PLACES)
			if (distance(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5])) < distance(lat, lng,
					Double.parseDouble(best[4]), Double.parseDouble(best[5])))
				best = p;
		JsonObject result = new JsonObject(), loc = new JsonObject(), comp = new JsonObject();
		loc.addProperty("lng", lng);
		loc.addProperty("lat", lat);
		comp.addProperty("province", best[1]);
		comp.addProperty("city", best[0]);
		comp.addProperty("district", best[2]);
		comp.addProperty("street", best[3]);
		comp.addProperty("street_number", "");
		result.add("location", loc);
		result.addProperty("formatted_address", (best[1].equals(best[0]) ? "" : best[1]) + best[0] + best[2] + best[3]);
		result.add("addressComponent", comp);
		o.addProperty("status", 0);
		o.add("result", result);
		return o.toString();
	}

	/** Whether a topic's city is the asked one (Chinese or Latin name); an unknown place matches all. */
	static boolean sameCity(String topicCity, String city) {
		if (topicCity == null || topicCity.trim().isEmpty() || topicCity.equals("城市"))
			return true;
		return cityKey(topicCity).equals(cityKey(city));
	}

	private static String cityKey(String c) {
		c = c == null ? "" : c.trim();
		for (String[] p : PLACES)
			if (c.equals(p[0]) || c.equals(p[0].replace("市", "")) || c.equalsIgnoreCase(p[6]))
				return p[6].toLowerCase();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c.toLowerCase();
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/** Parses "a=1&b=2" (URL-encoded, UTF-8). */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null)
			for (String pair : s.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
		return m;
	}
}
