/*
 * Static helpers that show the marketing dialog. For basic-edition installs, an OK press is handed
 * to BrowserLaunch's upsell along with the caller's redirect choice.
 */
package com.quanetro.stargate;

import android.content.Context;

public class AppProtectionUI {
	
	public interface MarketingDialogDismissListener {
		public void onDismiss(boolean redirect);
	}

	public static void showMarketingDialog(Context context, MarketingDialogDismissListener dismissListener) {
		showMarketingDialog(context, "", "", dismissListener);
	}
	
	public static void showMarketingDialog(Context context, String title, String message, MarketingDialogDismissListener dismissListener) {
		AndroidMarketingDialog marketingDialog = new AndroidMarketingDialog(context, title, message, dismissListener);
		marketingDialog.show();
	}

	/**
	 * Returns true exactly when the install is basic, which is also exactly when the dialog is
	 * shown.
	 */
	public static boolean showMarketingDialogIfBasicEdition (Context context, int basicRedirectChoice) {
		return showMarketingDialogIfBasicEdition(context, basicRedirectChoice, "", "");
	}
	
	public static boolean showMarketingDialogIfBasicEdition (Context context, int basicRedirectChoice, String title, String message) {
		boolean isBasic = StargateApp.isBasicEdition(context);
		if (isBasic) {
			// Only a true answer, from the OK button, redirects; Later and other dismissals do
			// nothing.
			showMarketingDialog(context, title, message, new MarketingDialogDismissListener(){
				public void onDismiss(boolean redirect) {
					if (redirect) {
						BrowserLaunch.DoBasicEditionUpsell(context, basicRedirectChoice);
					}
				}
			});
		}
		return isBasic;
	}
	
}
