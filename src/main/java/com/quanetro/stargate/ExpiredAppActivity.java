/*
 * Shows one full-screen message chosen by the int extra reason_app_expired_extra, and closes
 * itself on any button press or as soon as it is paused. The reason picks the title, the body and
 * the second button. Reason 0 offers an update check, reason 1 a purchase, and reason 3 reports a
 * lack of storage with a single OK button. Any other value shows the wrong-IMEI message.
 */
package com.quanetro.stargate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ExpiredAppActivity extends Activity
{
	protected void onPause()
	{
		super.onPause();
		
		// Close the activity whenever it leaves the foreground
		finish();
	}
		
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
		this.setContentView(R.layout.expired_app_activity_layout);
		
		Button firstButton = (Button)findViewById(R.id.expired_app_button_1_id);
		Button secondButton = (Button)findViewById(R.id.expired_app_button_2_id);
		TextView bodyTextView = (TextView)findViewById(R.id.expired_app_body_id);
		
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry an extras bundle; a missing key reads as 0, which is the
		// expired-beta case.
		int reasonAppExpired = bundle.getInt("reason_app_expired_extra", 0);
		
		if(reasonAppExpired == 0)
		{
			// Expired beta
			this.setTitle(R.string.expired_beta_message_title);
			bodyTextView.setText(R.string.expired_beta_message);
			
			secondButton.setText(R.string.check_for_updates_button);
			secondButton.setOnClickListener(new View.OnClickListener() {
				public void onClick( View view ) {
					DoCheckForUpdates();
					finish();
				}
			});
		}
		else if(reasonAppExpired == 1)
		{
			// Expired demo
			this.setTitle(R.string.expired_demo_message_title);

			String bodyText = getString(R.string.first_use_welcome_screen_thanks) + "\n\n" +
						getString(R.string.expired_screen_info) + "\n\n" +
						getString(R.string.trial_expired_buy_now);
			bodyTextView.setText(bodyText);
			
			firstButton.setText(R.string.simple_question_later_button_label);
			
			secondButton.setText(R.string.simple_question_yes_button_label);
			secondButton.setOnClickListener(new View.OnClickListener() {
				public void onClick( View view ) {
					BrowserLaunch.DoBuy(ExpiredAppActivity.this);
					finish();
				}
			});
		}
		else if(reasonAppExpired == 3)
		{
			// Out of storage space
			this.setTitle(R.string.app_title);
			bodyTextView.setText(R.string.err_out_of_storage_space);
			
			firstButton.setText(R.string.generic_ok_button_label);
			
			// Only the first button remains, and it closes the screen.
			secondButton.setVisibility(View.GONE);
		}
		else
		{
			this.setTitle(R.string.wrong_imei_title);
			bodyTextView.setText(R.string.wrong_imei_message);
			
			secondButton.setVisibility(View.GONE);
		}
		
		// This listener is set for every reason, so the first button always just closes the
		// activity; for reason 0 and the fallback case it keeps the label from the layout.
		firstButton.setOnClickListener(new View.OnClickListener() {
			public void onClick( View view ) {
				finish();
			}
		});
		
    }
    
    
	private void DoCheckForUpdates()
	{
		BrowserLaunch.DoCheckForUpdates(this);
	}
}
