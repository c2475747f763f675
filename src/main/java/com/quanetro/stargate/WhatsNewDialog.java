/*
 * Decides from a stored preference whether to show a yes/no dialog, shows it and reports the
 * user's answer to a listener. The "ShowWhatsNewDialog" value 2 always shows it, 1 shows it only
 * for build types 1 and 7, and any other value never does; show resets the value to 0, so the
 * dialog appears once.
 */
package com.quanetro.stargate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class WhatsNewDialog extends Dialog {

	public interface OnDismissListener {
		public void onDismiss(boolean isConfirmed);
	}

	/**
	 * Static, so each show call or constructor replaces the context and listener that the button
	 * callbacks read at click time.
	 */
	private static Context mContext;
	private static OnDismissListener mDismissListener;

	public static boolean shouldShowWhatsNewDialog(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("StargatePrefs", 0);
		// An unset preference counts as 1.
		int state = settings.getInt("ShowWhatsNewDialog", 1);
		boolean shouldShow = false;
		if (state == 2) // force
			shouldShow = true;
		else if (state == 1 && shouldShowWhatsNewOnFirstInstall(ctx)) // first
			shouldShow = true;
		return shouldShow;
	}

	public static boolean shouldShowWhatsNewOnFirstInstall(Context ctx) {
		boolean shouldShow = false;
		int buildType = Preferences.getBuildType(ctx);
		if (buildType == 1 || buildType == 7)
			shouldShow = true;
		return shouldShow;
	}

	public static void setShouldShowWhatsNewDialog(Context ctx, int state) {
		SharedPreferences settings = ctx.getSharedPreferences("StargatePrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ShowWhatsNewDialog", state);
		editor.commit();
	}

	public static Dialog show(Context ctx, OnDismissListener dismissListener) {
		mDismissListener = dismissListener;
		mContext = ctx;
		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setIcon(R.drawable.ic_dialog_info).setTitle(R.string.app_name)
				.setMessage(R.string.whats_new_notification_dlg_text)
				.setPositiveButton(R.string.simple_question_yes_button_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface thisDialog, int which) {
								// Yes opens the redirect before it tells the listener true; No and
								// cancel both report false.
								BrowserLaunch
										.DoWhatsNewRedirect(WhatsNewDialog.mContext);
								if (WhatsNewDialog.mDismissListener != null)
									WhatsNewDialog.mDismissListener
											.onDismiss(true);
							}
						})
				.setNegativeButton(R.string.simple_question_no_button_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface thisDialog, int which) {
								if (WhatsNewDialog.mDismissListener != null)
									WhatsNewDialog.mDismissListener
											.onDismiss(false);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (WhatsNewDialog.mDismissListener != null)
							WhatsNewDialog.mDismissListener.onDismiss(false);
					}
				}).create();
		dlg.show();
		// Written right after showing, so the dialog is not offered again unless the state is set
		// back to 1 or 2.
		setShouldShowWhatsNewDialog(ctx, 0);
		return dlg;
	}

    public WhatsNewDialog(Context context, OnDismissListener dismissListener) {
        super(context);
        mDismissListener = dismissListener;
    }
}
