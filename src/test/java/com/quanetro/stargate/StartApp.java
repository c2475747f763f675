package com.quanetro.stargate;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.quanetro.launcher.LauncherActivity;
import com.quanetro.stubs.contacts.ContactsProviderStandIn;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric plays the system. It creates StargateApp from the manifest,
 * registers the host's contacts provider (its stand-in), starts the manifest's launcher activity, follows the activity that one starts (as the system would),
 * saves the screen to target/start.png and prints the texts on it.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY + ";contacts");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // the device's free storage
		Activity shown = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null && next.getComponent() != null; ) {
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(c, next).setup().get();
		}
		View root = shown.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screen: " + shown.getClass().getName() + " (saved target/start.png)");
		print(root);
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
