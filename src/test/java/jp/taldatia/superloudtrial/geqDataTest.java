/*
 * Checks the rules of the EQ preset table in geqData: the first preset, "Normal", can't be
 * renamed, deleted or changed. Added presets get their own copy of the values and default names,
 * and renames refuse names already in use or the empty name. User presets written by
 * saveUserPresetData are read back by each later geqData(false). A cut-off preset file, or a save
 * that can't be written, leaves only the built-in preset, and a failed save shows a toast through
 * the handler passed in.
 */
package jp.taldatia.superloudtrial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The preset rules the EQ screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class geqDataTest {
	/**
	 * Ten band values, one per EQ band, the same length as each row of GEQpresetValues.
	 */
	static final double[] BASS = { 6, 4, 2, 0, 0, 0, 0, 0, 0, 0 };

	@Test
	public void lookUpsFallBackAndOnlyUserPresetsChange() {
		geqData d = new geqData(false);
		assertArrayEquals(new String[] { "Normal" }, d.GEQpresetNames);
		// The forced lookup gives -1 for an unknown name, while the plain one falls back to 0, the
		// "Normal" preset.
		assertEquals(-1, d.getNumFromPresetEQForce("Rock"));
		assertEquals(0, d.getNumFromPresetEQ("Rock"));
		// An index past the end also falls back to the first preset's name.
		assertEquals("Normal", d.getStrFromPresetEQ(7));
		assertTrue(d.isSystemFromPresetEQ("Normal"));
		assertFalse(d.renamePresetEQ(0, "Flat"));
		assertFalse(d.deletePresetEQ(0));
		// Changing a system preset is ignored, so its row stays all zeros.
		d.changePresetValues("Normal", BASS);
		assertArrayEquals(new double[10], d.GEQpresetValues[0], 0);

		double[] v = BASS.clone();
		assertEquals(1, d.addPresetEQ(d.getNewPresetEQName(), v));
		v[0] = 12; // the table keeps its own copy
		assertEquals("User 1", d.getStrFromPresetEQ(1));
		// The default name counts on from the user presets already present, so after "User 1" the
		// next is "User 2".
		assertEquals("User 2", d.getNewPresetEQName());
		assertFalse(d.isSystemFromPresetEQ("User 1"));
		// Only two values are given; the other eight bands are set to 0.
		d.changePresetValues("User 1", new double[] { 1, 2 });
		assertArrayEquals(new double[] { 1, 2, 0, 0, 0, 0, 0, 0, 0, 0 }, d.GEQpresetValues[1], 0);
		assertFalse(d.renamePresetEQ(1, "Normal"));
		assertFalse(d.renamePresetEQ(1, ""));
		assertTrue(d.renamePresetEQ(1, "Bass"));
		assertEquals(1, d.getNumFromPresetEQ("Bass"));
		assertEquals(2, d.addPresetEQ("Treble", BASS));
		// Only indexes 0 to 2 exist here, so 3 is refused.
		assertFalse(d.deletePresetEQ(3));
		// Later presets move down one place, so "Treble" goes from 2 to 1.
		assertTrue(d.deletePresetEQ(1));
		assertArrayEquals(new String[] { "Normal", "Treble" }, d.GEQpresetNames);
		assertEquals(-1, d.getNumFromPresetEQForce("Bass"));
		// activation's line reader takes bytes as unsigned
		assertEquals("\u00e9", geqData.fromCharCode((byte) 0xe9));
	}

	@Test
	public void savedPresetsAreReadBackByANewInstance() {
		Application app = RuntimeEnvironment.getApplication();
		geqData d = new geqData(false);
		d.addPresetEQ("Bass", BASS);
		d.addPresetEQ("Mid", new double[] { 0, 0, 0, -1, -2, -1, 0, 0, 0, 0 });
		d.saveUserPresetData(app, null);
		// A new instance built with false reads the file written just above.
		geqData e = new geqData(false);
		assertArrayEquals(d.GEQpresetNames, e.GEQpresetNames);
		assertArrayEquals(d.GEQpresetValues, e.GEQpresetValues);
		d.deletePresetEQ(1); // not saved yet
		// Still "Normal" plus two, because only saveUserPresetData writes the file.
		assertEquals(3, new geqData(false).GEQpresetNames.length);
		d.saveUserPresetData(app, null);
		assertArrayEquals(new String[] { "Normal", "Mid" }, new geqData(false).GEQpresetNames);
	}

	@Test
	public void unreadableOrUnwritablePresetsLeaveTheBuiltInsAndTellTheUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The folder under external storage where the presets file "geqpreset" lives.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.taldatia.superloudtrial/files");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "geqpreset"));
		out.write(new byte[] { 0, 0, 0, 2, 0 }); // two presets promised, cut off
		out.close();
		assertArrayEquals(new String[] { "Normal" }, new geqData(false).GEQpresetNames);

		// The presets' folder is taken by a file: nothing can be saved.
		new File(dir, "geqpreset").delete();
		dir.delete();
		// A plain file now has the folder's path, so the presets file can't be created.
		dir.createNewFile();
		geqData d = new geqData(false);
		d.addPresetEQ("Bass", BASS);
		d.saveUserPresetData(app, new Handler(Looper.getMainLooper()));
		// Runs the main looper so the toast posted through the handler is shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.no_save_geq_str), ShadowToast.getTextOfLatestToast());
		// The failed save left no file, so a fresh instance has only the built-in preset.
		assertArrayEquals(new String[] { "Normal" }, new geqData(false).GEQpresetNames);
	}
}
