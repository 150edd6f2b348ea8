package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (stubs/) for the platform's push server: UDP on loopback, at the address of the app's
 * assets/push_server.ini. A packet is cmd(4) seq(4) token(32) [length(2) JSON]. It answers a
 * client's heartbeat (0x2A) with 0x802A, sends an alarm (0x3A) to each client whose heartbeat it
 * has seen, takes the client's acknowledgement (0x803A) and resends an alarm that is not
 * acknowledged, every RESEND_MS, RESENDS times at most.
 */
public class PushServer {

	static final int HEARTBEAT = 0x2A;
	static final int HEARTBEAT_REPLY = 0x802A;
	static final int ALARM = 0x3A;
	static final int ALARM_ACK = 0x803A;
	static final long RESEND_MS = 2000;
	static final int RESENDS = 3;

	private static final class Unacked {
		final String token;
		final byte[] packet;
		int resends;

		Unacked(String token, byte[] packet) {
			this.token = token;
			this.packet = packet;
		}
	}

	private final DatagramSocket socket;
	private final Map<String, SocketAddress> clients = new ConcurrentHashMap<>();
	private final Map<Integer, Unacked> unacked = new ConcurrentHashMap<>();
	private int nextSeq = 1;
	/** Heartbeats seen per client token, and acknowledgements per alarm sequence number. */
	public final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
	public final Map<Integer, Integer> acks = new ConcurrentHashMap<>();

	PushServer(String host, int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName(host));
		daemon(this::receive, "push server");
		daemon(this::resend, "push server resend");
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void receive() {
		byte[] buf = new byte[512];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			if (p.getLength() < 40)
				continue;
			ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
			int cmd = in.getInt() & 0xFFFF;
			int seq = in.getInt();
			String token = new String(buf, 8, 32, StandardCharsets.US_ASCII);
			if (cmd == HEARTBEAT) {
				clients.put(token, p.getSocketAddress());
				heartbeats.merge(token, 1, Integer::sum);
				send(token, head(HEARTBEAT_REPLY, seq, token, 0).array());
			} else if (cmd == ALARM_ACK) {
				acks.merge(seq, 1, Integer::sum);
				unacked.remove(seq);
			}
		}
	}

	private void resend() {
		while (true) {
			try {
				Thread.sleep(RESEND_MS);
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<Integer, Unacked> e : unacked.entrySet()) {
				Unacked u = e.getValue();
				if (u.resends++ >= RESENDS)
					unacked.remove(e.getKey());
				else
					send(u.token, u.packet);
			}
		}
	}

	private static ByteBuffer head(int cmd, int seq, String token, int extra) {
		ByteBuffer b = ByteBuffer.allocate(40 + extra);
		b.putInt(cmd).putInt(seq).put(token.getBytes(StandardCharsets.US_ASCII));
		return b;
	}

	private void send(String token, byte[] packet) {
		SocketAddress to = clients.get(token);
		if (to == null)
			return;
		try {
			socket.send(new DatagramPacket(packet, packet.length, to));
		} catch (IOException e) {
			// the client is gone: UDP tells no one
		}
	}

	/** An alarm packet; its length field says length, which is the JSON's own length when right. */
	public static byte[] alarmPacket(int seq, String token, String json, int length) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = head(ALARM, seq, token, 2 + body.length);
		return b.putShort((short) length).put(body).array();
	}

	/** A camera raises an alarm: each client that has sent a heartbeat gets it; the last sequence number. */
	public synchronized int alarm(String sn, String channel, String text) {
		String json = "{\"aps\":{\"alert\":" + quote(text) + "},\"sn\":" + quote(sn) + ",\"channel\":"
				+ quote(channel) + "}";
		int seq = 0;
		for (String token : clients.keySet()) {
			seq = nextSeq++;
			byte[] packet = alarmPacket(seq, token, json, json.getBytes(StandardCharsets.UTF_8).length);
			unacked.put(seq, new Unacked(token, packet));
			send(token, packet);
		}
		return seq;
	}

	/** Sends a packet to a client as it is. */
	public void sendTo(String token, byte[] packet) {
		send(token, packet);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
