package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 23-31 and 33: the settings list and its dialogs, opened by tapping the rows; what they save,
 * send, and what the open screens do with it. The service answers BAD behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static final String SP = "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM";
	static final String ALL_FINISHED = "jp.taldatia.superloudtrial.ACTION_ALL_FINISHED";
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- helpers ----

	Setting settings() {
		return (Setting) AppHost.launch(new Intent(app, Setting.class));
	}

	/** The service has answered (BAD); a player screen opened after that stays, and its menu opens the settings. */
	SuperLoudTrial playerThenSettings() {
		AppHost.service(new ComponentName(app, PlayerService.class));
		for (int i = 0; i < 100 && sent("jp.taldatia.superloudtrial.ACTION_MAIN_FINISHED").isEmpty(); i++) AppHost.idle(50);
		SuperLoudTrial p = (SuperLoudTrial) AppHost.launch(new Intent(app, SuperLoudTrial.class));
		shadowOf(p).clickMenuItem(R.id.settingTop);
		AppHost.idle(300);
		assertTrue(AppHost.current() instanceof Setting);
		return p;
	}

	/** Taps the settings row of the command id. */
	void row(int id) {
		Activity s = AppHost.current();
		ListView lv = (ListView) ((ViewGroup) s.findViewById(R.id.listview)).getChildAt(0);
		for (int p = 0; p < lv.getCount(); p++) {
			if (((settingRow) lv.getItemAtPosition(p)).getID() == id) {
				lv.setSelection(p);
				AppHost.idle(50);
				lv.performItemClick(lv.getChildAt(p - lv.getFirstVisiblePosition()), p, lv.getItemIdAtPosition(p));
				AppHost.idle(200);
				return;
			}
		}
		fail("no row " + id);
	}

	/** The dialog on screen, checked by its title. */
	AlertDialog dialog(int titleRes) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(titleRes), shadowOf(d).getTitle().toString());
		return d;
	}

	static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
		}
		return out;
	}

	RadioButton radio(AlertDialog d, int id) {
		for (RadioButton r : views(d.getWindow().getDecorView(), RadioButton.class, new ArrayList<RadioButton>())) {
			if (r.getId() == id) return r;
		}
		throw new AssertionError("no radio " + id);
	}

	CheckBox box(AlertDialog d, int n) {
		return views(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(n);
	}

	void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
	}

	List<Intent> sent(String action) {
		List<Intent> l = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) l.add(i);
		}
		return l;
	}

	/** {id, param} of the last ACTION_SETTING_PARAM sent. */
	int[] lastParam() {
		List<Intent> l = sent(SP);
		assertFalse(l.isEmpty());
		Intent i = l.get(l.size() - 1);
		return new int[] {i.getIntExtra(SP + "_ID", -9), i.getIntExtra(SP + "_PARAM", -9)};
	}

	void assertParam(int id, int param) {
		int[] p = lastParam();
		assertEquals(id, p[0]);
		assertEquals(param, p[1]);
	}

	envWithGEQ saved() {
		return new envWithGEQ(app);
	}

	IPlayerService binder() {
		PlayerService ps = (PlayerService) AppHost.services.get(new ComponentName(app, PlayerService.class)).get();
		return IPlayerService.Stub.asInterface(ps.onBind(new Intent()));
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// ---- jobs ----

	/** Job 23: start, show, stop; when it fires every screen closes and the service stops. */
	@Test
	public void sleepTimer() throws Exception {
		SuperLoudTrial player = playerThenSettings();
		row(R.id.sleep_timer);
		AlertDialog d = dialog(R.string.menu_sleeptimer_str);
		assertTrue(radio(d, 10).isChecked());
		assertEquals("After 7:00", radio(d, 420).getText().toString());
		radio(d, 90).performClick();
		ok(d);
		assertTrue(binder().SleepTimerGetStatus());
		assertEquals(90, binder().SleepTimerGetTimes());
		assertParam(R.id.sleep_timer, 90);

		// the row again stops the running timer, without a dialog
		ShadowDialog.reset();
		row(R.id.sleep_timer);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(binder().SleepTimerGetStatus());
		assertParam(R.id.sleep_timer, 0);
		// and once more opens the dialog on the last time
		row(R.id.sleep_timer);
		d = dialog(R.string.menu_sleeptimer_str);
		assertTrue(radio(d, 90).isChecked());
		radio(d, 10).performClick();
		ok(d);
		assertTrue(binder().SleepTimerGetStatus());

		// the timer fires: its task, as the service's Timer runs it after 10 minutes
		PlayerService ps = (PlayerService) AppHost.services.get(new ComponentName(app, PlayerService.class)).get();
		TimerTask task = null;
		for (int n = 1; task == null && n < 100; n++) {
			try {
				Class<?> c = Class.forName(PlayerService.class.getName() + "$" + n);
				if (TimerTask.class.isAssignableFrom(c) && "SleepTimerStart".equals(c.getEnclosingMethod().getName())) {
					Constructor<?> k = c.getDeclaredConstructor(PlayerService.class);
					k.setAccessible(true);
					task = (TimerTask) k.newInstance(ps);
				}
			} catch (ClassNotFoundException e) {
			}
		}
		assertNotNull(task);
		task.run();
		assertFalse(binder().SleepTimerGetStatus());
		for (int i = 0; i < 50 && AppHost.current() != null; i++) AppHost.idle(50);
		assertEquals(1, sent(ALL_FINISHED).size());
		assertNull(AppHost.current());
		assertTrue(player.isDestroyed());
		assertTrue(AppHost.services.isEmpty());
	}

	/** Job 24: auto next all / one / off; saved and sent; OK on the same choice does nothing. */
	@Test
	public void autoNext() {
		settings();
		row(R.id.opt_auto);
		AlertDialog d = dialog(R.string.menu_play_auto_str);
		assertTrue(radio(d, 2).isChecked());
		radio(d, 1).performClick();
		ok(d);
		assertEquals(1, saved().getPlayAllSongs());
		assertParam(R.id.opt_auto, 1);

		row(R.id.opt_auto);
		d = dialog(R.string.menu_play_auto_str);
		assertTrue(radio(d, 1).isChecked());
		int n = sent(SP).size();
		ok(d);
		assertEquals(n, sent(SP).size());
		row(R.id.opt_auto);
		d = dialog(R.string.menu_play_auto_str);
		radio(d, 0).performClick();
		ok(d);
		assertEquals(0, saved().getPlayAllSongs());
		assertParam(R.id.opt_auto, 0);
	}

	/** Job 25: shuffle on makes a new shuffle order of the play order; off only saves the flag. */
	@Test
	public void shuffle() {
		songOrder cur = new songOrder();
		cur.setOrder(new int[] {3, 1, 5, 2, 4});
		cur.saveOrderForCurrent(app, null);
		settings();
		row(R.id.opt_shuffle);
		AlertDialog d = dialog(R.string.menu_play_shuffle_str);
		assertTrue(radio(d, 1).isChecked());
		radio(d, 0).performClick();
		ok(d);
		assertTrue(saved().getPlayShuffle());
		assertParam(R.id.opt_shuffle, 1);
		int[] sh = songOrder.loadInts("shuffle");
		int[] sorted = sh.clone();
		java.util.Arrays.sort(sorted);
		assertEquals("[0, 1, 2, 3, 4]", java.util.Arrays.toString(sorted));

		songOrder.dataFile("shuffle").delete();
		row(R.id.opt_shuffle);
		d = dialog(R.string.menu_play_shuffle_str);
		assertTrue(radio(d, 0).isChecked());
		radio(d, 1).performClick();
		ok(d);
		assertFalse(saved().getPlayShuffle());
		assertParam(R.id.opt_shuffle, 0);
		assertFalse(songOrder.dataFile("shuffle").exists());
	}

	/** Job 26: headset options: three boxes with their defaults; OK saves and sends 703; Cancel keeps. */
	@Test
	public void headset() {
		settings();
		row(105);
		AlertDialog d = dialog(R.string.menu_headset_opt_str);
		assertFalse(box(d, 0).isChecked());
		assertTrue(box(d, 1).isChecked());
		assertTrue(box(d, 2).isChecked());
		box(d, 0).performClick();
		box(d, 2).performClick();
		ok(d);
		envWithGEQ e = saved();
		assertTrue(e.getUseHeadsetPlugIn());
		assertTrue(e.getUseHeadsetPlugOut());
		assertFalse(e.getDefaultPlayerForController());
		assertParam(703, 0);

		row(105);
		d = dialog(R.string.menu_headset_opt_str);
		assertTrue(box(d, 0).isChecked());
		box(d, 1).performClick();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(100);
		assertTrue(saved().getUseHeadsetPlugOut());
	}

	/** Job 27: the lock-screen player option. */
	@Test
	public void lockScreen() {
		settings();
		row(106);
		AlertDialog d = dialog(R.string.menu_lock_screen_str);
		assertFalse(box(d, 0).isChecked());
		box(d, 0).performClick();
		ok(d);
		assertTrue(saved().getUseLockScreen());
		assertParam(703, 0);
	}

	/** Job 28: centre view: the kinds are enabled only with "use"; OK saves and sends 67 with the kind. */
	@Test
	public void centerView() {
		settings();
		row(67);
		AlertDialog d = dialog(R.string.menu_center_view_str);
		assertFalse(box(d, 0).isChecked());
		assertFalse(radio(d, 2).isEnabled());
		assertTrue(radio(d, 100).isChecked());
		box(d, 0).performClick();
		assertTrue(radio(d, 2).isEnabled());
		radio(d, 2).performClick();
		radio(d, 101).performClick();
		ok(d);
		envWithGEQ e = saved();
		assertTrue(e.getUseCenterView());
		assertEquals(2, e.getCenterViewNum());
		assertTrue(e.getCenterViewCmdAutoReturn());
		assertParam(67, 2);

		row(67);
		d = dialog(R.string.menu_center_view_str);
		assertTrue(radio(d, 2).isChecked());
		int n = sent(SP).size();
		ok(d);
		assertEquals(n, sent(SP).size());
	}

	/** Job 29: album-art resize: saved, ACTION_ALBUM_ART_RESIZE sent, the player's art view follows. */
	@Test
	public void albumArtResize() throws Exception {
		SuperLoudTrial player = playerThenSettings();
		Object art = field(player, "songArtView");
		assertEquals(envConst.ALBUM_ART_RESIZE_JUST_NARROW, field(art, "resize"));
		row(73);
		AlertDialog d = dialog(R.string.menu_albumart_resize_str);
		assertTrue(radio(d, envConst.ALBUM_ART_RESIZE_JUST_NARROW).isChecked());
		radio(d, envConst.ALBUM_ART_RESIZE_JUST_WIDE).performClick();
		ok(d);
		assertEquals(envConst.ALBUM_ART_RESIZE_JUST_WIDE, saved().getAlbumArtResize());
		List<Intent> l = sent(envConst.ACTION_ALBUM_ART_RESIZE);
		assertEquals(1, l.size());
		assertEquals(envConst.ALBUM_ART_RESIZE_JUST_WIDE, l.get(0).getIntExtra(envConst.ACTION_ALBUM_ART_RESIZE, -1));
		assertEquals(envConst.ALBUM_ART_RESIZE_JUST_WIDE, field(art, "resize"));

		// the same choice again sends nothing
		row(73);
		d = dialog(R.string.menu_albumart_resize_str);
		assertTrue(radio(d, envConst.ALBUM_ART_RESIZE_JUST_WIDE).isChecked());
		ok(d);
		assertEquals(1, sent(envConst.ACTION_ALBUM_ART_RESIZE).size());
	}

	/** Job 30: design: saved, 114 sent, the open screens (settings and player) restyle. */
	@Test
	public void design() throws Exception {
		SuperLoudTrial player = playerThenSettings();
		Setting s = (Setting) AppHost.current();
		row(114);
		AlertDialog d = dialog(R.string.menu_bgcolor_str);
		assertTrue(radio(d, 115).isChecked());
		radio(d, 116).performClick();
		box(d, 0).performClick();
		ok(d);
		assertEquals(116, saved().getBackgroundDesign());
		assertTrue(saved().getBGsolidColor());
		assertParam(114, 116);
		int red = android.graphics.Color.rgb(0x40, 0, 0);
		assertEquals(red, ((ColorDrawable) s.findViewById(R.id.bgImage).getBackground()).getColor());
		assertEquals(red, ((ColorDrawable) player.findViewById(R.id.bgImage).getBackground()).getColor());
		AppHost.screenshot(s, "settings_red");

		// the solid box alone is a change too: back to the design's picture
		row(114);
		d = dialog(R.string.menu_bgcolor_str);
		assertTrue(radio(d, 116).isChecked());
		assertTrue(box(d, 0).isChecked());
		box(d, 0).performClick();
		ok(d);
		assertFalse(saved().getBGsolidColor());
		assertParam(114, 116);
		assertNotNull(((android.widget.ImageView) s.findViewById(R.id.bgImage)).getDrawable());
	}

	/** Job 31: status-bar notification option: saved and 702 sent only on a change; the service acts on 702. */
	@Test
	public void statusBar() throws Exception {
		settings();
		row(701);
		AlertDialog d = dialog(R.string.menu_preferences_str);
		assertTrue(box(d, 0).isChecked());
		box(d, 0).performClick();
		box(d, 0).performClick();
		ok(d);
		assertTrue(sent(SP).isEmpty());

		row(701);
		d = dialog(R.string.menu_preferences_str);
		box(d, 0).performClick();
		ok(d);
		assertFalse(saved().getUseStatusBar());
		assertParam(702, 0);
		row(701);
		d = dialog(R.string.menu_preferences_str);
		assertFalse(box(d, 0).isChecked());
		box(d, 0).performClick();
		ok(d);
		assertTrue(saved().getUseStatusBar());
		assertParam(702, 0);

		// behind the check the service registered no command receiver, so no notification shows;
		// its receiver, once registered, puts the notification up on this 702
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		PlayerService ps = (PlayerService) AppHost.services.get(new ComponentName(app, PlayerService.class)).get();
		List<Intent> l = sent(SP);
		((BroadcastReceiver) field(ps, "wIntentReceiver")).onReceive(ps, l.get(l.size() - 1));
		assertEquals(1, shadowOf(nm).size());
	}

	/** Job 33: Help opens the information screen; Exit sends ALL_FINISHED and every screen closes. */
	@Test
	public void helpAndExit() {
		settings();
		row(15);
		assertTrue(AppHost.current() instanceof Information);
		AppHost.current().onBackPressed();
		AppHost.idle(200);
		assertTrue(AppHost.current() instanceof Setting);
		row(60);
		assertEquals(1, sent(ALL_FINISHED).size());
		assertNull(AppHost.current());
	}
}
