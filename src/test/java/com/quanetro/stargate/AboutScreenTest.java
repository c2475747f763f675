/*
 * Opens the about screen on the trial build and checks the version text, the trial days left, and
 * that the buy link is visible.
 */
package com.quanetro.stargate;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
	@Test
	public void trialBuildShowsVersionTrialDaysLeftAndBuyLink() {
		AboutScreenActivity about = Robolectric.buildActivity(AboutScreenActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		assertEquals("3.0a (300)", ((TextView) about.findViewById(R.id.about_screen_version_id)).getText().toString());
		// The trial began at midnight on install day.
		assertEquals("Trial (days left: 14 days)",
				((TextView) about.findViewById(R.id.about_screen_reginumber_id)).getText().toString());
		// The buy link is visible on the trial build.
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_screen_buy_roadsync_link_id).getVisibility());
	}
}
