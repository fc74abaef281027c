/*
 * Checks that launching plays the device's channel 0, that a missing network is reported right
 * away, and the type and length of the down animation.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.gooclient.mobileeyedoor.slinex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import view.ui.workspace.Animations;

public class StartTest extends DeviceCase {
	@Test
	public void startPlaysTheDeviceChannel() throws Exception {
		startPlaying();
		// the stand-in's channel 0 is blue
		int pixel = view.getBitmap().getPixel(5, 5);
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 60);
	}

	@Test
	public void noNetworkShowsInternetOff() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network nothing is expected to play, so start is used instead of
		// startPlaying and the notice is read right after launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertTrue(notice(R.string.IDS_InternetOff));
	}

	@Test
	public void downAnimationIsDelDown() {
		Animation down = new Animations().getDownAnimation(RuntimeEnvironment.getApplication());
		assertTrue(down instanceof TranslateAnimation);
		assertEquals(300, down.getDuration());
	}
}
