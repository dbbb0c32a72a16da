/*
 * Shows a settings dialog for the analyzer bar display and stores what the user picks. show()
 * reads every setting from the envWithGEQ object into working fields, clamps the timer to 50–500
 * ms and builds the main dialog. Checkboxes write straight into those fields, while four
 * touch-driven buttons each open a radio-button sub-dialog (three of them only when the mode is
 * not off) whose OK writes one field and relabels its button. OK in the main dialog passes the
 * fields to finish(), which clamps the divide count, writes them back, saves and broadcasts;
 * Cancel writes nothing, and the next show() reloads the stored values.
 */
package jp.taldatia.superloudtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class analyzerDLg {
	
	private Context scontext;
	private envWithGEQ EnvGEQ;
	/**
	 * Working copies of the settings, filled by show() and changed by the checkbox listeners and
	 * sub-dialogs; they reach EnvGEQ only through finish() when the main dialog's OK is pressed.
	 */
	private int amode;
	private long atimeMS;
	private int adivCnt;
	private int acolor;
	private boolean astereo;
	private boolean abackground;
	private boolean GraphDBenh;
	private boolean withSnow;
	/**
	 * Widgets kept as fields so the sub-dialogs can relabel their buttons and colorOnOff can
	 * enable or disable them after show() has built them.
	 */
	private Color2Button color2Button;
	private ColorButton colorButton;
	private SpeedButton speedButton;
	private divCntButton divCntButton;
	private CheckBox backgroundBox;
	private CheckBox withSnowBox;
	private CheckBox GraphDBenhBox;
	private CheckBox stereoBox;
	
	/**
	 * Only stores the two references; nothing is read from EnvGEQ until show() runs.
	 */
	analyzerDLg(Context context,envWithGEQ mEnvGEQ) {
		scontext=context;
		EnvGEQ=mEnvGEQ;
	}
	
	//メイン:DLG表示
	public void show() {
		
		//メモリに読み込み
		amode=EnvGEQ.getEqBarViewColor();
		acolor=EnvGEQ.getEqBarViewColor2();
		atimeMS=EnvGEQ.getEqBarTimerMS();
		adivCnt=EnvGEQ.getEqBarDivCnt();
		astereo=EnvGEQ.getEqBarViewStereo();
		abackground=EnvGEQ.getEqBarViewBackground();
		GraphDBenh=EnvGEQ.getEqBarViewGraphDBenh();
		withSnow=EnvGEQ.getEqBarViewWithSnow();
		// Keeps the interval inside the range the speed dialog offers: a stored 30 becomes 50, 800
		// becomes 500, and 150 stays as it is.
		if (atimeMS<50) atimeMS=50;
		else if (atimeMS>500) atimeMS=500;
	
		// 任意のViewを設定
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.analyzer);
		dlg.setTitle(scontext.getString(R.string.menu_eq_bar_str)); 
		ScrollView scroll=new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		scroll.setBackgroundResource(designCommon.getBgDesign(envConst.MENU_BACKGROUND_COLOR_BLACK));
		// The RadioGroup here is only a vertical container for the rows; the main dialog has no
		// radio buttons of its own.
		final RadioGroup layoutBox = new RadioGroup(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);	
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		// 第１
		LinearLayout layoutColorBox=new LinearLayout(scontext);
		layoutColorBox.setOrientation(LinearLayout.HORIZONTAL);
		layoutColorBox.setGravity(Gravity.LEFT);
		layoutBox.addView(layoutColorBox);
		TextView colorLabel=new TextView(scontext);
		colorLabel.setText(scontext.getString(R.string.menu_eq_bar_method_str)+": ");
		layoutColorBox.addView(colorLabel);
		// The method button is labelled through colorStr, which returns a string resource id, so
		// the int overload of setText is used.
		colorButton = new ColorButton(scontext);
		colorButton.setText(colorStr(amode));
		layoutColorBox.addView(colorButton);
		// 第4項  ステレオ
		stereoBox=new CheckBox(scontext);
		stereoBox.setText(scontext.getString(R.string.menu_eq_bar_stereo_str)+" (def:"+"On"+")");
		stereoBox.setChecked(astereo);
		stereoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				astereo=isChecked;	
			}			
		});
		layoutBox.addView(stereoBox);
		// 第２ 
		LinearLayout layoutDivBox=new LinearLayout(scontext);
		layoutDivBox.setOrientation(LinearLayout.HORIZONTAL);
		layoutDivBox.setGravity(Gravity.LEFT);
		layoutBox.addView(layoutDivBox);
		TextView divCntLabel=new TextView(scontext);
		divCntLabel.setText(scontext.getString(R.string.menu_eq_bar_divcnt_str)+": ");
		layoutDivBox.addView(divCntLabel);
		divCntButton = new divCntButton(scontext);
		divCntButton.setText(String.valueOf(adivCnt));
		layoutDivBox.addView(divCntButton);
		
		TextView color2Label=new TextView(scontext);
		color2Label.setText(" "+scontext.getString(R.string.menu_eq_bar_color_str)+": ");
		layoutDivBox.addView(color2Label);
		color2Button = new Color2Button(scontext);
		color2Button.setText(color2Str(acolor));
		layoutDivBox.addView(color2Button);
		
		// 第３ Speed
		LinearLayout layoutSpeedBox=new LinearLayout(scontext);
		layoutSpeedBox.setOrientation(LinearLayout.HORIZONTAL);
		layoutSpeedBox.setGravity(Gravity.LEFT);
		layoutBox.addView(layoutSpeedBox);
		TextView speedLabel=new TextView(scontext);
		speedLabel.setText(scontext.getString(R.string.menu_eq_bar_speed_str)+": ");
		layoutSpeedBox.addView(speedLabel);
		speedButton = new SpeedButton(scontext);
		speedButton.setText(speedStr((int)atimeMS));
		layoutSpeedBox.addView(speedButton);
		// 第５  背景描く
		backgroundBox=new CheckBox(scontext);
		backgroundBox.setText(scontext.getString(R.string.menu_eq_bar_background_str)
				+" (def:Off)");
		backgroundBox.setChecked(abackground);
		backgroundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				abackground=isChecked;	
			}			
		});
		layoutBox.addView(backgroundBox);
		//雪を降らせる
		withSnowBox=new CheckBox(scontext);	
        withSnowBox.setText(scontext.getString(R.string.menu_eq_bar_withsnow_str)+" (def:"+ "false" + ")");
        withSnowBox.setChecked(withSnow);
        withSnowBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		withSnow=isChecked;	
			}
		});
        layoutBox.addView(withSnowBox);
		
		// 第６  DB強調
		GraphDBenhBox=new CheckBox(scontext);
		GraphDBenhBox.setText(scontext.getString(R.string.menu_eq_bar_graph_dbenh_str)
				+" (def:Off)");
		GraphDBenhBox.setChecked(GraphDBenh);
		GraphDBenhBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GraphDBenh=isChecked;	
			}			
		});
		layoutBox.addView(GraphDBenhBox);
		
		// Runs after every widget exists, so each null check in colorOnOff passes and the controls
		// start enabled or disabled to match the loaded mode.
		colorOnOff(amode);
		// setViewに任意のレイアウトを指定
		dlg.setView(scroll);
		//レイアウト「OK」ボタン押し
        dlg.setPositiveButton("OK",
			new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// The fields are read at click time, so they carry every edit from the
            		// sub-dialogs and checkboxes; withSnow is not in this list and finish() reads
            		// the field instead.
            		finish(amode,atimeMS,adivCnt,acolor,astereo,abackground,GraphDBenh);
            }
		});
        // レイアウト「Cancel」ボタン追加
        dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			// Neither Cancel nor dismissing stores anything; edits already made to the fields are
			// simply overwritten when show() reloads from EnvGEQ.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		//ＤＬＧ表示
        dlg.show();
	}
	/**
	 * Enables every option control exactly when the mode is not the off mode; colorButton is left
	 * out, so the mode can always be switched back on.
	 */
	private void colorOnOff(int amode) {
		boolean flag=false;
		if (amode!=envConst.WAVES_DRAWING_COLOR_OFF)flag=true;
		if (stereoBox!=null)stereoBox.setEnabled(flag);
		if (divCntButton!=null)divCntButton.setEnabled(flag);
		if (color2Button!=null)color2Button.setEnabled(flag);
		if (speedButton!=null)speedButton.setEnabled(flag);
		if (backgroundBox!=null)backgroundBox.setEnabled(flag);
		if (withSnowBox!=null)withSnowBox.setEnabled(flag);
		if (GraphDBenhBox!=null)GraphDBenhBox.setEnabled(flag);
	}
	/**
	 * Maps a mode to a label resource id: 0, 1 and 2 get their own labels, and 3 or any other
	 * value, such as -1, gets the off label.
	 */
	private int colorStr(int colorNum) {
		int snum=0;
		switch (colorNum) {
		case 0:
			snum=R.string.menu_eq_bar_on0_str;
			break;
		case 1:
			snum=R.string.menu_eq_bar_on1_str;
			break;
		case 2:
			snum=R.string.menu_eq_bar_on2_str;
			break;
		default:
			snum=R.string.menu_eq_bar_off_str;
			break;
		}
		return (snum);
	}
	/**
	 * The button id is the mode value itself, so getCheckedRadioButtonId() later returns the
	 * chosen mode directly; ids must therefore differ within one group.
	 */
	private void makeOneMethod(RadioGroup layoutBox,int setEqUid,int setEqUstr) {
		RadioButton rb=new RadioButton(scontext);
		rb.setText(setEqUstr);
		rb.setId(setEqUid);
		rb.setChecked(amode==setEqUid);
		layoutBox.addView(rb);
	}
	/**
	 * Opens the method sub-dialog as soon as a finger goes down rather than on release, and
	 * returns true so the button receives the rest of the gesture.
	 */
	private class ColorButton extends Button {
		public ColorButton(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// This override runs even when the button is disabled, because View handles the
			// enabled state inside its own onTouchEvent, which is called only afterwards.
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				changeMethod();
			} else if (event.getAction()==MotionEvent.ACTION_MOVE) {
				//何もしない
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				//何もしない
				;
			}
			// The default handling still runs for the pressed look, but its result is ignored and
			// true is always returned.
			super.onTouchEvent(event);
			return true;
		}
		
	}
	/**
	 * Same pattern as ColorButton; it calls changedDivCnt, which checks the mode itself because a
	 * disabled button still reaches this method.
	 */
	private class divCntButton extends Button {
		public divCntButton(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				changedDivCnt();
			} else if (event.getAction()==MotionEvent.ACTION_MOVE) {
				//何もしない
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				//何もしない
				;
			}
			super.onTouchEvent(event);
			return true;
		}
		
	}
	/**
	 * Same pattern as ColorButton; changeSpeed does its own mode check for the same reason.
	 */
	private class SpeedButton extends Button {
		public SpeedButton(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				changeSpeed();
			} else if (event.getAction()==MotionEvent.ACTION_MOVE) {
				//何もしない
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				//何もしない
				;
			}
			super.onTouchEvent(event);
			return true;
		}
		
	}
	/**
	 * Same pattern as ColorButton; changeColor returns early in the off mode since
	 * setEnabled(false) does not stop this call.
	 */
	private class Color2Button extends Button {
		public Color2Button(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				changeColor();
			} else if (event.getAction()==MotionEvent.ACTION_MOVE) {
				//何もしない
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				//何もしない
				;
			}
			super.onTouchEvent(event);
			return true;
		}
		
	}	
	
	//メニュー表示 変更
	//  「描画方法」DLG表示
	public void changeMethod() {
		// Builds a separate dialog over the main one; its OK changes only amode and the main
		// dialog's widgets, not EnvGEQ.
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.analyzer);
		dlg.setTitle(scontext.getString(R.string.menu_eq_bar_str)+" "+scontext.getString(R.string.menu_eq_bar_method_str)); 
		ScrollView scroll=new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		final RadioGroup layoutBox = new RadioGroup(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);	
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		// Ids 0 to 3 match the values colorStr labels, with 3 sharing the off label used for any
		// unknown mode.
		makeOneMethod(layoutBox,0,R.string.menu_eq_bar_on0_str);
		makeOneMethod(layoutBox,1,R.string.menu_eq_bar_on1_str);
		makeOneMethod(layoutBox,2,R.string.menu_eq_bar_on2_str);
		makeOneMethod(layoutBox,3,R.string.menu_eq_bar_off_str);
		// setViewに任意のレイアウトを指定
		dlg.setView(scroll);
		//レイアウト「OK」ボタン押し
        dlg.setPositiveButton("OK",
			new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// If the stored mode was none of 0 to 3 and the user picks nothing, the group
            		// returns -1, and colorStr then shows the off label.
            		amode=layoutBox.getCheckedRadioButtonId();
            		colorButton.setText(colorStr(amode));
            		// Re-applied so the option controls follow the newly chosen mode immediately.
            		colorOnOff(amode);
            }
		});
        // レイアウト「Cancel」ボタン追加
        dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		//ＤＬＧ表示
        dlg.show();	
	}
	private int color2Str(int colorNum) {
		int snum=R.string.menu_eq_bar_color_blue_str;
		switch (colorNum) {
		case 0:
			snum=R.string.menu_eq_bar_color_blue_str;
			break;
		case 1:
			snum=R.string.menu_eq_bar_color_red_str;
			break;
		case 2:
			snum=R.string.menu_eq_bar_color_black_str;
			break;
		}
		return (snum);
	}
	private void makeOneColor(RadioGroup layoutBox,int setEqUid,int setEqUstr) {
		RadioButton rb=new RadioButton(scontext);
		rb.setText(setEqUstr);
		rb.setId(setEqUid);
		rb.setChecked(acolor==setEqUid);
		layoutBox.addView(rb);
	}
	//  「色」DLG表示
	public void changeColor() {
		// Same rule as the divide count: in mode 3 the color dialog does not open.
		if (amode==envConst.WAVES_DRAWING_COLOR_OFF) return;
		// Offers three colors whose ids 0, 1 and 2 are the values color2Str labels.
		AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
		dlg.setIcon(R.drawable.analyzer);
		dlg.setTitle(scontext.getString(R.string.menu_eq_bar_str)+" "+scontext.getString(R.string.menu_eq_bar_color_str)); 
		ScrollView scroll=new ScrollView(scontext);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		final RadioGroup layoutBox = new RadioGroup(scontext);
		layoutBox.setOrientation(LinearLayout.VERTICAL);	
		layoutBox.setGravity(Gravity.LEFT);
		layoutBox.setPadding(10, 5, 10, 5);
		scroll.addView(layoutBox);
		makeOneColor(layoutBox,0,R.string.menu_eq_bar_color_blue_str);
		makeOneColor(layoutBox,1,R.string.menu_eq_bar_color_red_str);
		makeOneColor(layoutBox,2,R.string.menu_eq_bar_color_black_str);
		// setViewに任意のレイアウトを指定
		dlg.setView(scroll);
		//レイアウト「OK」ボタン押し
        dlg.setPositiveButton("OK",
			new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// With nothing checked the id is -1, and color2Str falls back to the blue
            		// label for it.
            		acolor=layoutBox.getCheckedRadioButtonId();
            		color2Button.setText(color2Str(acolor));
            }
		});
        // レイアウト「Cancel」ボタン追加
        dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		//ＤＬＧ表示
        dlg.show();	
	}
	/**
	 * The id and the label are both the count itself, so the checked id is the new count.
	 */
	private void makeOneDivCnt(RadioGroup layoutBox,int divNum) {
		RadioButton rb=new RadioButton(scontext);
		rb.setText(String.valueOf(divNum));
		rb.setId(divNum);
		rb.setChecked(adivCnt==divNum);
		layoutBox.addView(rb);
	}
	//  「分割」DLG表示
	public void changedDivCnt() {
		// In the off mode nothing opens, whatever the enabled state of the button.
		if (amode!=envConst.WAVES_DRAWING_COLOR_OFF) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
			dlg.setIcon(R.drawable.analyzer);
			dlg.setTitle(scontext.getString(R.string.menu_eq_bar_str)+" "+scontext.getString(R.string.menu_eq_bar_divcnt_str)); 
			ScrollView scroll=new ScrollView(scontext);
			scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			final RadioGroup layoutBox = new RadioGroup(scontext);
			layoutBox.setOrientation(LinearLayout.VERTICAL);	
			layoutBox.setGravity(Gravity.LEFT);
			layoutBox.setPadding(10, 5, 10, 5);
			scroll.addView(layoutBox);
			TextView divCntLabel=new TextView(scontext);
			// Shows the default from envConst, which finish() also applies when the count is zero
			// or less.
			divCntLabel.setText("default: "+String.valueOf(envConst.WAVES_CNT_DEF));
			layoutBox.addView(divCntLabel);
			// Offers 8, 16, 32, 64 and 128; a stored count outside this list leaves no button
			// pre-checked.
			makeOneDivCnt(layoutBox,8);
			makeOneDivCnt(layoutBox,16);
			makeOneDivCnt(layoutBox,32);
			makeOneDivCnt(layoutBox,64);
			makeOneDivCnt(layoutBox,128);
			// setViewに任意のレイアウトを指定
			dlg.setView(scroll);
			//レイアウト「OK」ボタン押し
	        dlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener() { 
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		// Picking nothing gives -1, so the button shows "-1" until finish() turns
	            		// it into envConst.WAVES_CNT_DEF.
	            		adivCnt=layoutBox.getCheckedRadioButtonId();
	            		divCntButton.setText(String.valueOf(adivCnt));
	            }
			});
	        // レイアウト「Cancel」ボタン追加
	        dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			//ＤＬＧ表示
	        dlg.show();	
		}
	}
	/**
	 * Unknown values fall back to the label used for 250; the number is always appended, so 300
	 * shows the mid2 label followed by "(300ms)".
	 */
	private String speedStr(int speed) {
		int snum=R.string.menu_eq_bar_speed_mid1_str;
		switch (speed) {
		case 50:
			snum=R.string.menu_eq_bar_speed_hi0_str;
			break;
		case 100:
			snum=R.string.menu_eq_bar_speed_hi1_str;
			break;
		case 150:
			snum=R.string.menu_eq_bar_speed_hi2_str;
			break;
		case 200:
			snum=R.string.menu_eq_bar_speed_hi3_str;
			break;
		case 250:
			snum=R.string.menu_eq_bar_speed_mid1_str;
			break;
		case 300:
			snum=R.string.menu_eq_bar_speed_mid2_str;
			break;
		case 350:
			snum=R.string.menu_eq_bar_speed_mid3_str;
			break;
		case 400:
			snum=R.string.menu_eq_bar_speed_low1_str;
			break;
		case 500:
			snum=R.string.menu_eq_bar_speed_low2_str;
			break;
		}
		return (scontext.getString(snum)+"("+speed+"ms)");
	}
	/**
	 * The id is the interval in milliseconds, cast to int; the optional comment text is added as a
	 * plain TextView below the button, which the RadioGroup ignores when grouping.
	 */
	private void makeOneSpeed(RadioGroup layoutBox,long setEqUid,int setEqUcommentStr) {
		RadioButton rb=new RadioButton(scontext);
		rb.setText(speedStr((int)setEqUid));
		rb.setId((int)setEqUid);
		// Compared as long against the clamped atimeMS, so only an exact match is pre-checked.
		rb.setChecked(atimeMS==setEqUid);
		layoutBox.addView(rb);
		// A comment id of 0 means no comment line is added.
		if (setEqUcommentStr>0) {
			TextView speedLabel=new TextView(scontext);
			speedLabel.setText(setEqUcommentStr);
			layoutBox.addView(speedLabel);
		}
	}
	//  「速度」DLG表示
	public void changeSpeed() {
		// In the off mode nothing opens, matching the divide count and color dialogs.
		if (amode!=envConst.WAVES_DRAWING_COLOR_OFF) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(scontext);
			dlg.setIcon(R.drawable.analyzer);
			dlg.setTitle(scontext.getString(R.string.menu_eq_bar_str)+" "+scontext.getString(R.string.menu_eq_bar_speed_str)); 
				ScrollView scroll=new ScrollView(scontext);
			scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			final RadioGroup layoutBox = new RadioGroup(scontext);
			layoutBox.setOrientation(LinearLayout.VERTICAL);	
			layoutBox.setGravity(Gravity.LEFT);
			layoutBox.setPadding(10, 5, 10, 5);
			scroll.addView(layoutBox);
			// Only the three fastest intervals carry the extra comment line.
			makeOneSpeed(layoutBox,50,R.string.menu_eq_bar_speed_hi_comment_str);
			makeOneSpeed(layoutBox,100,R.string.menu_eq_bar_speed_hi_comment_str);
			makeOneSpeed(layoutBox,200,R.string.menu_eq_bar_speed_hi_comment_str);
			makeOneSpeed(layoutBox,300,0);
			makeOneSpeed(layoutBox,400,0);
			makeOneSpeed(layoutBox,500,0);
			// setViewに任意のレイアウトを指定
			dlg.setView(scroll);
			//レイアウト「OK」ボタン押し
	        dlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener() { 
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		// The ids are the interval in milliseconds, so the checked id is the new
	            		// interval. Only 50, 100, 200, 300, 400 and 500 are offered. A stored
	            		// value such as 150 or 250 leaves no button pre-checked, and is kept.
	            		if (layoutBox.getCheckedRadioButtonId()!=-1) atimeMS=layoutBox.getCheckedRadioButtonId();
	            		speedButton.setText(speedStr((int)atimeMS));
	            }
			});
	        // レイアウト「Cancel」ボタン追加
	        dlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			//ＤＬＧ表示
	        dlg.show();	
		}
	}
	//設定終了
	public void finish(int analyzerMode,long TimerMS,int DivCnt,int color,boolean Stereo,
			boolean Background,boolean GraphDBenh) {
		// Example: -1 from an empty divide count choice becomes envConst.WAVES_CNT_DEF, and
		// anything above envConst.WAVES_CNT_MAX is cut down to it.
		if (DivCnt<=0) DivCnt=envConst.WAVES_CNT_DEF;
		else if (DivCnt>envConst.WAVES_CNT_MAX) DivCnt=envConst.WAVES_CNT_MAX;
		EnvGEQ.setEqBarViewColor(analyzerMode);
		EnvGEQ.setEqBarViewColor2(color);
		EnvGEQ.setEqBarTimerMS(TimerMS);
		EnvGEQ.setEqBarDivCnt(DivCnt);
		EnvGEQ.setEqBarViewStereo(Stereo);
		EnvGEQ.setEqBarViewBackground(Background);
		EnvGEQ.setEqBarViewGraphDBenh(GraphDBenh);
		// Taken from the field, not from a parameter, so it holds whatever the checkbox last set.
		EnvGEQ.setEqBarViewWithSnow(withSnow);
		// Called after all eight setters, so the saved state includes every value set above.
		EnvGEQ.saveParameters();
		
		//パラメーターを送信
		Setting.SLsendBroadcast(scontext,"jp.taldatia.superloudtrial.ACTION_SETTING_PARAM",R.id.analyzerTop,0);
		
	}
	
}
