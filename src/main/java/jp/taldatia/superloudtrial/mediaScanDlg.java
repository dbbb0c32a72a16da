package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/**
 * Confirmation dialog; the scan runs only on OK, and Cancel or back does nothing.
 */
public class mediaScanDlg {
	private Context scontext;

	mediaScanDlg(Context context) {
		scontext = context;
	}
	
	public void show() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.sdcard48);
		dlg.setTitle(scontext.getString(R.string.menu_sd_scan_str));
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mediaScan();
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
	 
    // asks the media scanner to rescan external storage
    private void mediaScan() {
        // The root of external storage is sent as a file URI with ACTION_MEDIA_MOUNTED.
        scontext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                + Environment.getExternalStorageDirectory())));
    }
}
