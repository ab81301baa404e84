/*
 * A plain stand-in for the ad server, for the tests and the example host; not the real ad service.
 * It listens on 127.0.0.1, answers a POST by its path with the JSON that it was given for that path
 * (404 otherwise) and keeps the requests that it got. The SDK's requests for http://api.adserver.example/...
 * reach it through the http.proxyHost / http.proxyPort settings.
 * By hand: java stubs/adserver/AdServer.java serves stubs/init.json at /init and stubs/ads.json at /ads.
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer {
	/** "path body" of each request, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String json = "POST".equals(exchange.getRequestMethod()) ? answers.get(path) : null;
			byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** Answers a POST to path with json from now on. */
	public final void answer(String path, String json) {
		answers.put(path, json);
	}

	public final int port() {
		return server.getAddress().getPort();
	}

	public final void stop() {
		server.stop(0);
	}

	/** A server with the inventory in stubs/. */
	public static AdServer serve() throws IOException {
		AdServer server = new AdServer();
		server.answer("/init", Files.readString(Path.of("stubs/init.json")));
		server.answer("/ads", Files.readString(Path.of("stubs/ads.json")));
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Ad server stand-in on 127.0.0.1:" + serve().port() + " (set http.proxyHost/http.proxyPort to it)");
	}
}
