/*
 * Draws an arc that starts at the top of the view centre and sweeps clockwise by the first angle.
 * When both angles are non-zero, it also places a rotated triangle marker on the same circle for
 * the second angle. The arc is red when the angles differ by more than ALERT_RANGE degrees, green
 * when the first angle is a full 360, and a resource colour otherwise. setAngle stores both
 * values, and onDraw reads them and builds the paint and marker anew on every pass.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import hk.teldato.samicolib.R;

public class DoubleArcView extends View {

	public static final int START_ANGLE1 = 270;
	public static final int START_ANGLE2 = 90;
	public static final int END_ANGLE = 360;
	public static final int INDICATOR_SIZE = 32;
	public static final int ALERT_RANGE = 18;
	float angle1;
	float angle2;
	
	public DoubleArcView(Context context) {
		super(context);
	}

	public DoubleArcView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public DoubleArcView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	/**
	 * defines the two arc angles, angle1 always starts from 270, while angle2 starts from 90.
	 * @param angle1 First arc angle
	 * @param angle2 Second arc angle
	 */
	public void setAngle(float angle1, float angle2) {
		// Values of 360 or more are clamped to 360. Smaller values, negative ones included, are
		// kept as given.
		if (angle1 < END_ANGLE)
			this.angle1 = angle1;
		else this.angle1 = END_ANGLE;
		
		if (angle2 < END_ANGLE)
			this.angle2 = angle2;
		else this.angle2 = END_ANGLE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int strokeWidth = (int) getResources().getDimension(R.dimen.target_measure_margin);
		
		int mWidth = getWidth();
		int mHeight = getHeight();
		
		int mRadius = (getResources().getDimensionPixelSize(R.dimen.target_measure_side) + strokeWidth) / 2;
		
		Paint arcPaint=new Paint();
		arcPaint.setStrokeCap(Paint.Cap.BUTT);
		// Red is tested first. For example, angle1 360 with angle2 340 differ by 20, which is over
		// 18, so the full arc shows red rather than green.
		if ((angle1 - angle2 > ALERT_RANGE) || (angle2 - angle1 > ALERT_RANGE)) {
			arcPaint.setColor(Color.RED);
		} else if (angle1 == END_ANGLE) {
			arcPaint.setColor(Color.GREEN);
		} else
			arcPaint.setColor(this.getResources().getColor(R.color.measure_oxim_avg_text));
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		
		RectF rect=new RectF();
		rect.set(mWidth/2-mRadius+strokeWidth/4, mHeight/2-mRadius+strokeWidth/4, mWidth/2+mRadius-strokeWidth/4, mHeight/2+mRadius-strokeWidth/4);
		canvas.drawArc(rect, START_ANGLE1, angle1, false, arcPaint);
		
		
		if(angle1 != 0 && angle2 != 0) {
		     // calculate indicator postion
		     int distance = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? 25 : (INDICATOR_SIZE*2/3);
		     
		     // distance is 25 pixels on large screens and 32*2/3 = 21 otherwise. With y pointing
		     // down, this point is the one reached by sweeping angle2 clockwise from the top, the
		     // same way the arc sweeps. For angle2 90, xx = r - distance and yy = distance, which
		     // puts the marker at 3 o'clock, shifted up and left by distance.
		     double xx = Math.cos(Math.toRadians(START_ANGLE2-angle2))*(mRadius-strokeWidth/4) - distance;
			 double yy = Math.sin(Math.toRadians(START_ANGLE2-angle2))*(mRadius-strokeWidth/4) + distance;
			
			int offsetX = (int) (mWidth/2+xx);
			
			int offsetY = (int) (mHeight/2-yy);
			
			int intrinsicwidth = distance*2;
			
			int intrinsicheight =  distance*2;
			
			Drawable mIndicator = getResources().getDrawable(R.drawable.small_triangle);
			
			int w = mIndicator.getMinimumWidth();
		    int h = mIndicator.getMinimumHeight();
		    float hw = w/2;
		    float hh = h/2;
			// Rotates the bitmap by angle2 about its own centre, found by halving the drawable's
			// minimum size with integer division. It then moves the bitmap's top-left corner to
			// the offset point, so the triangle turns as it moves around the circle.
			Matrix m = new Matrix();
		    m.postTranslate(-hw, -hh);
		    m.postRotate(angle2);
		    m.postTranslate(hw, hh);    
		    
		    m.postTranslate(offsetX,offsetY);
			
		    Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.small_triangle); // get raw bitmap
		    
			Paint indicatorPaint=new Paint();
			
			canvas.drawBitmap(bitmapOrg, m, indicatorPaint);

		}
	}
}
