package com.ralnelio.baseview.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image view placed by its image matrix, showing a bitmap.
 */
public class ILImageViewBase extends ImageView {

    public ILImageViewBase(Context context) {
        super(context);
        // Only the MATRIX scale type places the image by setImageMatrix; the others ignore it.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * The bitmap shown, or null when the view shows no bitmap.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        // Any other drawable, or none, gives null.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }
}
