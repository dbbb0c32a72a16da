/*
 * Robolectric tests cover the About screen and the sound-quality help: the text each loads into
 * its WebView, the intents their buttons start, and when the player opens the help. page reads the
 * last data given to the screen's WebView, and started pops the next started activity and checks
 * that it targets the given screen with exactly the reorder-to-front flag. Waiting, the latest
 * dialog and the stored settings come from GEqualizerTest's helpers.
 */
package jp.taldatia.superloudtrial;

import static jp.taldatia.superloudtrial.GEqualizerTest.latest;
import static jp.taldatia.superloudtrial.GEqualizerTest.saved;
import static jp.taldatia.superloudtrial.GEqualizerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 37 (About) and 38 (sound-quality help). */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	static String page(Activity a) {
		// The WebView is the first child of the infoviewTop layout.
		WebView w = (WebView) ((LinearLayout) a.findViewById(R.id.infoviewTop)).getChildAt(0);
		// Gives an empty string until something is loaded, so contains checks simply fail until
		// then.
		return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** Asserts that a started SCREEN, brought to the front, and pops that request. */
	void started(Class<?> screen) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// The flags must equal FLAG_ACTIVITY_REORDER_TO_FRONT alone; any extra flag fails.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, i.getFlags());
	}

	@Test
	public void aboutPageListsTheEngineFormatsAndItsButtons() throws Exception {
		Activity a = AppHost.launch(new Intent(app, Information.class));
		// The formats line depends on the engine's answer, so it is polled for.
		waitFor(() -> page(a).contains("Playable formats: wav."));
		assertTrue(page(a).contains(app.getString(R.string.app_name)));

		a.findViewById(R.id.buy_now_btn).performClick();
		Intent buy = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("market", buy.getData().getScheme());
		assertFalse(a.isFinishing());

		// a tapped link on a device with no browser: nothing opens, the page stays
		shadowOf(app).checkActivities(true);
		WebView w = (WebView) ((LinearLayout) a.findViewById(R.id.infoviewTop)).getChildAt(0);
		// With activities checked and no browser registered, the client still claims the URL and
		// nothing is recorded as started.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, app.getString(R.string.web_page)));
		assertNull(shadowOf(app).getNextStartedActivity());

		a.findViewById(R.id.close_btn).performClick();
		started(SuperLoudTrial.class);
		assertTrue(a.isFinishing());
		AppHost.idle(50);

		Activity b = AppHost.launch(new Intent(app, Information.class));
		b.findViewById(R.id.quality_btn).performClick();
		// The quality button replaces About: the current screen becomes InfoQuality and the old
		// one is destroyed.
		waitFor(() -> AppHost.current() instanceof InfoQuality);
		assertTrue(b.isDestroyed());
		assertTrue(page(AppHost.current()).contains(app.getString(R.string.sound_quality_message_str)));
	}

	@Test
	public void qualityHelpCloseAndEqModeOpenThePlayerWithTheEqDialog() throws Exception {
		Activity q = AppHost.launch(new Intent(app, InfoQuality.class));
		q.findViewById(R.id.close_btn).performClick();
		started(SuperLoudTrial.class);
		assertTrue(q.isFinishing());
		AppHost.idle(50);

		// The help opens over the player; the player is still waiting for the service's answer.
		ActivityController<SuperLoudTrial> player = Robolectric.buildActivity(SuperLoudTrial.class).create();
		// Only created, not resumed, with the player also created just before it.
		q = Robolectric.buildActivity(InfoQuality.class).create().get();
		q.findViewById(R.id.eq_mode).performClick();
		started(SuperLoudTrial.class);
		assertTrue(q.isFinishing());
		// The dialog is shown from work posted to the main looper, so it is run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.menu_eq_mode_str), shadowOf(latest()).getTitle());
		player.destroy();
	}

	@Test
	public void qualityHelpShownOncePerVersionAfterTheServiceStarts() throws Exception {
		// (B) the service sends ACTION_MAIN_FIRST only when the engine's init answers OK: here the
		// player goes to activation and the help is neither shown nor marked as shown.
		AppHost.launch(new Intent(app, SuperLoudTrial.class));
		// Without the OK from init, the player moves on to activation, and the stored version
		// stays at its initial value.
		waitFor(() -> AppHost.current() instanceof activation);
		assertEquals("0.0.0", saved().getMainActivityVerStr());

		// The player acts on that broadcast: the help once per version.
		ActivityController<SuperLoudTrial> player = Robolectric.buildActivity(SuperLoudTrial.class).create();
		Intent first = new Intent("jp.taldatia.superloudtrial.ACTION_MAIN_FIRST");
		app.sendBroadcast(first);
		// Sent twice: the help must still open once, since the first receipt stores the current
		// version.
		app.sendBroadcast(first);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.ap_version), saved().getMainActivityVerStr());
		int shown = 0;
		// Drains every started activity and counts only those that target InfoQuality.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(InfoQuality.class.getName())) shown++;
		}
		assertEquals(1, shown);
		assertNull(shadowOf(app).getNextStartedActivity());
		player.destroy();
	}
}
