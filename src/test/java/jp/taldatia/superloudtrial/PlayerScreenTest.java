package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The player screen SuperLoudTrial (jobs 6-15). Its start-up check stays in force: the service's init
 * answers BAD and sends ACTION_MAIN_FINISHED, and the player then opens activation and closes. To act
 * on the screen before that verdict, most tests start the service first and let its check answer
 * before the player opens (as when the service is already running): the player then binds it, finds
 * getJiniStarted false and waits behind its start dialog, which is the state every launch is in
 * between start and verdict, for as long as the test needs (waitingPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	static final String P = "jp.taldatia.superloudtrial.", SONG = P + "ACTION_SERVICE_PARAM_SONG_";
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Closes what is left open, so no screen's waiting threads outlive the test. */
	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : AppHost.activities) c.get().finish();
		for (int i = 0; i < 100 && !AppHost.activities.isEmpty(); i++) AppHost.idle(20);
		for (ServiceController<?> s : AppHost.services.values()) s.destroy();
		AppHost.services.clear();
	}

	// ---- helpers

	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 400 && !c.call(); i++) AppHost.idle(50);
		assertTrue(what, c.call());
	}

	/** The last broadcast of this action the app sent, or null. */
	Intent sent(String action) {
		List<Intent> l = shadowOf(app).getBroadcastIntents();
		for (int i = l.size() - 1; i >= 0; i--) {
			if ((P + action).equals(l.get(i).getAction())) return l.get(i);
		}
		return null;
	}

	int count(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ((P + action).equals(i.getAction())) n++;
		return n;
	}

	SuperLoudTrial waitingPlayer() throws Exception {
		final int verdicts = count("ACTION_MAIN_FINISHED");
		AppHost.service(new ComponentName(app, PlayerService.class));
		waitFor("the service's check answered", () -> count("ACTION_MAIN_FINISHED") > verdicts);
		AppHost.idle(50);
		final SuperLoudTrial a = (SuperLoudTrial) AppHost.launch(new Intent(app, SuperLoudTrial.class));
		waitFor("player bound", () -> shadowOf(app).getBoundServiceConnections().contains(a));
		AppHost.idle(100);
		return a;
	}

	boolean playerServiceRuns() {
		return AppHost.services.containsKey(new ComponentName(app, PlayerService.class));
	}

	IPlayerService binder() {
		return (IPlayerService) AppHost.service(new ComponentName(app, PlayerService.class)).get().onBind(null);
	}

	envWithGEQ prefs() {
		envWithGEQ e = new envWithGEQ(app, null);
		e.getParameters();
		return e;
	}

	/** The n-th view (from 0, depth first) under root that p accepts, or null. */
	static View view(View root, Predicate<View> p, int[] n) {
		if (p.test(root) && n[0]-- == 0) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = view(((ViewGroup) root).getChildAt(i), p, n);
			if (v != null) return v;
		}
		return null;
	}

	static <T extends View> T child(View root, Class<T> c) {
		return c.cast(view(root, c::isInstance, new int[] {0}));
	}

	/** A view of the app's own (private) class simpleName. */
	static View named(View root, String simpleName) {
		return view(root, v -> v.getClass().getSimpleName().equals(simpleName), new int[] {0});
	}

	/** The first text view whose text starts with text. */
	static View find(Dialog d, String text) {
		return view(d.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text), new int[] {0});
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Taps the view id and returns the dialog it opens. */
	static AlertDialog open(Activity a, int id) {
		a.findViewById(id).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppHost.idle(50);
	}

	/** Opens a sub-dialog through its button (a touch, as the dialogs listen to) and checks one choice. */
	static void subChoice(View button, String choice) {
		touch(button, 1, 1);
		AlertDialog sub = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) find(sub, choice)).performClick();
		ok(sub);
	}

	/** The centre list: the last one in its frame (with the centre view on, onCreate adds two). */
	ListView songList(Activity a) {
		ViewGroup f = (ViewGroup) a.findViewById(R.id.playbacklistviewTop);
		return (ListView) f.getChildAt(f.getChildCount() - 1);
	}

	/** The rebuild other screens ask for (ACTION_RELOAD_SONG_LIST); returns the play order it saves. */
	int[] reload() throws Exception {
		songOrder.dataFile("playorder").delete();
		app.sendBroadcast(new Intent(P + "ACTION_RELOAD_SONG_LIST"));
		waitFor("play order saved", () -> playOrder() != null);
		AppHost.idle(100);
		return playOrder();
	}

	void centreViewOn() {
		envWithGEQ e = prefs();
		e.setUseCenterView(true);
		e.saveParameters();
	}

	int[] playOrder() {
		songOrder so = new songOrder();
		return so.loadOrderForCurrent() ? so.getOrder() : null;
	}

	String str(int id) {
		return app.getString(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int settingId() {
		return sent("ACTION_SETTING_PARAM").getIntExtra(P + "ACTION_SETTING_PARAM_ID", -1);
	}

	static int icon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.cont_play)).getDrawable()).getCreatedFromResId();
	}

	// ---- tests

	/** Jobs 6, 7, 8, 12 (B): started from the launcher's way in, the player waits for the check, builds no list and closes to activation. */
	@Test
	public void playerStopsAtTheCheckBeforeAnythingIsBuilt() throws Exception {
		Activity a = AppHost.launch(new Intent(app, SuperLoudTrial.class));
		waitFor("activation opened", () -> AppHost.current() instanceof activation);
		assertTrue(a.isFinishing());
		assertNull("no play order saved", playOrder());
		assertNull("no list", songList(a).getAdapter());
		assertEquals("no analyzer", 0, ((ViewGroup) a.findViewById(R.id.analyzerTop)).getChildCount());
		assertNull(sent("ACTION_SERVICE_STARTED"));
	}

	/** Job 6: the list waits for the check; a rebuild reads MediaStore, keeps playable files, saves the current play order; the sort order from the menu reorders it. */
	@Test
	public void playListIsBuiltFromMediaStoreInTheSavedSortOrder() throws Exception {
		File mp3 = new File(Environment.getExternalStorageDirectory(), "Music/Beta Waves/Square Days/03 Not Wav.mp3");
		new FileOutputStream(mp3).close();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		AppHost.idle(50);
		centreViewOn();
		final SuperLoudTrial a = waitingPlayer();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertNull("the start path waits on getJiniStarted", songList(a).getAdapter());
		assertFalse(binder().getJiniStarted());

		assertArrayEquals("artist, album, track; mp3 left out", new int[] {1, 2, 3, 4, 5}, reload());
		assertEquals(5, songList(a).getAdapter().getCount());
		assertEquals("Playlist 1", text(a, R.id.playbacklist_btn));

		songOrder.dataFile("playorder").delete();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(str(R.string.menu_list_order_str), menu.findItem(R.id.sort_btn).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(R.id.sort_btn));
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.menu_playback_sort_str), shadowOf(sort).getTitle().toString());
		subChoice(named(sort.getWindow().getDecorView(), "EQButton"), str(R.string.pv_sort_by_title_str));
		ok(sort);
		waitFor("sorted order saved", () -> playOrder() != null);
		assertArrayEquals(new int[] {1, 2, 3, 1, 4}, new changedPBorder(0).sortOrder);
		assertArrayEquals("by title", new int[] {3, 2, 1, 5, 4}, playOrder());
	}

	/** Job 6 rules: the current saved list keeps only its songs; a saved list none of whose songs is left shows all songs. */
	@Test
	public void playListFollowsTheCurrentSavedList() throws Exception {
		songOrder so = new songOrder();
		so.setListName("Mine");
		so.setSongOrder(new changedPBorder(0).sortOrder);
		so.setOrder(new int[] {4, 2});
		assertTrue(so.saveOrder(app, null, so.getCurrentOrderNum()));
		SuperLoudTrial a = waitingPlayer();
		assertArrayEquals(new int[] {2, 4}, reload());
		assertEquals("Mine", text(a, R.id.playbacklist_btn));

		so.setOrder(new int[] {99});
		so.saveOrder(app, null, 0);
		assertArrayEquals("none left: all songs", new int[] {1, 2, 3, 4, 5}, reload());
	}

	/** Job 7 (B): play, next, prev and the seek bar send the service's commands with the song; behind the check no receiver takes them and nothing plays. */
	@Test
	public void transportSendsCommandsThatStopAtTheCheck() throws Exception {
		envWithGEQ e = prefs();
		e.setSongID(2);
		e.saveParameters();
		SuperLoudTrial a = waitingPlayer();
		ImageView play = (ImageView) a.findViewById(R.id.cont_play);
		play.performClick();
		Intent i = sent("ACTION_SERVICE_PLAY");
		assertTrue(i.getBooleanExtra(P + "ACTION_SERVICE_PARAM_USE", false));
		assertEquals(2, i.getIntExtra(SONG + "ID", -1));
		assertEquals(0, i.getIntExtra(SONG + "TIMEPOS", -1));
		assertEquals(2, prefs().getSongID());
		a.findViewById(R.id.cont_next).performClick();
		a.findViewById(R.id.cont_prev).performClick();
		assertNotNull(sent("ACTION_SERVICE_NEXT"));
		assertNotNull(sent("ACTION_SERVICE_PREVIOUS"));

		SeekBar bar = (SeekBar) a.findViewById(R.id.time_bar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onStopTrackingTouch(bar);
		assertNull("released where it started: no seek", sent("ACTION_SERVICE_RESET_POS"));
		Intent bc = new Intent(P + "ACTION_SERVICE_CURSONG_INFO_BC").putExtra(SONG + "ID", 2).putExtra(SONG + "DURATION", 60000).putExtra(SONG + "USE_TIME", true);
		app.sendBroadcast(bc);
		AppHost.idle(100);
		l.onStartTrackingTouch(bar);
		bar.setProgress(30000);
		app.sendBroadcast(bc.putExtra(SONG + "TIMEPOS", 5000));
		AppHost.idle(100);
		assertEquals("the service's time does not move the bar while it is dragged", 30000, bar.getProgress());
		l.onStopTrackingTouch(bar);
		i = sent("ACTION_SERVICE_RESET_POS");
		assertEquals(2, i.getIntExtra(SONG + "ID", -1));
		assertEquals(30000, i.getIntExtra(SONG + "TIMEPOS", -1));
		assertEquals(Row.getTimeStringWithoutSpace(30), text(a, R.id.time_now));

		for (String c : new String[] {"PLAY", "NEXT", "PREVIOUS", "RESET_POS"}) {
			for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(P + "ACTION_SERVICE_" + c))) {
				assertFalse("the service takes no command behind the check", r.getClass().getName().startsWith(PlayerService.class.getName()));
			}
		}
		AppHost.idle(300);
		assertFalse(binder().nowPlayingSong());
		assertEquals(R.drawable.cont_play2, icon(a));
	}

	/** Job 8 (B): the player asks the service for the song; none answers behind the check; the service's answer shows title, artist, album, times, art. */
	@Test
	public void nowPlayingShowsTheServicesSong() throws Exception {
		SuperLoudTrial a = waitingPlayer();
		assertNotNull(sent("ACTION_SERVICE_CURSONG_INFO_REQUEST"));
		TextView title = (TextView) a.findViewById(R.id.music_title);
		assertEquals("", title.getText().toString());
		// the answer as PlayerService.broadcastCurSongInfo2 sends it once its init is OK: the first song of the
		// order, and the duration, position and playing state its engine has (here none: nothing plays)
		Intent bc = new Intent(P + "ACTION_SERVICE_CURSONG_INFO_BC");
		bc.putExtra(SONG + "RESET", false);
		bc.putExtra(SONG + "ID", 1);
		bc.putExtra(SONG + "DURATION", (int) binder().getDuration());
		bc.putExtra(SONG + "USE_TIME", true);
		bc.putExtra(SONG + "TIMEPOS", (int) binder().getCurrentPlayTime());
		bc.putExtra(SONG + "PLAYING", binder().nowPlayingSong());
		app.sendBroadcast(bc);
		AppHost.idle(100);
		assertEquals("Morning Sine", title.getText().toString());
		assertEquals("Alpha Tones", text(a, R.id.music_artist));
		assertEquals("First Steps", text(a, R.id.music_album));
		assertTrue(child(a.findViewById(R.id.albumartviewTop), apImage.class).getFileName().endsWith("First Steps/cover.png"));
		assertEquals(Row.getTimeStringWithoutSpace(0), text(a, R.id.time_now));
		assertEquals(Row.getTimeStringWithoutSpace(0), text(a, R.id.time_duration));
		assertEquals(R.drawable.cont_play2, icon(a));
		AppHost.screenshot(a, "now_playing");
	}

	/** Job 9: the master knob sets the music stream volume; the balance knob sets the engine's channel volumes and saves them. */
	@Test
	public void knobsSetVolumeAndBalance() throws Exception {
		SuperLoudTrial a = waitingPlayer();
		AppHost.screenshot(a, "player");
		VolumeView master = child(a.findViewById(R.id.master_volumeTop), VolumeView.class);
		touch(master, master.getWidth() / 2f, master.getHeight() / 2f - 10);
		AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		assertEquals("straight up is half way", (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0 + 0.5),
				am.getStreamVolume(AudioManager.STREAM_MUSIC));

		VolumeView centre = child(a.findViewById(R.id.center_volumeTop), VolumeView.class);
		touch(centre, centre.getWidth() / 2f + 10, centre.getHeight() / 2f);
		assertArrayEquals("turned right: the left channel lowered", new double[] {0.3, 1.0}, binder().getVolume(), 1e-6);
		envWithGEQ e = prefs();
		assertEquals(0.3, e.getVolumeLeft(), 1e-6);
		assertEquals(1.0, e.getVolumeRight(), 1e-6);
	}

	/** Job 10: the preset picker applies a tapped preset (saved, sent, drawn on the small curve); Cancel restores; the curve opens the graphic EQ. */
	@Test
	public void presetPickerAppliesAndCurveOpensGraphicEq() throws Exception {
		double[] bass = {6, 5, 4, 2, 0, 0, 0, 0, 0, 0};
		geqData d = new geqData(false);
		d.addPresetEQ("Bass", bass);
		d.saveUserPresetData(app, null);
		SuperLoudTrial a = waitingPlayer();
		TextView curve = child(a.findViewById(R.id.eq_wave), TextView.class);
		assertEquals("Normal", curve.getText().toString());

		AlertDialog dlg = open(a, R.id.eq_preset);
		assertEquals(2, dlg.getListView().getAdapter().getCount());
		shadowOf(dlg).clickOnItem(1);
		ok(dlg);
		envWithGEQ e = prefs();
		assertEquals("Bass", e.getEqName());
		assertArrayEquals(bass, e.getValues(), 1e-9);
		Intent i = sent("ACTION_SETTING_PARAM");
		assertEquals(501, i.getIntExtra(P + "ACTION_SETTING_PARAM_ID", -1));
		assertEquals(1, i.getIntExtra(P + "ACTION_SETTING_PARAM_PARAM", -1));
		assertEquals("Bass", curve.getText().toString());

		dlg = open(a, R.id.eq_preset);
		shadowOf(dlg).clickOnItem(0);
		AppHost.idle(50);
		assertEquals("Normal", prefs().getEqName());
		press(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Cancel restores", "Bass", prefs().getEqName());
		assertEquals("Bass", curve.getText().toString());

		a.findViewById(R.id.eq_wave).performClick();
		waitFor("graphic EQ opened", () -> AppHost.current() instanceof GEqualizer);
	}

	/** Job 11: the EQ mode dialog saves mode and parameters, sends eq_mode when the mode changed, 703 otherwise; Cancel keeps nothing. */
	@Test
	public void eqModeDialogSavesAndSends() throws Exception {
		SuperLoudTrial a = waitingPlayer();
		AlertDialog dlg = open(a, R.id.eq_mode);
		assertEquals(str(R.string.menu_eq_mode_str), shadowOf(dlg).getTitle().toString());
		subChoice(named(dlg.getWindow().getDecorView(), "SubButton"), str(R.string.menu_eq_mode_fast_str));
		find(dlg, str(R.string.menu_eq_low_cut_filter_str)).performClick();
		ok(dlg);
		envWithGEQ e = prefs();
		assertEquals(envConst.EQmodeFast, e.getEQmode());
		assertFalse(e.getEqLowCutFilter());
		Intent i = sent("ACTION_SETTING_PARAM");
		assertEquals(R.id.eq_mode, i.getIntExtra(P + "ACTION_SETTING_PARAM_ID", -1));
		assertEquals(envConst.EQmodeFast, i.getIntExtra(P + "ACTION_SETTING_PARAM_PARAM", -1));

		dlg = open(a, R.id.eq_mode);
		boolean silence = prefs().getUseSilenceDetection();
		find(dlg, str(R.string.menu_eq_silent_detection_str)).performClick();
		ok(dlg);
		assertEquals(!silence, prefs().getUseSilenceDetection());
		assertEquals("no mode change: screens only reload", 703, settingId());

		dlg = open(a, R.id.eq_mode);
		subChoice(named(dlg.getWindow().getDecorView(), "SubButton"), str(R.string.menu_eq_mode_better_str));
		press(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(envConst.EQmodeFast, prefs().getEQmode());
	}

	/** Job 12: analyzerDLg saves the bar settings and sends analyzerTop; choosing "off" greys the rest; the bars themselves wait for the check (B). */
	@Test
	public void analyzerDialogSavesAndSends() throws Exception {
		envWithGEQ e = prefs();
		e.setEqBarTimerMS(250);
		e.saveParameters();
		SuperLoudTrial a = waitingPlayer();
		AlertDialog dlg = open(a, R.id.analyzerTop);
		View root = dlg.getWindow().getDecorView();
		subChoice(named(root, "divCntButton"), "64");
		touch(named(root, "SpeedButton"), 1, 1);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		boolean snow = prefs().getEqBarViewWithSnow();
		find(dlg, str(R.string.menu_eq_bar_withsnow_str)).performClick();
		ok(dlg);
		e = prefs();
		assertEquals(64, e.getEqBarDivCnt());
		assertEquals("a speed not offered stays when none is picked", 250, e.getEqBarTimerMS());
		assertEquals(!snow, e.getEqBarViewWithSnow());
		assertEquals(R.id.analyzerTop, settingId());
		assertEquals("no bars before the check", 0, ((ViewGroup) a.findViewById(R.id.analyzerTop)).getChildCount());

		dlg = open(a, R.id.analyzerTop);
		root = dlg.getWindow().getDecorView();
		subChoice(named(root, "ColorButton"), str(R.string.menu_eq_bar_off_str));
		assertFalse(find(dlg, str(R.string.menu_eq_bar_withsnow_str)).isEnabled());
		assertFalse(named(root, "divCntButton").isEnabled());
		ok(dlg);
		assertEquals(3, prefs().getEqBarViewColor());

		// The bars' surface may change more than once (the player builds them only after the check).
		EQWaveView bars = new EQWaveView(a);
		SurfaceHolder h = bars.getHolder();
		bars.surfaceCreated(h);
		bars.surfaceChanged(h, PixelFormat.TRANSPARENT, 320, 100);
		bars.surfaceChanged(h, PixelFormat.TRANSPARENT, 320, 200);
		bars.surfaceDestroyed(h);
	}

	/** Job 13: the arrows cycle the centre view (saved); tapping a list row restarts that song (B: nothing plays); return shows the player controls. */
	@Test
	public void centreViewCyclesAndRowTapPlays() throws Exception {
		centreViewOn();
		SuperLoudTrial a = waitingPlayer();
		View list = a.findViewById(R.id.playbacklistviewTop), art = a.findViewById(R.id.albumartviewTop);
		assertEquals(View.VISIBLE, a.findViewById(R.id.center_cmd).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, art.getVisibility());
		a.findViewById(R.id.center_right).performClick();
		assertEquals(2, prefs().getCenterViewNum());
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, art.getVisibility());
		a.findViewById(R.id.center_right).performClick();
		assertEquals(0, prefs().getCenterViewNum());
		a.findViewById(R.id.center_left).performClick();
		a.findViewById(R.id.center_left).performClick();
		assertEquals(1, prefs().getCenterViewNum());
		assertEquals(View.VISIBLE, list.getVisibility());

		reload();
		assertEquals(5, songList(a).getAdapter().getCount());
		songList(a).performItemClick(null, 3, 0);
		Intent i = sent("ACTION_SERVICE_RESTART");
		assertEquals(4, i.getIntExtra(SONG + "ID", -1));
		assertEquals(4, prefs().getSongID());
		AppHost.idle(300);
		assertFalse(binder().nowPlayingSong());

		a.findViewById(R.id.contl_player_top).setVisibility(View.INVISIBLE);
		a.findViewById(R.id.return_btn).performClick();
		AppHost.idle(50);
		assertEquals(View.VISIBLE, a.findViewById(R.id.contl_player_top).getVisibility());
	}

	/** Job 14: the menu (centre view off) and the title area open the list screens and settings; playbacklist_btn opens selectList. */
	@Test
	public void menuAndButtonsOpenScreens() throws Exception {
		SuperLoudTrial a = waitingPlayer();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		int[] ids = {70, 47, 48, 50, 49, R.id.settingTop};
		Class<?>[] screens = {SongList.class, ArtistList.class, AlbumList.class, SearchList.class, PlayList.class, Setting.class};
		assertEquals(ids.length, menu.size());
		for (int k = 0; k < ids.length; k++) {
			assertEquals(ids[k], menu.getItem(k).getItemId());
			assertTrue(a.onOptionsItemSelected(menu.getItem(k)));
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[k].getName(), it.getComponent().getClassName());
		}
		a.findViewById(R.id.music_info).performClick();
		assertEquals(SongList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.playbacklist_btn).performClick();
		waitFor("selectList opened", () -> AppHost.current() instanceof selectList);
	}

	/** Job 15: Settings' Exit sends ACTION_ALL_FINISHED; the player stops the service and every screen closes. Back stops the service too while nothing plays. */
	@Test
	public void exitAllClosesEverything() throws Exception {
		SuperLoudTrial a = waitingPlayer();
		a.findViewById(R.id.settingTop).performClick();
		waitFor("settings opened", () -> AppHost.current() instanceof Setting);
		ListView rows = child(AppHost.current().findViewById(R.id.listview), ListView.class);
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		assertNotNull(sent("ACTION_ALL_FINISHED"));
		waitFor("all closed", () -> AppHost.activities.isEmpty());
		assertTrue(a.isDestroyed());
		assertFalse("service stopped", playerServiceRuns());

		a = waitingPlayer();
		a.onBackPressed();
		waitFor("player closed", () -> AppHost.activities.isEmpty());
		assertFalse("nothing plays: the service stops with the screen", playerServiceRuns());
	}
}
