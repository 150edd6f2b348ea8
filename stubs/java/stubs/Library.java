package stubs;

import com.hm.Ipcamera.CMessageManager;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Data.TreeBean;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (stubs/) for the app's native library, libipcamera, and the camera platform behind it.
 * The shadows of the app's native methods (NativeShadows) forward here. It reads the platform's
 * accounts, groups and devices from stubs/platform.txt at its start and drives the screens through
 * CMessageManager, as the library does.
 */
public class Library {

	/** Error numbers shown with code 163. */
	public static final int ERR_NO_SUCH_USER = 1;
	public static final int ERR_WRONG_PASSWORD = 2;
	/** Error number of DistributeMessage(22): the device's link failed. */
	public static final int ERR_LINK = 3;
	/** Error number shown with code 121: the device has no such channel (they count from 0). */
	public static final int ERR_NO_SUCH_CHANNEL = 4;
	/** Frames a linkfails device sends before its link fails. */
	static final int FRAMES_BEFORE_LINK_FAILS = 5;
	static final int FRAME_MS = 200;

	enum View { LOGIN, LIST, CHANNEL, PLAY }

	static final class Account {
		String user, password;
		int rights;
		Set<Integer> topGroups; // null: all
	}

	static final class Group {
		int id, parent;
		String name;
	}

	static final class Device {
		int id, group, channels;
		String sn, name;
		Set<String> flags = new HashSet<>();

		boolean has(String flag) {
			return flags.contains(flag);
		}
	}

	private static Library instance;

	public static synchronized Library get() {
		if (instance == null)
			instance = new Library(new File(System.getProperty("platform.data", "stubs/platform.txt")));
		return instance;
	}

