/*
 * Starts the app on a Phone under PhoneRunner and checks the first screen, the device token, the
 * login form's check for empty fields, the remembered login, the exit dialog, and how the network
 * type affects startup and the live view. Tests use either start(boolean), or boot(boolean) and
 * later launch(), which lets a test change preferences or files before the main screen opens.
 * Assertions read phone.screen() as text with one "id: value" line per view, and also check the
 * latest toast, started activities, phone.exitStatus, and phone.outside for intents that leave the
 * app.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.huamai110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.Phone;
import stubs.PhoneRunner;

/** The start and the login screen: an empty field, the saved fields, exit and a network change. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test starts with a fresh
	 * Phone; one test replaces it partway through to start again.
	 */
	private Phone phone = new Phone();

	@Test
	public void startShowsLoginScreenAndWritesDeviceToken() throws Exception {
		// The true argument gives the phone an SD card; UpdateTest passes false for a phone
		// without one.
		phone.start(true);
		String screen = phone.screen();
		assertTrue(screen, screen.startsWith("screen: CActivityMain"));
		for (String id : new String[] { "EditText_UserName", "EditText_PassWord", "bSave", "Button_Login", "Button_exit" })
			assertTrue(id, screen.contains(id + ":"));
		String token = phone.app.getSharedPreferences("device_token", Context.MODE_PRIVATE).getString("token", null);
		// The token must be exactly 32 lowercase hex digits, with nothing before or after.
		assertTrue(token, token.matches("[0-9a-f]{32}"));
		// A second read must return the stored token, not a new one.
		assertEquals(token, Comm.getToken(phone.app));
		// the SD card keeps the same token for the next install
		File kept = new File(Environment.getExternalStorageDirectory(), "ipcLog/device-token");
		// The file holds the token bytes alone, with no trailing newline.
		assertEquals(token, new String(Files.readAllBytes(kept.toPath())));
		// with both copies lost, the device's own id gives the same token again
		phone.app.getSharedPreferences("device_token", Context.MODE_PRIVATE).edit().clear().commit();
		kept.delete();
		assertEquals(token, Comm.getToken(phone.app));
	}

	@Test
	public void tokenOnTheSdCardWinsOverNone() throws Exception {
		// The phone is booted but the app is not launched, so the cleared preferences leave the SD
		// card file as the only copy.
		phone.boot(true);
		phone.app.getSharedPreferences("device_token", Context.MODE_PRIVATE).edit().clear().commit();
		File dir = new File(Environment.getExternalStorageDirectory(), "ipcLog");
		// Files.write does not create parent folders, so this line relies on ipcLog already
		// existing after boot(true).
		Files.write(new File(dir, "device-token").toPath(), "0123456789abcdef0123456789abcdef".getBytes());
		// The SD card copy is adopted as it is and written back into the preferences.
		assertEquals("0123456789abcdef0123456789abcdef", Comm.getToken(phone.app));
		assertEquals("0123456789abcdef0123456789abcdef", phone.app
				.getSharedPreferences("device_token", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void loginWithAnEmptyFieldOnlyToasts() {
		phone.start(true);
		// The password stays empty, so only one field is filled.
		phone.type("EditText_UserName", "admin");
		phone.click("Button_Login");
		assertEquals(phone.app.getString(R.string.STR_LOGIN_INPUT), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.screen().startsWith("screen: CActivityMain"));
		// No activity was started, so the login never went past the check.
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}

	@Test
	public void savedUserShowsOnlyWhenSaveWasTicked() {
		phone.boot(true);
		saveLogin(true);
		phone.launch();
		String screen = phone.screen();
		// The saved six-character password is shown masked as six asterisks, and the tick box
		// shows as [x].
		assertTrue(screen, screen.contains("EditText_UserName: admin\nEditText_PassWord: ******\nbSave: [x]"));

		// A fresh phone is needed because the first one has already launched with the saved login.
		phone = new Phone();
		phone.boot(true);
		saveLogin(false);
		phone.launch();
		// With bSave false, the user name field stays empty even though "admin" is still stored.
		assertTrue(phone.screen().contains("EditText_UserName: \n"));
	}

	private void saveLogin(boolean save) {
		// The preferences file is named after the app_name string, and its keys must match the
		// ones the login screen reads.
		phone.app.getSharedPreferences(phone.app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString("user_name", "admin").putString("pass_word", "123456").putBoolean("bSave", save).commit();
	}

	@Test
	public void exitAsksThenEndsTheApp() {
		phone.start(true);
		phone.click("Button_exit");
		assertTrue(phone.screen().contains(phone.app.getString(R.string.STR_EXIT_ALERT)));
		// Declining leaves the app running (exitStatus stays null) and closes the dialog.
		phone.act("negative");
		assertNull(phone.exitStatus);
		assertFalse(phone.screen().contains("dialog:"));
		// The back key opens the same exit dialog as the button.
		phone.act("back");
		assertTrue(phone.screen().contains(phone.app.getString(R.string.STR_EXIT_ALERT)));
		phone.act("positive");
		assertEquals(Integer.valueOf(0), phone.exitStatus);
	}

	@Test
	public void startWithoutNetworkOffersTheSettings() {
		phone.start(true);
		// The network is cut before the restart, so the check runs while the app starts.
		phone.network("none");
		phone.restart();
		assertTrue(phone.screen().contains(phone.app.getString(R.string.net_tip)));
		phone.act("positive");
		// Accepting the tip hands the wireless settings action to the platform, outside the app.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, phone.outside.getAction());
	}

	@Test
	public void theNetworkChoosesTheLiveViewsStream() {
		phone.start(true);
		phone.network("wifi");
		phone.type("EditText_UserName", "admin");
		phone.type("EditText_PassWord", "123456");
		phone.click("Button_Login");
		// Two row taps lead from the list to the live view of channel 1 of the 前门 device.
		phone.row(0);
		phone.row(1);
		assertTrue(phone.screen().contains("video: 前门 ch1 HD"));
		phone.act("back");
		// Returning to the list and switching to mobile data before the same tap must open the
		// lower-quality stream, because the stream quality is chosen from the network when the
		// live view is connected.
		phone.network("mobile");
		phone.row(1);
		assertTrue(phone.screen().contains("video: 前门 ch1 SD"));
	}
}
