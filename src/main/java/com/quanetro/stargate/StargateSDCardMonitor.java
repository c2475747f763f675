/*
 * Turns storage-media broadcasts into two listener callbacks. Start() registers this receiver with
 * the given context for the mount, unmount, removal, share, bad-removal, eject and unmountable
 * actions, and Stop() unregisters it. mStarted makes a repeated call of either one do nothing.
 */
package com.quanetro.stargate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the media mount and unmount broadcasts between Start() and Stop() and passes them to
 * its listener: mounted to CardMounted, every other one to CardUnmounted.
 */
public class StargateSDCardMonitor extends BroadcastReceiver
{
	private Context mContext;
	private StargateSDCardListener mListener;
	/**
	 * True only between a registration and its matching unregistration, since unregisterReceiver
	 * on a receiver that isn't registered throws.
	 */
	private boolean mStarted = false;

	public StargateSDCardMonitor(Context context, StargateSDCardListener listener)
	{
		mContext = context;
		mListener = listener;
	}

	public void Start()
	{
		if (mStarted)
			return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		// Media broadcasts carry a file: URI for the volume, so without this data scheme the
		// filter would match none of them.
		filter.addDataScheme("file");
		mContext.registerReceiver(this, filter);
		mStarted = true;
	}

	public void Stop()
	{
		if (!mStarted)
			return;
		mContext.unregisterReceiver(this);
		mStarted = false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// A null listener is allowed; every broadcast is then dropped.
		if (action == null || mListener == null)
			return;
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
			mListener.CardMounted(action);
		else
			mListener.CardUnmounted(action);
	}
}
