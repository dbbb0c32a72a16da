/*
 * Checks songOrder's saved song lists: numbered slots, their names, renaming by saving again,
 * deletion and which slot comes first. It also checks the current play order and its stored name,
 * where {-1} stands for all songs with no positions. Shuffle is stored as a permutation of play
 * positions and is made again when the play order's length changes. Sort orders kept by
 * changedPBorder become the sort strings of SuperLoudTrial and PlayList. AppHost.setUp runs before
 * each test.
 */
package jp.taldatia.superloudtrial;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the lists rest on: saved lists and names, {-1}, the current play order, shuffle, sort orders. */
@RunWith(RobolectricTestRunner.class)
public class songOrderTest {
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	/**
	 * Saves a list with this name and these ids into slot num with a fixed sort order, and returns
	 * what saveOrder reports.
	 */
	static boolean save(int num, String name, int... ids) {
		songOrder so = new songOrder();
		so.setListName(name);
		so.setSongOrder(new int[]{0, 2, 3, 1, 4});
		so.setOrder(ids);
		return so.saveOrder(null, null, num);
	}

	static String ids(songOrder so) {
		return Arrays.toString(so.getOrder());
	}

	@Test
	public void savedListsAndNames() {
		songOrder so = new songOrder();
		assertTrue(songOrder.mediaMounted());
		assertEquals(0, so.getCurrentOrderNum());
		// No list is saved yet, so there are no slot numbers, even with the special slots
		// included.
		assertNull(so.getOrderNums(true));
		assertEquals(0, so.getNewListNum());
		// A regular slot's default name is "Playlist " followed by the slot number plus one; the
		// artist and search slots have fixed names.
		assertEquals("Playlist 1", so.getListNameForNew(0));
		assertEquals("Artist", so.getListNameForNew(so.getArtistListNum()));
		assertEquals("Search: ", so.getListNameForNew(so.getSearchListNum()));

		// save and load, in the app's folder on the music storage
		assertTrue(save(0, "A", 3, 1));
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Android/data/jp.taldatia.superloudtrial/files/orders/order0").isFile());
		songOrder l = new songOrder();
		assertTrue(l.loadOrder(0));
		assertEquals("A", l.getListName());
		assertEquals("[3, 1]", ids(l));
		assertFalse(l.loadOrder(5));
		// makeSortOrderFname(0) is the path of slot 0's file, the order0 file checked above.
		assertTrue(l.loadOrderByFname(so.makeSortOrderFname(0), true));
		assertEquals("A", so.inqOrderListName(0));
		assertNull(so.inqOrderListName(5));

		// a name already used by another regular list is refused; its own name or a special slot is not
		assertFalse(save(1, "A", 2));
		// A refused save writes no file.
		assertFalse(new File(so.makeSortOrderFname(1)).exists());
		assertTrue(save(0, "A", 2));
		// The artist slot may share a name with a regular list.
		assertTrue(save(so.getArtistListNum(), "A", 2));
		assertTrue(save(1, "B", 2));
		assertFalse(save(-1, "C", 2));
		// rename: load, set the name, save
		l.loadOrder(1);
		l.setListName("A");
		// "A" is held by slot 0, so renaming slot 1 to it fails.
		assertFalse(l.saveOrder(null, null, 1));
		l.setListName("C");
		assertTrue(l.saveOrder(null, null, 1));
		assertEquals("C", so.inqOrderListName(1));
		assertEquals("[2]", ids(load(1)));

		assertEquals("[0, 1]", Arrays.toString(so.getOrderNums(false)));
		// With special slots included, the artist slot saved above appears as 10000.
		assertEquals("[0, 1, 10000]", Arrays.toString(so.getOrderNums(true)));
		// Slots 0 and 1 are used, so the first free one is 2.
		assertEquals(2, so.getNewListNum());
		assertTrue(save(2, "Playlist 4"));
		// Slot 3 would default to "Playlist 4", but slot 2 holds that name, so the number moves on
		// to 5.
		assertEquals("Playlist 5", so.getListNameForNew(3));
		assertEquals("Playlist 3", so.getListNameForNew(2));	// its own name is free

		// delete: the first remaining list comes first; with none left, a new number
		assertTrue(so.deleteOrder(0));
		assertFalse(so.deleteOrder(0));
		// Slot 0 is free again and is the lowest free slot.
		assertEquals(0, so.getNewListNum());
		assertEquals(1, so.getFirstExistOrderNum(false));
		so.deleteOrder(1);
		so.deleteOrder(2);
		// With no regular list left, 0 is returned; including special slots gives the artist slot.
		assertEquals(0, so.getFirstExistOrderNum(false));
		assertEquals(10000, so.getFirstExistOrderNum(true));
		so.setCurrentOrderNum(10000);
		// The current slot number is stored, so a new instance reads it back.
		assertEquals(10000, new songOrder().getCurrentOrderNum());

		// no storage: nothing is read
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(songOrder.mediaMounted());
	}

	static songOrder load(int num) {
		songOrder so = new songOrder();
		assertTrue(so.loadOrder(num));
		return so;
	}

