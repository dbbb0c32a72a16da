package jp.taldatia.superloudtrial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16-22 and 32: the song, select, artist, album, edit and search lists, sort orders, rescan. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	static final String PKG = "jp.taldatia.superloudtrial.";
	static final int SELECTED = Color.argb(128, 128, 128, 164);
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- helpers -------------------------------------------------------------------------

	Activity open(Class<?> c) {
		return AppHost.launch(new Intent(app, c));
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) AppHost.idle(50);
		assertTrue("timed out", c.call());
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (t.length() > 0) s += (s.length() > 0 ? " " : "") + t;
		}
		return s;
	}

	static ListView list(Activity a) {
		return find(a.getWindow().getDecorView(), ListView.class);
	}

	static View row(Activity a, int i) {
		ListView lv = list(a);
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The rows the list shows, one text a row. */
	static String rows(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		String s = "";
		for (int i = 0; ad != null && i < ad.getCount(); i++) s += text(row(a, i)) + "\n";
		return s;
	}

	static int count(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		return ad == null ? 0 : ad.getCount();
	}

	/** The highlighted row, or -1. */
	static int selected(Activity a) {
		for (int i = 0; i < count(a); i++) {
			if (row(a, i).getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) row(a, i).getBackground()).getColor() == SELECTED) return i;
		}
		return -1;
	}

	static void tapRow(Activity a, int i) {
		list(a).performItemClick(null, i, i);
		AppHost.idle(100);
	}

	/** Ticks or unticks a row's check box in an edit or search list. */
	static void check(Activity a, int i) {
		find(row(a, i), Check3Box.class).performClick();
		AppHost.idle(100);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.idle(300);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
	}

	static void typeAndOk(String s) {
		AlertDialog d = dialog();
		find(d.getWindow().getDecorView(), EditText.class).setText(s);
		ok(d);
	}

	/** Picks row i of the list-select dialog and presses OK. */
	static void pickInDialog(int i) {
		AlertDialog d = dialog();
		d.getListView().performItemClick(null, i, i);
		ok(d);
	}

	int sent(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
		return n;
	}

	IPlayerService player() {
		ComponentName cn = new ComponentName(app, PlayerService.class);
		return IPlayerService.Stub.asInterface(AppHost.service(cn).get().onBind(new Intent().setComponent(cn)));
	}

	static void saveList(int num, String name, int... ids) {
		songOrder so = new songOrder();
		so.setListName(name);
		so.setSongOrder(new changedPBorder(0).sortOrder);
		so.setOrder(ids);
		assertTrue(so.saveOrder(null, null, num));
	}

	static songOrder load(int num) {
		songOrder so = new songOrder();
		assertTrue(so.loadOrder(num));
		return so;
	}

	static int current() {
		return new songOrder().getCurrentOrderNum();
	}

	static envWithGEQ prefs() {
		envWithGEQ e = new envWithGEQ(RuntimeEnvironment.getApplication());
		e.getParameters();
		return e;
	}

	/** Expands every artist and album row of the edit list. */
	static void expandAll(Activity a) {
		for (int i = 0; i < count(a); i++) {
			View r = row(a, i);
			ExpandBox b = find(r, ExpandBox.class);
			if (b != null && !b.getLink().getExpand()) {
				b.performClick();
				AppHost.idle(50);
			}
		}
	}

	// ---- jobs ----------------------------------------------------------------------------

	/** Job 16 (B): the song list of the current list; its first build waits for the engine. */
	@Test
	public void songList() throws Exception {
		saveList(0, "Mine", 4, 2);
		new songOrder().setCurrentOrderNum(0);
		Activity a = open(SongList.class);
		AppHost.idle(1500);
		assertEquals("Mine", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// the engine never starts here: the wait dialog stays and no list is built
		assertFalse(player().getJiniStarted());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Starting the player", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0, count(a));
		// a list reload (what the list screens send) builds the list without the engine
		app.sendBroadcast(new Intent(PKG + "ACTION_RELOAD_SONG_LIST"));
		waitFor(() -> count(a) == 2);
		assertEquals("Low Hum 00:01 Alpha Tones First Steps\nTwo Voices 00:01 Beta Waves Square Days\n", rows(a));
		songOrder po = new songOrder();
		assertTrue(po.loadOrderForCurrent());
		assertEquals("[2, 4]", Arrays.toString(po.getOrder()));
		assertEquals("Mine", po.getListName());

		// a tapped row gets its own buttons; play asks the service for that song, which plays nothing
		tapRow(a, 1);
		row(a, 1).findViewById(R.id.cont_play).performClick();
		Intent play = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(PKG + "ACTION_SERVICE_PLAY", play.getAction());
		assertEquals(4, play.getIntExtra(PKG + "ACTION_SERVICE_PARAM_SONG_ID", -1));
		assertEquals(0, play.getIntExtra(PKG + "ACTION_SERVICE_PARAM_SONG_TIMEPOS", -1));
		assertEquals(4, prefs().getSongID());
		AppHost.idle(300);
		assertFalse(player().nowPlayingSong());

		CompoundButton art = (CompoundButton) a.findViewById(R.id.with_art_btn);
		assertTrue(art.isChecked());
		click(a, R.id.with_art_btn);
		assertEquals(0, prefs().getCenterViewNum());
		a.findViewById(R.id.player_btn).performClick();
		Intent go = shadowOf(app).getNextStartedActivity();
		assertEquals(SuperLoudTrial.class.getName(), go.getComponent().getClassName());
		assertTrue((go.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	/** Job 17: picking a saved list makes it current and the open song list reloads. */
	@Test
	public void selectList() throws Exception {
		saveList(0, "Morning", 1);
		saveList(1, "Evening", 4, 5);
		saveList(10000, "Beta Waves", 4, 5);
		new songOrder().setCurrentOrderNum(0);
		Activity songs = open(SongList.class);
		Activity a = open(selectList.class);
		waitFor(() -> count(a) == 3);
		assertEquals("Morning\nEvening\nBeta Waves\n", rows(a));
		assertEquals(0, selected(a));
		tapRow(a, 1);
		assertEquals(1, selected(a));
		click(a, R.id.setup_btn);
		assertEquals(1, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));
		waitFor(() -> AppHost.current() == songs && count(songs) == 2);
		assertEquals("Evening", ((TextView) songs.findViewById(R.id.title)).getText().toString());
		assertTrue(rows(songs).startsWith("Two Voices"));
	}

	/** Job 18: an artist's songs become the artist list, made current. */
	@Test
	public void artistList() throws Exception {
		Activity a = open(ArtistList.class);
		waitFor(() -> count(a) == 2);
		assertEquals("Alpha Tones\nBeta Waves\n", rows(a));
		tapRow(a, 1);
		click(a, R.id.setup_btn);
		assertTrue(a.isFinishing());
		songOrder so = load(10000);
		assertEquals("Beta Waves", so.getListName());
		assertEquals("[4, 5]", Arrays.toString(so.getOrder()));
		assertEquals(10000, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));
		// opened again, the saved artist is preselected
		Activity b = open(ArtistList.class);
		waitFor(() -> count(b) == 2 && selected(b) == 1);
	}

	/** Job 19: albums (by artist or not, big art); the picked album is saved and made current. */
	@Test
	public void albumList() throws Exception {
		Activity a = open(AlbumList.class);
		waitFor(() -> count(a) == 3);
		assertEquals("Alpha Tones First Steps\nAlpha Tones Second Light\nBeta Waves Square Days\n", rows(a));
		// after a scan the list is read again on a worker thread; the shown list changes on the main thread only
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		File added = new File(music, "Gamma Rays/New Age/01 Fresh Tone.wav");
		added.getParentFile().mkdirs();
		Files.copy(new File(music, "Beta Waves/Square Days/01 Two Voices.wav").toPath(), added.toPath());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(Environment.getExternalStorageDirectory())));
		AppHost.idle(100);
		Field clr = AlbumList.class.getDeclaredField("clr");
		clr.setAccessible(true);
		((BroadcastReceiver) clr.get(a)).onReceive(app, new Intent(PKG + "ACTION_MUSIC_SCANNER_FINISHED"));
		Thread.sleep(500);
		assertEquals(3, count(a));
		waitFor(() -> count(a) == 4);
		assertTrue(rows(a).endsWith("Gamma Rays New Age\n"));
		click(a, R.id.SORT_BY_ARTIST);
		assertFalse(prefs().getAlbumListSortByArtist());
		click(a, R.id.big_art);
		assertTrue(prefs().getAlbumListUseBigArt());
		click(a, R.id.big_art);
		waitFor(() -> count(a) == 4);
		tapRow(a, 2);
		click(a, R.id.setup_btn);
		songOrder so = load(10001);
		assertEquals("Alpha Tones: Second Light", so.getListName());
		assertEquals("[3]", Arrays.toString(so.getOrder()));
		assertEquals(10001, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));
	}

	/** Job 20: the edit tree, save ({-1} when all is checked), save and use, read back after a restart. */
	@Test
	public void playListEditor() throws Exception {
		Activity a = open(PlayList.class);
		waitFor(() -> count(a) == 3);
		expandAll(a);
		assertEquals("All songs\nAlpha Tones\nFirst Steps\nMorning Sine\nLow Hum\nSecond Light\nBright Note\n"
				+ "Beta Waves\nSquare Days\nTwo Voices\nSlow Pulse\n", rows(a).replaceAll(" Alpha Tones First Steps| Alpha Tones Second Light| Beta Waves Square Days", ""));
		assertEquals("Playlist 1", ((TextView) a.findViewById(R.id.playbacklist_btn)).getText().toString());
		click(a, R.id.save_btn);
		assertEquals("[-1]", Arrays.toString(load(0).getOrder()));
		check(a, 7);	// Beta Waves off
		click(a, R.id.save_btn);
		assertEquals("[1, 2, 3]", Arrays.toString(load(0).getOrder()));
		assertEquals("Playlist 1", load(0).getListName());
		new songOrder().setCurrentOrderNum(10000);
		click(a, R.id.setup_btn);
		assertEquals(0, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));

		// everything closes, then the editor opens again on the saved list
		app.sendBroadcast(new Intent(PKG + "ACTION_ALL_FINISHED"));
		waitFor(() -> AppHost.current() == null);
		for (Object s : AppHost.services.values().toArray()) ((org.robolectric.android.controller.ServiceController<?>) s).destroy();
		AppHost.services.clear();
		Activity b = open(PlayList.class);
		waitFor(() -> count(b) == 3);
		assertTrue(find(row(b, 1), Check3Box.class).isChecked());
		assertFalse(find(row(b, 2), Check3Box.class).isChecked());
	}

	/** Job 20: new, rename (a name already used), switch list, save as, delete. */
	@Test
	public void playListCommands() throws Exception {
		saveList(0, "Playlist 1", 1, 2);
		Activity a = open(PlayList.class);
		waitFor(() -> count(a) == 3);
		TextView name = (TextView) a.findViewById(R.id.playbacklist_btn);
		click(a, R.id.new_btn);
		assertEquals("Playlist 2", name.getText().toString());
		assertEquals("[1, 2]", Arrays.toString(load(1).getOrder()));

		click(a, R.id.rename_btn);
		typeAndOk("Playlist 1");
		assertEquals("This name already exists.", shadowOf(dialog()).getMessage().toString());
		assertEquals("Playlist 2", load(1).getListName());
		click(a, R.id.rename_btn);
		typeAndOk("Road");
		assertEquals("Road", name.getText().toString());
		assertEquals("Road", load(1).getListName());

		click(a, R.id.playbacklist_btn);
		assertEquals("Select list", shadowOf(dialog()).getTitle().toString());
		pickInDialog(0);
		assertEquals("Playlist 1", name.getText().toString());

		shadowOf(a).clickMenuItem(304);
		AppHost.idle(200);
		typeAndOk("Copy");
		assertEquals("Copy", name.getText().toString());
		assertEquals("[1, 2]", Arrays.toString(load(2).getOrder()));

		new songOrder().setCurrentOrderNum(2);
		shadowOf(a).clickMenuItem(306);
		AppHost.idle(200);
		ok(dialog());
		assertFalse(new File(new songOrder().makeSortOrderFname(2)).exists());
		assertEquals(0, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));
		waitFor(() -> "Playlist 1".equals(name.getText().toString()) && count(a) == 3);
	}

	/** Job 21: words against artist, album, title; save as the search list; add checked songs to a list. */
	@Test
	public void searchList() throws Exception {
		saveList(0, "Mine", 1);
		Activity a = open(SearchList.class);
		EditText box = (EditText) a.findViewById(R.id.searchTxt);
		assertEquals("", box.getText().toString());
		box.setText("alpha");
		click(a, R.id.searchBtn);
		waitFor(() -> count(a) == 3);
		assertEquals("Morning Sine Alpha Tones First Steps\nLow Hum Alpha Tones First Steps\n"
				+ "Bright Note Alpha Tones Second Light\n", rows(a));
		box.setText("  alpha  LIGHT ");
		click(a, R.id.searchBtn);
		waitFor(() -> count(a) == 1);
		// the search reads MediaStore on a worker thread; the shown rows change on the main thread only
		box.setText("it's");
		a.findViewById(R.id.searchBtn).performClick();
		Thread.sleep(500);
		assertEquals(1, count(a));
		waitFor(() -> count(a) == 0);
		box.setText("alpha light");
		click(a, R.id.searchBtn);
		waitFor(() -> count(a) == 1);
		click(a, R.id.setup_btn);
		assertEquals("Search: alpha light", load(10002).getListName());
		assertEquals("[3]", Arrays.toString(load(10002).getOrder()));
		assertEquals(10002, current());
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));

		Activity b = open(SearchList.class);
		box = (EditText) b.findViewById(R.id.searchTxt);
		assertEquals("alpha light", box.getText().toString());
		box.setText("waves");
		click(b, R.id.searchBtn);
		waitFor(() -> count(b) == 2);
		click(b, R.id.past_btn);
		assertNotEquals("Add to list", shadowOf(dialog()).getTitle() + "");	// nothing checked: no dialog
		check(b, 0);
		click(b, R.id.past_btn);
		assertEquals("Add to list", shadowOf(dialog()).getTitle().toString());
		pickInDialog(0);
		assertEquals("[1, 4]", Arrays.toString(load(0).getOrder()));
		assertEquals(1, sent(PKG + "ACTION_RELOAD_SONG_LIST"));	// list 0 is not the current one
		click(b, R.id.past_btn);
		pickInDialog(0);
		assertEquals("[1, 4]", Arrays.toString(load(0).getOrder()));
	}

	/** Opens the sort dialog's choice for row, picks code and presses OK in both dialogs. */
	static void sortFirstBy(int code) {
		AlertDialog sort = dialog();
		View b = sort.getWindow().getDecorView().findViewById(0);
		b.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog choice = dialog();
		((CompoundButton) choice.getWindow().getDecorView().findViewById(code)).setChecked(true);
		ok(choice);
		assertEquals("Title", ((TextView) b).getText().toString());
		ok(sort);
	}

	/** Job 22: the sort order of the edit/search lists and of the play list, saved and applied. */
	@Test
	public void sortOrder() throws Exception {
		Activity a = open(SearchList.class);
		((EditText) a.findViewById(R.id.searchTxt)).setText("alpha");
		click(a, R.id.searchBtn);
		waitFor(() -> count(a) == 3);
		click(a, R.id.sort_btn);
		sortFirstBy(1);
		assertEquals("[1, 2, 3, 1, 4]", Arrays.toString(new changedPBorder(1).get()));
		waitFor(() -> rows(a).startsWith("Bright Note\u0020") && rows(a).indexOf("Low Hum") < rows(a).indexOf("Morning Sine"));

		saveList(0, "All", -1);
		Activity s = open(SongList.class);
		app.sendBroadcast(new Intent(PKG + "ACTION_RELOAD_SONG_LIST"));
		waitFor(() -> count(s) == 5);
		shadowOf(s).clickMenuItem(R.id.sort_btn);
		AppHost.idle(200);
		sortFirstBy(1);
		assertEquals("[1, 2, 3, 1, 4]", Arrays.toString(new changedPBorder(0).get()));
		songOrder po = new songOrder();
		waitFor(() -> po.loadOrderForCurrent() && Arrays.toString(po.getOrder()).equals("[3, 2, 1, 5, 4]"));
		waitFor(() -> rows(s).startsWith("Bright Note"));

		// the editor, opened from the menu, shares the search list's order: title first gives a flat list of titles
		shadowOf(s).clickMenuItem(49);
		waitFor(() -> AppHost.current() instanceof PlayList && count(AppHost.current()) == 6);
		Activity edit = AppHost.current();
		assertEquals("All songs\nBright Note Alpha Tones Second Light\nLow Hum Alpha Tones First Steps\n"
				+ "Morning Sine Alpha Tones First Steps\nSlow Pulse Beta Waves Square Days\nTwo Voices Beta Waves Square Days\n", rows(edit));
	}

	/** Job 32: Rescan music scans the folder again; the open lists rebuild when the scan ends. */
	@Test
	public void rescan() throws Exception {
		Activity artists = open(ArtistList.class);
		waitFor(() -> count(artists) == 2);
		Activity edit = open(PlayList.class);
		waitFor(() -> count(edit) == 3);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		File added = new File(music, "Gamma Rays/New Age/01 Fresh Tone.wav");
		added.getParentFile().mkdirs();
		Files.copy(new File(music, "Beta Waves/Square Days/01 Two Voices.wav").toPath(), added.toPath());

		Activity set = open(Setting.class);
		int i = 0;
		while (((settingRow) list(set).getAdapter().getItem(i)).getID() != 121) i++;
		tapRow(set, i);
		ok(dialog());
		// the app hands the storage root to the media scanner (no protected broadcast); the scanner
		// scans it and broadcasts nothing, and the app tells the open lists once the scan is done
		waitFor(() -> sent(PKG + "ACTION_MUSIC_SCANNER_FINISHED") == 1);
		assertEquals(0, sent(Intent.ACTION_MEDIA_MOUNTED));
		android.database.Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{"title"}, "artist == 'Gamma Rays'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Fresh Tone", c.getString(0));
		c.close();
		waitFor(() -> count(artists) == 3 && count(edit) == 4);
		assertEquals("Alpha Tones\nBeta Waves\nGamma Rays\n", rows(artists));
		assertTrue(rows(edit).endsWith("Gamma Rays\n"));

		// the scanner's finished broadcast after a scan of its own reaches the lists through the
		// service's receiver, as registered once the engine starts
		Field f = PlayerService.class.getDeclaredField("sIntentReceiver");
		f.setAccessible(true);
		((BroadcastReceiver) f.get(AppHost.service(new ComponentName(app, PlayerService.class)).get())).onReceive(app,
				new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, android.net.Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertEquals(2, sent(PKG + "ACTION_MUSIC_SCANNER_FINISHED"));
	}
}
