/*
 * Runs the app's upgrade step from 2.0 to 3.0 and checks that the calendar and contacts folder ids
 * and sync keys held in preferences become folder rows of their default types.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StargateAppUpgradeTest {
	/** Upgrade from before 2.5: the stored calendar and contacts folders land in their own folder types. */
	@Test
	public void upgradeFrom2xFilesCalendarAndContactsFolders() {
		StargateApp app = (StargateApp) RuntimeEnvironment.getApplication();
		// The keys are written with the same spelling that the upgrade reads.
		app.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).edit()
				.putString("calendar_fodler_id", "cal-1").putString("calendar_fodler_sync_key", "cal-key")
				.putString("contacts_fodler_id", "cont-1").putString("contacts_fodler_sync_key", "cont-key").commit();
		app.upgrade(2.0f, 3.0f, 100, 300);
		ContentResolver cr = app.getContentResolver();
		// The stored values are looked up by folder type, not by any name.
		assertEquals("cal-1", Folders.getExchangeIdByType(cr, Folders.FOLDER_TYPE_DEFAULT_CAL));
		assertEquals("cal-key", Folders.getSyncKeyByType(cr, Folders.FOLDER_TYPE_DEFAULT_CAL));
		assertEquals("cont-1", Folders.getExchangeIdByType(cr, Folders.FOLDER_TYPE_DEFAULT_CONT));
	}
}
