package jp.taldatia.superloudtrial;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The preset equalizer table: built-in presets first, then the user's. Each instance reads the
 * user presets saved last, so a new instance sees what saveUserPresetData has just written.
 * Built-in presets are never changed, renamed or deleted.
 */
public class geqData {
	/**
	 * Built-in presets; "Normal" (flat) is the default EQ name and index 0.
	 */
	private static final String[] systemNames = { envConst.eqNameDefault };
	private static final double[][] systemValues = { new double[envConst.eqDivideCnt] };

	public String[]   GEQpresetNames;
	public double[][] GEQpresetValues;

	/**
	 * testUse adds nothing: no test presets exist.
	 */
	public geqData(boolean testUse) {
		GEQpresetNames = new String[0];
		GEQpresetValues = new double[0][];
		for (int i = 0; i < systemNames.length; i++) {
			addPresetEQ(systemNames[i], systemValues[i]);
		}
		loadUserPresetData();
	}

	/**
	 * File of the user presets: a count, then per preset its name (writeUTF) and its band values
	 * (writeDouble each).
	 */
	private static File dataFile() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/jp.taldatia.superloudtrial/files/geqpreset");
	}

	/**
	 * A missing or unreadable file leaves only the built-in presets.
	 */
	private void loadUserPresetData() {
		synchronized (geqData.class) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile())));
				try {
					int cnt = in.readInt();
					for (int i = 0; i < cnt; i++) {
						String name = in.readUTF();
						double[] values = new double[in.readInt()];
						for (int j = 0; j < values.length; j++) {
							values[j] = in.readDouble();
						}
						addPresetEQ(name, values);
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the user presets (not the built-in ones). On failure a toast is posted through
	 * handler, when there is one, since this may run on a worker thread.
	 */
	public void saveUserPresetData(final Context context, Handler handler) {
		boolean ok = false;
		synchronized (geqData.class) {
			try {
				File f = dataFile();
				f.getParentFile().mkdirs();
				File tmp = new File(f.getPath() + ".tmp");
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
				out.writeInt(GEQpresetNames.length - systemNames.length);
				for (int i = systemNames.length; i < GEQpresetNames.length; i++) {
					out.writeUTF(GEQpresetNames[i]);
					out.writeInt(GEQpresetValues[i].length);
					for (int j = 0; j < GEQpresetValues[i].length; j++) {
						out.writeDouble(GEQpresetValues[i][j]);
					}
				}
				out.close();
				ok = tmp.renameTo(f);
			} catch (Exception e) {
			}
		}
		if (!ok && handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, R.string.no_save_geq_str, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Index of name, or -1 when there is none.
	 */
	public int getNumFromPresetEQForce(String name) {
		for (int i = 0; i < GEQpresetNames.length; i++) {
			if (GEQpresetNames[i].equals(name)) return i;
		}
		return -1;
	}

	/**
	 * Index of name; an unknown name gives 0 ("Normal").
	 */
	public int getNumFromPresetEQ(String name) {
		int n = getNumFromPresetEQForce(name);
		return (n < 0) ? 0 : n;
	}

	/**
	 * Name at position; an index outside the table gives the name at 0.
	 */
	public String getStrFromPresetEQ(int position) {
		if (position < 0 || position >= GEQpresetNames.length) position = 0;
		return GEQpresetNames[position];
	}

	/**
	 * True for a built-in preset. An unknown name counts as "Normal", so it is built-in too.
	 */
	public boolean isSystemFromPresetEQ(String name) {
		return getNumFromPresetEQ(name) < systemNames.length;
	}

	/**
	 * "User 1", "User 2", ...: the first such name not yet used.
	 */
	public String getNewPresetEQName() {
		int n = 1;
		while (getNumFromPresetEQForce("User " + n) >= 0) n++;
		return "User " + n;
	}

	/**
	 * Appends a copy of values (cut or padded to the band count) under name and returns its index.
	 * New arrays replace the fields, so tables handed out before keep their contents.
	 */
	public int addPresetEQ(String name, double[] values) {
		int n = GEQpresetNames.length;
		String[] names = new String[n + 1];
		double[][] vals = new double[n + 1][];
		System.arraycopy(GEQpresetNames, 0, names, 0, n);
		System.arraycopy(GEQpresetValues, 0, vals, 0, n);
		names[n] = name;
		vals[n] = copyValues(values);
		GEQpresetNames = names;
		GEQpresetValues = vals;
		return n;
	}

	/**
	 * Renames a user preset in place. False for a built-in or unknown index, or a name that is
	 * empty or already used.
	 */
	public boolean renamePresetEQ(int position, String newName) {
		if (position < systemNames.length || position >= GEQpresetNames.length
				|| newName.length() == 0 || getNumFromPresetEQForce(newName) >= 0) {
			return false;
		}
		GEQpresetNames[position] = newName;
		return true;
	}

	/**
	 * Removes a user preset; the later ones move down by one. False for a built-in or unknown
	 * index.
	 */
	public boolean deletePresetEQ(int position) {
		int n = GEQpresetNames.length;
		if (position < systemNames.length || position >= n) {
			return false;
		}
		String[] names = new String[n - 1];
		double[][] vals = new double[n - 1][];
		for (int i = 0, j = 0; i < n; i++) {
			if (i != position) {
				names[j] = GEQpresetNames[i];
				vals[j++] = GEQpresetValues[i];
			}
		}
		GEQpresetNames = names;
		GEQpresetValues = vals;
		return true;
	}

	/**
	 * Stores a copy of values under a user preset's name; built-in and unknown names are left
	 * alone.
	 */
	public void changePresetValues(String name, double[] values) {
		int n = getNumFromPresetEQForce(name);
		if (n >= systemNames.length) {
			GEQpresetValues[n] = copyValues(values);
		}
	}

	private static double[] copyValues(double[] values) {
		double[] v = new double[envConst.eqDivideCnt];
		System.arraycopy(values, 0, v, 0, Math.min(values.length, v.length));
		return v;
	}

	/**
	 * One character from a char code, as JavaScript's String.fromCharCode; a byte is read
	 * unsigned (0-255).
	 */
	public static String fromCharCode(int code) {
		return String.valueOf((char)(code & 0xff));
	}
}
