/*
 * Paints sixteen equal-width bars rising from the bottom of the padded area. Each bar's height is
 * asked of an optional BarValueProvider by index on every draw. With no provider every bar has
 * zero height, and setProvider only stores the provider, so it takes effect from the next onDraw.
 */
package hk.teldato.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ChartView extends View {
        
        /**
         * the return value is from 0 to 100, the bar height as a percentage of the view height
         */
        public static interface BarValueProvider {
            double getBarHeightPercentage(int pos);
        }
        
	    /**
	     * Padding in dp, turned into pixels with the display density that initialise stores in
	     * scaleFactor.
	     */
	    private static final int BASE_PADDING = 2;
	    
	    Paint barPaint;
	    float scaleFactor;
	    
	    private static int BAR_NUM = 16;
	    private BarValueProvider provider;

	    public ChartView(Context context) {
	        super(context);
	        initialise();
	    }

	    public ChartView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initialise();
	    }

	    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
	        super(context, attrs, defStyleAttr);
	        initialise();
	    }
	    
	    Handler handler = new Handler();

	    void initialise() {
	        barPaint = new Paint();
	        barPaint.setColor(0xff4099d9);
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        scaleFactor = metrics.density;
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	        int padding = (int) (BASE_PADDING * scaleFactor);
	        int startX = padding;
	        int width = getWidth() - padding * 2;
	        int height = getHeight() - padding * 2;
	        
	        // Each bar gets a slot of width/16 pixels, with a 10-pixel gap at the slot's end. For
	        // a width of 330, barWidth is 20 - 10 = 10 and the bars start 20 pixels apart.
	        int barWidth = width/BAR_NUM - 10;
	        
	        for(int i = 0; i < BAR_NUM; i++) {
	            int barBottom = height;
	            float barTop = height;
	            if(provider != null) {
	                // A provider value of 25 puts the top at 0.75 * height, so the bar fills the
	                // lower quarter. The bottom stays at height, which is the padded height
	                // measured from the view's top edge.
	                barTop = (float) (height * (1 - provider.getBarHeightPercentage(i)/100));
	            }
	            
	            canvas.drawRect(startX+i*(barWidth + 10), barTop, startX+i*(barWidth+ 10)+barWidth, barBottom, barPaint);
	        } 
	    }

        public void setProvider(BarValueProvider provider) {
            this.provider = provider;
        } 

}
