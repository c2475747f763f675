package com.quanetro.stargate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class MessageZoomTmpTest {
	@Test public void z() {
		android.widget.ZoomControls z = new android.widget.ZoomControls(RuntimeEnvironment.getApplication());
		System.out.println("CHILDREN " + z.getChildCount());
	}
}
