/*
 * Stand-in for the app maker's menu API (sydavia_json_get_menu), which can't be had here; not
 * part of the app. A plain JDK HTTP server on localhost: it reads applicationId from the posted
 * JSON and answers the menu that menus.properties beside it holds for that application (read at
 * each request), or 404 for an application it doesn't know.
 * Start from the project's folder: java stubs/server/menuapi/MenuApi.java
 */
package menuapi;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuApi {
	public static final int PORT = 8765;
	public static final String DATA = "stubs/server/menuapi/menus.properties";
	private static final Pattern APP_ID = Pattern.compile("\"applicationId\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		start(PORT, DATA);
		System.out.println("Menu API listening on http://localhost:" + PORT + "/menu");
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/menu", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher appId = APP_ID.matcher(body);
			Properties menus = new Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
				menus.load(in);
			}
			String menu = appId.find() ? menus.getProperty(appId.group(1)) : null;
			byte[] answer = (menu != null ? menu : "unknown application").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(menu != null ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}
}
