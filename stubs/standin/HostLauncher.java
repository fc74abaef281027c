/*
 * launch reads each key with setting, which returns the first match, and turns the settings into
 * launch-intent extras, with numbers as ints and absent numbers left out. run advances the main
 * looper 10 ms of Robolectric time per step and sleeps 10 ms of real time, so device threads get
 * wall-clock time. main hands its arguments to the start test through a system property.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import view.ui.workspace.LiveVideoActivity;

/**
 * Stand-in for an Android device, which isn't had here: runs the app under Robolectric. It
 * launches the app through its package's launch intent with the device settings given as
 * key=value arguments (recordName, host, port, user, password, channel, lockDelay,
 * shutdownSession), runs the main looper for the given seconds, writes the screen to the png
 * file and prints the view's notice text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {
	public static void main(String[] args) {
		// the test runs in Robolectric's own class loader: a system property reaches it
		System.setProperty("standin.settings", String.join(" ", args));
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(HostLauncher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String setting(String key, String[] settings) {
		for (String s : settings) {
			if (s.startsWith(key + "="))
				return s.substring(key.length() + 1);
		}
		return null;
	}

	/** Starts the app as its launcher would, with these device settings. */
	public static LiveVideoActivity launch(String... settings) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (String key : new String[] { "recordName", "host", "user", "password" })
			intent.putExtra(key, setting(key, settings));
		for (String key : new String[] { "port", "channel", "lockDelay", "shutdownSession" }) {
			if (setting(key, settings) != null)
				intent.putExtra(key, Integer.parseInt(setting(key, settings)));
		}
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (LiveVideoActivity) Robolectric.buildActivity(start, intent).setup().get();
	}

	/** Runs the main looper, in step with the clock, until the condition holds or time runs out. */
	public static boolean run(BooleanSupplier until, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (until.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return until.getAsBoolean();
	}

	@Test
	public void start() throws Exception {
		String[] settings = System.getProperty("standin.settings").split(" ");
		LiveVideoActivity activity = launch(settings);
		run(() -> false, 1000L * Integer.parseInt(setting("seconds", settings)));
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream(setting("png", settings))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("notice: " + activity.getVideoView().getTextString());
	}
}
