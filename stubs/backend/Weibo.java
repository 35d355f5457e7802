/*
 * Stand-in for the Weibo open API on https://api.weibo.com (not the real service), started by
 * Backend.start() on port 443. Its certificate, for api.weibo.com and api.service.example (whose API
 * Backend serves over TLS with the same context), is made at start-up by the JDK's keytool, and the
 * JVM is told to trust it, as a device would that has it installed. oauth2/authorize gives a code for a
 * new Weibo user, oauth2/access_token swaps the code for a token; with a token it shows users and
 * takes statuses (text, an uploaded picture or a picture URL, a place), kept in Backend.S.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

final class Weibo {
	private static final String JSON = "application/json; charset=utf-8";
	/** The TLS context of api.weibo.com and api.service.example, set by start(). */
	static SSLContext tls;

	private Weibo() {
	}

	static void start() throws IOException {
		File ks = File.createTempFile("weibo", ".p12");
		ks.delete();
		ks.deleteOnExit();
		String pw = "weibo-stand-in";
		try {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", pw, "-alias",
					"weibo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.weibo.com",
					"-ext", "SAN=dns:api.weibo.com,dns:api.service.example").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, pw.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(store, pw.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			// the JDK's TLS sets up its tables through the first security provider: not Robolectric's Conscrypt
			Provider conscrypt = Security.getProvider("Conscrypt");
			Security.removeProvider("Conscrypt");
			try {
				SSLEngine engine = ctx.createSSLEngine();
				engine.setUseClientMode(false);
				engine.beginHandshake();
			} finally {
				if (conscrypt != null)
					Security.insertProviderAt(conscrypt, 1);
			}
			HttpsServer srv = HttpsServer.create(new InetSocketAddress("0.0.0.0", 443), 50);
			srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
			Backend.serve(srv, 443, Weibo::handle);
			tls = ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", pw);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/** The screen name of a Weibo user. */
	static String name(String uid) {
		return "weibo_" + uid;
	}

	private static void handle(HttpExchange x, byte[] body) {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = Backend.form(x.getRequestURI().getRawQuery());
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> parts = type.startsWith("multipart/") ? Backend.multipart(type, body) : new HashMap<>();
		for (Map.Entry<String, byte[]> e : parts.entrySet())
			if (!e.getKey().equals("pic"))
				q.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
		String text = parts.isEmpty() ? new String(body, StandardCharsets.UTF_8).trim() : "";
		if (text.startsWith("{"))
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
				q.put(e.getKey(), e.getValue().getAsString());
		else
			q.putAll(Backend.form(text));
		q.values().removeIf(String::isEmpty);
		synchronized (Backend.class) {
			Store s = Backend.S;
			// Each authorize call makes up a new Weibo user and returns a page holding its code at
			// once, with no sign-in or consent step, unlike the real Weibo, which asks the user to
			// log in before it redirects with a code.
			if (path.equals("/oauth2/authorize")) {
				if (q.get("client_id") == null || q.get("redirect_uri") == null) {
					error(x, 400, 21323, "invalid_request");
					return;
				}
				String code = UUID.randomUUID().toString().replace("-", "");
				s.weiboCodes.put(code, String.valueOf(1000000000L + ++s.weiboUsers));
				Backend.send(x, 200, "text/html; charset=utf-8", "<html><body><p>Branelia asks to use your Weibo account "
						+ name(s.weiboCodes.get(code)) + ".</p><a href=\"" + q.get("redirect_uri") + "?code=" + code
						+ "\">Authorize</a></body></html>");
				return;
			}
			if (path.equals("/oauth2/access_token")) {
				String uid = q.get("code") == null ? null : s.weiboCodes.get(q.get("code"));
				if (q.get("client_id") == null || q.get("client_secret") == null
						|| !"authorization_code".equals(q.get("grant_type")) || uid == null) {
					error(x, 400, 21325, "invalid_grant");
					return;
				}
				s.weiboCodes.remove(q.get("code"));
				String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
				s.weiboTokens.put(token, uid);
				JsonObject o = new JsonObject();
				o.addProperty("access_token", token);
				o.addProperty("remind_in", "157679999");
				o.addProperty("expires_in", 157679999);
				o.addProperty("uid", uid);
				Backend.send(x, 200, JSON, o.toString());
				return;
			}
			String uid = q.get("access_token") == null ? null : s.weiboTokens.get(q.get("access_token"));
			if (uid == null) {
				error(x, 401, 21332, "invalid_access_token");
				return;
			}
			if (path.equals("/2/users/show.json")) {
				// Any uid, even one never handed out, gets a user with only id, idstr and
				// screen_name in this stub, unlike the real users/show, which returns a full
				// profile and an error for an unknown user.
				Backend.send(x, 200, JSON, user(q.getOrDefault("uid", uid)).toString());
				return;
			}
			if (!path.matches("/2/statuses/(update|upload|upload_url_text)\\.json")) {
				error(x, 404, 10014, "request api not found");
				return;
			}
			if (q.get("status") == null) {
				error(x, 400, 10016, "miss required parameter (status)");
				return;
			}
			JsonObject st = new JsonObject();
			String id = String.valueOf(4000000000000000L + s.weiboStatuses.size() + 1);
			st.addProperty("id", Long.parseLong(id));
			st.addProperty("idstr", id);
			st.addProperty("text", q.get("status"));
			if (parts.containsKey("pic")) {
				s.files.put("weibo/" + id + ".jpg", parts.get("pic"));
				st.addProperty("original_pic", "http://images.example/weibo/" + id + ".jpg");
			} else if (q.get("url") != null)
				st.addProperty("original_pic", q.get("url"));
			if (q.get("lat") != null && q.get("long") != null) {
				JsonObject geo = new JsonObject();
				JsonArray at = new JsonArray();
				at.add(Double.parseDouble(q.get("lat")));
				at.add(Double.parseDouble(q.get("long")));
				geo.addProperty("type", "Point");
				geo.add("coordinates", at);
				st.add("geo", geo);
			}
			st.add("user", user(uid));
			s.weiboStatuses.add(st.toString());
			Backend.send(x, 200, JSON, st.toString());
		}
	}

	private static JsonObject user(String uid) {
		JsonObject u = new JsonObject();
		u.addProperty("id", Long.parseLong(uid));
		u.addProperty("idstr", uid);
		u.addProperty("screen_name", name(uid));
		return u;
	}

	private static void error(HttpExchange x, int code, int errorCode, String error) {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		o.addProperty("error_code", errorCode);
		o.addProperty("request", x.getRequestURI().getPath());
		Backend.send(x, code, JSON, o.toString());
	}
}
