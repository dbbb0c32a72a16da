/*
 * Builds the song-info settings dialogs. One dialog has three sliders for the title, artist and
 * album text sizes. The other has two color rows, and each row's button opens a nested red, green
 * and blue slider dialog. All dialogs share the SizeNow, SizeDef and SizeTxt arrays by slot index:
 * slider listeners write a slot, and the OK handlers read it back and push it into envWithGEQ,
 * save, and notify songInfoChange. songinfoCommandColor must run before changeColor, because
 * changeColor reuses the context, slots and text views it sets up.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class songinfoDLg {
	/**
	 * Kept from the last songinfoCommand call so that changeColor, which is reached from a button
	 * touch with no context argument, can build its nested dialog.
	 */
	private Context Scontext;
	private envWithGEQ EnvGEQ;
	private songInfoChange SiChange;
	/**
	 * Slot indexes into the arrays below: slots 0 and 1 serve as sizes in one dialog and as colors
	 * in the other, and each dialog call overwrites them, while slots 3 to 5 hold only the nested
	 * dialog's red, green and blue components.
	 */
	private final int sizeNumTitle   = 0;
	private final int sizeNumArtist  = 1;
	private final int sizeNumAlbum   = 2;
	private final int colorDraw      = 0;
	private final int colorShadow    = 1;
	private final int colorR         = 3;
	private final int colorG         = 4;
	private final int colorB         = 5;
	/**
	 * Per-slot live value label, working value and default value; six entries cover size slots 0
	 * to 2 and component slots 3 to 5.
	 */
	private TextView[] SizeTxt = new TextView[6];
	private int[]      SizeNow = new int[6];
	private int[]      SizeDef = new int[6];
	
	/**
	 * Opens the color dialog with a text color row and a shadow color row, each showing its
	 * current components and a button that opens changeColor for that slot.
	 */
	public void songinfoCommandColor(Context context, envWithGEQ envGEQ, songInfoChange siChange) {
		Scontext = context;
		EnvGEQ = envGEQ;
		SiChange = siChange;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.ic_menu_view2);
		dlg.setTitle(context.getString(R.string.menu_songinfo_str)+" "+context.getString(R.string.menu_songinfo_color_str));
		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
		));
		LinearLayout layoutBox = new LinearLayout(context);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		// Both rows start from the stored title color; the colors given here are only the defaults
		// printed in each row's label.
		this.songOneColor(context, layoutBox, colorDraw, EnvGEQ.getCurTitleColor(), Color.rgb(0xff,0x00,0x00), R.string.menu_text_color_str);
		this.songOneColor(context, layoutBox, colorShadow, EnvGEQ.getCurTitleColor(), Color.rgb(0x00,0x00,0xff), R.string.menu_text_shadow_color_str);
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the text color slot is written back; changeColor has already updated
				// SizeNow for whichever row was edited, and the value is then persisted before the
				// caller is told to redraw.
				EnvGEQ.setCurTitleColor(SizeNow[colorDraw]);
				EnvGEQ.saveParameters();
				SiChange.changeTextColor();
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * Opens the size dialog; each slider runs from 10 to 30, and the working values stay in slots
	 * 0 to 2 until OK.
	 */
	public void songinfoCommandSize(Context context, envWithGEQ envGEQ, songInfoChange siChange) {
		Scontext = context;
		EnvGEQ = envGEQ;
		SiChange = siChange;
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.ic_menu_view2);
		dlg.setTitle(context.getString(R.string.menu_songinfo_str)+" "+context.getString(R.string.menu_songinfo_size_str));
		ScrollView scroll = new ScrollView(context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
		));
		LinearLayout layoutBox = new LinearLayout(context);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		this.songOneSize(context, layoutBox, sizeNumTitle,  EnvGEQ.getTitleTxtSize(),  30, R.string.menu_title_size_str,  10, 30);
		this.songOneSize(context, layoutBox, sizeNumArtist, EnvGEQ.getArtistTxtSize(), 18, R.string.menu_artist_size_str, 10, 30);
		this.songOneSize(context, layoutBox, sizeNumAlbum,  EnvGEQ.getAlbumTxtSize(),  18, R.string.menu_album_size_str,  10, 30);
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The sliders only change SizeNow, so this is the one point where new sizes reach
				// envWithGEQ; Cancel or the back key leaves the stored sizes as they were.
				EnvGEQ.setTitleTxtSize(SizeNow[sizeNumTitle]);
				EnvGEQ.setArtistTxtSize(SizeNow[sizeNumArtist]);
				EnvGEQ.setAlbumTxtSize(SizeNow[sizeNumAlbum]);
				EnvGEQ.saveParameters();
				SiChange.changeTextSize();
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * Adds one labeled slider row for slot inum: the label shows the default, a text view tracks
	 * the live value, and the SeekBar works in offsets from minsize because its progress starts at
	 * zero.
	 */
	private void songOneSize(Context context, LinearLayout layoutBox,
				int inum, int ssize, int defsize, int tagStrNum, int minsize, int maxsize) {
		LinearLayout txtBox = new LinearLayout(context);
		txtBox.setOrientation(LinearLayout.HORIZONTAL);
		txtBox.setGravity(Gravity.LEFT);
		txtBox.setPadding(5, 0, 5, 0);
		layoutBox.addView(txtBox);
		TextView titleTxt = new TextView(context);
		titleTxt.setText(context.getString(tagStrNum)+" (def:"+Integer.toString(defsize)+"): ");
		txtBox.addView(titleTxt);
		SizeNow[inum] = ssize;
		SizeDef[inum] = defsize;
		SizeTxt[inum] = new TextView(context);
		SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
		txtBox.addView(SizeTxt[inum]);
		SeekBar wBar = new SeekBar(context);
		// For 10 to 30 the bar has max 20; a stored size of 18 becomes progress 8, and the
		// listener maps progress 8 back to 10 + 8 = 18. A stored size outside the range is clamped
		// on the bar but kept in SizeNow until the bar moves.
		wBar.setMax(maxsize-minsize);
		wBar.setProgress(SizeNow[inum]-minsize);
		wBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromTouch){
				SizeNow[inum] = minsize + progress;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
			}
			// Start and stop re-read the bar's progress, so the slot and label match the bar even
			// when the touch did not move it.
			public void onStartTrackingTouch (SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
			}
			public void onStopTrackingTouch (SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
			}
		});
		layoutBox.addView(wBar);
	}

	/**
	 * Adds one color row for slot inum: a label with the default components, a text view with the
	 * current components as r,g,b, and an EQButton in the current color whose view id is the slot
	 * index, which is how changeColor finds the slot.
	 */
	private void songOneColor(Context context, LinearLayout layoutBox,
			int inum, int curcolor, int defcolor, int tagStrNum) {
		LinearLayout txtBox = new LinearLayout(context);
		txtBox.setOrientation(LinearLayout.HORIZONTAL);
		txtBox.setGravity(Gravity.LEFT);
		txtBox.setPadding(5, 0, 5, 0);
		layoutBox.addView(txtBox);
		int dr = Color.red(defcolor);
		int dg = Color.green(defcolor);
		int db = Color.blue(defcolor);
		TextView titleTxt = new TextView(context);
		titleTxt.setText(context.getString(tagStrNum)+" (def:"+Integer.toString(dr)+","+Integer.toString(dg)+","+Integer.toString(db)+"): ");
		txtBox.addView(titleTxt);
		SizeNow[inum] = curcolor;
		SizeDef[inum] = defcolor;
		SizeTxt[inum] = new TextView(context);
		int r = Color.red(SizeNow[inum]);
		int g = Color.green(SizeNow[inum]);
		int b = Color.blue(SizeNow[inum]);
		SizeTxt[inum].setText(Integer.toString(r)+","+Integer.toString(g)+","+Integer.toString(b));
		txtBox.addView(SizeTxt[inum]);
		EQButton wButton = new EQButton(context);
		wButton.setText(R.string.menu_change_text_color_str);
		wButton.setId(inum);
		// The button color is rebuilt from its components, so it is always fully opaque.
		wButton.setBackgroundColor(Color.rgb(r, g, b));
		layoutBox.addView(wButton);
	}

	/**
	 * Opens the nested dialog for the slot stored as the touched button's id, loads each component
	 * into slots 3 to 5, and shows a preview button that the sliders repaint.
	 */
	public void changeColor(EQButton btn) {
		int inum     = btn.getId();
		int curcolor = SizeNow[inum];
		int defcolor = SizeDef[inum];
		int r = Color.red(curcolor);
		int g = Color.green(curcolor);
		int b = Color.blue(curcolor);
		AlertDialog.Builder dlg = new AlertDialog.Builder(Scontext);
		dlg.setIcon(R.drawable.ic_menu_view2);
		dlg.setTitle(Scontext.getString(R.string.menu_songinfo_str)+" "+Scontext.getString(R.string.menu_songinfo_color_str));
		ScrollView scroll = new ScrollView(Scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT
		));
		LinearLayout layoutBox = new LinearLayout(Scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		// Preview only; it has no click handler, and its color follows the three sliders.
		Button cButton = new Button(Scontext);
		cButton.setEnabled(true);
		cButton.setId(inum);
		cButton.setBackgroundColor(Color.rgb(r, g, b));
		layoutBox.addView(cButton);
		// Each slider runs 0 to 255, so its progress equals the component value, and the label
		// shows the default's matching component.
		this.songOneSize2(Scontext, layoutBox, colorR, r, Color.red(defcolor), "Red",   0, 255, cButton);
		this.songOneSize2(Scontext, layoutBox, colorG, g, Color.green(defcolor), "Green", 0, 255, cButton);
		this.songOneSize2(Scontext, layoutBox, colorB, b, Color.blue(defcolor), "Blue",  0, 255, cButton);
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int r = SizeNow[colorR];
				int g = SizeNow[colorG];
				int b = SizeNow[colorB];
				// Recombines the components into an opaque color, e.g. 255,0,0 becomes
				// Color.rgb(255,0,0), and writes it to the row's slot, button and text; Cancel
				// leaves the row unchanged, while slots 3 to 5 keep their slider values until the
				// next open.
				SizeNow[inum] = Color.rgb(r, g, b);
				btn.setBackgroundColor(Color.rgb(r, g, b));
				SizeTxt[inum].setText(Integer.toString(r)+","+Integer.toString(g)+","+Integer.toString(b));
			}
		});
		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dlg.show();
	}

	/**
	 * Same slider row as songOneSize, plus repainting the shared preview button from all three
	 * component slots on every change.
	 */
	private void songOneSize2(Context context, LinearLayout layoutBox,
			int inum, int ssize, int defsize, String tagStr, int minsize, int maxsize,
			Button cButton) {
		LinearLayout txtBox = new LinearLayout(context);
		txtBox.setOrientation(LinearLayout.HORIZONTAL);
		txtBox.setGravity(Gravity.LEFT);
		txtBox.setPadding(5, 0, 5, 0);
		layoutBox.addView(txtBox);
		TextView titleTxt = new TextView(context);
		titleTxt.setText(tagStr+" (def:"+Integer.toString(defsize)+"): ");
		txtBox.addView(titleTxt);
		SizeNow[inum] = ssize;
		SizeDef[inum] = defsize;
		SizeTxt[inum] = new TextView(context);
		SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
		txtBox.addView(SizeTxt[inum]);
		SeekBar wBar = new SeekBar(context);
		wBar.setMax(maxsize-minsize);
		wBar.setProgress(SizeNow[inum]-minsize);
		wBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromTouch){
				SizeNow[inum] = minsize + progress;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				// Reads all three slots rather than only this one, since the preview also needs
				// the other sliders' current values.
				int r = SizeNow[colorR];
				int g = SizeNow[colorG];
				int b = SizeNow[colorB];
				cButton.setBackgroundColor(Color.rgb(r, g, b));
			}
			public void onStartTrackingTouch (SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				int r = SizeNow[colorR];
				int g = SizeNow[colorG];
				int b = SizeNow[colorB];
				cButton.setBackgroundColor(Color.rgb(r, g, b));
			}
			public void onStopTrackingTouch (SeekBar seekBar) {
				SizeNow[inum] = seekBar.getProgress() + minsize;
				SizeTxt[inum].setText(Integer.toString(SizeNow[inum]));
				int r = SizeNow[colorR];
				int g = SizeNow[colorG];
				int b = SizeNow[colorB];
				cButton.setBackgroundColor(Color.rgb(r, g, b));
			}
		});
		layoutBox.addView(wBar);
	}

	/**
	 * Button that opens changeColor on touch down, reaching the outer class's arrays and Scontext.
	 */
	private class EQButton extends Button {
		public EQButton(Context context) {
			super(context);
		}
		public boolean onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// タッチ
				changeColor(this);
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// ムーブ
			} else {
				// リリース
			}
		    // The event still goes to Button's own handling, and true is returned, so this button
		    // consumes every event, including move and release.
		    super.onTouchEvent(event);
		    return true;
		}	
	}
}
