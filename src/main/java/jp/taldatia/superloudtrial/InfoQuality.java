/*
 * Shows a sound-quality help page and lets the user leave it for the main screen or the Settings
 * and Information screens. onCreate renders a string resource as HTML inside a cfWebView and wires
 * the close and eq_mode buttons. Button clicks and options-menu picks both pass through
 * commandExec, which starts the target activity with REORDER_TO_FRONT and, for every target except
 * Settings, finishes this screen. ensureInflaterFactory runs before the layout is set, so the icon
 * menu it restyles can later be inflated through its factory.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

public class InfoQuality extends Activity implements View.OnClickListener {
	/**
	 * Created in onCreate and passed to the cfWebView, then set to null in onDestroy.
	 */
	private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	handler = new Handler();

    	// Runs before setContentView and before any menu is built, so every view this inflater
    	// creates afterwards passes through the factory.
    	ensureInflaterFactory();

        // Title Bar None
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウト設定の動的取得
        setContentView(R.layout.infoquality);

        // The web view is only built when the layout has this container, so a layout without it
        // shows just the buttons.
        LinearLayout infoviewTop =
        	findViewById(R.id.infoviewTop); // infoviewTop
    	if (null != infoviewTop) {
            // Wraps the sound-quality string resource in a complete UTF-8 HTML page with a fixed
            // body background.
            String htmlText = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"></HEAD><BODY BGCOLOR=#A0B4FF>";
             htmlText += getString(R.string.sound_quality_message_str);
            htmlText += "</BODY></HTML>";

            // Fills its parent both ways, and Color.argb(0, 0, 0, 0) gives it a fully transparent
            // background.
            cfWebView html = new cfWebView(this, handler, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
				Color.argb(0, 0, 0, 0));
    		infoviewTop.addView(html.getView());
    		if (html != null) html.setHtmlDatas(htmlText);
    	}

        Button	btn;

        btn = findViewById(R.id.close_btn); // close_btn
        if (null != btn) btn.setOnClickListener(this);
        btn = findViewById(R.id.eq_mode); // eq_mode
        if (null != btn) btn.setOnClickListener(this);

        // 固定状態解除
        SuperLoudTrial.setRequestedOrientationStop(this);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	designCommon.cleanupDesignCmdExec(this);
    	// clean for memory leak
    	handler = null;
    }

	// コマンド実行処理
	public void commandExec(int viewId) {

		// Shared dispatch for onClick and onOptionsItemSelected; an id with no case here does
		// nothing.
		switch (viewId) {
		case R.id.close_btn: // close_btn
    	case R.id.eq_mode: // eq_mode
     	    // Activityを起動
    	    ezStartActivity(SuperLoudTrial.class);
    	    // Only eq_mode sends the broadcast, after the main activity has been started and
    	    // before this screen finishes.
    	    if (viewId == R.id.eq_mode) // eq_mode
    	    	WithEQsendBroadcast(this, "jp.taldatia.superloudtrial.ACTION_EQMODE_POPUP");
			// 起動元を消す
			finish();
			break;
		case R.id.settingTop: // menu Settings
     	    // Activityを起動
    	    ezStartActivity(Setting.class);
			break;
		// MENU_HELP is a plain item id; it must match the Help item added in onCreateOptionsMenu and
		// the cases in onClick and onOptionsItemSelected.
		case envConst.MENU_HELP: { // menu Help Information
     	    // Activityを起動
    	    ezStartActivity(Information.class);
			// 起動元を消す
			finish();
			} break;
		}
	}

	// Activityを起動
	private void ezStartActivity(Class<?> cls) {
		// Does nothing when no class is given.
		if (cls != null && this != null) {
    	    Intent intent = new Intent(this, cls);
    	    if (intent != null) {
    			// REORDER_TO_FRONT brings an already running instance of the target activity to
    			// the front instead of stacking a new one.
    			intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
       	    	this.startActivity(intent);
    	    }
		}
	}

	// ボタンクリック
	public void onClick(View view) {
        int viewId = view.getId();
        // Only these four ids are forwarded, so clicks on any other view are ignored.
        switch (viewId) {
        case R.id.close_btn: // close_btn
        case R.id.eq_mode: // eq_mode
        case R.id.settingTop: // menu Settings
        case envConst.MENU_HELP: // menu Help Information
        	commandExec(viewId);
        	break;
        }
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Both menu items get the same background style value.
		int lamp = envConst.MENU_BACKGROUND_COLOR_BLACK;

		setMenuOne(menu, envConst.MENU_HELP, R.string.menu_help_str, lamp); // menu Help Information
		setMenuOne(menu, R.id.settingTop, R.string.menu_settings_str, lamp); // menu Settings
		return true;
	}

	private MenuItem setMenuOne(Menu menu, int item_id, int title_id, int lamp)
	{
    	// Items go into group 0 at order 0, so they keep the order in which they are added: Help,
    	// then Settings.
    	MenuItem item = menu.add(0, item_id, 0, title_id);

    	item.setIcon( designCommon.getMenuDesign(lamp, item_id) );

    	return	item;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.settingTop: // menu Settings
		case envConst.MENU_HELP: // menu Help Information
			commandExec( item.getItemId() );
			break;
		// Ids not handled here are passed to the framework, whose result is returned.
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
		// The factory is only installed when the inflater has none, because LayoutInflater rejects
		// a second setFactory call.
		if (null == org_factory)
		{
			factory = new LayoutInflater.Factory()
			{
				public View onCreateView(String name, Context context, AttributeSet attrs)
				{
					// Only the framework's icon-menu view is intercepted; it is built by
					// reflection from its (Context, AttributeSet) constructor and its background
					// is restyled before it is returned.
					if (name.equals("com.android.internal.view.menu.IconMenuView") )
					{
				        Class<?> mclass = null;
				        Constructor<?> mcons;
				        View	mView;

				        try {
				            mclass = InfoQuality.this.getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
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
			        // Returning null makes the inflater fall back to its normal creation, both for
			        // other view names and when reflection fails after printing the stack trace.
			        return null;
				}
			};

			inflater.setFactory(factory);
		}
	}

	// BroadCast送信
	private void WithEQsendBroadcast(Context context, String action)
	{
		if (context != null)
		{
			// Sends a plain intent that carries only the action, with no data or extras.
			Intent intent = new Intent(action, null);
			if (intent != null)
				context.sendBroadcast(intent);
		}
	}
}