	/** The app's process ends or starts again: so does the library, and its camera stream stops. */
	public static synchronized void reset() {
		if (instance != null)
			synchronized (instance) {
				instance.streaming = false;
			}
		instance = null;
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final List<Group> groups = new ArrayList<>();
	final List<Device> devices = new ArrayList<>();
	/** The newest version of the app: version, package file name, release notes; or null. */
	public String[] newestVersion;
	/** The platform's servers by name: host:port. */
	final Map<String, String> servers = new LinkedHashMap<>();

	// what the app hands over, kept for the calls that read it
	String version;
	String sdPath;
	int wifiState;
	byte[] speexSample;
	boolean initialized;

	// the session
	Account account;
	View view = View.LOGIN;
	boolean pending;
	int currentGroup;
	Device current;
	int channel;
	View playFrom;
	private List<Object> listed = new ArrayList<>();

	// the camera being watched, and the platform's arming state per device
	final Map<String, Boolean> armed = new LinkedHashMap<>();
	int pan, tilt, zoom; // steps from where the camera stood when the live view opened
	boolean highStream;
	volatile boolean streaming;
	volatile boolean audioOpen;
	volatile boolean talkOpen;
	int frames;
	public int talkFrames;
	private byte[] frame;

	Library(File data) {
		try {
			for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
				String[] w = line.trim().split("\\s+");
				if (w[0].equals("account")) {
					Account a = new Account();
					a.user = w[1];
					a.password = w[2];
					a.rights = Integer.parseInt(w[3]);
					if (!w[4].equals("*")) {
						a.topGroups = new HashSet<>();
						for (String g : w[4].split(","))
							a.topGroups.add(Integer.parseInt(g));
					}
					accounts.put(a.user, a);
				} else if (w[0].equals("group")) {
					Group g = new Group();
					g.id = Integer.parseInt(w[1]);
					g.parent = Integer.parseInt(w[2]);
					g.name = rest(w, 3);
					groups.add(g);
				} else if (w[0].equals("update")) {
					newestVersion = new String[] { w[1], w[2], rest(w, 3) };
				} else if (w[0].equals("server")) {
					servers.put(w[1], w[2] + ":" + w[3]);
				} else if (w[0].equals("device")) {
					Device d = new Device();
					d.id = Integer.parseInt(w[1]);
					d.sn = w[2];
					d.group = Integer.parseInt(w[3]);
					d.channels = Integer.parseInt(w[4]);
					d.flags.addAll(Arrays.asList(w[5].split(",")));
					d.name = rest(w, 6);
					devices.add(d);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("platform data " + data, e);
		}
	}

	private static String rest(String[] w, int from) {
		return String.join(" ", Arrays.copyOfRange(w, from, w.length));
	}

	private static CMessageManager screens() {
		return CMessageManager.GetInstance();
	}

	// ---- the account's view of the platform ----

	private Group group(int id) {
		for (Group g : groups)
			if (g.id == id)
				return g;
		return null;
	}

	private boolean sees(Group g) {
		for (Group x = g; x != null; x = group(x.parent))
			if (account.topGroups == null || account.topGroups.contains(x.id))
				return true;
		return false;
	}

	List<Group> visibleGroups() {
		List<Group> list = new ArrayList<>();
		for (Group g : groups)
			if (account != null && sees(g))
				list.add(g);
		return list;
	}

	List<Device> visibleDevices() {
		List<Device> list = new ArrayList<>();
		for (Device d : devices) {
			Group g = group(d.group);
			if (account != null && (g == null ? account.topGroups == null : sees(g)))
				list.add(d);
		}
		return list;
	}

	/** The group that a level's "up" leads to: its parent, or the top where the account sees no more. */
	private int up(int id) {
		Group parent = group(group(id).parent);
		return parent != null && sees(parent) ? parent.id : 0;
	}

	// ---- login and browsing ----

	public void login(String user, String password) {
		CMessageManager mm = screens();
		synchronized (this) {
			pending = true;
		}
		mm.setProcessMessage(104, true);
		Account a = accounts.get(user);
		if (a == null || !a.password.equals(password)) {
			// the dialog stays, with its Cancel button
			mm.setProcessText(163, a == null ? ERR_NO_SUCH_USER : ERR_WRONG_PASSWORD);
			return;
		}
		mm.setProcessText(105, 0);
		List<Group> gs;
		List<Device> ds;
		synchronized (this) {
			account = a;
			gs = visibleGroups();
			ds = visibleDevices();
		}
		mm.setProcessText(107, 0);
		mm.setProcessText(108, 0);
		mm.setProcessText(110, 0);
		int[] pids = new int[ds.size()];
		for (int i = 0; i < pids.length; i++)
			pids[i] = ds.get(i).group;
		mm.setNum(gs.size(), ds.size(), pids);
		mm.setProcessText(111, 0);
		mm.setProcessEnd();
		synchronized (this) {
			pending = false;
			currentGroup = 0;
			view = View.LIST;
		}
		mm.setViewToList();
	}

	public synchronized void getGroupAndDevice(TreeBean[] groupBeans, TreeBean[] deviceBeans) {
		List<Group> gs = visibleGroups();
		for (int i = 0; groupBeans != null && i < groupBeans.length && i < gs.size(); i++) {
			groupBeans[i].mId = gs.get(i).id;
			groupBeans[i].mParentId = gs.get(i).parent;
			groupBeans[i].mName = gs.get(i).name;
		}
		List<Device> ds = visibleDevices();
		for (int i = 0; deviceBeans != null && i < deviceBeans.length && i < ds.size(); i++) {
			deviceBeans[i].mId = ds.get(i).id;
			deviceBeans[i].mParentId = ds.get(i).group;
			deviceBeans[i].mName = ds.get(i).name;
			deviceBeans[i].mSn = ds.get(i).sn;
		}
	}

	public synchronized int devicesCount() {
		return visibleDevices().size();
	}

	public synchronized void devicesList(List<DataManager.DeviceBean> list) {
		for (Device d : visibleDevices()) {
			DataManager.DeviceBean bean = DataManager.getInstance().new DeviceBean();
			bean.name = d.name;
			bean.sn = d.sn;
			list.add(bean);
		}
	}

	/** A screen is ready: the list shows the current group, the channel screen the DVS's channels. */
	public synchronized void screenReady() {
		if (view == View.LIST)
			showGroup();
		else if (view == View.CHANNEL)
			showChannels();
		else if (view == View.PLAY && !streaming)
			startStream();
	}

	private void showGroup() {
		CMessageManager mm = screens();
		listed = new ArrayList<>();
		mm.clearList();
		for (Group g : visibleGroups()) {
			boolean top = g.parent == 0 || !sees(group(g.parent));
			if (currentGroup == 0 ? top : g.parent == currentGroup) {
				listed.add(g);
				mm.addListItem(0, g.name, null, 0, 0);
			}
		}
		for (Device d : visibleDevices()) {
			if (d.group == currentGroup) {
				listed.add(d);
				boolean online = d.has("online");
				mm.addListItem(d.channels > 1 ? 1 : 2, d.name, online ? d.sn : null, 0, online ? 0 : 1200);
			}
		}
		mm.showList();
	}

	private void showChannels() {
		CMessageManager mm = screens();
		mm.clearList();
		for (int ch = 0; ch < current.channels; ch++)
			mm.addListItem(2, current.name + " " + (ch + 1), current.sn, ch, 0);
		mm.showList();
	}

	/** A row of the list or channel screen, tapped; runs on the list's worker thread. */
	public void gotoGroup(int position, int channel) {
		Object item;
		synchronized (this) {
			if (view == View.CHANNEL) {
				item = current;
			} else {
				item = listed.get(position);
				if (item instanceof Group) {
					currentGroup = ((Group) item).id;
					showGroup();
					return;
				}
				if (((Device) item).channels > 1) {
					current = (Device) item;
					view = View.CHANNEL;
					screens().setViewToChannal();
					return;
				}
			}
		}
		connect((Device) item, channel);
	}

	public void connectDeviceById(int id, int channel) {
		Device device = null;
		synchronized (this) {
			for (Device d : visibleDevices())
				if (d.id == id)
					device = d;
		}
		if (device != null)
			connect(device, channel);
	}

	private void connect(Device d, int ch) {
		CMessageManager mm = screens();
		synchronized (this) {
			pending = true;
		}
		mm.setProcessMessage(116, true);
		mm.setProcessText(117, 0);
		mm.setProcessText(119, 0);
		if (ch < 0 || ch >= d.channels) {
			// the dialog stays, with its Cancel button
			mm.setProcessText(121, ERR_NO_SUCH_CHANNEL);
			return;
		}
		for (int code : new int[] { 120, 122, 123, 128, 129 })
			mm.setProcessText(code, 0);
		mm.setProcessEnd();
		synchronized (this) {
			pending = false;
			current = d;
			channel = ch;
			playFrom = view;
			view = View.PLAY;
			pan = 0;
			tilt = 0;
			zoom = 0;
			highStream = wifiState == 1;
		}
		mm.setViewToPlay();
	}

	/** Back on a list, the progress dialog's Cancel, or leaving the live view. */
	public synchronized void cancel() {
		CMessageManager mm = screens();
		if (pending) {
			pending = false;
			return;
		}
		switch (view) {
		case LIST:
			if (currentGroup == 0) {
				account = null;
				view = View.LOGIN;
				mm.setViewToLogin();
			} else {
				currentGroup = up(currentGroup);
				showGroup();
			}
			break;
		case CHANNEL:
			view = View.LIST;
			mm.setViewToList();
			break;
		case PLAY:
			streaming = false;
			audioOpen = false;
			talkOpen = false;
			view = playFrom;
			if (view == View.CHANNEL)
				mm.setViewToChannal();
			else
				mm.setViewToList();
			break;
		default:
			break;
		}
	}

	// ---- live view: the camera's side ----

	public synchronized String curDeviceSn() {
		return current == null ? "" : current.sn;
	}

	public synchronized int actor() {
		return account == null ? 0 : account.rights;
	}

	private void startStream() {
		streaming = true;
		frames = 0;
		Thread stream = new Thread(this::stream, "camera stream");
		stream.setDaemon(true);
		stream.start();
	}

	/** Sends a frame every FRAME_MS while the live view watches; a linkfails device stops early. */
	private void stream() {
		while (streaming) {
			byte[] picture = picture();
			synchronized (this) {
				if (!streaming)
					return;
				frame = picture;
				frames++;
				if (current.has("linkfails") && frames > FRAMES_BEFORE_LINK_FAILS) {
					streaming = false;
					screens().DistributeMessage(22, ERR_LINK);
					return;
				}
				screens().showBitmap();
			}
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** What the camera sees, in words. */
	public synchronized String caption() {
		return String.format("%s ch%d %s pan %d tilt %d zoom %d %s", current.name, channel + 1,
				highStream ? "HD" : "SD", pan, tilt, zoom, isArmed() ? "armed" : "disarmed");
	}

	/** The camera's picture, a JPEG: its caption on a background that tells the stream apart. */
	private byte[] picture() {
		System.setProperty("java.awt.headless", "true");
		int w = highStream ? 640 : 320;
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, w * 9 / 16,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(highStream ? new java.awt.Color(0x1565c0) : new java.awt.Color(0x455a64));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(java.awt.Color.WHITE);
		g.drawString(caption().replace(current.name, current.sn), 10, 20);
		g.drawString("frame " + (frames + 1), 10, 40);
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public synchronized int getVideo(byte[] buffer) {
		if (frame == null || frame.length > buffer.length)
			return 0;
		System.arraycopy(frame, 0, buffer, 0, frame.length);
		return frame.length;
	}

	public synchronized byte[] bitmapData() {
		return frame == null ? null : frame.clone();
	}

	public synchronized void ptz(int panBy, int tiltBy, int zoomBy) {
		pan += panBy;
		tilt += tiltBy;
		zoom += zoomBy;
	}

	public synchronized boolean supports(String flag) {
		return current != null && current.has(flag);
	}

	public void startAudio() {
		audioOpen = true;
		screens().DistributeMessage(17, 0);
	}

	public void audioCancel() {
		audioOpen = false;
	}

	/** The device's sound, as it arrives: 20 ms of a tone a call while audio is open. */
	public boolean audioData(short[] buffer, int length) {
		if (!audioOpen)
			return false;
		try {
			Thread.sleep(length / 8);
		} catch (InterruptedException e) {
			return false;
		}
		for (int i = 0; i < length && i < buffer.length; i++)
			buffer[i] = (short) (4000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		return true;
	}

	public void startTalk() {
		if (supports("talkbusy")) {
			screens().DistributeMessage(26, 0);
			return;
		}
		talkOpen = true;
		screens().DistributeMessage(16, 0);
	}

	public void stopTalk() {
		talkOpen = false;
	}

	/** The phone's voice, encoded and sent: it reaches the device while talk is open. */
	public void talkData(short[] data, int length) {
		synchronized (this) {
			if (talkOpen)
				talkFrames++;
		}
		try {
			Thread.sleep(length / 8);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized boolean isArmed() {
		return current != null && Boolean.TRUE.equals(armed.get(current.sn));
	}

	public void arm(boolean on) {
		synchronized (this) {
			armed.put(current.sn, on);
		}
		screens().ShowToastDialog(on ? 7 : 6);
	}

	public void switchStream(int stream) {
		synchronized (this) {
			highStream = stream == 16;
		}
		screens().DistributeMessage(stream == 16 ? 18 : 19, 0);
	}

	// ---- push settings: the token service ----

	public String tokenServer() {
		return servers.get("token");
	}

	/** Sends a SaveDeviceToken request as the app built it; the service's answer, 0 when accepted. */
	public int saveDeviceToken(String request) {
		return TokenService.send(tokenServer(), request);
	}

	/** Builds the SaveDeviceToken request from the app's settings (its key unhashed), then sends it. */
	public int saveDeviceToken(AppData.SettingConfig c) {
		String body = "<SaveDeviceToken><deviceType>1</deviceType><username>" + escape(c.userName)
				+ "</username><deviceToken>" + c.token + "</deviceToken><forall>" + (c.isRecvAll ? 1 : 0)
				+ "</forall><status>" + (c.isOpen ? 1 : 0) + "</status><timestamp>" + c.timestamp
				+ "</timestamp><starttime>" + c.startTime + "</starttime><endtime>" + c.endTime
				+ "</endtime><sn>" + escape(c.sn) + "</sn><key>" + TokenService.md5(c.key)
				+ "</key></SaveDeviceToken>";
		return saveDeviceToken("POST /TokenService.asmx HTTP/1.1\r\nHost: " + tokenServer()
				+ "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.getBytes().length
				+ "\r\n\r\n" + body);
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- update ----

	/** Fills the update's description and returns 6 when the platform has a newer version than the app's. */
	public int checkUpdate(Object info) {
		if (newestVersion == null || version == null || compareVersions(newestVersion[0], version) <= 0)
			return 0;
		ReflectionHelpers.setField(info, "m_Ver", newestVersion[0]);
		ReflectionHelpers.setField(info, "m_FileName", newestVersion[1]);
		ReflectionHelpers.setField(info, "m_ReleaseNotes", newestVersion[2]);
		ReflectionHelpers.setField(info, "m_FileAddr", "http://" + servers.get("update") + "/update/" + newestVersion[1]);
		return 6;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0)
				return d;
		}
		return 0;
	}
}
