/*
 * Covers push from end to end. pushOn logs in with the remember box ticked, turns push on in
 * settings, and waits until the service's heartbeat reaches Servers.push under the account token.
 * phone.alarm then delivers alarms, which must show in the status-bar count, the provider's table
 * and the newest-first alarm list. Other tests feed raw packets to check which are acknowledged
 * and stored, and open alarms from the list, the login screen and a closed app. They also check
 * the dialog shown while watching, refusals for devices the account lacks, and the crash log
 * MyCrashHandler leaves.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.huamai110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import stubs.Phone;
import stubs.PhoneRunner;
import stubs.PushServer;
import stubs.Servers;

/** The push service, the alarm list, an alarm while watching, a crash. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {

	private final Phone phone = new Phone();
	private String token;

	/** Logs in with the save box ticked, turns push on in the settings and waits for the service's first heartbeat. */
	private void pushOn(String user, String password) {
		phone.start(true);
		phone.click("bSave");
		login(user, password);
		phone.menu("menu_settings");
		// Row 1 is the push switch; saving starts the push service.
		phone.row(1);
		phone.click("id_save_setting");
		phone.act("back");
		// The token is kept so later packets can be addressed to this phone.
		token = DataManager.getInstance().mToken;
		// Up to 100 waits of 100 ms, which makes ten seconds.
		for (int i = 0; i < 100 && !Servers.push.heartbeats.containsKey(token); i++)
			phone.waitMs(100);
		assertTrue(Servers.push.heartbeats.containsKey(token));
	}

	private void login(String user, String password) {
		phone.type("EditText_UserName", user);
		phone.type("EditText_PassWord", password);
		phone.click("Button_Login");
	}

	/** A tap on the notification, on the newest alarm in the list, then on its OK. */
	private void openNewestAlarm() {
		phone.notification();
		phone.row(0);
		phone.act("positive");
	}

	private boolean shows(String text) {
		return phone.screen().contains(text);
	}

	private int stored() {
		Cursor c = phone.app.getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The push service's worker thread while it runs, else null. */
	private static Thread worker() {
		// The thread is found by the name the service gives it, so null means it has ended.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BackgroundSercie")).findAny().orElse(null);
	}

	private int acks(int seq) {
		return Servers.push.acks.getOrDefault(seq, 0);
	}

	/** Sends a packet as the push server, then lets the app take it: an acknowledgement, or a second. */
	private void send(int seq, byte[] packet) {
		// The count is read first so that a second packet with the same seq can be told apart.
		int before = acks(seq);
		Servers.push.sendTo(token, packet);
		// Up to 20 waits of 50 ms for the ack count to rise; a packet that is never acknowledged
		// uses up the whole second.
		for (int i = 0; i < 20 && acks(seq) == before; i++)
			phone.waitMs(50);
	}

	@Test
	public void theServiceTakesAlarmsOnceAndStopsOnClose() {
		pushOn("admin", "123456");
		AlarmManager am = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
		// The service is scheduled to repeat every 30000 ms.
		assertEquals(30000, shadowOf(am).peekNextScheduledAlarm().interval);
		phone.alarm("IPC000101", "0", "前门有人移动");
		assertTrue(shows("共 1 条报警消息"));
		phone.alarm("IPC000301", "0", "仓库门被打开");
		assertTrue(shows("共 2 条报警消息"));
		Cursor c = phone.app.getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, null, null, null, "_id");
		c.moveToFirst();
		assertEquals("前门有人移动", c.getString(c.getColumnIndex("message")));
		// time is stored as today's local date plus hh:mm:ss.
		assertTrue(c.getString(c.getColumnIndex("time")).matches(LocalDate.now() + " \\d\\d:\\d\\d:\\d\\d"));
		c.close();

		// close_ps must cancel the repeating alarm, remove the notification and let the worker
		// thread end within a second.
		phone.broadcast(new Intent("com.hm.ipcamera.close_ps"));
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		assertFalse(shows("status bar:"));
		for (int i = 0; i < 20 && worker() != null; i++)
			phone.waitMs(50);
		assertNull(worker());
	}

	@Test
	public void packetsForAnotherTokenOrWithABadLengthOrRepeatedAreNotStored() {
		pushOn("admin", "123456");
		String json = "{\"aps\":{\"alert\":\"x\"},\"sn\":\"IPC000101\",\"channel\":\"0\"}";
		String other = "0123456789abcdef0123456789abcdef";
		// A packet for another token is neither acknowledged nor stored.
		send(901, PushServer.alarmPacket(901, other, json, json.length()));
		assertEquals(0, acks(901));
		// A declared length one more than the JSON is acknowledged but not stored.
		send(902, PushServer.alarmPacket(902, token, json, json.length() + 1));
		assertEquals(1, acks(902));
		assertEquals(0, stored());
		// The same seq sent twice is acknowledged both times but stored once.
		send(903, PushServer.alarmPacket(903, token, json, json.length()));
		send(903, PushServer.alarmPacket(903, token, json, json.length()));
		assertEquals(2, acks(903));
		assertEquals(1, stored());
	}

	@Test
	public void theListIsNewestFirstAndIgnoreAllEmptiesIt() {
		pushOn("admin", "123456");
		phone.alarm("IPC000101", "0", "第一条");
		phone.alarm("IPC000301", "0", "第二条");
		phone.notification();
		String screen = phone.screen();
		assertTrue(screen, screen.indexOf("id_tv_msg: 第二条") < screen.indexOf("id_tv_msg: 第一条"));
		phone.click("btn_ignore_all");
		// positive confirms ignore-all, which empties the list, the table and the notification
		// count.
		phone.act("positive");
		assertFalse(shows("id_tv_msg:"));
		assertEquals(0, stored());
		assertTrue(shows("共 0 条报警消息"));
	}

	@Test
	public void anAlarmOpensItsDeviceFromTheListTheLoginAndAClosedApp() {
		pushOn("admin", "123456");
		phone.alarm("IPC000101", "0", "前门有人移动");
		phone.alarm("DVS000201", "2", "主机通道3报警");
		phone.notification();
		// The newest alarm is at the top, stamped with today's date.
		assertTrue(shows("row 0:\n  id_tv_time: " + LocalDate.now()));
		phone.row(0);
		// Opening the DVS alarm for channel "2" shows ch3, because the stored channel counts from
		// 0 and the view counts from 1. The opened alarm is deleted, which leaves one.
		phone.act("positive");
		assertTrue(shows("ViewForPlay: [video: 监控主机 ch3"));
		assertEquals(1, stored());
		phone.notification();
		assertTrue(shows("id_tv_msg: 前门有人移动"));
		phone.act("back");

		phone.act("back");
		phone.act("back");
		assertTrue(shows("screen: CActivityMain"));
		// An alarm opened from the login screen still reaches its camera.
		phone.alarm("IPC000301", "0", "仓库门被打开");
		openNewestAlarm();
		assertTrue(shows("ViewForPlay: [video: 仓库门 ch1"));

		phone.act("back");
		phone.act("back");
		phone.click("Button_exit");
		phone.act("positive");
		phone.alarm("IPC000102", "0", "大厅东有人");
		// After exit, the one alarm left plus the new one make 2.
		assertTrue(shows("共 2 条报警消息"));
		openNewestAlarm();
		assertTrue(shows("ViewForPlay: [video: 大厅东 ch1"));
	}

	@Test
	public void anAlarmThatComesWhileTheDialogIsOpenLeavesTheTappedOneToOpen() {
		pushOn("admin", "123456");
		phone.alarm("IPC000101", "0", "前门有人移动");
		phone.alarm("IPC000301", "0", "仓库门被打开");
		phone.notification();
		phone.row(1);
		// An alarm that arrives while row 1's dialog is open must not change which alarm the OK
		// opens.
		phone.alarm("IPC000102", "0", "大厅东有人");
		phone.act("positive");
		assertTrue(shows("ViewForPlay: [video: 前门 ch1"));
		phone.notification();
		// Only the opened alarm is removed; the other stays in the list.
		assertTrue(shows("id_tv_msg: 仓库门被打开"));
		assertFalse(shows("id_tv_msg: 前门有人移动"));
	}

	@Test
	public void anUncaughtExceptionStopsTheAppAndLeavesACrashLog() throws Exception {
		pushOn("admin", "123456");
		// Channel "x" cannot be parsed as a number, so opening it throws from
		// CActiveMessage.connectDeviceByID and the crash handler writes its log.
		phone.alarm("IPC000101", "x", "报警");
		openNewestAlarm();
		assertTrue(phone.crash instanceof NumberFormatException);
		assertTrue(shows("the app has stopped: java.lang.NumberFormatException"));
		assertTrue(shows("status bar: "));
		// The crash log's SD-card path is picked out of the file listing with the handler's name
		// pattern.
		String log = phone.files().replaceAll("(?s).*sdcard: (ipcLog/ipc\\.crashlog-\\d{8}-\\d{6}\\.txt).*", "$1");
		String trace = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), log).toPath()));
		assertTrue(trace, trace.contains("NumberFormatException") && trace.contains("CActiveMessage.connectDeviceByID"));
	}

	@Test
	public void whileWatchingAnAlarmDialogSwitchesToItsDevice() {
		pushOn("admin", "123456");
		phone.alarm("IPC000301", "0", "仓库门被打开");
		phone.row(0);
		// The test starts watching a camera before the next alarm is opened.
		phone.row(1);
		assertTrue(shows("ViewForPlay: [video: 前门 ch1"));
		openNewestAlarm();
		assertTrue(shows("android:message: 仓库门被打开"));
		// negative switches the live view to the alarm's device.
		phone.act("negative");
		assertTrue(shows("ViewForPlay: [video: 仓库门 ch1"));

		// While watching, a new alarm shows its dialog at once and is not stored.
		phone.alarm("IPC000101", "0", "前门有人移动");
		assertTrue(shows("android:message: 前门有人移动"));
		assertEquals(0, stored());
		phone.act("negative");
		assertTrue(shows("ViewForPlay: [video: 前门 ch1"));
	}

	@Test
	public void anAlarmOfADeviceOrAChannelTheAccountLacksIsRefused() {
		pushOn("guest", "888888");
		// The guest does not have IPC000101, so not_found_sn is shown and the list stays.
		phone.alarm("IPC000101", "0", "前门有人移动");
		openNewestAlarm();
		assertEquals(phone.app.getString(R.string.not_found_sn), ShadowToast.getTextOfLatestToast());
		assertTrue(shows("screen: CListActivity"));

		// IPC000301 belongs to the guest but its channel "1" does not, so connecting fails with
		// code 4; neutral then leaves the list with no dialog.
		phone.alarm("IPC000301", "1", "仓库门报警");
		openNewestAlarm();
		assertTrue(shows("android:message: " + phone.app.getString(R.string.STR_DEVICE_CONNECT_ERROR) + " [Err:4]"));
		phone.act("neutral");
		String screen = phone.screen();
		assertTrue(screen, screen.startsWith("screen: CListActivity") && !screen.contains("dialog:"));
		phone.row(0);
		assertTrue(shows("title: 仓库门"));
	}
}
