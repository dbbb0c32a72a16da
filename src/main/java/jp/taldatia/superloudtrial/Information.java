/*
 * Shows an about page with the app's name, version, links, licence note and a list of supported
 * file formats. onCreate binds PlayerService and creates the cfWebView. The page is built in
 * onServiceConnected, because the format list comes from the bound service interface through
 * audioForms, so nothing appears until the service connects. Buttons and the Settings menu item
 * share commandExec. onDestroy unbinds only if the bind succeeded and drops the view and handler
 * references.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Information extends Activity implements View.OnClickListener, ServiceConnection {
	/**
	 * Service interface, set on connect and cleared on disconnect and in onDestroy. It is still
	 * null when the page is built if the service never connected.
	 */
	private IPlayerService playerInterface;
	private cfWebView html;
	private	Handler handler;
	/**
	 * Records whether bindService succeeded so onDestroy calls unbindService only for a live
	 * binding and only once.
	 */
	private boolean serviceBound = false;

	public Information() {
		playerInterface = null;
		html = null;
		handler = null;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	Intent intent = new Intent(this, PlayerService.class);
		if (intent != null) {
			// Binding starts before the layout exists, which is why onServiceConnected waits for
			// html.
			serviceBound = bindService(intent, this, BIND_AUTO_CREATE);
		}

    	handler = new Handler();

    	ensureInflaterFactory();

        // Title Bar None
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウト設定の動的取得
        setContentView(R.layout.information);

        LinearLayout infoviewTop =
        	findViewById(R.id.infoviewTop); // infoviewTop
    	if (null != infoviewTop) {
    		// Only assigned when the layout has infoviewTop; otherwise html stays null and
    		// setHtmlText is never called.
    		html = new cfWebView(this, handler, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
				Color.argb(0, 0, 0, 0));
    		infoviewTop.addView(html.getView());
    	}

        Button	btn;

        btn = findViewById(R.id.close_btn); // close_btn
        if (null != btn) btn.setOnClickListener(this);
        btn = findViewById(R.id.quality_btn); // quality_btn
        if (null != btn) btn.setOnClickListener(this);
        btn = findViewById(R.id.buy_now_btn); // buy_now_btn
        if (null != btn) btn.setOnClickListener(this);

        // 固定状態解除
        SuperLoudTrial.setRequestedOrientationStop(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        designCommon.cleanupDesignCmdExec(this);

    	// Resetting the flag keeps a repeated call from unbinding twice.
    	if (serviceBound) {
    		unbindService(this);
    		playerInterface = null;
    		serviceBound = false;
    	}
    	// clean for memory leak
    	handler = null;
    	html = null;
    }

    // Html文書作成
    private void	setHtmlText() {
        // The same variable is reused in turn for the web page, mail form and licence URLs as each
        // link is written.
        String webPage = getString(R.string.web_page);
        String htmlText = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"></HEAD><BODY BGCOLOR=#000000><BR><FONT color=#ffffff>";
        htmlText += getString(R.string.app_name_tag) + " : <B>" + getString(R.string.app_name) + "</B><BR>";
        htmlText += "Version : <B>" + getString(R.string.ap_version) + "</B><BR>";
        htmlText += getString(R.string.app_download_name_tag) + " : <B>" + getString(R.string.app_download_name) + "</B><BR>";
        htmlText += "Information WEB : ";
        htmlText += "</FONT>";
        htmlText += "<a href=\"" + webPage + "\"><B><FONT color=#00aaaa>" + webPage + "</FONT></B></a>" + "<BR>";
        htmlText += "<FONT color=#ffffff>";
        htmlText += "Copyright : <B>" + getString(R.string.app_copyright) + "</B><BR>";
        htmlText += "</FONT>";
        webPage = getString(R.string.mailform_page);
        htmlText += "<FONT color=#ffffff>";
        htmlText += "Mail form : ";
        htmlText += "</FONT>";
        htmlText += "<a href=\"" + webPage + "\"><B><FONT color=#00aaaa>" + webPage + "</FONT></B></a>" + "<BR>";
        webPage = getString(R.string.license_page);
        htmlText += "<FONT color=#ffffff>";
        htmlText += "EULA : ";
        htmlText += "</FONT>";
        // Unlike the other two links, the licence link shows the EURA_message text instead of the
        // URL.
        htmlText += "<a href=\"" + webPage + "\"><B><FONT color=#00aaaa>" + getString(R.string.EURA_message) + "</FONT></B></a>" + "<BR>";
        htmlText += "<B><FONT color=#cccc00>" + getString(R.string.app_paid_or_free) + "</FONT></B>" + "<BR>";
        htmlText += "<BR>";

        String infostr = getString(R.string.menu_help_information_str);
    	// Replaces every COPED_FILE_FORMATS token in the help text with the format list for the
    	// current playerInterface.
    	infostr = insteadStr(infostr, "COPED_FILE_FORMATS", new audioForms(playerInterface).getFormStr() );
        htmlText += "<FONT color=#ffffff>";
        htmlText += infostr;
        htmlText += "</FONT>";
        htmlText += "</BODY></HTML>";

        // html must be non-null here; the only caller checks it first.
        html.setHtmlDatas(htmlText);
    }


	/**
	 * Returns the input unchanged when it is null or empty. replaceAll treats tag as a regular
	 * expression and addstr as a replacement pattern, so '$' and '\' in addstr have special
	 * meaning.
	 */
	private String insteadStr(String istr, String tag, String addstr)
	{
		String ostr = istr;

		if (ostr != null && ostr.length() > 0)
			ostr = istr.replaceAll(tag, addstr);

		return	ostr;
	}

	/// サービス連動
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Converts the binder into the AIDL interface used by audioForms.
		playerInterface = IPlayerService.Stub.asInterface(service);

		// HTML準備の待ち
		for (int i = 0; i < 20; i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) {}
			if (html != null) break;
		}
		// If html is still null after the wait, the page is left empty.
		if (html != null) {
			setHtmlText();
		}
	}

	/// サービス連動
	public void onServiceDisconnected(ComponentName name) {
		// Clearing it makes any later page build use a null interface.
		playerInterface = null;
	}

	// コマンド実行処理
	public void commandExec(int viewId) {

		// Called from onClick and onOptionsItemSelected. Close and quality finish this screen
		// after starting their target; buy-now and Settings leave it open.
		switch (viewId) {
		case R.id.close_btn: { // close_btn
     	    // Activityを起動
    	    ezStartActivity(SuperLoudTrial.class);
			// 起動元を消す
			finish();
		} break;
		case R.id.quality_btn: { // quality_btn
     	    // Activityを起動
    	    ezStartActivity(InfoQuality.class);
			// 起動元を消す
			finish();
		} break;
		case R.id.buy_now_btn: { // buy_now_btn
			startInfo.ezStartAndroidMarket(this);
		} break;
		case R.id.settingTop: // menu Settings
     	    // Activityを起動
    	    ezStartActivity(Setting.class);
			break;
		}
	}

	// Activityを起動
	private void ezStartActivity(Class<?> cls) {
		// Does nothing when no class is given.
		if (cls != null && this != null) {
    	    Intent intent = new Intent(this, cls);
    	    if (intent != null) {
    			// Reuses a running instance of the target activity rather than creating a new one.
    			intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
       	    	this.startActivity(intent);
    	    }
		}
	}

	// ボタンクリック
	public void onClick(View view) {
        int viewId = view.getId();
        // Only these ids are forwarded; clicks on other views are ignored.
        switch (viewId) {
        case R.id.close_btn: // close_btn
        case R.id.quality_btn: // quality_btn
        case R.id.buy_now_btn: // buy_now_btn
        case R.id.settingTop: // menu Settings
        	commandExec(viewId);
        	break;
        }
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		int lamp = envConst.MENU_BACKGROUND_COLOR_BLACK;

		// This screen's menu has only the Settings item.
		setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, lamp); // menu Settings
		return true;
	}

	private MenuItem setMenuOne(Menu menu, int item_id, int title_id, int lamp)
	{
    	MenuItem item = menu.add(0, item_id, 0, title_id);

    	item.setIcon( designCommon.getMenuDesign(lamp, item_id) );

    	return	item;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Any other item goes to the framework, whose result is returned.
		switch (item.getItemId()) {
		case R.id.settingTop: // menu Settings
			commandExec( item.getItemId() );
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return	ret;
	}

	private void ensureInflaterFactory() {
		// これでダミーのViewを生成する

		LayoutInflater	inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater.Factory			org_factory, factory;

		org_factory = inflater.getFactory();
		// Installs the factory only once, since LayoutInflater rejects a second setFactory.
		if (null == org_factory)
		{
			factory = new LayoutInflater.Factory()
			{
				public View onCreateView(String name, Context context, AttributeSet attrs)
				{
					// Only the framework's icon-menu view is built here, reflectively through its
					// (Context, AttributeSet) constructor, and then given the black menu
					// background.
					if (name.equals("com.android.internal.view.menu.IconMenuView") )
					{
				        Class<?> mclass = null;
				        Constructor<?> mcons;
				        View	mView;

				        try {
				            mclass = Information.this.getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
				            mcons = mclass.getConstructor(new Class[] {Context.class, AttributeSet.class});
				            mView = (View)mcons.newInstance(new Object[] { context, attrs });

				            ViewGroup vGroup = (ViewGroup)mView;

				            designCommon.setMenuBgDesign( vGroup, envConst.MENU_BACKGROUND_COLOR_BLACK );

					    	return vGroup;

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
			        // Null lets the inflater create the view normally, including after a
			        // reflection failure.
			        return null;
				}
			};

			inflater.setFactory(factory);
		}
	}
}
