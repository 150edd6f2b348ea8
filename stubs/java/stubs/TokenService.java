package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/) for the platform's token service (TokenService.asmx, SaveDeviceToken): HTTP
 * on loopback. It checks what the service would (the Host header, that Content-Length matches the
 * body, a user the platform knows, the key: the MD5 of the fields it signs), answers 0 when it
 * accepts and keeps what it accepted per device token, another number when it refuses.
 */
public class TokenService {

	public static final int OK = 0;
	public static final int UNKNOWN_USER = 1;
	public static final int BAD_KEY = 2;

	private final String address;
	private final ServerSocket server;
	/** What it accepted, per device token: the request's fields by tag. */
	public final Map<String, Map<String, String>> accepted = new ConcurrentHashMap<>();

	TokenService(String host, int port) throws IOException {
		address = host + ":" + port;
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread t = new Thread(this::serve, "token service");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (true) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				String response = answer(s.getInputStream());
				OutputStream out = s.getOutputStream();
				out.write(response.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				if (server.isClosed())
					return;
			}
		}
	}

	private String answer(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Unlike an HTTP server, which reads the body by Content-Length, this reads until the
		// client closes its output, so a client that keeps its side open gets no answer until the
		// 5-second timeout ends the read; send calls shutdownOutput for this reason.
		for (int n; (n = in.read(buf)) > 0;)
			all.write(buf, 0, n);
		String request = all.toString("UTF-8");
		int split = request.indexOf("\r\n\r\n");
		if (split < 0)
			return http(400, "no header end");
		String head = request.substring(0, split);
		byte[] body = request.substring(split + 4).getBytes(StandardCharsets.UTF_8);
		if (!head.startsWith("POST /TokenService.asmx HTTP/1.1\r\n"))
			return http(404, "no such service");
		if (!address.equals(header(head, "Host")))
			return http(400, "wrong host");
		String length = header(head, "Content-Length");
		if (length == null || Integer.parseInt(length.trim()) != body.length)
			return http(400, "wrong length");
		return http(200, "<SaveDeviceTokenResult>" + save(new String(body, StandardCharsets.UTF_8))
				+ "</SaveDeviceTokenResult>");
	}

	private int save(String xml) {
		Map<String, String> f = new ConcurrentHashMap<>();
		for (String tag : new String[] { "username", "deviceToken", "forall", "status", "timestamp",
				"starttime", "endtime", "sn", "key" })
			f.put(tag, field(xml, tag));
		if (!Library.get().accounts.containsKey(f.get("username")))
			return UNKNOWN_USER;
		String signed = f.get("username") + f.get("deviceToken") + f.get("status") + f.get("forall")
				+ f.get("timestamp") + "huamai";
		if (!md5(signed).equals(f.get("key")))
			return BAD_KEY;
		accepted.put(f.get("deviceToken"), f);
		return OK;
	}

	private static String header(String head, String name) {
		for (String line : head.split("\r\n"))
			if (line.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + ":"))
				return line.substring(name.length() + 1).trim();
		return null;
	}

	private static String field(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String http(int status, String body) {
		byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		return "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/xml; charset=utf-8\r\n"
				+ "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n" + new String(b, StandardCharsets.UTF_8);
	}

	/** The library's side: sends a whole HTTP request to the service; its answer, or -1 when it has none. */
	static int send(String address, String request) {
		String[] hp = address.split(":");
		try (Socket s = new Socket(hp[0], Integer.parseInt(hp[1]))) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(request.getBytes());
			s.shutdownOutput();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = s.getInputStream().read(buf)) > 0;)
				all.write(buf, 0, n);
			Matcher m = Pattern.compile("^HTTP/1.1 200 .*<SaveDeviceTokenResult>(-?\\d+)</SaveDeviceTokenResult>",
					Pattern.DOTALL).matcher(all.toString("UTF-8"));
			return m.find() ? Integer.parseInt(m.group(1)) : -1;
		} catch (IOException e) {
			return -1;
		}
	}
}
