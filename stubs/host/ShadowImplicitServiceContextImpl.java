package com.quanetro.stubs.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the host's check on service intents: the system refuses an implicit intent (action
 * only) to bind or start a service only for apps that target API 21 or later, while Robolectric
 * refuses it always. This app targets API 8 and binds its sync engine by action, so the check is
 * made as the host makes it. The bound service still comes from Robolectric's registry
 * (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 * Applied to every test by src/test/resources/robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowImplicitServiceContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
