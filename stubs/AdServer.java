// Stand-in for the ad server, which can't be had here: serves the files in stubs/ (the
// promoted-app list and its icons) and prints each posted click as one line.
// Run from the project's root: java stubs/AdServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

public class AdServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("AdServer listening on http://127.0.0.1:8080/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		byte[] body = new byte[0];
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = new TreeMap<>();
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			System.out.println("POST " + exchange.getRequestURI().getPath() + " " + form);
		} else {
			Path file = Path.of("stubs", Path.of(exchange.getRequestURI().getPath()).getFileName() + "");
			if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
