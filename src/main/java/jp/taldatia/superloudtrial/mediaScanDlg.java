package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

/**
 * Confirmation dialog; the scan runs only on OK, and Cancel or back does nothing.
 */
public class mediaScanDlg {
	private Context scontext;
	private MediaScannerConnection scanConn = null;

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
        // The root of external storage is handed to the media scanner; once it is scanned the
        // lists are told, as the service tells them after the scanner's finished broadcast.
        final String root = Environment.getExternalStorageDirectory().getPath();
        scanConn = new MediaScannerConnection(scontext, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                scanConn.scanFile(root, null);
            }
            public void onScanCompleted(String path, Uri uri) {
                scanConn.disconnect();
                AlbumArtsClass.clean();
                scontext.sendBroadcast(new Intent(envConst.ACTION_MUSIC_SCANNER_FINISHED));
            }
        });
        scanConn.connect();
    }
}
