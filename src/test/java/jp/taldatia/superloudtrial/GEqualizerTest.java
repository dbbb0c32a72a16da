/*
 * Robolectric tests drive the graphic equalizer screen and its eq_mode dialog through real clicks,
 * touches and dialogs, then check where the results land: the stored settings as a fresh
 * envWithGEQ reads them, the preset store as geqData reads it, and the calls made on the player
 * service's binder. setUp wraps the service's own binder in a dynamic proxy that records each
 * method name and argument array in calls before passing the call on, so last() can show what the
 * screen sent. Results arrive asynchronously, so waitFor polls between idle steps. Other helpers
 * open the screen, turn a band value into a knob drag and work the preset and command dialogs.
 */
package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 34-36 (graphic EQ screen) and the eq_mode dialog opened from it. */
@RunWith(RobolectricTestRunner.class)
public class GEqualizerTest {
	/** Calls the screens make on the service's binder, oldest first: name, then arguments. */
	static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
	static Application app;
	static ComponentName player;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// Both the bind shadow below and engine() look up the running service by this name.
		player = new ComponentName(app, PlayerService.class);
		calls.clear();
		// Bindings get the service's own binder, with each call noted on its way through.
		shadowOf(app).setComponentNameAndServiceForBindService(player, new Binder() {
			@Override public IInterface queryLocalInterface(String descriptor) {
				// Fetched on each lookup, so every binding reaches whichever service instance
				// AppHost holds at that moment.
				final IPlayerService real = engine();
				return (IInterface) Proxy.newProxyInstance(IPlayerService.class.getClassLoader(),
						new Class<?>[] { IPlayerService.class }, (p, m, a) -> {
					// Recorded before the call runs, so a call that throws still appears in calls.
					calls.add(new Object[] { m.getName(), a });
					try {
						return m.invoke(real, a);
					} catch (InvocationTargetException e) {
						// Method.invoke wraps what the service throws; rethrowing the cause hands
						// callers the service's own exception.
						throw e.getCause();
					}
				});
			}
		});
	}

	/** The running service's binder, as PlayerService hands it out. */
	static IPlayerService engine() {
		// onBind is called directly, so calls the tests make through engine() bypass the recording
		// proxy and never appear in calls.
		return IPlayerService.Stub.asInterface(AppHost.service(player).get().onBind(new Intent().setComponent(player)));
	}

	/** Arguments of the last call of that name on the binder, or null. */
	static Object[] last(String name) {
		// Walking a synchronized list needs its lock held; the proxy may add entries while the
		// scan runs.
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				// The proxy gets a null argument array for a method without parameters, so such a
				// call returns null here just as no call would.
				if (calls.get(i)[0].equals(name)) return (Object[]) calls.get(i)[1];
			}
		}
		return null;
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// At most 250 checks with AppHost.idle(20) between them; the final assert fails the test
		// if the condition never held.
		for (int i = 0; i < 250 && !c.call(); i++) AppHost.idle(20);
		assertTrue(c.call());
	}

	/** What is saved, as a fresh envWithGEQ reads it. */
	static envWithGEQ saved() {
		// A new instance plus getParameters gives what is stored, apart from anything the open
		// screen still holds.
		envWithGEQ e = new envWithGEQ(RuntimeEnvironment.getApplication());
		e.getParameters();
		return e;
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppHost.idle(50);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; the trailing 0 is the meta state.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static GEqualizer open() throws Exception {
		GEqualizer a = (GEqualizer) AppHost.launch(new Intent(app, GEqualizer.class));
		// Waiting for the first band bar marks the screen as built; without a bound service it
		// never appears, as the first test shows.
		waitFor(() -> a.findViewById(GEqualizer.GEQ_BAR_EQ1) != null);
		// Bars and knobs take their size on their first draw.
		AppHost.screenshot(a, "gequalizer");
		return a;
	}

	/** The preset name the screen shows. */
	static String shown(Activity a) throws Exception {
		Field f = MyTextView.class.getDeclaredField("text");
		f.setAccessible(true);
		// Reflection reads the private text field of the MyTextView that is the first child of the
		// eq_preset_nameTop frame.
		return (String) f.get(((FrameLayout) a.findViewById(R.id.eq_preset_nameTop)).getChildAt(0));
	}

	/** Drags a (horizontal) bar's knob from its value to the value to. */
	static void drag(Activity a, int bar, double to) {
		GEQvbarView v = (GEQvbarView) a.findViewById(bar);
		// Values from -12 to 12 map linearly onto x1..x2. For w = 400: s = 137.46, x1 = 82.73, x2
		// = 330.27, and a value of 6 gives a fraction of (6 + 12) / 24 = 0.75, so x = 82.73 + 0.75
		// * 247.54 = 268.39.
		float w = v.getWidth(), y = v.getHeight() / 2f, s = w * 0.343653f, x1 = 14 + s / 2, x2 = w - 1 - s / 2;
		// The mapping assumes a horizontal bar; a bar laid out taller than wide stops the test
		// here.
		assertTrue(w > v.getHeight());
		// The press starts where the bar's current value maps, using the same formula as the
		// target.
		touch(v, MotionEvent.ACTION_DOWN, (float) (x1 + (v.getValue() + 12) / 24 * (x2 - x1)), y);
		float x = (float) (x1 + (to + 12) / 24 * (x2 - x1));
		touch(v, MotionEvent.ACTION_MOVE, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static AlertDialog command(Activity a) {
		a.findViewById(R.id.eq_command).performClick();
		// The dialog the click just showed is the latest one.
		return latest();
	}

	static void enter(String name) {
		AlertDialog d = latest();
		((EditText) shadowOf(d).getView()).setText(name);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	static void pick(Activity a, int row) {
		a.findViewById(R.id.eq_preset).performClick();
		AlertDialog d = latest();
		// Selecting the row alone does not apply it; the positive button does.
		shadowOf(d).clickOnItem(row);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void dragBandOnBuiltInMakesUserPresetAppliedAndSaved() throws Exception {
		GEqualizer a = open();
		assertEquals("Normal", shown(a));
		// Bar 533 lands in index 2 of the saved values and bar 531 in index 0.
		drag(a, 533, 6); // 250 Hz
		waitFor(() -> "User 1".equals(shown(a)));
		envWithGEQ env = saved();
		assertEquals("User 1", env.getEqName());
		assertArrayEquals(new double[] { 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 }, env.getValues(), 0);
		// Argument 4 of setEqualizerParam carries the ten band values sent to the engine.
		assertArrayEquals(env.getValues(), (double[]) last("setEqualizerParam")[4], 0);
		geqData d = new geqData(false);
		assertArrayEquals(new String[] { "Normal", "User 1" }, d.GEQpresetNames);
		// The built-in Normal keeps index 0 with all ten values at zero; the new user preset
		// follows it.
		assertArrayEquals(new double[10], d.GEQpresetValues[0], 0);
		assertArrayEquals(env.getValues(), d.GEQpresetValues[1], 0);

		// Editing the user's preset changes it in place.
		drag(a, 531, -3);
		// Saving comes before applying: once applied, all is saved.
		waitFor(() -> ((double[]) last("setEqualizerParam")[4])[0] == -3);
		d = new geqData(false);
		// Still two names: the edit rewrote User 1 rather than adding another preset.
		assertEquals(2, d.GEQpresetNames.length);
		assertArrayEquals(new double[] { -3, 0, 6, 0, 0, 0, 0, 0, 0, 0 }, d.GEQpresetValues[1], 0);
		assertArrayEquals(d.GEQpresetValues[1], saved().getValues(), 0);
		assertEquals("User 1", shown(a));

		// A design change that reaches the screen before its bars are built (no service bound) restyles it.
		a.finish();
		AppHost.idle(100);
		// The next bind to the service fails, so the new screen gets no service and builds no
		// bars.
		shadowOf(app).declareComponentUnbindable(player);
		GEqualizer b = (GEqualizer) AppHost.launch(new Intent(app, GEqualizer.class));
		// Setting id 114 is sent with the stored background design as its value.
		Setting.SLsendBroadcast(app, "jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", 114, saved().getBackgroundDesign());
		AppHost.idle(100);
		assertNull(b.findViewById(GEqualizer.GEQ_BAR_EQ1));
		// The bars are still absent, and handling the broadcast did not close the screen.
		assertFalse(b.isFinishing());
	}

	@Test
	public void presetsSaveAsRenamePickDeleteKeptAcrossRestart() throws Exception {
		GEqualizer a = open();
		AlertDialog menu = command(a);
		assertEquals(app.getString(R.string.menu_eq_dialog_title_str), shadowOf(menu).getTitle());
		assertEquals(2, shadowOf(menu).getItems().length); // a built-in offers Save As and Cancel only
		// Item 0 is Save As; entering the built-in's name must be refused with the already-exists
		// message.
		shadowOf(menu).clickOnItem(0);
		enter("Normal");
		assertEquals(app.getString(R.string.menu_eq_dialog_already_exist_str), shadowOf(latest()).getMessage());
		// Dismisses the warning before the next command dialog opens.
		press(latest(), AlertDialog.BUTTON_POSITIVE);

		shadowOf(command(a)).clickOnItem(0);
		enter("Rock");
		waitFor(() -> "Rock".equals(shown(a)));
		menu = command(a);
		// Once a user preset is shown, the menu grows to four items; item 1 renames it.
		assertEquals(4, shadowOf(menu).getItems().length); // Save As, Rename, Delete, Cancel
		shadowOf(menu).clickOnItem(1);
		enter("Normal");
		assertEquals(app.getString(R.string.menu_eq_dialog_already_exist_str), shadowOf(latest()).getMessage());
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(command(a)).clickOnItem(1);
		enter("Jazz");
		waitFor(() -> "Jazz".equals(shown(a)));

		a.finish();
		AppHost.idle(100);
		// Reopened after finish, the screen still shows the last name, read back from storage.
		GEqualizer b = open();
		assertEquals("Jazz", shown(b));
		// Row 0 is the built-in; picking it is stored as the current name as well as shown.
		pick(b, 0);
		waitFor(() -> "Normal".equals(shown(b)));
		assertEquals("Normal", saved().getEqName());
		pick(b, 1);
		waitFor(() -> "Jazz".equals(shown(b)));

		// Item 2 deletes the shown user preset; after confirming, the screen falls back to Normal
		// and only Normal is left in the store.
		shadowOf(command(b)).clickOnItem(2);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Normal".equals(shown(b)));
		assertArrayEquals(new String[] { "Normal" }, new geqData(false).GEQpresetNames);
		assertEquals("Normal", saved().getEqName());
	}

	@Test
	public void boostVolumeAndBalanceKnobs() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
		// Volume starts at 0 so that the dial's change is plain.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		GEqualizer a = open();
		// -6 on the boost bar is halfway from the engine's default boost (5) to its most (10).
		drag(a, GEqualizer.GEQ_BAR_BOOST, -6);
		waitFor(() -> engine().eqGetBoost() == 7.5);
		assertEquals(7.5, saved().getEqBoost(), 1e-9);
		assertEquals("Normal", shown(a));

		// The top of the volume dial is half the stream's range.
		View volume = knob(a, R.id.master_volumeTop);
		touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, 0);
		// Half the stream's maximum, rounded half up: a maximum of 15 gives (int) (0.5 + 7.5) = 8.
		assertEquals((int) (0.5 + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The balance dial's left side turns the right channel down.
		View balance = knob(a, R.id.center_volumeTop);
		// A touch at the left edge, at half height.
		touch(balance, MotionEvent.ACTION_DOWN, 0, balance.getHeight() / 2f);
		// Left stays at 1.0 and right drops to 0.3, both in the engine and in the stored settings.
		assertArrayEquals(new double[] { 1.0, 0.3 }, engine().getVolume(), 1e-6);
		assertEquals(1.0, saved().getVolumeLeft(), 1e-9);
		assertEquals(0.3, saved().getVolumeRight(), 1e-9);

		// Back on the screen the boost reads as the -6 it was set to, so moving a band leaves it alone.
		a.finish();
		AppHost.idle(100);
		GEqualizer b = open();
		// Cleared so that last sees only the calls the band drag makes.
		calls.clear();
		drag(b, 533, 3);
		waitFor(() -> "User 1".equals(shown(b)));
		assertNull(last("eqSetBoost"));
	}

	static View knob(Activity a, int top) {
		ViewGroup g = (ViewGroup) a.findViewById(top);
		// The knob is the last child of its top group.
		return g.getChildAt(g.getChildCount() - 1);
	}

	static <T extends View> T find(View v, Class<T> c, String text) {
		// A non-null text requires c to be a TextView type, since the match casts v; startsWith
		// lets labels carrying a suffix such as the check box's default note still match.
		if (c.isInstance(v) && (text == null || ((android.widget.TextView) v).getText().toString().startsWith(text))) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	public void eqModeDialogSavesAndAppliesOnOkOnly() throws Exception {
		GEqualizer a = open();
		envWithGEQ before = saved();
		a.findViewById(R.id.eq_mode).performClick();
		AlertDialog d = latest();
		assertEquals(app.getString(R.string.menu_eq_mode_str), shadowOf(d).getTitle());
		View box = shadowOf(d).getView();
		CheckBox lowcut = find(box, CheckBox.class, app.getString(R.string.menu_eq_low_cut_filter_str));
		// The label appends the stored default as On or Off.
		assertEquals(app.getString(R.string.menu_eq_low_cut_filter_str) + " (def:" + (before.getEqLowCutFilterDefault() ? "On" : "Off") + ")", lowcut.getText().toString());
		lowcut.performClick();
		// Ids 0 and 1 are checked opposite to the stored noise-canceler flag, so the flag must
		// come back inverted.
		find(box, RadioGroup.class, null).check(before.getNoiseCanceler() ? 0 : 1);
		Button mode = find(box, Button.class, null);
		// The mode button opens its choices on a touch down, not on a click.
		touch(mode, MotionEvent.ACTION_DOWN, 1, 1);
		AlertDialog sub = latest();
		((RadioGroup) ((ScrollView) shadowOf(sub).getView()).getChildAt(0)).check(envConst.EQmodeFast);
		press(sub, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.menu_eq_mode_fast_str), mode.getText().toString());
		// Cleared so that index 0 below is the broadcast sent by OK.
		shadowOf(app).clearBroadcastIntents();
		press(d, AlertDialog.BUTTON_POSITIVE);

		envWithGEQ env = saved();
		assertEquals(!before.getEqLowCutFilter(), env.getEqLowCutFilter());
		assertEquals(!before.getNoiseCanceler(), env.getNoiseCanceler());
		assertEquals(envConst.EQmodeFast, env.getEQmode());
		// The binder gets the new filter and noise-canceler values only after OK.
		assertArrayEquals(new Object[] { env.getEqLowCutFilter(), env.getEqHighCutFilter() }, last("eqSetLowHighCutFilter"));
		assertArrayEquals(new Object[] { env.getNoiseCanceler() }, last("setNoiseCanceler"));
		// From this screen the new mode goes out by broadcast, for the service to restart the song.
		assertNull(last("setEqualizerMode"));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM", sent.getAction());
		assertEquals(R.id.eq_mode, sent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_ID", -1));
		assertEquals(envConst.EQmodeFast, sent.getIntExtra("jp.taldatia.superloudtrial.ACTION_SETTING_PARAM_PARAM", -1));

		// Cancel drops every edit.
		calls.clear();
		a.findViewById(R.id.eq_mode).performClick();
		d = latest();
		find(shadowOf(d).getView(), CheckBox.class, app.getString(R.string.menu_eq_low_cut_filter_str)).performClick();
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(env.getEqLowCutFilter(), saved().getEqLowCutFilter());
		// Cancel leaves the binder untouched and keeps the stored filter as it was.
		assertTrue(calls.isEmpty());
		assertFalse(d.isShowing());
	}
}
