package com.quanetro.stargate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class MessageZoomTmpTest {
	@Test public void z() {
		final android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).create().get();
		a.getLayoutInflater().setFactory(new android.view.LayoutInflater.Factory() {
			public android.view.View onCreateView(String n, android.content.Context c, android.util.AttributeSet at) { System.out.println("TAG " + n); return a.onCreateView(n, c, at); }
		});
		android.widget.ZoomControls z = new android.widget.ZoomControls(a);
		System.out.println("CHILDREN " + z.getChildCount() + " " + z.getChildAt(0) + " id " + z.getChildAt(0).getId());
	}
}
