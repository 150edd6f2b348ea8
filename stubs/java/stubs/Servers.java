package stubs;

import java.io.IOException;

/**
 * The platform's servers that the app reaches (stubs/), started once on loopback at the
 * addresses of stubs/platform.txt, before the app: the token service.
 */
public class Servers {

	public static TokenService token;

	public static synchronized void start() {
		if (token != null)
			return;
		String[] hp = Library.get().tokenServer().split(":");
		try {
			token = new TokenService(hp[0], Integer.parseInt(hp[1]));
		} catch (IOException e) {
			throw new IllegalStateException("token service on " + Library.get().tokenServer(), e);
		}
	}
}
