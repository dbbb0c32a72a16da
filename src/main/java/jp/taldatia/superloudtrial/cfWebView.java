/*
 * Wraps a WebView that shows URL-encoded HTML passed in as a string, and sends any link the user
 * follows to an outside app instead of loading it in place. The constructor builds the view with
 * the given size and background, with JavaScript and zoom enabled, and installs a client that
 * intercepts navigation. setHtmlDatas decodes and loads content, and getView hands the view to the
 * caller's layout. An intercepted link goes to wantToOpenPage, which either asks first in a dialog
 * or calls openPage directly.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class cfWebView {
    private Activity Conx = null;
    private WebView html = null;
    private WebView pview = null;
    private String purl = null;
    private Handler handler = null;
    private boolean alreadyHtmlDraw = false;
    /**
     * When true, each link is confirmed in a dialog before it opens; the view and URL wait in
     * pview and purl until OK is pressed.
     */
    private boolean checkBeforeOpenPage = false;

    public cfWebView(Activity conx, Handler handl, int width, int height, int bgColor) {
        Conx = conx;
        handler = handl;
        alreadyHtmlDraw = false;
        html = new WebView(conx);
        if(html != null){
            html.setBackgroundColor(bgColor);
            LinearLayout.LayoutParams htmlParam = new LinearLayout.LayoutParams(width, height);
            html.setLayoutParams(htmlParam);
            WebSettings webSettings = html.getSettings();
            if(webSettings != null){
                webSettings.setBuiltInZoomControls(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDefaultFontSize(13);
            }
            html.setWebViewClient(new WebView2Client());
        }
    }

    public void setHtmlDatas(String str){
        if(html != null){
            if(str != null){
                String txt = decodeStr(str);
                if(txt != null){
                    if(txt.length() > 0){
                        // With a null base URL the page loads as about:blank, so relative links in
                        // the content have no page address to resolve against.
                        html.loadDataWithBaseURL(null, txt, "text/html", "UTF-8", null);
                        // Focus is requested only after the first non-empty load. It is posted
                        // through the handler, so it runs after this call returns, and later loads
                        // do not request it again. Null or empty input loads nothing.
                        if(!alreadyHtmlDraw){
                            alreadyHtmlDraw = true;
                            if(handler != null){
                                handler.post(new Runnable(){
                                    public void run(){ html.requestFocus(); }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    public WebView getView() { return html; }

    /**
     * Null input gives "". If UTF-8 were unsupported, or the text holds a '%' not followed by two
     * hex digits, the text passes through undecoded.
     */
    private String decodeStr(String istr) {
        String ostr = istr;
        if(ostr != null){
            try{
                ostr = URLDecoder.decode(istr, "UTF-8");
            }
            catch(UnsupportedEncodingException | IllegalArgumentException e){
                ostr = istr;
            }
            if(ostr == null) { ostr = ""; }
        }
        else{ ostr = ""; }
        return ostr;
    }

    //------< override URL Loading
    private class WebView2Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating itself on every link, even when
            // view is null and nothing is opened.
            if(view != null) wantToOpenPage(view, url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // Shows the activity's indeterminate progress indicator while a page loads;
            // onPageFinished hides it again.
            if(Conx != null) Conx.setProgressBarIndeterminateVisibility(true);
        }

        public void onPageFinished(WebView view, String url){
            if(Conx != null) Conx.setProgressBarIndeterminateVisibility(false);
        }
    }

    public void openPage(WebView view, String url) {
        if(url != null){
            // Opens the URL in whichever activity handles ACTION_VIEW for it. Nothing happens
            // without an Activity, or when no activity handles the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(intent != null){ if(Conx != null) { try { Conx.startActivity(intent); } catch(ActivityNotFoundException e) { } } }
        }
    }

    public void wantToOpenPage(WebView view, String url){
        if(checkBeforeOpenPage){
            // A second link clicked before the dialog is answered overwrites pview and purl, so OK
            // opens the latest URL.
            pview = view;
            purl = url;
            if(Conx != null){
                AlertDialog.Builder dlg = new AlertDialog.Builder(Conx);
                if(dlg != null){
                    dlg.setTitle(Conx.getString(R.string.want_to_open_page_str));
                    dlg.setMessage(url);
                    // Cancelling the dialog, like pressing Cancel, opens nothing.
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { }
                    });
                    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { openPage(pview, purl); }
                    });
                    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){}
                    });
                    dlg.show();
                }
            }
        }
        else openPage(view, url);
    }
}
