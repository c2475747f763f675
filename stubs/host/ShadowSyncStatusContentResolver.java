package com.quanetro.stubs.host;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's sync-status listener registry (ContentService), which Robolectric lacks:
 * ContentResolver.addStatusChangeListener otherwise fails on a null service. Keeps the observers
 * with their masks, hands out a handle that removes them, and lets a test report a status change
 * to them. Applied to every test by src/test/resources/robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {
	private static final List<Object[]> sObservers = new ArrayList<Object[]>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		Object[] handle = new Object[] { mask, callback };
		sObservers.add(handle);
		return handle;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sObservers.remove(handle);
	}

	/** Tells the observers whose mask covers which that a sync status changed. */
	public static void statusChanged(int which) {
		for (Object[] o : new ArrayList<Object[]>(sObservers)) {
			if (((Integer) o[0] & which) != 0) {
				((SyncStatusObserver) o[1]).onStatusChanged(which);
			}
		}
	}

	@Resetter
	public static void reset() {
		sObservers.clear();
		ShadowContentResolver.reset();
	}
}
