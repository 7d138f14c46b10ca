/*
 * A Button that, while disabled, paints a translucent overlay on itself after its normal drawing.
 * The overlay is a tinted silhouette of a bitmap background, or a solid fill of the foreground
 * colour when the background is not a bitmap. The colour comes from the foregroundColor attribute,
 * from setForegroundColor, or from the default.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import hk.teldato.samicolib.R;

public class ForegroundButton extends Button {

	private Drawable mForegroundDrawable;
	private int color = 0x80222222;
	
	/**
	 * This constructor skips init, so the default colour is kept until setForegroundColor is
	 * called.
	 */
	public ForegroundButton(Context context) {
		super(context);
	}
	
	public ForegroundButton(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init(attrs);
	}
	
	public ForegroundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
		R.styleable.ForegroundButton);
		
	    // Unset keeps the default translucent gray.
	    color = a.getColor(R.styleable.ForegroundButton_foregroundColor, color);
	    a.recycle();
	}
	
	public void setForegroundColor(int color) {
		this.color = color;
	}
	
    @Override 
    public void draw(Canvas canvas) { 
		super.draw(canvas); 
		if(!this.isEnabled()) {
			// A new bitmap copy is made on every draw while the button is disabled.
			mForegroundDrawable = copyDrawable(getBackground());
			if (mForegroundDrawable != null) {
				// Multiply 0 and add color replace every pixel's RGB with the colour's RGB while
				// keeping the bitmap's alpha. setAlpha(112) then draws the result at about 44%
				// opacity.
				mForegroundDrawable.setColorFilter(new LightingColorFilter(0, color));
				mForegroundDrawable.setAlpha(112);
			} else {
				mForegroundDrawable = new ColorDrawable(color);
			}
			
	        mForegroundDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
	        mForegroundDrawable.draw(canvas);
		}
    }
	
	public Drawable copyDrawable(Drawable d) {
		// only bitmap backgrounds can be copied; others fall back to a plain color
		if (d == null || !(d.getCurrent() instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap src = ((BitmapDrawable)d.getCurrent()).getBitmap();
		// getCurrent returns the drawable for the present state when the background is
		// state-based. The copy is a mutable ARGB_8888 bitmap.
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		return new BitmapDrawable(bitmap);
	}
}
