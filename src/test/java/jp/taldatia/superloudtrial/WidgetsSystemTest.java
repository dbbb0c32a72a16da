package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 39-45: the lock-screen player, the three home widgets and their buttons, media buttons and
 * headset, phone calls, end of track / idle shutdown and the status-bar notification. The service's
 * init answers BAD here, so the (B) jobs are followed up to the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsSystemTest {
	static final String P = "jp.taldatia.superloudtrial.";
	Application app;
	ShadowAppWidgetManager awm;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		awm = shadowOf(AppWidgetManager.getInstance(app));
		resetWidgetStatics();
	}

	/** The widget classes keep their state in statics, which live on from test to test in one JVM. */
	@After
	public void resetWidgetStatics() {
		apWservice.deleteStaticDatas();
		ReflectionHelpers.setStaticField(apWservice.class, "id", -1);
		ReflectionHelpers.setStaticField(apWservice.class, "nowPlaying", false);
		ReflectionHelpers.setStaticField(mainWidget45.class, "cmd", null);
		ReflectionHelpers.setStaticField(mainWidget45.class, "isConnected_", false);
		ReflectionHelpers.setStaticField(mainWidget45.class, "nowPlaying", false);
		ReflectionHelpers.setStaticField(mainWidget45.class, "id", -1);
		ReflectionHelpers.setStaticField(mainWidget45.class, "isExpired", false);
		ReflectionHelpers.setStaticField(mainWidget45.class, "lastSIDplayMS", 0L);
		ReflectionHelpers.setStaticField(mainWidget45.class, "mLastClickTime", 0L);
	}

	static void waitFor(BooleanSupplier c) {
		for (int i = 0; i < 150 && !c.getAsBoolean(); i++) AppHost.idle(100);
		assertTrue(c.getAsBoolean());
	}

	int sent(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
		return n;
	}

	int opened(Class<?> c) {
		int n = 0;
		for (ActivityController<? extends Activity> a : AppHost.activities) if (c.isInstance(a.get())) n++;
		return n;
	}

	View view(int widget, int id) {
		return awm.getViewFor(widget).findViewById(id);
	}

	String text(int widget, int id) {
		return ((TextView) view(widget, id)).getText().toString();
	}

	static Bitmap bitmap(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	boolean shows(View v, int drawable) {
		return bitmap(v).sameAs(((BitmapDrawable) app.getDrawable(drawable)).getBitmap());
	}

	void sid(int id, boolean playing) {
		app.sendBroadcast(new Intent(P + "ACTION_SERVICE_CHANGED_SID").putExtra(P + "ACTION_SERVICE_CHANGED_SID_ID", id)
				.putExtra(P + "ACTION_SERVICE_CHANGED_SID_PLAYING", playing));
	}

	/** Job 40: each widget placed is drawn with the last song; the service's song change redraws them all. */
	@Test
	public void widgetsShowTheLastSong() {
		app.getSharedPreferences("SuperLoudTrial", 0).edit().putInt("lastSongID", 2).commit();
		int w45 = awm.createWidget(mainWidget45.class, R.layout.mainwidget45);
		int w42a = awm.createWidget(mainWidget42a.class, R.layout.mainwidget42a);
		int w42 = awm.createWidget(mainWidget42.class, R.layout.mainwidget42);
		AppHost.idle(300);
		assertEquals("Low Hum", text(w45, R.id.music_title_45));
		assertEquals("Alpha Tones", text(w45, R.id.music_artist_45));
		assertEquals("Low Hum", text(w42a, R.id.music_title_42));
		assertEquals("Alpha Tones", text(w42a, R.id.music_artist_42));
		assertEquals("Low Hum", text(w42, R.id.music_title_42));
		assertEquals("Alpha Tones", text(w42, R.id.music_artist_42));
		// the album's cover.png (96x96) filled to each art box; the default picture would be fitted (292x243, 92x77)
		Bitmap art45 = bitmap(view(w45, R.id.albumart_45));
		assertEquals(294, art45.getWidth());
		assertEquals(243, art45.getHeight());
		Bitmap art42a = bitmap(view(w42a, R.id.albumart_42a));
		assertEquals(92, art42a.getWidth());
		assertEquals(92, art42a.getHeight());
		assertTrue(shows(view(w45, R.id.play_button_45), R.drawable.widget_btn1_422));
		assertTrue(shows(view(w42, R.id.next_button_42), R.drawable.widget_btn2_422));
		assertTrue(shows(view(w42a, R.id.previous_button_42), R.drawable.widget_btn4_422));
		assertFalse(services().contains("apWservice"));

		// the service reports a new song playing (album without art): every kind is redrawn
		sid(4, true);
		AppHost.idle(300);
		for (int w : new int[] { w45, w42a, w42 }) assertEquals("Beta Waves", text(w, w == w45 ? R.id.music_artist_45 : R.id.music_artist_42));
		assertEquals("Two Voices", text(w42, R.id.music_title_42));
		assertEquals(292, bitmap(view(w45, R.id.albumart_45)).getWidth());
		assertEquals(77, bitmap(view(w42a, R.id.albumart_42a)).getHeight());
		assertTrue(shows(view(w42a, R.id.play_button_42), R.drawable.widget_btn3_422));
	}

	String services() {
		return AppHost.services.keySet().toString();
	}

	/**
	 * Job 41 (B): play on any widget goes once to mainWidget45, which starts PlayerService with the
	 * command pending; init answers BAD, the service reports MAIN_FINISHED and the widget opens
	 * activation instead of sending the command. Title and art open the start screen.
	 */
	@Test
	public void widgetButtonsStopAtLicenceCheck() {
		int w45 = awm.createWidget(mainWidget45.class, R.layout.mainwidget45);
		awm.createWidget(mainWidget42a.class, R.layout.mainwidget42a);
		int w42 = awm.createWidget(mainWidget42.class, R.layout.mainwidget42);
		AppHost.idle(300);
		view(w42, R.id.play_button_42).performClick();
		waitFor(() -> AppHost.current() instanceof activation);
		AppHost.idle(300);
		assertEquals(1, sent(P + "ACTION_SONG_PLAY"));
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().startsWith(P + "ACTION_SONG_")) assertEquals(mainWidget45.class.getName(), i.getComponent().getClassName());
		assertEquals(1, sent(P + "ACTION_MAIN_FINISHED"));
		assertEquals(1, opened(activation.class));
		assertEquals(0, sent(P + "ACTION_SERVICE_PLAY"));
		assertFalse(services().contains("PlayerService"));

		view(w45, R.id.albumart_45).performClick();
		waitFor(() -> AppHost.current() instanceof startInfo);
		assertEquals(0, sent(P + "ACTION_SERVICE_PLAY"));
	}

	void mediaButton(int action, int key, long time) {
		KeyEvent e = new KeyEvent(time, time, action, key, 0);
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e), null);
		// delivers the broadcast only: the service the receiver asks for is not created yet
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Job 42 (B): media buttons. Off as default player and not connected they pass on; on, the
	 * broadcast is taken, key-up of play starts the service with PLAY pending (a second press within
	 * 500 ms makes it NEXT), and the licence check ends at activation.
	 */
	@Test
	public void mediaButtonsStopAtLicenceCheck() {
		final int[] after = { 0 };
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		f.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { after[0]++; }
		}, f);
		app.getSharedPreferences("SuperLoudTrial", 0).edit().putBoolean("defaultPlayerForController", false).commit();
		long t = SystemClock.uptimeMillis() + 10000;
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, t);
		assertEquals(1, after[0]);
		assertNull(ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));

		app.getSharedPreferences("SuperLoudTrial", 0).edit().putBoolean("defaultPlayerForController", true).commit();
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, t + 1000);
		assertNull(ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, t + 1000);
		assertEquals(P + "ACTION_SERVICE_PLAY", ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, t + 1300);
		assertEquals(P + "ACTION_SERVICE_NEXT", ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, t + 1400);
		assertEquals(P + "ACTION_SERVICE_PREVIOUS", ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));
		assertEquals(1, after[0]);
		waitFor(() -> AppHost.current() instanceof activation);
		assertNull(ReflectionHelpers.getStaticField(mainWidget45.class, "cmd"));
		assertEquals(0, sent(P + "ACTION_SERVICE_PREVIOUS"));
	}

	/**
	 * Jobs 42-45 (B) at the service: with plug-in play, the lock screen and the notification on, init
	 * answers BAD; the service reports MAIN_FINISHED, registers none of its receivers (headset,
	 * noisy, screen-on, commands) nor the call listener, shows no notification and plays nothing.
	 * End of track and the 120-minute idle shutdown follow playback, which is not reached.
	 */
	@Test
	public void serviceStopsAtLicenceCheck() throws Exception {
		app.getSharedPreferences("SuperLoudTrial", 0).edit().putBoolean("useHeadsetPlugIn", true)
				.putBoolean("useLockScreen", true).putBoolean("useStatusBar", true).putInt("lastSongID", 1).commit();
		apWidget.StartPlayerService(app);
		waitFor(() -> sent(P + "ACTION_MAIN_FINISHED") == 1);
		PlayerService s = (PlayerService) AppHost.services.get(new ComponentName(app, PlayerService.class)).get();
		assertFalse(IPlayerService.Stub.asInterface(s.onBind(new Intent())).getJiniStarted());
		for (String a : new String[] { Intent.ACTION_HEADSET_PLUG, Intent.ACTION_SCREEN_ON,
				android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY, P + "ACTION_SERVICE_PLAY", P + "ACTION_SETTING_PARAM" })
			assertTrue(a, shadowOf(app).getReceiversForIntent(new Intent(a)).isEmpty());
		assertNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.idle(300);
		assertNull(AppHost.current());
		assertEquals(0, sent(P + "ACTION_SERVICE_CHANGED_SID"));
	}

	/**
	 * Job 39: the lock-screen player asks the service for the song, shows what it reports (title,
	 * artist, art; the art stays for a second song of the same album), sends prev/play-or-stop/next,
	 * and closes on tolock or ALL_FINISHED (what the idle shutdown sends).
	 */
	@Test
	public void lockScreenPlayer() throws Exception {
		Activity a = AppHost.launch(new Intent(app, ScreenLockEnabled.class));
		assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				a.getWindow().getAttributes().flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
		assertEquals(1, sent(P + "ACTION_SERVICE_CURSONG_INFO_REQUEST"));
		sid(1, true);
		AppHost.idle(200);
		assertEquals("Morning Sine", ((TextView) a.findViewById(R.id.music_title_45)).getText().toString());
		assertEquals("Alpha Tones", ((TextView) a.findViewById(R.id.music_artist_45)).getText().toString());
		Bitmap art = bitmap(a.findViewById(R.id.albumart_45));
		assertEquals(294, art.getWidth());
		assertEquals(243, art.getHeight());
		assertTrue(shows(a.findViewById(R.id.play_button_45), R.drawable.widget_btn3_422));
		app.sendBroadcast(new Intent(P + "ACTION_SERVICE_CURSONG_INFO_BC").putExtra(P + "ACTION_SERVICE_PARAM_SONG_ID", 2)
				.putExtra(P + "ACTION_SERVICE_PARAM_SONG_PLAYING", true));
		AppHost.idle(200);
		assertEquals("Low Hum", ((TextView) a.findViewById(R.id.music_title_45)).getText().toString());
		assertSame(art, bitmap(a.findViewById(R.id.albumart_45)));

		a.findViewById(R.id.play_button_45).performClick();
		a.findViewById(R.id.next_button_45).performClick();
		a.findViewById(R.id.previous_button_45).performClick();
		assertEquals(1, sent(P + "ACTION_SERVICE_STOP"));
		assertEquals(1, sent(P + "ACTION_SERVICE_NEXT"));
		assertEquals(1, sent(P + "ACTION_SERVICE_PREVIOUS"));
		sid(2, false);
		AppHost.idle(200);
		a.findViewById(R.id.play_button_45).performClick();
		assertEquals(1, sent(P + "ACTION_SERVICE_PLAY"));
		AppHost.screenshot(a, "lockscreen");

		a.findViewById(R.id.tolock).performClick();
		AppHost.idle(200);
		assertNull(AppHost.current());
		Activity b = AppHost.launch(new Intent(app, ScreenLockEnabled.class));
		app.sendBroadcast(new Intent(P + "ACTION_ALL_FINISHED"));
		AppHost.idle(200);
		assertTrue(b.isFinishing());
		assertNull(AppHost.current());
	}
}
