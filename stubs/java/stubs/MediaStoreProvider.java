package stubs;

/*
 * Stands in for Android's MediaStore (the content provider of authority "media") and its media scanner.
 * Serves MediaStore.Audio.Media (content://media/external/audio/media, table audio) and
 * MediaStore.Audio.Albums (content://media/external/audio/albums, table albums) from SQLite; selection,
 * args and sort order go to SQLite as given. The scanner reads Environment.getExternalStorageDirectory()/Music
 * laid out as <Artist>/<Album>/<NN Title>.<ext>: artist, album, track and title come from those names,
 * the duration from the WAV header (0 for other formats), an album's art is the png/jpg in its folder.
 * It scans in onCreate and again on ACTION_MEDIA_MOUNTED (file: data), then broadcasts
 * ACTION_MEDIA_SCANNER_FINISHED with the storage root's file URI. On MediaStore's "scan_file" call (what
 * MediaScannerConnection sends for a path) it scans the Music folder again, whatever the path, and, as
 * Android's scanner does for a path, broadcasts nothing and answers with a Bundle (no EXTRA_STREAM Uri:
 * a folder has no row here). A rescan keeps the rows (and _id) of files still there, adds new files and
 * drops gone ones.
 */

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

public class MediaStoreProvider extends ContentProvider {
	private static final String AUDIO_EXTS = ".wav.mp3.ogg.m4a.flac.";
	private static final Pattern TRACK_TITLE = Pattern.compile("(\\d+) (.+)");
	private SQLiteDatabase db = null;

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			scan();
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
					Uri.fromFile(Environment.getExternalStorageDirectory())));
		}
	};

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT NOT NULL, title TEXT,"
				+ " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, track INTEGER,"
				+ " is_music INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, album_art TEXT)");
		scan();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		getContext().registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		scan();
		return new Bundle();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableOf(uri);
		return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static String tableOf(Uri uri) {
		if ("/external/audio/media".equals(uri.getPath())) return "audio";
		if ("/external/audio/albums".equals(uri.getPath())) return "albums";
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	// **** the media scanner
	private synchronized void scan() {
		Set<String> found = new HashSet<String>();
		db.beginTransaction();
		try {
			scanDir(new File(Environment.getExternalStorageDirectory(), "Music"), found);
			Cursor c = db.query("audio", new String[] { "_id", "_data" }, null, null, null, null, null);
			while (c.moveToNext()) {
				if (!found.contains(c.getString(1))) {
					db.delete("audio", "_id = ?", new String[] { c.getString(0) });
				}
			}
			c.close();
			db.execSQL("DELETE FROM albums WHERE _id NOT IN (SELECT album_id FROM audio)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void scanDir(File dir, Set<String> found) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			if (f.isDirectory()) {
				scanDir(f, found);
			} else if (dot > 0 && AUDIO_EXTS.contains(name.substring(dot).toLowerCase() + ".")) {
				found.add(f.getPath());
				addFile(f, name.substring(0, dot));
			}
		}
	}

	private void addFile(File f, String base) {
		File albumDir = f.getParentFile();
		String album = albumDir.getName();
		String artist = albumDir.getParentFile().getName();
		long albumId = albumIdOf(albumDir, album, artist);
		Cursor c = db.query("audio", new String[] { "_id" }, "_data = ?", new String[] { f.getPath() }, null, null, null);
		boolean known = c.moveToFirst();
		c.close();
		if (known) return;
		Matcher m = TRACK_TITLE.matcher(base);
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("title", m.matches() ? m.group(2) : base);
		v.put("artist", artist);
		v.put("album", album);
		v.put("album_id", albumId);
		v.put("duration", f.getName().toLowerCase().endsWith(".wav") ? wavDuration(f) : 0);
		v.put("track", m.matches() ? Integer.parseInt(m.group(1)) : 0);
		v.put("is_music", 1);
		db.insert("audio", null, v);
	}

	// an album is its artist and name; its art is the first png/jpg in the folder, looked at on each scan
	private long albumIdOf(File albumDir, String album, String artist) {
		String art = null;
		File[] files = albumDir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String n = f.getName().toLowerCase();
			if (art == null && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"))) {
				art = f.getPath();
			}
		}
		ContentValues v = new ContentValues();
		v.put("album", album);
		v.put("artist", artist);
		v.put("album_art", art);
		String[] args = { album, artist };
		Cursor c = db.query("albums", new String[] { "_id" }, "album = ? AND artist = ?", args, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id < 0) return db.insert("albums", null, v);
		db.update("albums", v, "_id = ?", new String[] { Long.toString(id) });
		return id;
	}

	// ms of a RIFF/WAVE file: data chunk size / byte rate of the fmt chunk
	private static long wavDuration(File f) {
		long rate = 0;
		try {
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try {
				byte[] h = new byte[8];
				long pos = 12;
				while (pos + 8 <= in.length()) {
					in.seek(pos);
					in.readFully(h);
					long size = (h[4] & 0xff) | (h[5] & 0xff) << 8 | (h[6] & 0xff) << 16 | (h[7] & 0xffL) << 24;
					String id = new String(h, 0, 4, "US-ASCII");
					if (id.equals("fmt ")) {
						in.seek(pos + 16);
						rate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
					} else if (id.equals("data") && rate > 0) {
						return size * 1000 / rate;
					}
					pos += 8 + size + (size & 1);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
		return 0;
	}
}
