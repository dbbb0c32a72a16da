/*
 * Wraps a ProgressDialog that cannot be cancelled. Given a range, it shows a horizontal bar with
 * positions offset by sMin; otherwise it shows a spinner. setPos and stop act on the dialog built
 * by show.
 */
package jp.taldatia.superloudtrial;

import android.app.ProgressDialog;
import android.content.Context;

public class progressDLg {
	private Context context;
	private String title;
	private int IconRes;
	private int sMin;
	private int sMax;
	private int curPos;
	private ProgressDialog dlg = null;
	
	progressDLg(Context cont, String ititle, int iconRes) {
		context = cont;
		title = ititle;
	    IconRes = iconRes;
	    sMin = -1;
	    sMax = -1;
	    curPos = -1;
	}
	progressDLg(Context cont, String ititle, int iconRes, int min, int max, int CurPos) {
		context = cont;
		title = ititle;
	    IconRes = iconRes;
	    sMin = min;
	    sMax = max;
	    curPos = CurPos;
	}
	
	public void cancelDlg() {
		
	}

	public void stop() {
		if (dlg != null) {
			if (dlg.isShowing()) {
				// dlg is cleared only if the dialog was showing.
				dlg.dismiss();
				dlg = null;
			}
		}
	}
	
	public void setPos(int curPos) {
		if (dlg != null) {
			// Example: with min 10 and max 50, the bar's max is 40 and position 30 shows as 20.
			dlg.setProgress(curPos - sMin);
		}
	};

	public ProgressDialog show() {
		dlg = new ProgressDialog(context);
		dlg.setTitle(title);
		if (IconRes != 0) {
			dlg.setIcon(IconRes);
		}
		// a valid range gives a horizontal bar, otherwise a spinner
		if (sMin >= 0 &&  sMin <= sMax) {
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setMax(sMax - sMin);    
	        dlg.setProgress(curPos - sMin);
	        
		} else {
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		dlg.show();   
		return dlg;
	}
}
