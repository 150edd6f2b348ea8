package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform's servers that the app reaches (stubs/), started once on loopback before the app:
 * the token and update servers at the addresses of stubs/platform.txt, the push server at the
 * one the app's assets/push_server.ini names.
 */
public class Servers {

	public static TokenService token;
	public static PushServer push;
	public static UpdateServer update;

	public static synchronized void start() {
		if (token != null)
			return;
		try {
			String[] hp = Library.get().tokenServer().split(":");
			token = new TokenService(hp[0], Integer.parseInt(hp[1]));
			Properties ini = new Properties();
			try (InputStream in = new FileInputStream("src/main/assets/push_server.ini")) {
				ini.load(in);
			}
			push = new PushServer(ini.getProperty("push_server_addr"),
					Integer.parseInt(ini.getProperty("push_server_port")));
			hp = Library.get().servers.get("update").split(":");
			update = new UpdateServer(hp[0], Integer.parseInt(hp[1]));
		} catch (IOException e) {
			throw new IllegalStateException("the platform's servers", e);
		}
	}
}
