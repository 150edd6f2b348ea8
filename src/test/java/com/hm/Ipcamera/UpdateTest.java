/*
 * Checks the update offer made at startup, using platform data whose update line names version
 * 1.1.0. Before each test, stubs/platform.txt is copied to a temporary file with that line
 * replaced, and the platform.data property points the library at the copy; after each test the
 * property is cleared. The tests accept the offer and check the downloaded package and the install
 * intent, decline it and restart with the shipped data, or accept on a phone without an SD card.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Phone;
import stubs.PhoneRunner;
import stubs.UpdateServer;

/** A newer version offered at the start, downloaded and installed. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateTest {

	private final Phone phone = new Phone();

	/** The platform's data with version 1.1.0 the newest. */
	@Before
	public void newerVersion() throws Exception {
		File data = File.createTempFile("platform", ".txt");
		data.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get("stubs/platform.txt")), StandardCharsets.UTF_8);
		// With (?m), ^ and $ match at every line, so each line that starts with "update " becomes
		// version 1.1.0, package file ipcamera-1.1.0.apk and release notes 修复若干问题; if the shipped
		// file has no update line, nothing is replaced.
		Files.write(data.toPath(), text.replaceAll("(?m)^update .*$", "update 1.1.0 ipcamera-1.1.0.apk 修复若干问题")
				.getBytes(StandardCharsets.UTF_8));
		// Library.get reads this property only while no instance is cached, so it must be set
		// before the phone starts.
		System.setProperty("platform.data", data.getPath());
	}

	@After
	public void platformAsShipped() {
		System.clearProperty("platform.data");
	}

	@Test
	public void theNewerVersionIsDownloadedThenInstalled() throws Exception {
		phone.start(true);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("android:alertTitle: 发现新版本\nandroid:message: 修复若干问题"));
		phone.act("positive");
		// The test polls at most 100 times, every 50 ms (up to 5 s of waiting), and stops as soon
		// as the app exits after the download.
		for (int i = 0; i < 100 && phone.exitStatus == null; i++)
			phone.waitMs(50);
		assertEquals(Integer.valueOf(0), phone.exitStatus);
		File apk = new File(Environment.getExternalStorageDirectory(), "ipcLog/ipcamera_down.apk");
		// The saved package must match, byte for byte, what UpdateServer serves for 1.1.0.
		assertArrayEquals(UpdateServer.packageBytes("1.1.0"), Files.readAllBytes(apk.toPath()));
		assertEquals(Intent.ACTION_VIEW, phone.outside.getAction());
		assertEquals("file://" + apk.getPath(), phone.outside.getDataString());
		assertEquals("application/vnd.android.package-archive", phone.outside.getType());
	}

	@Test
	public void nextTimeOrNoNewerVersionLeavesTheLoginScreen() {
		phone.start(true);
		// Declining the offer (the negative button) must close the dialog without ending the app.
		phone.act("negative");
		assertFalse(phone.screen().contains("dialog:"));
		assertNull(phone.exitStatus);
		// With the property cleared, the library created after the restart reads the shipped data,
		// which the test expects to offer no newer version.
		platformAsShipped();
		phone.restart();
		assertTrue(phone.screen().startsWith("screen: CActivityMain"));
		assertFalse(phone.screen().contains("dialog:"));
	}

	@Test
	public void withoutSdCardTheDownloadFails() {
		// Started without an SD card, the app has nowhere to save the package, so accepting the
		// offer only shows a toast and the app keeps running.
		phone.start(false);
		phone.act("positive");
		assertEquals("下载失败，请检查sd卡！", ShadowToast.getTextOfLatestToast());
		assertNull(phone.exitStatus);
	}
}
