/*
 * Stand-in for the part of the Android host that Robolectric leaves out: the system's sync-status
 * service behind ContentResolver.addStatusChangeListener. On a device the content service keeps the
 * listeners and calls them when sync settings change; here this shadow keeps them and calls them when
 * ContentResolver.setSyncAutomatically changes a setting. Registered for every run in robolectric.properties.
 */
package com.quanetro.stubs.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ContentResolverHost extends ShadowContentResolver {
	private static final List<SyncStatusObserver> observers = new ArrayList<>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		synchronized (observers) {
			observers.add(callback);
		}
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		synchronized (observers) {
			observers.remove(handle);
		}
	}

	@Implementation
	protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
		ShadowContentResolver.setSyncAutomatically(account, authority, sync);
		List<SyncStatusObserver> now;
		synchronized (observers) {
			now = new ArrayList<>(observers);
		}
		for (SyncStatusObserver o : now)
			o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
	}

	@Resetter
	public static void reset() {
		synchronized (observers) {
			observers.clear();
		}
		ShadowContentResolver.reset();
	}
}
