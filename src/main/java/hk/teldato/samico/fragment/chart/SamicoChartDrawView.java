/*
 * Overlay view that draws a single translucent stroke, set up as a vertical line. A full-size ARGB
 * bitmap is created whenever the size changes. drawPath wipes that bitmap and paints a path into
 * it before invalidating. onDraw then paints the bitmap followed by the current mPath. Size
 * changes and touches are forwarded to a DrawViewListener, whose default does nothing and returns
 * false for touches.
 */
package hk.teldato.samico.fragment.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SamicoChartDrawView extends View {

	private Canvas 		mCanvas;
	private Path 		mPath;
	private Paint 		mPaint;
    private Context 	mContext;
    private Paint 		mBitmapPaint;
    private Bitmap 		mBitmap;
    @SuppressWarnings("unused")
	private SamicoChartDrawView mView = this;
    
    /**
     * Starts as a no-op listener so onSizeChanged can call it before setListener has been used.
     */
    private DrawViewListener mListener = new DrawViewListener();
    
    public static class DrawViewListener implements _DrawViewListener {
    	public void onDraw(Canvas canvas) {}
    	public void onSizeChanged(int w, int h, int oldw, int oldh) {}
    	public boolean onTouch(View v, MotionEvent event) {return false;}
	}
    
    
    public SamicoChartDrawView(Context c) {
        super(c);
        mContext = c;
        init();
    }
	
	public SamicoChartDrawView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		init();
	}
	
	private interface _DrawViewListener {
		void onDraw(Canvas canvas);
    	void onSizeChanged(int w, int h, int oldw, int oldh);
    	boolean onTouch(View v, MotionEvent event);
	}
	
	public Path getPath(){ return mPath; }
	
	/**
	 * Needs mCanvas, which exists only after the first onSizeChanged. CLEAR mode erases the whole
	 * bitmap to transparent first, so only the latest path remains in it.
	 */
	public void drawPath(Path targetPath) {
		mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		mCanvas.drawPath(targetPath, mPaint);
		invalidate();
	}
	
	private void init(){
        float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity; 
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Light blue at alpha 75 of 255, with a fainter alpha 50 shadow offset one density unit to
        // the right; at scaledDensity 2 the stroke is 4 pixels wide.
        mPaint.setColor(Color.argb(75, 82, 203, 255));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(2 * scaledDensity);
        mPaint.setShadowLayer(scaledDensity, scaledDensity, 0, Color.argb(50, 82, 203, 255));
    
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);    
	}
	
	/**
	 * Only rebuilds mPath as a vertical segment at startX; nothing is written to the bitmap and no
	 * invalidate is issued, so it shows on the next onDraw.
	 */
	public void setInitialPosition(float startX, float startY, float endY) {
		mPath.reset();
		mPath.moveTo(startX, startY);
		mPath.lineTo(startX, endY);
	}
	
	public void drawPath(float startX, float startY, float endY) {
		mPath.reset();
		mPath.moveTo(startX, startY);
		mPath.lineTo(startX, endY);
		drawPath(mPath);
	}

	/**
	 * Replaces the listener for size changes and also routes this view's touches to it; its return
	 * value decides whether a touch is consumed.
	 */
	public void setListener(final DrawViewListener l) {
		mListener = l;
		setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return l.onTouch(v, event);
			}
		});
	}
	
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // A fresh bitmap is allocated on every size change, so previously drawn content is
        // dropped.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas 	= new Canvas(mBitmap);
		
		mListener.onSizeChanged(w, h, oldw, oldh);
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

}
