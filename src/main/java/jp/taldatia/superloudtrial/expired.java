/*
 * Shows a notice screen with a web view of app details and contact links, plus a close button and
 * a buy button. onCreate installs the menu inflater factory, inflates the layout, and adds a
 * transparent cfWebView to the infoviewTop container when that container is present. It then wires
 * both buttons to this activity and fills the web view with HTML built from string resources.
 * Clicks pass through onClick to commandExec, which either finishes the activity or opens the
 * store.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class expired extends Activity implements View.OnClickListener
{
	/**
	 * Stays null if the layout has no infoviewTop container; each use of it checks for that first.
	 */
	private cfWebView html;
	private Handler			handler;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	html = null;
	// A Handler created here is bound to the main thread's looper and is passed on to the web
	// view.
	handler = new Handler();

	ensureInflaterFactory();

	// requestWindowFeature must come before setContentView, or the platform throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.expired);

	LinearLayout WebViewCtrl = (LinearLayout)findViewById(R.id.infoviewTop);

	if (null != WebViewCtrl) {
		// Fills its parent in both directions with a fully transparent background, so the layout's
		// own background shows through.
		html = new cfWebView(this, handler, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Color.argb(0, 0, 0, 0));

		WebViewCtrl.addView(html.getView());
	}

	Button endBtn = (Button)findViewById(R.id.close_btn);
	if (null != endBtn) {
		endBtn.setOnClickListener(this);
	}

	Button buyBtn = (Button)findViewById(R.id.buy_btn);
	if (null != buyBtn) {
		buyBtn.setOnClickListener(this);
	}

	SuperLoudTrial.setRequestedOrientationStop(this);

	if (null != html) {
		setHtmlText();
	}
}

	@Override
	public void onDestroy()													{
		super.onDestroy();

		designCommon.cleanupDesignCmdExec(this);

		handler = null;
		html = null;
	}

private void setHtmlText()
{
	String url = (String)getString(R.string.web_page);
	// The charset meta makes localized text render as UTF-8. Resource strings are appended as raw
	// HTML, so any markup inside them is rendered rather than shown as text.
	String str = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"></HEAD>";
	str += "<BODY BGCOLOR=#000000><BR><FONT color=#ffffff>";
	str += getString(R.string.app_name_tag);
	str += " : ";
	str += "<B>";
	str += getString(R.string.app_name);
	str += "</B>";
	str += "<BR>";
	str += "Version : ";
	str += "<B>";
	str += getString(R.string.ap_version);
	str += "</B>";
	str += "<BR>";
	str += getString(R.string.app_download_name_tag);
	str += " : ";
	str += "<B>";
	str += getString(R.string.app_download_name);
	str += "</B>";
	str += "<BR>";
	str += "Information WEB : ";
	str += "</FONT>";
	// The same url text is both the link target and the visible label.
	str += "<a href=\"" + url + "\">";
	str += "<B><FONT color=#00aaaa>";
	str += url;
	str += "</FONT></B></a>";
	str += "<BR>";
	str += "<FONT color=#ffffff>";
	str += "Copyright : ";
	str += "<B>";
	str += getString(R.string.app_copyright);
	str += "</B>";
	str += "<BR>";
	str += "</FONT>";

	url = (String)getString(R.string.mailform_page);

	str += "<FONT color=#ffffff>";
	str += "Mail form : ";
	str += "</FONT>";
	str += "<a href=\"" + url + "\">";
	str += "<B><FONT color=#00aaaa>";
	str += url;
	str += "</FONT></B></a>";
	str += "<BR>";
	str += "<BR>";
	
	String infoStr = ((String)getString(R.string.menu_help_expired_msg_str));
	infoStr += (String)getString(R.string.menu_help_buy_now_str);
	str += "<FONT color=#ffffff>";
	str += infoStr;
	str += "</FONT></BODY></HTML>";

	html.setHtmlDatas(str);
}

/**
 * Keys are view IDs; any other key does nothing.
 */
public void commandExec(int key)
{
	switch (key)
	{
	case envConst.INFORMATION_END:
		finish();
		break;
	case envConst.BUY_NOW:
		startInfo.ezStartAndroidMarket(expired.this);
		break;
    default:
		break;
	}
}

	@Override
public void onClick(View v) {
	switch (v.getId()) {
	case envConst.INFORMATION_END:
	case envConst.BUY_NOW:
		commandExec(v.getId());
		break;
	default:
		break;
	}
}

// Installs a factory that gives the options menu view the app's background design.
private void ensureInflaterFactory() {
	LayoutInflater inflaterL = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	LayoutInflater.Factory orgF = inflaterL.getFactory();
	// setFactory throws if a factory is already set. Installing one only when none exists avoids
	// that, but the menu is then left unstyled.
	if (null == orgF) {
		LayoutInflater.Factory f = new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// The factory is asked about every inflated tag. It builds only the internal icon
				// menu class, loading it by reflection through the (Context, AttributeSet)
				// constructor that inflation uses.
				if (name.equals("com.android.internal.view.menu.IconMenuView")) {
					try {
						Class<?> clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
						Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { Context.class, AttributeSet.class });
						Object menuView = constructor.newInstance(context, attrs);
						ViewGroup v = (ViewGroup)menuView;
						designCommon.setMenuBgDesign(v, envConst.MENU_BACKGROUND_COLOR_BLACK);
						return v;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		};
		inflaterL.setFactory(f);
	}
}

}
