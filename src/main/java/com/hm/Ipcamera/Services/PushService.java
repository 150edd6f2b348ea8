/*
 * Keeps a UDP link to a push server whose host and port come from an asset properties file, and
 * turns each alarm message it receives into either an in-app broadcast or a stored row plus an
 * ongoing notification. onCreate sets up state, reads the server info, creates the main-thread
 * handler, posts the first notification and only then starts a worker thread. The worker connects,
 * waits on a selector, sends a heartbeat whenever a wait ends without a packet, and passes each
 * datagram to processCMD. The worker never touches the notification itself; it posts messages to
 * the handler, which, like ServiceReceiver, changes the shared unread count. onDestroy clears the
 * run flag and closes the channel and selector to end the worker.
 */
package com.hm.Ipcamera.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.hm.Ipcamera.Activity.NotificationDetailsActivity;
import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.Ipcamera.Define.Define;
import com.hm.Ipcamera.Receivers.PlayActivityReceiver;
import com.hm.huamai110.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushService extends Service {

	private static final String tag = "PushService";

	public static final String ACTION_UPDATE_NOTIFI = "com.hm.ipcamera.UPDATE_NOTIFI";

	private static final int EVENT_SHOW_NOTIFI = 1;
	private static final int EVENT_UPDATE_NOTIFI = 2;
	private static final int EVENT_CLOSE_NOTIFI = 3;

	private NotificationManager m_notifiManager;
	private Notification m_notifi;
	private PendingIntent m_pendingIntent;
	private Handler m_handler;
	private DatagramChannel m_channel;
	private Selector m_selector;
	private Thread m_worker;
	private Uri m_uri;
	private ServiceReceiver m_receiver;
	/**
	 * Written on the main thread by onDestroy and read by the worker loop and by connectToServer's
	 * retry loop, hence volatile.
	 */
	private volatile boolean m_isRun;
	private String m_address;
	private String m_token;
	/**
	 * Holds the alert text, serial number and channel of the last parsed message, in that order,
	 * filled by parseJson.
	 */
	private String[] m_msg_slice;
	private short m_port;
	/**
	 * Selector wait in milliseconds: 5000 after each heartbeat is sent, and 0 after a heartbeat
	 * reply, which makes select wait with no time limit until a packet or a wakeup arrives.
	 */
	private int m_timeout;
	/**
	 * Sequence of the last message acted on; it starts at -1 so the first message is always
	 * handled.
	 */
	private int m_last_seq;
	private int m_notifiID;
	private boolean isScreenOn;

	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_UPDATE_NOTIFI)) {
				Log.e(tag, ACTION_UPDATE_NOTIFI);
				Message msg = new Message();
				msg.what = EVENT_UPDATE_NOTIFI;
				// A missing "row" extra gives -1, which updateNotification ignores, so such a
				// broadcast leaves the count unchanged.
				msg.arg2 = intent.getIntExtra("row", -1);
				m_handler.sendMessage(msg);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = true;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOn = false;
			}
		}

	}

	class ServiceWorker implements Runnable {

		public void run() {
			connectToServer();
			int events;
			int aliveCount = 0;
			ByteBuffer recvbuf = ByteBuffer.allocate(512);
			ByteBuffer sendbuf = ByteBuffer.allocate(128);
			Set<?> keys;
			while (m_isRun) {
				try {
					events = m_selector.select(m_timeout);
					Log.e(tag, "select events: " + events);
					if (events > 0) {
						keys = m_selector.selectedKeys();
						Iterator<?> it = keys.iterator();
						while (it.hasNext()) {
							SelectionKey sk = (SelectionKey) it.next();
							// The key is removed from the selected set so it is not reported again
							// on the next select.
							it.remove();
							if (sk.isReadable()) {
								recvbuf.clear();
								DatagramChannel dc = (DatagramChannel) sk.channel();
								dc.read(recvbuf);
								processCMD(recvbuf, sendbuf);
							}
						}
					} else if (events == 0) {
						aliveCount++;
						m_timeout = 5 * 1000;
						// The heartbeat carries the running heartbeat count in the sequence field.
						makeHeadCMD(sendbuf, Define.Const.HM_CMD_PUSH_HEART, aliveCount);
						m_channel.write(sendbuf);
						Log.d(tag, "send a heartbeat... " + m_channel.isConnected());
					}
				} catch (Exception e) {
					Log.e(tag, "work thread exception");
					e.printStackTrace();
					// Any failure in reading, parsing or writing rebuilds the channel and
					// selector, unless the service is stopping.
					if (m_isRun)
						connectToServer();
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(tag, " onBind...");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(tag, "push service onCreate...");
		initialization();
		getPushServerInfoFromAssets();
		registerHandler();
		// The number of stored messages picks the first notification text: with no rows it shows
		// the running text and adds 0, otherwise the unread text and adds the row count.
		Cursor c = getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, new String[] { "_id" }, null, null, null);
		Message msg = new Message();
		msg.what = EVENT_SHOW_NOTIFI;
		if (null != c) {
			if (0 == c.getCount())
				msg.arg1 = R.string.STR_PUSH_ISRUNNING;
			else
				msg.arg1 = R.string.STR_PUSH_UNREAD_MESSAGE;
			msg.arg2 = c.getCount();
			c.close();
		}
		m_handler.sendMessage(msg);
		// Started after registerHandler, because processCMD posts to m_handler.
		m_worker = new Thread(null, new ServiceWorker(), "BackgroundSercie");
		m_worker.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(tag, "push service onStartCommand...");
		// Waking the selector makes select return 0, so each start request triggers an immediate
		// heartbeat.
		if (null != m_selector)
			m_selector.wakeup();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(tag, "push service onDestroy...");
		m_isRun = false;
		unregisterReceiver(m_receiver);
		removeNotification(m_notifiID);
		// Closing the channel and the selector ends a select that blocks; the worker then sees
		// m_isRun false and leaves its loop.
		try {
			if (null != m_channel)
				m_channel.close();
			if (null != m_selector)
				m_selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initialization() {
		isScreenOn = true;
		m_isRun = true;
		m_timeout = 5 * 1000;
		m_last_seq = -1;
		m_notifiID = 0;
		m_msg_slice = new String[3];
		m_notifi = new Notification();
		m_notifi.icon = R.drawable.notifi_icon;
		m_notifi.when = System.currentTimeMillis();
		m_notifi.flags = Notification.FLAG_ONGOING_EVENT;
		m_notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		m_uri = PushMsgProvider.PUSH_MESSAGE_RUI;
		Intent intent = new Intent();
		intent.setClass(PushService.this, NotificationDetailsActivity.class);
		m_pendingIntent = PendingIntent.getActivity(PushService.this, m_notifiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			m_token = Comm.getToken(PushService.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_receiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_NOTIFI);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(m_receiver, filter);
	}

	private void getPushServerInfoFromAssets() {
		AssetManager assetManager = getAssets();
		Properties p = new Properties();
		try {
			InputStream inputStream = assetManager.open("push_server.ini");
			p.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_address = String.valueOf(p.get("push_server_addr"));
		// The port is parsed as a short, so the configured value must fit in 16 signed bits.
		m_port = Short.valueOf(String.valueOf(p.get("push_server_port")));
		Log.d(tag, "get push server info from assets [" + m_address + ":" + m_port + "]");
	}

	private void connectToServer() {
		boolean b_ok = false;
		// Retries every 5 seconds until a channel is connected and registered, or the service
		// stops running.
		do {
			try {
				Log.d(tag, "connect to push server");
				// The previous channel and selector are closed first, so the worker loop only ever
				// uses the newest pair.
				if (null != m_channel)
					m_channel.close();
				if (null != m_selector)
					m_selector.close();
				m_channel = DatagramChannel.open();
				m_channel.configureBlocking(false);

				InetAddress host = InetAddress.getByName(m_address);
				String ip = host.getHostAddress();
				SocketAddress sa = new InetSocketAddress(ip, m_port);
				// Connecting the datagram channel allows the plain read and write calls the worker
				// uses and limits them to this one server address.
				m_channel.connect(sa);
				System.setProperty("java.net.preferIPv6Addresses", "false");
				m_selector = Selector.open();
				m_channel.register(m_selector, SelectionKey.OP_READ);

				b_ok = true;
			} catch (IOException e) {
				e.printStackTrace();
				b_ok = false;
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} while (!b_ok && m_isRun);
	}

	// Packet layout: cmd(4) seq(4) token(32), then message length(2) and the JSON body
	private void processCMD(ByteBuffer recvbuf, ByteBuffer sendbuf) throws IOException {
		// Flip makes the received bytes readable, so the limit recorded next is the datagram size.
		recvbuf.flip();
		int received = recvbuf.limit();
		int cmd = recvbuf.getInt();
		// Only the low 16 bits select the command. The heartbeat reply is the heartbeat command
		// with bit 0x8000 set.
		if ((0xFFFF & cmd) == Define.Const.HM_CMD_HEART_REPLY) {
			m_timeout = 0;
			Log.d(tag, "recv a heartbeat reply");
		} else if ((0xFFFF & cmd) == Define.Const.HM_CMD_PUSH_MSG) {
			// Each field is read through a slice bounded by limit and position: bytes 4 to 7 hold
			// the sequence number.
			recvbuf.limit(8);
			recvbuf.position(4);
			int seq = recvbuf.slice().getInt();
			Log.e(tag, "recv seq: " + seq);
			recvbuf.limit(40);
			recvbuf.position(8);
			// Bytes 8 to 39 must equal this device's token; otherwise the packet is dropped
			// without a reply.
			if (m_token.equals(Charset.defaultCharset().decode(recvbuf.slice()).toString())) {
				// The reply code is ORed into the whole received command word, so its upper 16
				// bits are echoed back.
				cmd = Define.Const.HM_CMD_PUSH_MSG_REPLY | cmd;
				makeHeadCMD(sendbuf, cmd, seq);
				m_channel.write(sendbuf);
				// The reply is sent even when the sequence repeats the last one, but a repeat is
				// neither stored nor shown again.
				if (seq != m_last_seq) {
					m_last_seq = seq;
					recvbuf.limit(42);
					recvbuf.position(40);
					short msgLen = recvbuf.slice().getShort();
					// The two length bytes at 40 and 41 must describe a body that fits in the
					// datagram: a length of 100 needs at least 142 received bytes.
					if (msgLen < 0 || 42 + msgLen > received) {
						Log.e(tag, "invalid message length: " + msgLen);
						return;
					}
					recvbuf.limit(42 + msgLen);
					recvbuf.position(42);
					if (!parseJson(Charset.defaultCharset().decode(recvbuf.slice()).toString()))
						return;
					// A running playback screen with the display on gets a dialog broadcast; in
					// every other case the message is stored and the notification count rises by
					// 1.
					if (isPlaying() && isScreenOn) {
						Log.e(tag, "is playing...");
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("PushContent", m_msg_slice[0]);
						bundle.putString("PushSn", m_msg_slice[1]);
						bundle.putString("PushChannel", m_msg_slice[2]);
						intent.putExtras(bundle);
						intent.setAction(PlayActivityReceiver.ACTION_SHOW_ALARM_DIALOG);
						sendBroadcast(intent);
					} else {
						Log.e(tag, "is not playing...");
						ContentValues cv = new ContentValues();
						cv.put("message", m_msg_slice[0]);
						cv.put("sn", m_msg_slice[1]);
						cv.put("channel", m_msg_slice[2]);
						cv.put("time", getFormatDate("yyyy-MM-dd HH:mm:ss"));
						getContentResolver().insert(m_uri, cv);
						Message msg = new Message();
						msg.what = EVENT_SHOW_NOTIFI;
						msg.arg1 = R.string.STR_PUSH_NEW_MESSAGE;
						msg.arg2 = 1;
						m_handler.sendMessage(msg);
					}
					Log.d(tag, m_msg_slice[0]);
				}
			}
		}

	}

	/**
	 * Builds cmd, seq and the token bytes and flips the buffer, ready for one write; with 8 header
	 * bytes, the 128-byte buffer leaves room for a token of up to 120 bytes.
	 */
	private void makeHeadCMD(ByteBuffer sendbuf, int cmd, int seq) {
		sendbuf.clear();
		sendbuf.putInt(cmd);
		sendbuf.putInt(seq);
		sendbuf.put(m_token.getBytes());
		sendbuf.flip();
	}

	private void showNotification(int tickerTextId, int num) {
		m_notifi.tickerText = getString(tickerTextId);
		// The count accumulates across calls, so num is added, and a negative result is clamped to
		// 0.
		m_notifi.number += num;
		m_notifi.defaults = Notification.DEFAULT_ALL;
		if (0 > m_notifi.number)
			m_notifi.number = 0;
		m_notifi.setLatestEventInfo(PushService.this, getString(R.string.STR_PUSH_ISRUNNING), makeContentText(m_notifi.number), m_pendingIntent);
		m_notifiManager.notify(m_notifiID, m_notifi);
	}

	private void updateNotification(int num) {
		// 0 resets the count, a positive value is subtracted (5 minus 2 gives 3, 5 minus 7 is
		// clamped to 0), and a negative value changes nothing; no sound or vibration is used here.
		if (0 <= num) {
			if (0 == num)
				m_notifi.number = 0;
			else if (0 < num) {
				m_notifi.number -= num;
				if (0 > m_notifi.number)
					m_notifi.number = 0;
			}
			m_notifi.defaults = 0;
			m_notifi.setLatestEventInfo(PushService.this, getString(R.string.STR_PUSH_ISRUNNING), makeContentText(m_notifi.number), m_pendingIntent);
			m_notifiManager.notify(m_notifiID, m_notifi);
		}
	}

	private void removeNotification(int id) {
		m_notifiManager.cancel(id);
	}

	private void registerHandler() {
		// Created in onCreate, so the handler runs on the main thread and notification changes
		// from the worker and the receiver take effect there one at a time.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == EVENT_SHOW_NOTIFI) {
					showNotification(msg.arg1, msg.arg2);
				} else if (msg.what == EVENT_CLOSE_NOTIFI) {
					removeNotification(m_notifiID);
				} else if (msg.what == EVENT_UPDATE_NOTIFI) {
					updateNotification(msg.arg2);
				}
			}
		};
	}

	/**
	 * False when the message is malformed or lacks a field: the caller then drops it, and no slot
	 * keeps a value from the previous message as if it were new.
	 */
	private boolean parseJson(String json) {
		JSONTokener jsonParser = new JSONTokener(json);
		try {
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			// The alert text is nested inside the "aps" object, while sn and channel sit at the
			// top level.
			m_msg_slice[0] = jsonObj.getJSONObject("aps").getString("alert");
			m_msg_slice[1] = jsonObj.getString("sn");
			m_msg_slice[2] = jsonObj.getString("channel");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String makeContentText(int num) {
		// Embeds the unread count in a fixed text shown as the notification's content.
		return "共 " + num + " 条报警消息";
	}

	public String getFormatDate(String formatter) {
		// Builds the timestamp stored with each message from the current time, using the pattern
		// passed in.
		SimpleDateFormat format = new SimpleDateFormat(formatter, Locale.SIMPLIFIED_CHINESE);
		return format.format(System.currentTimeMillis());
	}

	@SuppressWarnings("deprecation")
	private boolean isPlaying() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is examined, and its top activity is matched by class name.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			for (int i = 0; i < tasksInfo.size(); i++) {
				// Any activity whose class name ends in ".CPlayActivity" counts as playback,
				// whatever its package.
				if (tasksInfo.get(i).topActivity.getClassName().endsWith(".CPlayActivity"))
					return true;
			}
		}
		return false;
	}

}
