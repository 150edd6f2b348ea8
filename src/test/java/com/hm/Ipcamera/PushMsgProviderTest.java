/*
 * Uses the provider through the application's ContentResolver. The test registers an observer on
 * PUSH_MESSAGE_RUI, inserts three alarms and deletes one by sn. It then counts the change
 * notifications, checks the remaining rows in newest-first order, and deletes the rest with a null
 * selection.
 */
package com.hm.Ipcamera;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import com.hm.Ipcamera.Database.PushMsgProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The stored alarms behind the alarm list: newest first, deleted by where clause, observers told. */
@RunWith(RobolectricTestRunner.class)
public class PushMsgProviderTest {

	@Test
	public void keepsAlarmsAndTellsObservers() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		int[] changes = new int[1];
		// The int array lets the anonymous observer count changes; the main looper is idled below
		// before the count is read.
		resolver.registerContentObserver(PushMsgProvider.PUSH_MESSAGE_RUI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		for (String sn : new String[] { "SN1", "SN2", "SN3" }) {
			ContentValues cv = new ContentValues();
			cv.put("message", "alarm " + sn);
			cv.put("sn", sn);
			cv.put("channel", "0");
			cv.put("time", "2026-12-16 10:00:00");
			resolver.insert(PushMsgProvider.PUSH_MESSAGE_RUI, cv);
		}
		assertEquals(1, resolver.delete(PushMsgProvider.PUSH_MESSAGE_RUI, "sn=?", new String[] { "SN2" }));
		// Any notification still queued on the main looper is delivered before the count is
		// checked.
		ShadowLooper.idleMainLooper();
		// Three inserts and one delete make four notifications.
		assertEquals(4, changes[0]);
		// "_id DESC" puts the last insert, SN3, first, and the deleted SN2 is gone.
		Cursor c = resolver.query(PushMsgProvider.PUSH_MESSAGE_RUI, new String[] { "_id", "sn" }, null, null, "_id DESC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("SN3", c.getString(1));
		c.close();
		// A null selection removes the two remaining rows.
		assertEquals(2, resolver.delete(PushMsgProvider.PUSH_MESSAGE_RUI, null, null));
	}
}
