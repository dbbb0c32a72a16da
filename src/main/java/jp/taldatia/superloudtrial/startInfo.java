/*
 * Start screen activity that shows an HTML information page and two buttons: one goes on to the
 * main SuperLoudTrial activity and one opens a store listing. onCreate installs a layout inflater
 * factory, sets up the window and layout, wires both buttons to onClick and fills the page.
 * onClick hands the button id to commandExec, which dispatches to the two launch helpers.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class startInfo extends Activity implements android.view.View.OnClickListener {
	private cfWebView html = null;
	private Handler handler = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The factory has to be in place before setContentView inflates anything, and
        // requestWindowFeature must also come before setContentView or the platform throws.
        ensureInflaterFactory();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startinfo);
        LinearLayout layout = findViewById(R.id.infoviewTop);
        // The web view is created only when the layout provides its container, so setHtmlText is
        // never reached with html null.
        if (layout != null) {
        	html = new cfWebView(this, handler, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Color.argb(0, 0, 0, 0));
        	layout.addView(html.getView());
    	}
        Button btn = findViewById(R.id.start_btn);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        Button btn1 = findViewById(R.id.buy_btn);
        if (btn1 != null) {
        	btn1.setOnClickListener(this);
        }
        // フォースで機器のセンサーで向きが変わるのを停止する
        SuperLoudTrial.setRequestedOrientationStop(this);
        if (html != null) {
			setHtmlText();
        }
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	designCommon.cleanupDesignCmdExec(this);
    	handler = null;
    	html = null;
    }
	private void setHtmlText() {
		String webPage = getString(R.string.web_page);
		String str = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"></HEAD><BODY BGCOLOR=#000000>";
		str += "<BR>";
		str += "<FONT color=#ffffff>";
		str += getString(R.string.app_name_tag) + " : <B>" + getString(R.string.app_name) + "</B><BR>";
		str += "Version : "+"<B>"+getString(R.string.ap_version)+"</B><BR>";
		str += getString(R.string.app_download_name_tag) + " : "+"<B>"+getString(R.string.app_download_name)+"</B><BR>";
		str += "Information WEB : ";
		str += "</FONT>";
		str += "<a href=\""+webPage+"\"><B><FONT color=#00aaaa>"+webPage+"</FONT></B></a>"+"<BR>";
		str += "<FONT color=#ffffff>";
		str += "Copyright : <B>" + getString(R.string.app_copyright) + "</B><BR>";
		str += "</FONT>";
		webPage = getString(R.string.mailform_page);
		str += "<FONT color=#ffffff>";
		str += "Mail form : ";
		str += "</FONT>";
		str += "<a href=\""+webPage+"\"><B><FONT color=#00aaaa>"+webPage+"</FONT></B></a>"+"<BR>";
		str += "<BR>";
		String infostr = getString(R.string.menu_help_start_msg_str);
		infostr += getString(R.string.menu_help_buy_now_str);
		str += "<FONT color=#ffffff>";
		str += infostr;
		str += "</FONT>";
		str += "</BODY></HTML>";
		html.setHtmlDatas(str);
	}
    /**
     * The buy button leaves this activity open under the store, while the start button launches
     * the main activity and finishes this one, so back does not return here.
     */
    public void commandExec(int id) {
		switch (id) {
			case R.id.buy_btn:
				ezStartAndroidMarket(this);
				break;
			case R.id.start_btn:
				ezStartActivity(SuperLoudTrial.class);
				finish();
				break;		
			default: break;
		}
    }
	public static void ezStartAndroidMarket(Context ctx) {
		if (ctx != null) {
			Uri uri = Uri.parse( "market://details?id=jp.taldatia.superloudaurora");
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			if (it != null) {
				// Brings an existing store activity to the front instead of stacking another; if
				// no app handles the URI, the exception is swallowed and the tap does nothing.
				it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				try {
					ctx.startActivity(it);
				} catch (ActivityNotFoundException e) {
				}
			}
		}
	}
	private void ezStartActivity(Class<?> c) {
		if (c != null) {
			Context ctx = this.getApplicationContext();
			if (ctx != null) {
				// The intent is built with the application context but started through this
				// activity, so no new-task flag is needed.
				Intent it = new Intent(ctx,c);
				if (it != null) {
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		}
	}
    public void onClick(View v) {
        int id = v.getId();
		switch (id) {
			case R.id.start_btn:
			case R.id.buy_btn:
				commandExec(id);
				break;
			default: break;
		}
    }
	// メニューの背景デザインを適用するFactoryを設定する
	private void ensureInflaterFactory() {
	    // Android lets a factory be set only once per inflater, so one is installed only when none
	    // is present; otherwise the existing factory stays.
	    LayoutInflater service = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LayoutInflater.Factory orgFactory = service.getFactory();
	    if (orgFactory == null) {
		    LayoutInflater.Factory factory = new LayoutInflater.Factory() {
		      public View onCreateView(String name, Context context, AttributeSet attrs) {
		        // インフレートするViewがアイコンメニューだった場合
		      	if (name.equals ("com.android.internal.view.menu.IconMenuView")) {
		      		Class<?> clazz;
		      		try {
			      		// The icon menu class is internal, so it is loaded and constructed by
			      		// reflection, then given the black menu background before being returned
			      		// in place of the default view.
			      		clazz = startInfo.this.getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
			      		Constructor<?> constructor = clazz.getConstructor(Context.class, AttributeSet.class);
		        		Object view = constructor.newInstance(context, attrs);
		        		ViewGroup group = (ViewGroup)view;
		        		designCommon.setMenuBgDesign(group,envConst.MENU_BACKGROUND_COLOR_BLACK);
		        		return group;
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
		        // Returning null, for any other view or after a reflection failure, lets the
		        // inflater create the view its usual way.
		        return null;
		      }
		    };
		    service.setFactory(factory);
	    }
	}
}
