/*
 * Draws a rotary knob as a short tick at an angle, mapping a value range linearly onto an angle
 * range in degrees, and lets the user turn it by touch. setValue clamps the value and derives ang,
 * and onDraw places the tick from ang around the view center. onTouchEvent turns the touch point
 * into an angle, clamps it, converts it back to a value and, when the rounded angle changes,
 * passes that value and the stored envWithGEQ to changedVolume.changed. The center and radius are
 * only set in the first onDraw, so touches before that are measured from (0,0).
 */
package jp.taldatia.superloudtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class VolumeView extends View {
    // プライベートフィールド
    private final int BORDER_COLOR1 = Color.rgb(0x00, 0x00, 0x00);
    private final int BORDER_COLOR2 = Color.argb(0x80, 0x80, 0x80, 0x80);
    /**
     * The tick runs from BORDER_OFFSET to BORDER_OFFSET+BORDER_LENGTH pixels inside the radius.
     */
    private int BORDER_OFFSET = 4;
    private int BORDER_LENGTH = 5;
    private int BORDER_WIDTH = 3;

    /** 画像描画で使用するペイント。 */
    private Paint mPaint = new Paint();
    /**
     * Zero means not yet measured; onDraw sets it once from the view size and does not recompute
     * it later.
     */
    private double r = 0;
    /**
     * Degrees counterclockwise from the positive x axis, as atan2 gives them, derived from curVal.
     */
    private double ang = 0;
    private double minAng = 0;
    private double maxAng = 0;
    private double minVal = 0;
    private double maxVal = 0;
    private double curVal = 0;
    private envWithGEQ envGEQ = null;
    private changedVolume changeObj = null;
    private double centerX = 0;
    private double centerY = 0;


    /**
     * Angles come before values, and angleMin need not be below angleMax; the view adds itself to
     * parent when one is given.
     */
    public VolumeView(Context context, FrameLayout parent, double angleMin, double angleMax, double valueMin, double valueMax, double valueCur, envWithGEQ env, changedVolume cv) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        minAng = angleMin;
        maxAng = angleMax;
        minVal = valueMin;
        maxVal = valueMax;
        envGEQ = env;
        changeObj = cv;
        setValue(valueCur, false);
        if( parent != null ) {
            parent.addView(this);
        }
    }

    /**
     * Valueの設定
     * @param valueCur 設定値
     * @param draw trueの場合は表示更新を行う
     */
    public void setValue(double valueCur, boolean draw) {
        curVal = valueCur;
        // Clamps to the range whichever order the bounds were given in.
        double minV = (minVal < maxVal)?minVal:maxVal;
        double maxV = (minVal > maxVal)?minVal:maxVal;
        if( curVal < minV ) {
            curVal = minV;
        } else if( curVal > maxV ) {
            curVal = maxV;
        }
        // Linear map: with angles 0 to 270 and values 0 to 100, a value of 50 gives 135 degrees.
        ang = ((maxAng-minAng)*(curVal-minVal))/(maxVal-minVal)+minAng;
        if(draw) {
            drawing();
        }
    }

    /**
     * 描画
     */
    public void drawing() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rtn = true;
        int action = event.getAction();

        switch (action) {
        // Returning false ends handling for cancel and outside events.
        case MotionEvent.ACTION_CANCEL: rtn = false;  break;
        case MotionEvent.ACTION_OUTSIDE: rtn = false;  break;
        default:  {
            //  ディスプレイ上の x と y 座標を取得します。
            float x = event.getX();
            float y = event.getY();
            /** 角度を算出 **/
            x -= centerX;
            y -= centerY;
            double dang = (Math.atan2(-y, x)*180/Math.PI); // 範囲は-180～180 yは逆

            // Measured from the lower of the two angles, so angleMin may be greater than angleMax.
            double loAng = Math.min(minAng, maxAng);
            double hiAng = Math.max(minAng, maxAng);
            double sa = hiAng - loAng;
            // A quarter of the unused arc on each side still counts as a touch and is clamped to
            // the end. Example: sa 270 gives sa4 22.5, so -22.5 to 292.5 from loAng is accepted.
            double sa4 = (360 - sa) / 4;

            // Shifts the angle so the arc starts at 0, then wraps it by 360 into the window from
            // -sa4 to sa+sa4. With loAng 0 and hiAng 270, a touch straight down gives -90, which
            // wraps to 270, the high end; a touch at -10 stays and is clamped to 0.
            dang -= loAng;
            if( dang < -sa4 ) {
                dang += 360;
            }
            if( dang > sa+sa4 ) {
                dang -= 360;
            }

            // Touches outside the window return false; for a down event, Android then sends the
            // rest of that gesture elsewhere.
            rtn = (dang >= -sa4 && dang <= (sa+sa4));
            if( rtn ) {
                dang += loAng;
                if(dang < loAng) {
                    dang = loAng;
                } else if(dang > hiAng) {
                    dang = hiAng;
                }
    
                // 変更があれば、コールバックをリクエスト
                int wang = (int)(0.5+dang);
                if( ((int)(0.5+ang)) != wang ) {
                    double valueCur = (maxVal-minVal)*(wang-minAng)/(maxAng-minAng)+minVal;
                    setValue(valueCur, true);
                    if( changeObj != null ) {
                        changeObj.changed(valueCur, envGEQ);
                    }
                }
            }
            break;
        }
        }

        return rtn;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = mPaint;

        // The radius is half the smaller side, and the center is the middle of the view.
        if( r == 0 ) {
            double w = getWidth();
            double h = getHeight();

            if( w < h ) {
                r = w;
            } else {
                r = h;
            }
            r /= 2;

            centerX = w/2;
            centerY = h/2;
        }


        // Negated because screen y grows downward, matching the -y used in onTouchEvent.
        double theta = Math.PI * (-ang) / 180;
        double wsin = Math.sin(theta);
        double wcos = Math.cos(theta);

        double x1 = wcos * (r - BORDER_OFFSET);
        double y1 = wsin * (r - BORDER_OFFSET);

        double x2 = wcos * (r - BORDER_LENGTH - BORDER_OFFSET);
        double y2 = wsin * (r - BORDER_LENGTH - BORDER_OFFSET);

        x1 += centerX;
        x2 += centerX;
        y1 += centerY;
        y2 += centerY;
        paint.setStrokeCap(Paint.Cap.ROUND);

        // 枠
        paint.setColor(BORDER_COLOR2);
        paint.setStrokeWidth(BORDER_WIDTH+2);
        canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);

        paint.setColor(BORDER_COLOR1);
        paint.setStrokeWidth(BORDER_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
    }
}
