/*
 * Stand-in for the cross-promotion server that DiggUtils.visitAndSaveDiggInfo asks
 * (http://digg.example/a/a.php), which can't be had here. It listens on 127.0.0.1 and, until
 * stop(), points the JVM's http.proxyHost/http.proxyPort at itself, so the address in DiggUtils
 * stays.
 * It serves the one promotion that whoever starts it gives, and that promotion's picture, the
 * image file promo.png beside this file.
 */
package digg;

import com.brirarix.gamecenter.digg.CookieCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class PromotionServer {
	// The key that DiggUtils encrypts the query with
	private static final String KEY = "CHANGEME";
	public static final String PICTURE_URL = "http://digg.example/p/promo.png";

	private final HttpServer server;
	private final String upPackage;
	private final String upTime;
	private final String upVersion;
	private final String isPublish;
	private final String previousProxyHost;
	private final String previousProxyPort;

	public PromotionServer(String upPackage, String upTime, String upVersion, String isPublish) throws IOException {
		this.upPackage = upPackage;
		this.upTime = upTime;
		this.upVersion = upVersion;
		this.isPublish = isPublish;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		previousProxyHost = System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		previousProxyPort = System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
		restore("http.proxyHost", previousProxyHost);
		restore("http.proxyPort", previousProxyPort);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			if (path.equals("/a/a.php")) {
				body = promotion(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/p/promo.png")) {
				body = Files.readAllBytes(Paths.get("stubs/digg/promo.png"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	// "a" holds "version#o#package", encrypted: "0" where that version is already the current one
	private String promotion(String query) throws Exception {
		CookieCrypt crypt = new CookieCrypt(KEY);
		for (String param : query.split("&")) {
			if (param.startsWith("a=")) {
				String[] asked = crypt.decrypt(URLDecoder.decode(param.substring(2), "UTF-8")).split("#o#");
				if (asked.length != 2) {
					throw new IllegalArgumentException("bad query: " + query);
				}
				if (asked[0].equals(upVersion)) {
					return "0";
				}
				JSONObject info = new JSONObject()
						.put("up_package", upPackage)
						.put("up_time", upTime)
						.put("up_url", PICTURE_URL)
						.put("up_version", upVersion)
						.put("is_publish", isPublish);
				return crypt.encrypt(new JSONObject().put("info", info).toString());
			}
		}
		throw new IllegalArgumentException("no a parameter: " + query);
	}
}