	@Test
	public void allSongsAndPlayOrder() {
		songOrder all = new songOrder();
		all.setOrder(new int[]{-1});
		// {-1} counts as one entry but no real song, and every lookup in it gives -1.
		assertEquals(1, all.getIDlength());
		assertEquals(0, all.getIDlengthNotAll());
		assertEquals(-1, all.getIDbyNum(0));
		assertEquals(-1, all.getIDbyNumReal(0));
		assertEquals(0, new songOrder().getOrder().length);

		songOrder po = new songOrder();
		po.setListName("Mine");
		po.setOrder(new int[]{5, 2, 4});
		// The current play order is stored with its name, apart from the numbered slots.
		assertTrue(po.saveOrderForCurrent(null, null));
		songOrder r = new songOrder();
		assertTrue(r.loadOrderForCurrent());
		assertEquals("Mine", r.getListName());
		assertEquals(3, r.getIDlengthNotAll());
		assertEquals(2, r.getIDbyNum(1));
		// Positions past either end and ids not in the list give -1.
		assertEquals(-1, r.getIDbyNum(3));
		assertEquals(-1, r.getIDbyNum(-1));
		assertEquals(2, r.getNumbyID(4));
		assertEquals(-1, r.getNumbyID(7));
		assertEquals(-1, r.getNumbyID(-1));
	}

	static int[] saved() {
		// Reads the stored shuffle: a permutation of play positions, not song ids.
		return songOrder.loadInts("shuffle");
	}

	@Test
	public void shuffle() {
		songOrder po = new songOrder();
		po.setOrder(new int[]{11, 12, 13, 14, 15});
		po.saveOrderForCurrent(null, null);
		songOrder so = new songOrder();
		assertTrue(so.execOrderShuffle(null, null));
		int[] s = saved();
		int[] sorted = s.clone();
		Arrays.sort(sorted);
		// Five songs give each of the positions 0 to 4 exactly once.
		assertEquals("[0, 1, 2, 3, 4]", Arrays.toString(sorted));
		assertTrue(so.loadOrderShuffle());
		assertEquals(5, so.getIDlengthShuffle());

		// the same length keeps the order; positions wrap; the two maps are inverse
		songOrder r = new songOrder();
		r.loadOrderForCurrent();
		for (int i = 0; i < 5; i++) {
			// A shuffled index gives the stored position, and getSongNumShuffle maps that position
			// back to its index.
			assertEquals(s[i], r.getIDbyNumShuffle(null, null, i, true));
			assertEquals(i, r.getSongNumShuffle(null, null, s[i]));
		}
		// Index 5 wraps to 0 and -1 wraps to 4, so the ends of the shuffle join.
		assertEquals(s[0], r.getIDbyNumShuffle(null, null, 5, true));
		assertEquals(s[4], r.getIDbyNumShuffle(null, null, -1, false));
		assertEquals(-1, r.getSongNumShuffle(null, null, 5));
		// Lookups at the same length leave the stored shuffle as it was.
		assertEquals(Arrays.toString(s), Arrays.toString(saved()));

		// a play order of another length gets a new shuffle of its own length
		po.setOrder(new int[]{21, 22, 23});
		po.saveOrderForCurrent(null, null);
		songOrder n = new songOrder();
		n.loadOrderForCurrent();
		// Three songs replace the five-position shuffle with one over positions 0 to 2.
		assertTrue(n.getIDbyNumShuffle(null, null, 0, true) < 3);
		sorted = saved().clone();
		Arrays.sort(sorted);
		assertEquals("[0, 1, 2]", Arrays.toString(sorted));

		// all songs ({-1}) has no play positions
		po.setOrder(new int[]{-1});
		po.saveOrderForCurrent(null, null);
		songOrder e = new songOrder();
		e.loadOrderForCurrent();
		assertEquals(-1, e.getIDbyNumShuffle(null, null, 0, true));
		// All songs has no positions, so the stored shuffle is empty.
		assertEquals(0, saved().length);
	}

	@Test
	public void sortOrders() {
		changedPBorder play = new changedPBorder(0);
		// Order 0 defaults to keys 0, 2, 3, 1, 4, which build the columns artist, album, track,
		// title and _id.
		assertEquals("[0, 2, 3, 1, 4]", Arrays.toString(play.get()));
		assertEquals("artist,album,track,title,_id", SuperLoudTrial.makeSortString());
		// An empty or null order is refused.
		assertFalse(play.set(new int[0]));
		assertFalse(play.set(null));
		int[] o = {1, 3, -1};
		assertTrue(play.set(o));
		// Neither the array passed to set nor the one from get changes the stored order.
		o[0] = 2;
		play.get()[1] = 2;
		assertTrue(play.save());
		assertEquals("[1, 3, -1]", Arrays.toString(new changedPBorder(0).get()));
		// Only order 0 was saved, so order 1 keeps the default.
		assertEquals("[0, 2, 3, 1, 4]", Arrays.toString(new changedPBorder(1).get()));
		// -1 ends the keys, and _id is still added at the end.
		assertEquals("title,track,_id", SuperLoudTrial.makeSortString());
		// -1 and 9 are not valid keys and become 4.
		assertEquals("[1, 3, 4, 4]", Arrays.toString(new songOrder().getRightSongOrder(new int[]{1, 3, -1, 9})));
		assertNull(new songOrder().getRightSongOrder(null));

		// the edit lists drop repeated keys
		changedPBorder edit = new changedPBorder(1);
		edit.set(new int[]{0, 0, 2, 7});
		edit.save();
		// PlayList builds its string from order 1, where key 7 adds no column.
		assertEquals("artist,album,_id", PlayList.makeSortString());
	}
}
