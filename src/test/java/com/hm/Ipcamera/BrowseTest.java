/*
 * Drives the login screen and the group, device and channel lists through Phone. Phone starts the
 * app, types, clicks, acts on rows and dialogs, and renders the current screen as text. Each test
 * asserts on that text, on toasts and on MyApp's static device count. Two accounts are used:
 * admin/123456, which sees six devices under two top groups, and guest/888888, which sees two
 * devices in one group.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hm.huamai110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;
import stubs.PhoneRunner;

/** Log in, remember, browse groups and devices, open a DVS's channels. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowseTest {

	private final Phone phone = new Phone();

	/**
	 * When save is set, the remember box is ticked before the login button, so the credentials are
	 * stored with this login.
	 */
	private void login(String user, String password, boolean save) {
		phone.type("EditText_UserName", user);
		phone.type("EditText_PassWord", password);
		if (save)
			phone.click("bSave");
		phone.click("Button_Login");
	}

	private String string(int id) {
		return phone.app.getString(id);
	}

	@Test
	public void wrongPasswordThenCancelThenRightPasswordReachesTheList() {
		phone.start(true);
		login("admin", "wrong", false);
		String screen = phone.screen();
		// The error dialog appends the code after its text; a wrong password is expected to give
		// code 2.
		assertTrue(screen, screen.contains(string(R.string.STR_USERORPASS_ERROR) + " [Err:2]"));
		// neutral dismisses the dialog, and the login screen must then show no dialog at all.
		phone.act("neutral");
		assertTrue(phone.screen().startsWith("screen: CActivityMain"));
		assertFalse(phone.screen().contains("dialog:"));
		login("admin", "123456", false);
		screen = phone.screen();
		assertTrue(screen, screen.startsWith("screen: CListActivity"));
		assertTrue(screen, screen.contains("title: 总部") && screen.contains("title: 仓库"));
		assertEquals(6, MyApp.device_number);
	}

	@Test
	public void theProgressDialogShowsATextForEveryCode() {
		phone.start(true);
		CMessageManager mm = CMessageManager.GetInstance();
		phone.run(() -> mm.setProcessMessage(104, true));
		// The progress dialog is opened once with code 104, then every code from 100 to 166 is
		// sent with detail 7. Each must give a non-empty message line ending in " [Err:7]", so no
		// code falls through to an empty text.
		for (int code = 100; code <= 166; code++) {
			int sent = code;
			phone.run(() -> mm.setProcessText(sent, 7));
			String screen = phone.screen();
			assertTrue(code + screen, screen.matches("(?s).*\nandroid:message: [^\n]+ \\[Err:7\\]\n.*"));
		}
	}

	@Test
	public void anotherAccountAfterLogoutSeesOnlyItsOwn() {
		phone.start(true);
		login("admin", "123456", false);
		// Back from the top list returns to the login screen, and a different account then logs in
		// on the same run.
		phone.act("back");
		assertTrue(phone.screen().startsWith("screen: CActivityMain"));
		login("guest", "888888", false);
		phone.act("row 0");
		String screen = phone.screen();
		// The guest's group must not show the admin's top group, and devices[0] must be the
		// guest's first device.
		assertTrue(screen, screen.contains("title: 仓库门") && !screen.contains("总部"));
		assertEquals(2, MyApp.device_number);
		assertEquals("IPC000301", MyApp.devices[0].mSn);
	}

	@Test
	public void theNextStartShowsTheSavedLoginOnlyWhenTicked() {
		phone.start(true);
		login("admin", "123456", true);
		// restart keeps the saved preferences, and the password is shown masked.
		phone.restart();
		assertTrue(phone.screen().contains("EditText_UserName: admin\nEditText_PassWord: ******\nbSave: [x]"));
		// Unticking the box and logging in again must clear the saved name for the next start.
		phone.click("bSave");
		phone.click("Button_Login");
		phone.restart();
		assertTrue(phone.screen().contains("EditText_UserName: \n"));
	}

	@Test
	public void browseGroupsDownAndUpToTheLogin() {
		phone.start(true);
		login("admin", "123456", false);
		phone.act("row 0");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("row 0:\n  ImageView_list: [folder]\n  title: 大厅"));
		// A device row shows its SN as info and its state as the online or offline string.
		assertTrue(screen, screen.contains("title: 前门\n  info: IPC000101\n  status: " + string(R.string.online)));
		assertTrue(screen, screen.contains("ImageView_list: [dvs]\n  title: 监控主机"));
		phone.act("row 0");
		screen = phone.screen();
		assertTrue(screen, screen.contains("title: 大厅西\n  info: \n  status: " + string(R.string.offline)));
		// Row 1 here must only show the tip toast and leave the list in place.
		phone.act("row 1");
		assertEquals(string(R.string.tip), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.screen().startsWith("screen: CListActivity"));
		phone.act("back");
		assertTrue(phone.screen().contains("title: 前门"));
		phone.act("back");
		assertTrue(phone.screen().contains("title: 仓库"));
		phone.act("back");
		assertTrue(phone.screen().startsWith("screen: CActivityMain"));
		// Backing out of the top list logs out, which brings the device count back to 0.
		assertEquals(0, MyApp.device_number);
	}

	@Test
	public void aDvsListsItsChannelsAndAChannelOpensTheLiveView() {
		phone.start(true);
		login("admin", "123456", false);
		phone.act("row 0");
		// Row 2 of the first group is the DVS, and its channels are listed as numbered rows: row 3
		// is channel 4.
		phone.act("row 2");
		String screen = phone.screen();
		assertTrue(screen, screen.startsWith("screen: CChnActivity"));
		assertTrue(screen, screen.contains("row 3:\n  ImageView_list: [device]\n  title: 监控主机 4"));
		phone.act("row 3");
		assertTrue(phone.screen().startsWith("screen: CPlayActivity"));
		phone.act("back");
		assertTrue(phone.screen().startsWith("screen: CChnActivity"));
		phone.act("back");
		assertTrue(phone.screen().contains("title: 监控主机"));
	}

	@Test
	public void theListsMenuHasSettingsAndExit() {
		phone.start(true);
		login("admin", "123456", false);
		phone.act("menukey");
		assertEquals("menu: menu_settings=" + string(R.string.setting) + " menu_exit=" + string(R.string.exit) + "\n",
				phone.menuItems());
		phone.menu("menu_exit");
		// menu_exit must end the app with exit status 0.
		assertEquals(Integer.valueOf(0), phone.exitStatus);
	}
}
