/*
 * Opens the push settings from the list menu as admin and checks several things. It checks the
 * screen's defaults, and that a save reaches both the token platform, read from
 * Servers.token.accepted by the account token, and the local settings table. It checks that a
 * refused save or a cancel changes nothing, and that a save still pending when the screen closes
 * takes its wait dialog with it and finishes. It also covers the device chooser, the key check on
 * the token request, and the table's limit of five users. Manager.SettingManager holds the pending
 * config shared by the screen and these tests.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Database.DBHelper;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.huamai110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.Phone;
import stubs.PhoneRunner;
import stubs.Servers;

/** Push settings saved to the platform, and the device chooser. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

	private final Phone phone = new Phone();

	private void openSettings() {
		phone.start(true);
		phone.type("EditText_UserName", "admin");
		phone.type("EditText_PassWord", "123456");
		phone.click("Button_Login");
		phone.menu("menu_settings");
	}

	private boolean shows(String text) {
		return phone.screen().contains(text);
	}

	private static Manager.SettingManager settings() {
		return (Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER);
	}

	private Map<String, String> savedOnThePlatform() {
		return Servers.token.accepted.get(DataManager.getInstance().mToken);
	}

	@Test
	public void saveReachesThePlatformAndTheTableAndTheScreenShowsItAgain() {
		openSettings();
		// The defaults are push off, all devices, and the whole day from 00:00 to 23:59.
		assertTrue(shows("报警推送\n  android:summary: 开启后接收设备的报警消息\n  android:checkbox: [ ]"));
		assertTrue(shows("接收所有设备\n  android:checkbox: [x]"));
		assertTrue(shows("android:summary: " + phone.app.getString(R.string.recv_all_device)));
		assertTrue(shows("android:summary: 00:00") && shows("android:summary: 23:59"));
		// Row 7 shows the version dialog.
		phone.row(7);
		assertTrue(shows("android:message: " + phone.app.getString(R.string.app_version)));
		phone.act("positive");

		// Row 1 turns push on and row 2 unticks receive-all; rows 4 and 5 set the start and end
		// times.
		phone.row(1);
		phone.row(2);
		phone.row(4);
		phone.type("id_time_setting", "08:30");
		phone.act("positive");
		phone.row(5);
		phone.type("id_time_setting", "18:00");
		phone.act("positive");
		phone.click("id_save_setting");
		assertEquals("保存设置成功！", ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
		// Saving broadcasts open_ps to start the push service.
		assertTrue(sent.stream().anyMatch(i -> "com.hm.ipcamera.open_ps".equals(i.getAction())));
		Map<String, String> saved = savedOnThePlatform();
		assertEquals("admin", saved.get("username"));
		assertEquals("1", saved.get("status"));
		// forall is "0" because receive-all was unticked.
		assertEquals("0", saved.get("forall"));
		// starttime is sent with a date, so only its time part is checked.
		assertTrue(saved.get("starttime"), saved.get("starttime").endsWith("T08:30:00"));
		Manager.SettingManager.SettingConfig stored = settings().getCurrentSettingFromDateBase(phone.app);
		assertTrue(stored.isOpen);
		assertFalse(stored.isRecvAll);
		// %tR formats the time as HH:mm.
		assertEquals(String.format("%tR", stored.endTimeValue), "18:00");

		phone.act("back");
		phone.menu("menu_settings");
		assertTrue(shows("开启后接收设备的报警消息\n  android:checkbox: [x]"));
		assertTrue(shows("接收所有设备\n  android:checkbox: [ ]"));
		// 0/6 means none of the six devices is chosen.
		assertTrue(shows("android:summary: 0/6"));
		assertTrue(shows("android:summary: 08:30") && shows("android:summary: 18:00"));
	}

	@Test
	public void aRefusedSaveOrCancelLeavesEverythingAsItWas() {
		openSettings();
		phone.row(1);
		// With the pending user changed, the platform refuses the save, and nothing is stored
		// under either name.
		settings().getNewSettingConfig(false).userName = "nobody";
		phone.click("id_save_setting");
		assertEquals("保存设置失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(settings().getPushStateByName(phone.app, "admin"));
		assertFalse(settings().getPushStateByName(phone.app, "nobody"));
		// After cancel, the switch is shown off again.
		phone.click("id_cancle");
		assertTrue(shows("screen: CListActivity"));
		phone.menu("menu_settings");
		assertTrue(shows("开启后接收设备的报警消息\n  android:checkbox: [ ]"));
	}

	@Test
	public void leavingTheScreenWhileItSavesTakesTheWaitDialogWithIt() throws Exception {
		openSettings();
		phone.row(1);
		Activity screen = phone.topActivity();
		View save = phone.view("id_save_setting");
		// The token server's address comes as host:port.
		String[] service = JniManager.getInstance().GetTokenServer().split(":");
		// the token service, busy with another phone, answers the save only after that one
		try (Socket other = new Socket(service[0], Integer.parseInt(service[1]))) {
			// The click and the finish run in one main-thread step, so the screen is gone before
			// the save is answered, and the wait dialog must go with it.
			phone.run(() -> {
				save.performClick();
				screen.finish();
			});
			assertTrue(shows("screen: CListActivity"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// The save still completes after the other connection closes.
		for (int i = 0; i < 100 && !"保存设置成功！".equals(ShadowToast.getTextOfLatestToast()); i++)
			phone.waitMs(50);
		assertEquals("保存设置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(settings().getPushStateByName(phone.app, "admin"));
	}

	@Test
	public void theChooserTogglesSelectsAllInvertsAndKeepsTheChoice() {
		openSettings();
		// Row 2 unticks receive-all and row 3 opens the chooser, where row 4 is the device
		// IPC000301.
		phone.row(2);
		phone.row(3);
		assertTrue(shows("screen: DevicesTreeActivity"));
		assertFalse(shows("[choice]"));
		phone.row(4);
		assertTrue(shows("仓库门\n  #100: [choice]"));
		phone.act("back");
		assertTrue(shows("android:summary: 1/6"));
		phone.click("id_save_setting");
		// The platform gets the chosen device's SN.
		assertEquals("IPC000301", savedOnThePlatform().get("sn"));

		phone.act("back");
		phone.menu("menu_settings");
		phone.row(3);
		assertTrue(shows("仓库门\n  #100: [choice]"));
		phone.menu("item_choice_all");
		phone.act("back");
		assertTrue(shows("android:summary: 6/6"));
		phone.row(3);
		phone.row(0);
		// Select-all gives 6; unticking row 0 leaves 5, and inverting leaves only that one device:
		// 1/6.
		phone.menu("item_inverse");
		assertTrue(shows("前门\n  #100: [choice]"));
		phone.act("back");
		assertTrue(shows("android:summary: 1/6"));
		assertEquals("IPC000101", settings().getNewSettingConfig(false).sn);
	}

	@Test
	public void theTokenRequestIsAcceptedOnlyWithItsOwnKey() {
		openSettings();
		String request = settings().makeSaveTokenCmd(false);
		assertEquals(0, JniManager.getInstance().SaveDeviceToken(request));
		// The +5 skips the five characters of "<key>" to the key's first character, which is
		// flipped between '0' and '1'; the changed request must be refused.
		int at = request.indexOf("<key>") + 5;
		String changed = request.substring(0, at) + (request.charAt(at) == '0' ? '1' : '0') + request.substring(at + 1);
		assertNotEquals(0, JniManager.getInstance().SaveDeviceToken(changed));
	}

	@Test
	public void theSettingsTableKeepsTheNewestFiveUsers() {
		openSettings();
		// Six users are saved one second apart, so their save times differ. Newest first, the last
		// of the five kept is user2, which means user1 was dropped.
		for (int i = 1; i <= 6; i++) {
			settings().getNewSettingConfig(false).userName = "user" + i;
			settings().setNewSettingConfigToDatabase(phone.app);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		DBHelper db = DBHelper.getInstance(phone.app);
		db.open(true);
		Cursor c = db.queryAllBySaveTimeDESC("push_setting_table");
		assertEquals(5, c.getCount());
		c.moveToLast();
		assertEquals("user2", c.getString(c.getColumnIndex("username")));
		c.close();
		db.close();
	}
}
