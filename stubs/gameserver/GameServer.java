// Stand-in for the game's server, which is not rebuilt here: on a loopback port it answers a POST
// carrying token=T with an account text made from T, and "fail" when there is no token.
// The app's fixed URL reaches it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GameServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String token = "";
			for (String pair : body.split("&")) {
				if (pair.startsWith("token=")) {
					token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
				}
			}
			byte[] answer = (token.isEmpty() ? "fail" : "account:uc_" + token).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("game server stand-in on " + server.getAddress());
	}
}
