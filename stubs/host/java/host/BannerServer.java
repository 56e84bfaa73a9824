/*
 * Stand-in for the banner server, which can't be had here: a small HTTP server that answers the
 * banner check with 200 when it holds a banner for the packagename asked and 404 when not. The
 * run gives the packages it holds; stubs/hosts, the JVM's jdk.net.hosts.file, points the code's
 * host name at a loopback address, where this server listens.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class BannerServer implements AutoCloseable {
	private final HttpServer server;

	public BannerServer(String... packages) throws IOException {
		List<String> held = Arrays.asList(packages);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("banner.shop.example"), 80), 0);
		server.createContext("/index.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			boolean holds = query != null && Arrays.stream(query.split("&"))
					.anyMatch(p -> p.startsWith("packagename=") && held.contains(p.substring("packagename=".length())));
			byte[] body = (holds ? "<html><body>banner</body></html>" : "no banner").getBytes();
			exchange.sendResponseHeaders(holds ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
