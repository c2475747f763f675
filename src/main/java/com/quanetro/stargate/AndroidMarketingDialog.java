/*
 * Purchase prompt with OK and Later buttons that reports the choice to an optional AppProtectionUI
 * listener. An unset title or message falls back to built-in strings. A custom message replaces
 * the two default lines with one line and drops the top padding.
 */
package com.quanetro.stargate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class AndroidMarketingDialog extends Dialog{

	AndroidMarketingDialog(Context context, AppProtectionUI.MarketingDialogDismissListener dismissListener)
	{
		super(context);
		mDismissListener = dismissListener;
	}
	
	AndroidMarketingDialog(Context context, String title, String message, AppProtectionUI.MarketingDialogDismissListener dismissListener)
	{
		super(context);
		mTitle = title;
		mMessage = message;
		mDismissListener = dismissListener;
	}


	String mTitle = "";
	String mMessage = "";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.app_protection_generic_marketing_dialog);
		// With the first constructor, the title and message keep their initial values, which
		// selects the default purchase title and the two default message lines.
		if (mTitle == "")
			setTitle(R.string.STR_PURCHASE);
		else
			setTitle(mTitle);


		
		TextView message = (TextView)findViewById(R.id.app_protection_marketing_dialog_message_id);
		TextView message2 = (TextView)findViewById(R.id.app_protection_marketing_dialog_message_2_id);
		if (mMessage == "")
		{
			message.setText(R.string.STR_PREMIUM_FEATURES_NOT_ACTIVATED);
			message2.setText(R.string.STR_MARKETING_DEFAULT_MESSAGE_2);
		}
		else
		{
			message.setVisibility(View.GONE);
			// The custom message goes into the second text view, which takes the first view's side
			// and bottom padding and gets zero top padding; the image loses its top padding too.
			message2.setPadding(message.getPaddingLeft(), 0, message.getPaddingRight(), message.getPaddingBottom());
			message2.setText(mMessage);
			View imageView = findViewById(R.id.app_protection_marketing_dialog_image_id);
			imageView.setPadding(imageView.getPaddingLeft(), 0, imageView.getPaddingRight(), imageView.getPaddingBottom());
		}
	
		Button ok = (Button)findViewById(R.id.app_protection_marketing_dialog_ok_button_id);
		// OK reports true; the dismiss() call also fires the dismiss listener below, so the
		// callback can then receive false as well.
		ok.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				AndroidMarketingDialog.this.dismiss();
				if (mDismissListener != null)
					mDismissListener.onDismiss(true);
			}
		});
		
		Button later = (Button)findViewById(R.id.app_protection_marketing_dialog_later_button_id);
		later.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				AndroidMarketingDialog.this.dismiss();
				if (mDismissListener != null)
					mDismissListener.onDismiss(false);
				
			}
		});
		
		// Fires on every dismissal, including back-button cancel and both buttons' dismiss calls,
		// and always reports false.
		this.setOnDismissListener( new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog)
			{
				if (mDismissListener != null)
					mDismissListener.onDismiss(false);
			}
		});
		
	}

	/**
	 * May be null; each use checks it first.
	 */
	AppProtectionUI.MarketingDialogDismissListener mDismissListener;
}
