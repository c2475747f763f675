/*
 * Queries the status provider once on a fresh app and once after first use is marked done,
 * checking the registered and set-up flags and the account name.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What other apps read from com.quanetro.stargate.status, before and after a finished first use. */
@RunWith(RobolectricTestRunner.class)
public class StatusProviderTest {
	/**
	 * The order here fixes the indexes 0, 1 and 2 read in status().
	 */
	private static final String[] COLUMNS = { RoadSyncStatusDefinitions.GET_IS_REGISTERED,
			RoadSyncStatusDefinitions.GET_IS_SET_UP, RoadSyncStatusDefinitions.GET_ACCOUNT_NAME };

	private Object[] status() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor c = cr.query(RoadSyncStatusDefinitions.RS_STATUS_URI, COLUMNS, null, null, null);
		// Only the first row is read.
		c.moveToFirst();
		Object[] row = { c.getInt(0), c.getInt(1), c.getString(2) };
		c.close();
		return row;
	}

	@Test
	public void reportsRegistrationSetUpAndAccountName() {
		Object[] fresh = status();
		// A fresh app reports 0 for both flags and no account name.
		assertEquals(0, fresh[0]);
		assertEquals(0, fresh[1]);
		assertNull(fresh[2]);
		RuntimeEnvironment.getApplication().getSharedPreferences("StargatePrefs", 0).edit()
				.putInt("common_first_use_state", Preferences.FIRST_USE_STATE_DONE)
				.putString("user_name_preference", "ann").commit();
		Object[] done = status();
		// Both flags turn to 1 once first use is done, and the name comes from
		// user_name_preference.
		assertEquals(1, done[0]);
		assertEquals(1, done[1]);
		assertEquals("ann", done[2]);
	}
}
