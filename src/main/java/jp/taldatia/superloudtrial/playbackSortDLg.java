/*
 * Edits an ordered list of sort keys with two levels of dialogs. open copies the caller's keys and
 * shows one numbered button per position, labeled with its key. Touching a button opens
 * changePBorder, a radio list of the five keys. OK there writes the choice into the copy and
 * relabels that button. Only OK in the outer dialog hands the edited copy to
 * changedPBorder.finish; Cancel discards it. open must run before changePBorder, because it sets
 * the context, title, array and buttons that changePBorder uses.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class playbackSortDLg {
	private Context scontext;
	/**
	 * Working copy of the keys; the caller's array is never written.
	 */
	private int[] SortNums;
	private changedPBorder ChgPBord;
	private EQButton[] wButton;
	/**
	 * Row being edited, kept in a field because the inner OK listener reads it later.
	 */
	private int CurSortID;
	private int TitleID;

	// button that opens the order choice for its row
	private class EQButton extends Button {
		public EQButton(Context context) {
			super(context);
		}
		public boolean onTouchEvent(MotionEvent event) {
			// Opens the choice on touch-down, using the button id as the row index, and always
			// consumes the event.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				changePBorder(getId());
			}
			super.onTouchEvent(event);
			return true;
		}
	}	
	
	public void open(Context context, int titleID, int[] sortNums, changedPBorder chgPBord) {
		scontext = context;
		TitleID =  titleID;
		ChgPBord = chgPBord;
		int n = sortNums.length;
		wButton = new EQButton[n];
		SortNums = new int[n];
		for( int i=0; i < n; i++) {
			SortNums[i] =  sortNums[i];
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setIcon(R.drawable.ic_menu_list_l);
		dlg.setTitle(context.getString(TitleID));
		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		TableLayout layoutTop = new TableLayout(context);
		layoutTop.setGravity(Gravity.LEFT);
		layoutTop.setPadding(5,5,5,5);
		scroll.addView(layoutTop);
		
		for( int i=0; i < SortNums.length; i++) {
			TableRow layoutBox = new TableRow(context);
			layoutBox.setGravity(Gravity.LEFT);
			layoutBox.setPadding(5,0,5,0);
			TextView eqModeLabel = new TextView(context);
			eqModeLabel.setText(Integer.toString(i + 1));
			layoutBox.addView(eqModeLabel);
			
			wButton[i] = new EQButton(context);
			wButton[i].setId(i);    		// button id = row index
			wButton[i].setText(pvSortStr(SortNums[i]));
			wButton[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			layoutBox.addView(wButton[i]);

			layoutTop.addView(layoutBox);
		}
		
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ChgPBord.finish(SortNums);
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


	//sortID => StringID
	private int pvSortStr(int sortNum) {
		int snum;
		// Keys 0 to 3 map to artist, title, album and track; any other value, including 4 or a
		// negative, maps to time.
		if (sortNum == 0) {
			snum = R.string.pv_sort_by_artist_str;
		} else if (sortNum == 2) {
			snum = R.string.pv_sort_by_album_str;
		} else if (sortNum == 1) {
			snum = R.string.pv_sort_by_title_str;
		} else if (sortNum == 3) {
			snum = R.string.pv_sort_by_track_str;
		} else {
			snum = R.string.pv_sort_by_time_str;
		}
		return snum;
	}

	public void makeOnePBorder(RadioGroup layoutBox,  int setOrder, int CurOrder) {
		RadioButton rb = new RadioButton(scontext);
		rb.setText(pvSortStr(setOrder));
		// Because the id equals the sort key, the checked button's id is the key itself.
		rb.setId(setOrder);		// radio button id = sort id
		// A button starts checked only if the row's current key is one of 0 to 4.
		rb.setChecked( CurOrder == setOrder);
		layoutBox.addView(rb);
		return;
	}

	public void changePBorder(int curSortID) {
		CurSortID = curSortID;
		int CurOrder =  SortNums[CurSortID];
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.ic_menu_list_l);
		dlg.setTitle(scontext.getString(TitleID));
		ScrollView scroll = new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		final RadioGroup layoutBox = new RadioGroup(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10,5,10,5);
		scroll.addView(layoutBox);

		// The five entries, 0 to 4, cover every label pvSortStr can give.
		for(int i = 0; i < 5; i++) {
			makeOnePBorder(layoutBox,  i, CurOrder);
		}
		
		dlg.setView(scroll);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If no button is checked, RadioGroup returns -1, which is stored and labeled as
				// time.
				SortNums[CurSortID] = layoutBox.getCheckedRadioButtonId();
				wButton[CurSortID].setText(pvSortStr(SortNums[CurSortID]));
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
}
