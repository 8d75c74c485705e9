// Stand-in for the crash collection server, which no run can reach: an HTTP server on 127.0.0.1 that takes the
// form POST at /error/push, keeps the decoded fields of each post and answers 200.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer {

	public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public CrashServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/error/push", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> fields = new HashMap<>();
			for (String pair : body.split("&")) {
				String[] field = pair.split("=", 2);
				fields.put(field[0], URLDecoder.decode(field[1], StandardCharsets.ISO_8859_1));
			}
			posts.add(fields);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The address of the server, without a path. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
