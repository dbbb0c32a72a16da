package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: boots the host, opens the launcher screen and saves target/screens/start.png. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.setUp();
		Activity a = AppHost.launch();
		System.out.println("started " + a.getLocalClassName() + ", screen: " + AppHost.screenshot(a, "start"));
		assertTrue(a instanceof startInfo);
	}
}
