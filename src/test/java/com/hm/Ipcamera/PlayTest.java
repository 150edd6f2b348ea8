/*
 * Exercises the live view, CPlayActivity with its PlayView, after logging in and tapping rows down
 * to a camera. A tap in the view's centre toggles a control popup, and taps near the edges drive
 * pan and tilt. The popup's buttons cover zoom, listen, talk, snapshot, arm and stream quality,
 * and the screen text shows their icons and the device's pan, tilt, zoom, arm and stream state.
 * Accounts with fewer rights get the no-permission toast. The last tests check that a phone call
 * and a failing link both end the live view.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;

import com.hm.huamai110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.Library;
import stubs.Phone;
import stubs.PhoneRunner;

/** The live view and its controls. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayTest {

	private final Phone phone = new Phone();

	/** Logs in and taps the given rows down to a camera; opens the control menu when asked. */
	private PlayView watch(boolean sdcard, String user, String password, boolean menu, int... rows) {
		phone.start(sdcard);
		phone.type("EditText_UserName", user);
		phone.type("EditText_PassWord", password);
		phone.click("Button_Login");
		for (int row : rows)
			phone.row(row);
		PlayView pv = (PlayView) phone.view("ViewForPlay");
		if (menu)
			tap(pv, 2, 2);
		return pv;
	}

	/** Lets time pass until the condition holds, five seconds at most. */
	private void await(BooleanSupplier condition) {
		// 100 steps of 50 ms make the five seconds; the last assert fails if the condition is
		// still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			phone.waitMs(50);
		assertTrue(condition.getAsBoolean());
	}

	/** A tap at (x, y) quarters of the view. */
	private void tap(PlayView pv, int x, int y) {
		// x and y count quarters, so 0 and 4 are the edges and 2 is the middle; on a 480-wide
		// view, x = 1 taps at 120.
		phone.tap("ViewForPlay", pv.getWidth() * x / 4f, pv.getHeight() * y / 4f);
	}

	private boolean shows(String text) {
		return phone.screen().contains(text);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String string(int id) {
		return phone.app.getString(id);
	}

	@Test
	public void framesFlowTheMenuTogglesAndBackLeavesToTheList() {
		PlayView pv = watch(true, "admin", "123456", false, 0, 1);
		// One 1 MiB buffer takes a whole frame.
		byte[] frame = new byte[1 << 20];
		await(() -> pv.GetVedio(frame) > 0);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the frames arrive as JPEGs.
		assertEquals((byte) 0xFF, frame[0]);
		assertEquals((byte) 0xD8, frame[1]);
		assertTrue(shows("ViewForPlay: [video: 前门 ch1"));
		assertFalse(shows("popup:"));
		tap(pv, 2, 2);
		String screen = phone.screen();
		assertTrue(screen, screen.contains("popup:\nduijiang") && screen.contains("zoomin:"));
		tap(pv, 2, 2);
		assertFalse(shows("popup:"));
		assertFalse(shows("zoomin:"));
		tap(pv, 2, 2);
		// With the popup open, the first back closes only the popup and the zoom buttons; the
		// second back leaves the live view.
		phone.act("back");
		assertFalse(shows("popup:"));
		assertFalse(shows("zoomin:"));
		phone.act("back");
		assertTrue(shows("screen: CListActivity"));
		phone.row(1);
		assertTrue(shows("screen: CPlayActivity"));
	}

	@Test
	public void tapsNearTheEdgesMoveTheCameraAndTheButtonsZoom() {
		PlayView pv = watch(true, "admin", "123456", false, 0, 1);
		// A top-edge tap and then a left-edge tap, one step each, give pan -1 and tilt 1.
		tap(pv, 2, 0);
		tap(pv, 0, 2);
		assertTrue(shows("pan -1 tilt 1 zoom 0"));
		// Two bottom taps take tilt from 1 to -1, and two right taps take pan from -1 to 1.
		tap(pv, 2, 4);
		tap(pv, 2, 4);
		tap(pv, 4, 2);
		tap(pv, 4, 2);
		assertTrue(shows("pan 1 tilt -1 zoom 0"));
		tap(pv, 2, 2);
		// Each zoomin adds 1 and each zoomout subtracts 1: 0 + 1 - 2 = -1.
		phone.click("zoomin");
		assertTrue(shows("zoom 1"));
		phone.click("zoomout");
		phone.click("zoomout");
		assertTrue(shows("zoom -1"));
	}

	@Test
	public void lowRightsGetTheNoPermissionToast() {
		PlayView pv = watch(true, "family", "666666", false, 0, 1);
		String noPermission = string(R.string.STR_NO_PERMISSION);
		// The family account may not move the camera, so the edge tap is refused and pan and tilt
		// stay at 0.
		tap(pv, 0, 2);
		assertEquals(noPermission, toast());
		assertTrue(shows("pan 0 tilt 0"));
		tap(pv, 2, 2);
		for (String id : new String[] { "zoomin", "zhuatu", "bufang" }) {
			// The toast is reset before each click, so every button has to raise its own toast.
			ShadowToast.reset();
			phone.click(id);
			assertEquals(id, noPermission, toast());
		}
		// Listening is still allowed for this account.
		phone.click("yinpin");
		assertTrue(shows("yinpin: [yinpin_on_selector]"));

		phone.restart();
		phone.type("EditText_UserName", "guest");
		phone.type("EditText_PassWord", "888888");
		phone.click("Button_Login");
		phone.row(0);
		phone.row(0);
		// The guest's camera lies two rows down and has no rights for listening or talk; a talk
		// press and release must leave the button unchanged.
		tap((PlayView) phone.view("ViewForPlay"), 2, 2);
		ShadowToast.reset();
		phone.click("yinpin");
		assertEquals(noPermission, toast());
		phone.longPress("duijiang");
		phone.release("duijiang");
		assertTrue(shows("duijiang: [duijiang_selector]"));
	}

	@Test
	public void listenTurnsOnAndOff() {
		watch(true, "admin", "123456", true, 0, 1);
		CPlayActivity play = (CPlayActivity) phone.topActivity();
		phone.click("yinpin");
		assertTrue(shows("yinpin: [yinpin_on_selector]"));
		// player is the listening thread while listening is on; turning it off sets the field to
		// null.
		assertTrue(play.player.isAlive());
		CMessageManager.GetInstance().PlayAudio(new byte[320]); // the library's other way to play
		phone.click("yinpin");
		assertTrue(shows("yinpin: [yinpin_selector]"));
		assertNull(play.player);
	}

	@Test
	public void talkWhileHeldWithListenPausedAndATapOnlyHints() throws Exception {
		watch(true, "admin", "123456", true, 0, 1);
		CPlayActivity play = (CPlayActivity) phone.topActivity();
		// A short tap on talk only shows the long-press hint.
		phone.tap("duijiang", 5, 5);
		assertEquals(string(R.string.STR_LONG_PRESS_TO_SPEAK), toast());
		// Listening is turned on first, so the checks below see talk pause it and the release
		// bring it back.
		phone.click("yinpin");
		phone.longPress("duijiang");
		assertTrue(shows("speakTip: [speaking]\nduijiang: [duijiang_on_selector]\nyinpin: [yinpin_selector]"));
		// talkFrames counts the audio the library received, which proves talk streamed before the
		// release.
		await(() -> Library.get().talkFrames > 0);
		CAudioRecord recorder = play.recorder;
		phone.release("duijiang");
		// Waits up to one second for the recorder thread to end after the release.
		recorder.join(1000);
		assertFalse(recorder.isAlive());
		assertTrue(shows("duijiang: [duijiang_selector]\nyinpin: [yinpin_on_selector]"));

		// the library's other way to talk leaves the microphone free when it stops
		CMessageManager.GetInstance().StartRecord();
		CMessageManager.GetInstance().StopRecord();
		// StopRecord has to release the AudioRecord, which leaves it in STATE_UNINITIALIZED.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, CMessageManager.m_in_rec.getState());
	}

	@Test
	public void talkChannelInUseGivesItsToast() {
		// Three row taps lead to a camera whose talk channel is already in use.
		watch(true, "admin", "123456", true, 0, 0, 0);
		phone.longPress("duijiang");
		assertEquals(string(R.string.STR_OTHER_USE), toast());
		phone.release("duijiang");
		assertTrue(shows("duijiang: [duijiang_selector]"));
	}

	@Test
	public void snapshotIsAJpegNamedAfterTheDeviceAndTheTime() throws Exception {
		PlayView pv = watch(true, "admin", "123456", true, 0, 1);
		// A frame must have arrived, so the snapshot has something to save.
		await(() -> pv.GetVedio(new byte[1 << 20]) > 0);
		phone.click("zhuatu");
		assertEquals(string(R.string.STR_CAMERA_SUCCESS), toast());
		File[] shots = new File(Environment.getExternalStorageDirectory(), string(R.string.app_name))
				.listFiles((d, name) -> name.matches("前门\\d{12}\\.jpg"));
		assertNotNull(shots);
		assertEquals(1, shots.length);
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void snapshotWithoutSdCardAsksForOne() {
		// false starts the app without an SD card.
		watch(false, "admin", "123456", true, 0, 1);
		phone.click("zhuatu");
		assertEquals(string(R.string.STR_CHECK_SDCARD_TO_CAMERA), toast());
	}

	@Test
	public void armAndDisarmFollowTheDevice() {
		watch(true, "admin", "123456", true, 0, 1);
		phone.click("bufang");
		assertEquals(string(R.string.STR_ARMOR_OK), toast());
		// After arming, the button shows the disarm icon and the device state line says armed;
		// disarming reverses both.
		assertTrue(shows("bufang: [chefang_selector]") && shows(" armed,"));
		phone.click("bufang");
		assertEquals(string(R.string.STR_DISARMOR_OK), toast());
		assertTrue(shows("bufang: [bufang_selector]") && shows(" disarmed,"));

		phone.act("back");
		// Two backs lead to the list, and rows 2 and 0 then reach a channel that does not support
		// arming.
		phone.act("back");
		phone.row(2);
		phone.row(0);
		tap((PlayView) phone.view("ViewForPlay"), 2, 2);
		phone.click("bufang");
		assertEquals(string(R.string.STR_NO_SUPPORT_ARMOR), toast());
	}

	@Test
	public void streamSwitchesBetweenHdAndSd() {
		watch(true, "admin", "123456", true, 0, 1);
		// The stream starts as SD, and the button shows the other choice.
		assertTrue(shows("gaoqing: [gaoqing_selector]") && shows(" SD pan"));
		phone.click("gaoqing");
		assertTrue(shows("gaoqing: [biaoqing_selector]") && shows(" HD pan"));
		phone.click("gaoqing");
		assertTrue(shows("gaoqing: [gaoqing_selector]") && shows(" SD pan"));
	}

	@Test
	public void aPhoneCallEndsTheLiveViewOnly() {
		watch(true, "admin", "123456", false, 0, 1);
		// An outgoing-call broadcast ends only the live view. A second broadcast while on the list
		// changes nothing, and phone.call does the same as the first.
		phone.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		assertTrue(shows("screen: CListActivity"));
		assertTrue(shows("title: 前门"));
		phone.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		assertTrue(shows("title: 前门"));
		phone.row(1);
		phone.call();
		assertTrue(shows("screen: CListActivity"));
	}

	@Test
	public void aFailingLinkShowsTheDialogThenLeaves() {
		watch(true, "guest", "888888", false, 0, 1);
		// The guest's link to this camera fails, so the network error dialog appears, and its OK
		// returns to the list.
		await(() -> shows(string(R.string.STR_NET_EXCEPTION)));
		phone.act("positive");
		assertTrue(shows("screen: CListActivity"));
	}
}
