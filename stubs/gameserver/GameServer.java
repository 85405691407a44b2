// Stand-in for the game's server, which is not rebuilt here: on a loopback port it takes the
// CONNECT that the JVM sends for the app's fixed https URL through its proxy setting
// (https.proxyHost, https.proxyPort), speaks TLS as that host with a key that keytool makes at each
// start (KEYSTORE, PASSWORD), and answers a POST carrying token=T with an account
// text made from T, and "fail" when there is no token.
package gameserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GameServer {

	public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "gameserver.p12");

	public static final String PASSWORD = "gameserver";

	public static ServerSocket start(int port) throws Exception {
		String host = "api.gameserver.example";
		KEYSTORE.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.getPath(), "-storepass",
				PASSWORD, "-alias", host, "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "san=dns:" + host).inheritIO().start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(KEYSTORE, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket listener = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!listener.isClosed()) {
				try (Socket socket = listener.accept()) {
					head(socket.getInputStream());
					socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
					secure.setUseClientMode(false);
					Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head(secure.getInputStream()));
					byte[] body = secure.getInputStream().readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
					String token = "";
					for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
						if (pair.startsWith("token=")) {
							token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
						}
					}
					byte[] answer = (token.isEmpty() ? "fail" : "account:uc_" + token).getBytes(StandardCharsets.UTF_8);
					OutputStream out = secure.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(answer);
					out.flush();
				} catch (IOException e) {
					System.out.println("game server stand-in: " + e);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return listener;
	}

	// A request's head, up to and with its empty line.
	private static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
			head.append((char) c);
		}
		return head.toString();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("game server stand-in on port " + args[0] + "; its key: " + KEYSTORE);
		Thread.currentThread().join();
	}
}
