/*
 * Draws a clockwise arc of a caller-set sweep around the view centre, starting at the 9 o'clock
 * position, and puts a timer-on or timer-off icon centred on the arc's far end. The setters only
 * store state. onDraw reads that state and builds a new paint, bounds and icon on every pass.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import hk.teldato.samicolib.R;

public class ArcView extends View {

    /**
     * Base icon size in pixels. onDraw uses four fifths of it on large screens and two thirds
     * elsewhere as the icon's half-width.
     */
    public static final int INDICATOR_SIZE = 64;
    
    float angle;
    boolean isOn;

    public ArcView(Context context) {
        super(context);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * defines the arc angle
     * @param angle angle
     */
    public void setAngle(float angle) {
        // The value is only stored, so the new sweep shows at the next onDraw and the caller must
        // get the view redrawn to see it.
        this.angle=angle;
    }
    
    public void setTimerOn(boolean isOn) {
        this.isOn = isOn;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int strokeWidth = (int)getResources().getDimension(R.dimen.toothbrush_icons_margin);
        int startAngle = 180;

        int mWidth=getWidth();
        int mHeight=getHeight();
        
        int mRadius=(getResources().getDimensionPixelSize(R.dimen.toothbrush_teeth_side)+strokeWidth)/2;        

        Paint paint = new Paint();
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(getResources().getColor(R.color.toothbrush_arcview_color));
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        RectF rect=new RectF();
        // The oval is inset by a quarter stroke on each side, so the arc's centre line runs at
        // radius mRadius - strokeWidth/4 from the view centre.
        rect.set(mWidth/2-mRadius+strokeWidth/4, mHeight/2-mRadius+strokeWidth/4, mWidth/2+mRadius-strokeWidth/4, mHeight/2+mRadius-strokeWidth/4);
        canvas.drawArc(rect, startAngle, angle, false, paint);
        
        // With integer arithmetic this gives 64*4/5 = 51 on large screens and 64*2/3 = 42
        // otherwise.
        int distance = Configuration.SCREENLAYOUT_SIZE_LARGE == (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ? (INDICATOR_SIZE*4/5):(INDICATOR_SIZE*2/3);
        
        // calculate indicator postion
        double xx = Math.cos(Math.toRadians(startAngle-angle))*(mRadius-strokeWidth/4) - distance;
        double yy = Math.sin(Math.toRadians(startAngle-angle))*(mRadius-strokeWidth/4) + distance;

        // With y pointing down, cos and minus sin of (180 - angle) give the point reached by
        // sweeping angle clockwise from 180. Subtracting distance makes that point the top-left
        // corner of a 2*distance square centred on the arc end. For angle 90, xx = -distance and
        // yy = r + distance, so the icon centres on the top of the circle.
        int offsetX = (int) (mWidth/2+xx);
        
        int offsetY = (int) (mHeight/2-yy);

        int intrinsicwidth = distance*2;
        int intrinsicheight =  distance*2;

        Drawable mIndicator;
        if(isOn)
        {
            mIndicator = getResources().getDrawable(R.drawable.timer_on);
        }
        else
        {
            mIndicator = getResources().getDrawable(R.drawable.timer_off);
        }

        mIndicator.setBounds(offsetX, offsetY, offsetX+intrinsicwidth, offsetY+intrinsicheight);
        mIndicator.draw(canvas);
    }
}
