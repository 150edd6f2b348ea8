package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in (stubs/) for the platform's update server: HTTP on loopback, serving the newest
 * package that stubs/platform.txt names, with its length, at /update/FILE.
 */
public class UpdateServer {

	private static final int PACKAGE_BYTES = 64 * 1024;

	UpdateServer(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/update/", exchange -> {
			String file = exchange.getRequestURI().getPath().substring("/update/".length());
			String[] newest = Library.get().newestVersion;
			byte[] body = newest != null && newest[1].equals(file) ? packageBytes(newest[0]) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
	}

	/** The package of a version: bytes that tell the versions apart. */
	public static byte[] packageBytes(String version) {
		byte[] b = new byte[PACKAGE_BYTES];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 31 + version.hashCode());
		return b;
	}
}
