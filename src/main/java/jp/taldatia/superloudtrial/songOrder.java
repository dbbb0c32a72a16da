package jp.taldatia.superloudtrial;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

/**
 * Play lists and play orders, kept in files on the music storage, since the readers get no
 * Context. Every file holds a name (writeUTF), an int array of sort codes and an int array of ids,
 * each array as its length and then its values:
 *   order&lt;n&gt;   saved list n (regular lists from 0, then the artist, album and search lists)
 *   current    {current list number}
 *   playorder  the current play order: the song ids in play order, written after each list build
 *   shuffle    the shuffle order: a permutation of the play positions 0..n-1
 *   sortorder0, sortorder1  the sort orders kept by changedPBorder
 * A list of {-1} means all songs. A file is written to a temporary one and renamed over the old.
 */
public class songOrder {
	private static final int ARTIST_LIST = 10000;
	private static final int ALBUM_LIST = 10001;
	private static final int SEARCH_LIST = 10002;
	private static final String[] SPECIAL_NAMES = {"Artist", "Album", "Search: "};

	private String listName = null;
	private int[] sortOrder = null;
	private int[] ids = null;
	private int[] shuffle = null;

	public songOrder() {
	}

	public static boolean mediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static File dataFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/jp.taldatia.superloudtrial/files/orders/" + name);
	}

	private static File orderFile(int orderNum) {
		return dataFile("order" + orderNum);
	}

	// ##################################################################
	// files
	// ##################################################################

	private boolean loadFile(File f) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				listName = in.readUTF();
				sortOrder = readInts(in);
				ids = readInts(in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean saveFile(File f) {
		synchronized (songOrder.class) {
			try {
				f.getParentFile().mkdirs();
				File tmp = new File(f.getPath() + ".tmp");
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
				out.writeUTF(listName != null ? listName : "");
				writeInts(out, sortOrder);
				writeInts(out, ids);
				out.close();
				return tmp.renameTo(f);
			} catch (IOException e) {
				return false;
			}
		}
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	private static void writeInts(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a != null ? a.length : 0);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	/** The ids of a data file, or null when it cannot be read. */
	static int[] loadInts(String name) {
		songOrder so = new songOrder();
		so.loadFile(dataFile(name));
		return so.ids;
	}

	static boolean saveInts(String name, int[] data) {
		songOrder so = new songOrder();
		so.ids = data;
		return so.saveFile(dataFile(name));
	}

	// ##################################################################
	// list numbers and names
	// ##################################################################

	/** The current list number; 0 until one is set. */
	public int getCurrentOrderNum() {
		int[] cur = loadInts("current");
		return (cur != null && cur.length > 0) ? cur[0] : 0;
	}

	public void setCurrentOrderNum(int orderNum) {
		saveInts("current", new int[]{orderNum});
	}

	public int getArtistListNum() {
		return ARTIST_LIST;
	}

	public int getAlbumListNum() {
		return ALBUM_LIST;
	}

	public int getSearchListNum() {
		return SEARCH_LIST;
	}

	/**
	 * The numbers of the saved lists in ascending order, with the artist, album and search lists
	 * only when needSpecial is true; null when there are none.
	 */
	public int[] getOrderNums(boolean needSpecial) {
		String[] fnames = dataFile("").list();
		int cnt = 0;
		int[] nums = new int[fnames != null ? fnames.length : 0];
		for (int i = 0; i < nums.length; i++) {
			if (fnames[i].matches("order[0-9]+")) {
				int n = Integer.parseInt(fnames[i].substring(5));
				if (needSpecial || n < ARTIST_LIST) {
					nums[cnt++] = n;
				}
			}
		}
		if (cnt <= 0) {
			return null;
		}
		nums = Arrays.copyOf(nums, cnt);
		Arrays.sort(nums);
		return nums;
	}

	/** The smallest regular list number that has no saved list. */
	public int getNewListNum() {
		int n = 0;
		while (orderFile(n).exists()) {
			n++;
		}
		return n;
	}

	public int getFirstExistOrderNum(boolean needSpecial) {
		int[] nums = getOrderNums(needSpecial);
		return (nums != null) ? nums[0] : getNewListNum();
	}

	/** The saved name of list orderNum, or null when there is no such list. */
	public String inqOrderListName(int orderNum) {
		songOrder so = new songOrder();
		return so.loadOrder(orderNum) ? so.listName : null;
	}

	/** The number of the regular list other than orderNum named name, or -1. */
	private int findListByName(String name, int orderNum) {
		int[] nums = getOrderNums(false);
		for (int i = 0; nums != null && i < nums.length; i++) {
			if (nums[i] != orderNum && name.equals(inqOrderListName(nums[i]))) {
				return nums[i];
			}
		}
		return -1;
	}

	/** A name for a list that has none yet: "Playlist n", unused by the other regular lists. */
	public String getListNameForNew(int orderNum) {
		if (orderNum >= ARTIST_LIST && orderNum <= SEARCH_LIST) {
			return SPECIAL_NAMES[orderNum - ARTIST_LIST];
		}
		for (int k = orderNum + 1; ; k++) {
			String name = "Playlist " + k;
			if (findListByName(name, orderNum) < 0) {
				return name;
			}
		}
	}

	public String makeSortOrderFname(int orderNum) {
		return orderFile(orderNum).getPath();
	}

	/** Loads a list file; the whole list is loaded even when only its name is needed. */
	public boolean loadOrderByFname(String fname, boolean nameOnly) {
		return fname != null && loadFile(new File(fname));
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String name) {
		listName = name;
	}

	// ##################################################################
	// saved lists
	// ##################################################################

	public boolean loadOrder(int orderNum) {
		return loadFile(orderFile(orderNum));
	}

	/**
	 * Saves the name, sort order and ids as list orderNum. A regular list is not saved, and false
	 * is returned, when another regular list already has its name.
	 */
	public boolean saveOrder(Context context, Handler handler, int orderNum) {
		if (orderNum < 0 || (orderNum < ARTIST_LIST && listName != null && listName.length() > 0
				&& findListByName(listName, orderNum) >= 0)) {
			return false;
		}
		return saveFile(orderFile(orderNum));
	}

	public boolean deleteOrder(int orderNum) {
		return orderFile(orderNum).delete();
	}

	public boolean loadOrderForCurrent() {
		return loadFile(dataFile("playorder"));
	}

	public boolean saveOrderForCurrent(Context context, Handler handler) {
		return saveFile(dataFile("playorder"));
	}

	// ##################################################################
	// loaded order
	// ##################################################################

	public void setOrder(int[] ids) {
		this.ids = ids;
	}

	public int[] getOrder() {
		return (ids != null) ? ids : new int[0];
	}

	public void setSongOrder(int[] sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getIDlength() {
		return (ids != null) ? ids.length : 0;
	}

	/** The number of play positions: 0 for the all-songs list {-1}. */
	public int getIDlengthNotAll() {
		int n = getIDlength();
		return (n == 1 && ids[0] == -1) ? 0 : n;
	}

	/** The song id at play position num, or -1. */
	public int getIDbyNum(int num) {
		return (num >= 0 && num < getIDlengthNotAll()) ? ids[num] : -1;
	}

	/** The stored entry num as it is (the -1 of all songs too), or -1 when out of range. */
	public int getIDbyNumReal(int num) {
		return (num >= 0 && num < getIDlength()) ? ids[num] : -1;
	}

	/** The first play position of song id, or -1. */
	public int getNumbyID(int id) {
		for (int i = 0; id >= 0 && i < getIDlength(); i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** A copy of the sort codes with every code other than 0 to 3 made 4 (time); null stays null. */
	public int[] getRightSongOrder(int[] sortOrder) {
		if (sortOrder == null) {
			return null;
		}
		int[] order = new int[sortOrder.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = (sortOrder[i] >= 0 && sortOrder[i] <= 3) ? sortOrder[i] : 4;
		}
		return order;
	}

	// ##################################################################
	// shuffle
	// ##################################################################

	public boolean loadOrderShuffle() {
		shuffle = loadInts("shuffle");
		return shuffle != null;
	}

	public int getIDlengthShuffle() {
		return (shuffle != null) ? shuffle.length : 0;
	}

	/** Makes and saves a new random permutation of the play positions of the current play order. */
	public boolean execOrderShuffle(Context context, Handler handler) {
		loadOrderForCurrent();
		int n = getIDlengthNotAll();
		Random rnd = new Random();
		shuffle = new int[n];
		for (int i = 0; i < n; i++) {
			int j = rnd.nextInt(i + 1);
			shuffle[i] = shuffle[j];
			shuffle[j] = i;
		}
		return saveInts("shuffle", shuffle);
	}

	/** Loads the shuffle order, and makes a new one when its length is not the play order's. */
	private void checkShuffle(Context context, Handler handler) {
		if (shuffle == null) {
			loadOrderShuffle();
		}
		if (getIDlengthShuffle() != getIDlengthNotAll()) {
			execOrderShuffle(context, handler);
		}
	}

	/** The shuffle position that holds play position num, or -1. */
	public int getSongNumShuffle(Context context, Handler handler, int num) {
		checkShuffle(context, handler);
		for (int i = 0; i < shuffle.length; i++) {
			if (shuffle[i] == num) {
				return i;
			}
		}
		return -1;
	}

	/** The play position (not a song id) at shuffle position shuffleNum, or -1. */
	public int getIDbyNumShuffle(Context context, Handler handler, int shuffleNum, boolean forNext) {
		checkShuffle(context, handler);
		int n = shuffle.length;
		return (n > 0) ? shuffle[((shuffleNum % n) + n) % n] : -1;
	}
}
