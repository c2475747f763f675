package com.quanetro.stargate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

/**
 * Told at start-up when this build replaced an installed build of another type: the user may
 * look for the right build (the build conflict redirect) or go on. The build type taken as
 * known is kept in "build_conflict_build_type": the first one seen, or the current one once the
 * user checks "don't show again".
 */
public class StargateBuildConflictDialog extends Dialog
{
	public interface OnDismissListener
	{
		public void onDismiss(boolean earlyDismiss);
	}

	private OnDismissListener mDismissListener;
	private boolean mDone = false;

	public static boolean shouldShowBuildConflictedDialog(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE);
		int buildType = Preferences.getBuildType(ctx);
		int seenBuildType = prefs.getInt("build_conflict_build_type", -1);
		if (seenBuildType == -1)
		{
			prefs.edit().putInt("build_conflict_build_type", buildType).commit();
			return false;
		}
		return seenBuildType != buildType;
	}

	public static Dialog show(Activity activity, OnDismissListener dismissListener)
	{
		StargateBuildConflictDialog dlg = new StargateBuildConflictDialog(activity, dismissListener);
		dlg.show();
		return dlg;
	}

	private StargateBuildConflictDialog(final Activity activity, OnDismissListener dismissListener)
	{
		super(activity);
		mDismissListener = dismissListener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.build_conflict_dialog);
		findViewById(R.id.build_conflict_dialog_check_for_updates_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(true);
				BrowserLaunch.DoBuildConflictRedirect(activity);
			}
		});
		findViewById(R.id.build_conflict_dialog_continue_anyway_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(false);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish(false);
			}
		});
	}

	/** Closes; with "don't show again" checked the current build becomes the known one. */
	private void finish(boolean earlyDismiss)
	{
		if (mDone)
			return;
		mDone = true;
		if (((CheckBox)findViewById(R.id.build_conflict_dont_show_again_check_id)).isChecked())
		{
			getContext().getSharedPreferences("StargatePrefs", Context.MODE_PRIVATE).edit()
					.putInt("build_conflict_build_type", Preferences.getBuildType(getContext())).commit();
		}
		dismiss();
		if (mDismissListener != null)
			mDismissListener.onDismiss(earlyDismiss);
	}
}
