/*
 * Screen that fetches a license from the activation server. onCreate shows an information page in
 * a web view and wires the OK and Cancel buttons. OK checks the device ID and app ID, then sends a
 * GET request with a, v and i parameters on a worker thread while a progress dialog shows. The
 * worker reads the status and license lines from the reply and posts back to the UI thread. There,
 * a success saves settings and the license file, runs actc.firstActCheck and brings the main
 * activity forward; any other result shows a toast and the screen stays for a retry.
 */
package jp.taldatia.superloudtrial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class activation extends Activity implements View.OnClickListener {
	private final String HTTP_URL = "http://activation.app.example";
	private final int ACTIVATION_SETUP = R.id.getkey_btn;
	private final int ACTIVATION_CANCEL = R.id.cancel_btn;
	
	/**
	 * Device ID read once in onCreate; null or empty stops activation with STATUS_ERROR_NO_DEVID.
	 */
	private String	devID = null;
	/**
	 * Created in onCreate on the UI thread; the worker thread posts its result and toasts through
	 * it.
	 */
	private Handler handler = null;
	private cfWebView	html = null;
	private Context		thisContext = null;
	
	// **** 通信用のグローバル変数
	private String	ppphttpd = null;
	private String[]	pppactivStrs = null;
	/**
	 * Progress dialog shown while connecting and dismissed in the posted result handler.
	 */
	private ProgressDialog	dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// **** ハンドラの作成
		handler = new Handler();
		thisContext = this;
		// **** デバイスIDの取得
		devID = DeviceId.getDevID( this );
		
		// *** レイアウトセットのための前処理
		ensureInflaterFactory();
		//下記一行はsetContentViewの前に記載
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activation );
		
		// *** HTMLの表示を行うWebView との連結
		LinearLayout layout = (LinearLayout)findViewById( R.id.infoviewTop );
		if( layout != null ){
			// Fills the layout and has a fully transparent background, so the page colour shows
			// through.
			html = new cfWebView( this, handler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Color.argb(0, 0, 0, 0) );
			layout.addView( html.getView() );
		}
		
		// **** 上記のレイアウトセットで実際の画面が表示された後、
		// **** ＯＫボタンのイベント連結
		Button btn = (Button)findViewById( ACTIVATION_SETUP );
		if( btn != null ){
			btn.setOnClickListener( this );
		}
		// **** Cancelボタンのイベント連結
		btn = (Button)findViewById( ACTIVATION_CANCEL );
		if( btn != null ){
			btn.setOnClickListener( this );
		}
		
		// **** 画面の回転止め
		SuperLoudTrial.setRequestedOrientationStop( this );
		
		// Only filled when the infoviewTop layout exists, since html is null otherwise.
		if( html != null ){
			setHtmlText();
		}
	}
	
	private void setHtmlText(){
		// Page text comes from string resources: the title is bold in light blue and the message
		// is white on black, in UTF-8.
		String str = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"></HEAD><BODY BGCOLOR=#000000>";
		str += "<BR><FONT color=#ffffff>";
		str += "<FONT color=#aaaaff>";
		String resStr = getString( R.string.info_getkey_str );
		str += "<B>" + resStr + "</B><BR><BR>";
		str += "</FONT>";
		str += "<FONT color=#ffffff>";
		str += getString( R.string.activate_message_str );
		str += "</FONT></BODY></HTML>";
		html.setHtmlDatas( str );
	}
	
	/**
	 * Copies bytes from ioffset up to the next newline into astr[ostrNum] and returns the offset
	 * after that newline, or the end. For example, on "0\nDATA\n", offset 0 gives "0" and returns
	 * 2, and then offset 2 gives "DATA" and returns 7.
	 */
	private int makeString( byte[] ibytes, int ioffset, String[] astr, int ostrNum ){
		int n, ooffset = ioffset;
		
		// Reset first, so a null input or an immediate newline leaves an empty string.
		astr[ ostrNum ] = "";
		if( ibytes != null ){
			n = ibytes.length - ioffset;
			for( int i = 0; i < n; ++i ){
				// **** 改行コードの判定
				if( ibytes[ ioffset + i ] == 0x0a ){
					++ooffset;
					return ooffset;
				}else{
					astr[ ostrNum ] += geqData.fromCharCode( ibytes[ ioffset + i ] );
					++ooffset;
				}
			}
		}
		
		return ooffset;
	}
	
	private void httpdExecWithProgress( String httpd, String[] activStrs, String iappID, String iversion, String idevID ){
		// The worker thread reads these fields, so a new call replaces what a running request
		// uses.
		ppphttpd = httpd;
		pppactivStrs = activStrs;
		
	    dialog = ProgressDialog.show(
	    		this, "Connecting for Activation", "Just moment, please...", false );
		new Thread(){
			public void run(){
				byte[] result = (byte[])null;
				int offset = 0;
			    HttpClient client = new DefaultHttpClient();
			    //GETにてデータを取得
			    HttpGet get = new HttpGet( ppphttpd );
			    // **** 接続エラー１
			    pppactivStrs[ 0 ] = String.valueOf( activate_status.STATUS_ERROR_CONNECT );
			    try{
			      	HttpResponse response = client.execute( get );
			      	StatusLine statusLine = response.getStatusLine();
			        if( statusLine.getStatusCode() == HttpStatus.SC_OK ) {
			          	// 通信に成功
		    		    // **** エラーなし
			          	pppactivStrs[ 0 ] = String.valueOf( activate_status.STATUS_OK );
			          	HttpEntity httpEntity = response.getEntity();
			          	result = EntityUtils.toByteArray( httpEntity );
			        }
					Thread.sleep( 300 );
			    }catch( Exception e ){}
			    // Slot 0 receives the first line (status) and slot 1 the second line (license
			    // data).
			    if( result != null ){
			    	// **** 受信データをもとに
			    	// **** ライセンス情報を取得（行ごとに文字列化）
					for( int i = 0; i < 2; ++i ){
						offset = makeString( result, offset, pppactivStrs, i );
					}
			    }
			    // Runs on the UI thread through the handler, so the dialog and toasts are touched
			    // there.
			    handler.post( new Runnable(){
					public void run(){
						if( dialog.isShowing() ){
					    	dialog.dismiss();
						}
						
						// **** 通信結果を状態値にする（該当しない場合は接続エラー）
						int rtn = -1;
						// A status that matches none of the known codes leaves -1, which
						// endActivate shows as a connection error.
						String	activStatStr = pppactivStrs[ 0 ];
						if( activStatStr != null ){
							if( activStatStr.equals( String.valueOf( activate_status.STATUS_OK ) ) ){
								// **** エラーなしの場合
								// *** ライセンス情報の保存
								if( saveActivData( pppactivStrs[ 1 ] ) ){
									// firstActCheck must follow the save, since it reads the file
									// just written and realigns its times.
									rtn = 0;
									// ***** Activate Check のための最初のデータ保存
									actc actcObj = new actc( thisContext );
									if( actcObj != null ){
										actcObj.firstActCheck();
									}
								}else{
									// ***** ファイル保存エラー
									rtn = activate_status.STATUS_ERROR_CANNOT_SAVE;
								}
							}else if( activStatStr.equals( String.valueOf( activate_status.STATUS_ERROR_NO_APPID ) ) ){
								rtn = activate_status.STATUS_ERROR_NO_APPID;
							}else if( activStatStr.equals( String.valueOf( activate_status.STATUS_ERROR_NO_USERID ) ) ){
								rtn = activate_status.STATUS_ERROR_NO_USERID;
							}else if( activStatStr.equals( String.valueOf( activate_status.STATUS_ERROR_NO_DEVID ) ) ){
								rtn = activate_status.STATUS_ERROR_NO_DEVID;
							}
						}
						
						// Called once for every outcome of the request.
						endActivate( rtn );
					}
			    });
		    }
		}.start();
	}
	
	private void getHttpd( String httpd, String appID, String version, String devID, String[] activStrs ){
		// Example: appID SuperLoudTrial1, version 1 and device d gives the base URL plus
		// "/?a=SuperLoudTrial1&v=1&i=d"; values are added without encoding.
		String www = httpd + "/?a=" + appID + "&v=" + version + "&i=" + devID;
		
		// **** プログレスダイアログ表示と通信
		httpdExecWithProgress( www, activStrs, appID, version, devID );
	}
	
	private boolean saveActivData( String userData ){
		boolean rtn = false;
		
		// **** 設定データの保存
		envWithGEQ env = new envWithGEQ( this, handler );
		if( env != null ){
			// Settings are read and saved first; the result depends only on the license save.
			env.getParameters();
			env.saveParameters();
			// **** ライセンスデータの保存
			if( userData != null ){
				byte[] data = userData.getBytes();
				String fname = null;
				if( data != null ){
					actf licFile = new actf();
					if( licFile != null ){
						fname = licFile.getActivDataFname( this );
					}
					rtn = licFile.saveFile( fname, data );
				}
			}
		}
		return rtn;
	}
	
	private void setActivate(){
		String appID = null;
		
		// **** 前処理（devID のチェック）
		if( devID == null || devID.equals( "" ) ){
			// No request is sent without a device ID; the error goes straight to endActivate.
			endActivate( activate_status.STATUS_ERROR_NO_DEVID );
		}else{
			// **** APP ID の取得
			actf licFile = new actf();
			if( licFile != null ){
				appID = licFile.getActivAppID();
			}
			if( appID == null ){
				endActivate( activate_status.STATUS_ERROR_NO_APPID );
			}else{
				// **** アクチベーションの通信実行
				// **** データは、appid/versionStr/devID
					// **** versionStr の取得
				String versionStr = getString( R.string.ap_version );
				// Two slots: status line and license line, filled by the worker thread.
				String[] activStrs = new String[ 2 ];
				getHttpd( HTTP_URL, appID, versionStr, devID, activStrs );
			}
		}
	}

	private void executeActivate(){
		// **** 各アクティベーション処理に入る前に、
		// 設定やデータの「有効性」についてチェックする
		setActivate();
	}
	
	private void endActivate( int rtn ){
		// Success reorders the existing main activity to the front instead of starting another,
		// then closes this screen.
		if( rtn == 0 ){
			// **** 成功の場合、スーパーラウドを再起動する
			// **** （新規にアクティベーションをおこなった場合の）
			Intent intent;
			intent = new Intent( getApplicationContext(), SuperLoudTrial.class );
			intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			startActivity( intent );
			// **** これでアクティベーション（宣言）終了
			finish();
		}else{
			// **** エラーの場合はメッセージの表示とアクティベーションのやり直し
			// **** 状態値に対応するメッセージ文字列のセット
			String text;
			// Default message for codes not listed below, including STATUS_ERROR_OTHER.
			int resInt = R.string.activate_error_other_str;
			switch( rtn )
			{
			case activate_status.STATUS_ERROR_CONNECT:
				resInt = R.string.activate_error_connect_str;
				break;
			case activate_status.STATUS_ERROR_NO_APPID:
				resInt = R.string.activate_error_appid_str;
				break;
			case activate_status.STATUS_ERROR_NO_USERID:
				resInt = R.string.activate_error_userid_str;
				break;
			case activate_status.STATUS_ERROR_NO_DEVID:
				resInt = R.string.activate_error_devid_str;
				break;
			case activate_status.STATUS_ERROR_CANNOT_SAVE:
				resInt = R.string.activate_error_save_str;
				break;
			}
			// Nothing else happens on error, so the buttons remain for another try.
			text = getString( resInt );
			// *** 表示
			showToast( this, text );
		}
	}
	
	 public void onClick( View v ){
	    	int id = v.getId();
	    	
	    	if( id == ACTIVATION_SETUP ){
	    		executeActivate();
	    	}else if( id == ACTIVATION_CANCEL ){
	    		// **** キャンセルボタンが押された
	    		// **** 結果処理＝画面を閉じる
	    		this.finish();
	    	}
	    }
	
	// **** メッセージ表示
	private void showToast( Context context, String text ){
		// The values are copied into finals for the Runnable, which shows the toast on the
		// handler's thread.
		final Context Scontext = context;
		final String  Stext = text;
		handler.post( new Runnable(){
			public void run(){
				Toast.makeText( Scontext, Stext, Toast.LENGTH_SHORT ).show();
			}
		});
	}
	
	// **** メニュー(IconMenuView)へ背景画像を設定するファクトリを登録する
	private void ensureInflaterFactory()
	{
		// Installs a factory only when none is set, since an inflater takes one factory only.
		LayoutInflater	service = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater.Factory	orgFactory = service.getFactory(); 
		if( orgFactory == null ){
			// *** 新ファクトリの作成
			LayoutInflater.Factory factory = new LayoutInflater.Factory(){
				// IconMenuViewが生成される際に呼ばれるコールバック
				@Override
				public View onCreateView( String name, Context context, AttributeSet attrs )
				{
					// IconMenuViewのクラスが渡されるのでインスタンスを生成してviewに設定する
					if( name.equals( "com.android.internal.view.menu.IconMenuView" ) ){
						try {
							// Builds the menu view by reflection and styles its background; any
							// failure is printed and falls through to the default view.
							Class<?> clazz = getClassLoader().loadClass( "com.android.internal.view.menu.IconMenuView" );
							Constructor<?> constructor = clazz.getConstructor( new Class[]{ Context.class, AttributeSet.class } );
							ViewGroup	g = (ViewGroup)constructor.newInstance( new Object[]{ context,attrs } );
							designCommon.setMenuBgDesign( g, 0x75 );
							return g;
						}catch( ClassNotFoundException e )
						{
							e.printStackTrace();
						}catch( SecurityException e )
						{
							e.printStackTrace();
						}catch( NoSuchMethodException e )
						{
							e.printStackTrace();
						}catch( IllegalArgumentException e )
						{
							e.printStackTrace();
						}catch( InstantiationException e )
						{
							e.printStackTrace();
						}catch( IllegalAccessException e )
						{
							e.printStackTrace();
						}catch( InvocationTargetException e )
						{
							e.printStackTrace();
						}
					}
					// Null lets the inflater create every other view in its usual way.
					return null;
				}
			};
			service.setFactory( factory );
		}
	}
	
	 // **********************************************
	    private class activate_status
	    {
	    	/**
	    	 * The server's first reply line is compared as text with these values; 0 means
	    	 * success, and negatives select the error message.
	    	 */
	    	public static final int	STATUS_OK = 0;
	    	public static final int	STATUS_ERROR_CONNECT = -1;
	    	public static final int	STATUS_ERROR_NO_APPID = -2;
	    	public static final int	STATUS_ERROR_NO_USERID = -3;
	    	public static final int	STATUS_ERROR_NO_DEVID = -4;
	    	public static final int	STATUS_ERROR_CANNOT_SAVE = -5;
	    	public static final int	STATUS_ERROR_OTHER			= -6;
	    }
}
