package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: start screen, player start-up, activation, expired screen, licence housekeeping; the binder calls behind the check. */
@RunWith(RobolectricTestRunner.class)
public class StartLicenceTest {
	static final String ACT = "jp.taldatia.superloudtrial.ACTION_";
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Taps buy_btn and checks the store page is asked for; the screen stays. */
	void buyOpensStore(Activity a) {
		a.findViewById(R.id.buy_btn).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=jp.taldatia.superloudaurora", i.getDataString());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertFalse(a.isFinishing());
	}

	File licence() {
		return new File(new actf().getActivDataFname(app));
	}

	int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ((ACT + action).equals(i.getAction())) n++;
		return n;
	}

	/** Idles until the service's start-up check has answered n times (bounded). */
	void awaitInit(int n) {
		for (int t = 0; t < 200 && broadcasts("MAIN_FINISHED") + broadcasts("SERVICE_EXPIRED") < n; t++) AppHost.idle(50);
		assertEquals(n, broadcasts("MAIN_FINISHED"));
		assertEquals(0, broadcasts("SERVICE_EXPIRED"));
	}

	/** Job 1: the launcher shows the info page; Buy asks for the store page; Start opens the player and closes. */
	@Test
	public void startScreen() throws Exception {
		Activity a = AppHost.launch();
		assertTrue(a instanceof startInfo);
		String p = InformationTest.page(a);
		assertTrue(p, p.contains("<B>SuperLoud Trial</B>") && p.contains("Version : <B>1.0.0</B>")
				&& p.contains(a.getString(R.string.menu_help_start_msg_str)));
		AppHost.screenshot(a, "t1_startInfo");
		buyOpensStore(a);
		a.findViewById(R.id.start_btn).performClick();
		assertEquals(SuperLoudTrial.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** Job 2: a fresh install: launcher, Start, player screen, the service's check answers BAD, activation; the player closes. */
	@Test
	public void freshInstallStartsIntoActivation() throws Exception {
		AppHost.launch().findViewById(R.id.start_btn).performClick();
		for (int t = 0; t < 300 && !(AppHost.current() instanceof activation); t++) AppHost.idle(50);
		Activity a = AppHost.current();
		assertTrue(a instanceof activation);
		AppHost.idle(300);
		assertEquals(1, AppHost.activities.size());
		Dialog wait = ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.activate_start_msg_str), shadowOf(wait).getTitle());
		assertFalse(wait.isShowing());
		assertEquals(1, broadcasts("MAIN_FINISHED"));
		assertEquals(0, broadcasts("SERVICE_EXPIRED") + broadcasts("SERVICE_STARTED") + broadcasts("MAIN_FIRST"));
		assertTrue(AppHost.services.isEmpty());
		assertFalse(licence().exists());
		AppHost.screenshot(a, "t1_activation");
	}

	/** Job 3: Get key asks the licence server, which refuses: its message shows, nothing is saved; Cancel closes. */
	@Test
	public void activationShowsRefusalAndCancelCloses() throws Exception {
		Activity a = AppHost.launch(new Intent(app, activation.class));
		assertTrue(InformationTest.page(a).contains(a.getString(R.string.info_getkey_str)));
		a.findViewById(R.id.getkey_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		for (int t = 0; t < 200 && ShadowToast.getTextOfLatestToast() == null; t++) AppHost.idle(50);
		assertEquals(a.getString(R.string.activate_error_userid_str), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		assertFalse(licence().exists());
		assertEquals(0, app.getSharedPreferences("SuperLoudTrial.t", Context.MODE_PRIVATE).getAll().size());
		assertTrue(AppHost.current() == a && !a.isFinishing());
		a.findViewById(R.id.cancel_btn).performClick();
		AppHost.idle(100);
		assertNull(AppHost.current());
	}

	/** Job 3, error path: a device without an id asks no server and says so. */
	@Test
	public void activationWithoutDeviceId() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		Activity a = AppHost.launch(new Intent(app, activation.class));
		a.findViewById(R.id.getkey_btn).performClick();
		AppHost.idle(100);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(a.getString(R.string.activate_error_devid_str), ShadowToast.getTextOfLatestToast());
	}

	/** Job 4: the expired screen's info page, Buy and Close (its start-up branch needs a saved licence: none is made). */
	@Test
	public void expiredScreen() throws Exception {
		Activity a = AppHost.launch(new Intent(app, expired.class));
		String p = InformationTest.page(a);
		assertTrue(p, p.contains(a.getString(R.string.menu_help_expired_msg_str)) && p.contains("Version : <B>1.0.0</B>"));
		AppHost.screenshot(a, "t1_expired");
		buyOpensStore(a);
		a.findViewById(R.id.close_btn).performClick();
		AppHost.idle(100);
		assertNull(AppHost.current());
	}

	/** Job 5: the service's start-up wipes .ext/.ext2 files in shared_prefs only when the app version changed. */
	@Test
	public void licenceFilesWipedOnVersionChange() throws Exception {
		File dir = licence().getParentFile();
		dir.mkdirs();
		File dummy = new File(dir, "x.ext"), keep = new File(dir, "x.txt");
		assertTrue(dummy.createNewFile() && keep.createNewFile());
		envWithGEQ env = new envWithGEQ(app, new Handler());
		env.setMainActivityVerStr(app.getString(R.string.ap_version));
		env.saveParameters();
		Intent si = new Intent(app, PlayerService.class);
		app.startService(si);
		awaitInit(1);
		assertTrue(dummy.exists());
		app.stopService(si);
		AppHost.idle(100);
		assertTrue(AppHost.services.isEmpty());
		env.setMainActivityVerStr("0.9.0");
		env.saveParameters();
		app.startService(si);
		awaitInit(2);
		assertFalse(dummy.exists());
		assertTrue(keep.exists());
	}

	/** Job 5: actc's clock-rollback penalty as the service keeps it: none forward, in full up to 86400, above it half the excess. */
	@Test
	public void rollbackPenalty() throws Exception {
		SharedPreferences t = app.getSharedPreferences("SuperLoudTrial.t", Context.MODE_PRIVATE);
		actc a = new actc(app);
		assertEquals(0, a.getActSa());
		long before = System.currentTimeMillis();
		a.secondActCheck();
		assertEquals(0, a.getActSa());
		assertTrue(t.getLong("actccd", 0) >= before);
		t.edit().putLong("actccd", System.currentTimeMillis() + 50000).commit();
		a.secondActCheck();
		long sa = a.getActSa();
		assertTrue("" + sa, sa > 45000 && sa <= 50000);
		t.edit().putLong("actccd", System.currentTimeMillis() + 86400 + 200000).commit();
		a.secondActCheck();
		long add = a.getActSa() - sa;
		assertTrue("" + add, add > 86400 + 97000 && add <= 86400 + 100000);
		assertTrue(t.getLong("actccd", 0) <= System.currentTimeMillis());
	}

	/** Issue 7: the binder calls the screens make behind the check: formats, volume, boost range, EQ parameters. */
	@Test
	public void binderCallsBehindTheCheck() throws Exception {
		final IPlayerService[] p = new IPlayerService[1];
		app.bindService(new Intent(app, PlayerService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) { p[0] = IPlayerService.Stub.asInterface(b); }
			public void onServiceDisconnected(ComponentName n) { }
		}, Context.BIND_AUTO_CREATE);
		awaitInit(1);
		assertFalse(p[0].getJiniStarted());
		audioForms f = new audioForms(p[0]);
		assertTrue(f.extUsable("01 Morning Sine.WAV"));
		assertFalse(f.extUsable("01 Morning Sine.mp3"));
		try {
			p[0].setVolume(0.6, 1.0);
			assertArrayEquals(new double[] { 0.6, 1.0 }, p[0].getVolume(), 0);
			double def = p[0].eqGetBoostDefault(), min = p[0].eqGetBoostAreaMin(), max = p[0].eqGetBoostAreaMax();
			assertTrue(min < def && def < max);
			assertEquals(max, geqBarCommand.getBoostValueFromGEQView(-12, p[0]), 1e-9);
			assertEquals(min, geqBarCommand.getBoostValueFromGEQView(12, p[0]), 1e-9);
			p[0].eqSetBoost(max);
			assertEquals(max, p[0].eqGetBoost(), 0);
			envWithGEQ env = new envWithGEQ(app, new Handler());
			assertEquals(env.getDivideCnt(), p[0].setEqualizerParam(env.getMinDecibel(), env.getMaxDecibel(),
					env.getDivideCnt(), env.getHzs(), env.getValues()));
			assertEquals(2, p[0].setEqualizerMode(2));
		} finally {
			p[0].setVolume(1.0, 1.0);
			p[0].eqSetBoost(p[0].eqGetBoostDefault());
			p[0].setEqualizerMode(new envWithGEQ(app, new Handler()).getEQmode());
		}
	}
}
