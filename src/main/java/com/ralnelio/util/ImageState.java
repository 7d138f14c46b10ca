/*
 * Tracks where an image view's bitmap sits on screen, based on the view's image matrix. The
 * constructor takes the bitmap and matrix from the view, then calls update to work out the size
 * and edges. Callers call update again whenever the matrix changes, and logState writes the
 * current bounds to the debug log.
 */
package com.ralnelio.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ralnelio.ILLog;
import com.ralnelio.baseview.imageview.ILImageViewBase;

public class ImageState {
    private static final String logTag = "ImageState - ImgView";
    private float top;
    private float bottom;
    private float left;
    private float right;
    private float width;
    private float height;

    private float[] values = new float[9];

    private Matrix matrix = null;
    private Bitmap bitmap = null;

    private ILImageViewBase imgView = null;

    /**
     * The bitmap must be set before update runs, because update reads its dimensions.
     */
    public ImageState(ILImageViewBase imgView){
        bitmap = imgView.getBitmap();
        matrix = imgView.getImageMatrix();
        this.imgView = imgView;
        update(matrix);
    }

    public float getTop() {
        return this.top;
    }
    public float getBottom() {
        return this.bottom;
    }
    public float getLeft() {
        return this.left;
    }
    public float getRight() {
        return this.right;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    /**
     * Left and top come from the translation entries; right and bottom add the scaled size to
     * them. For example, a 200-pixel-wide bitmap at scale 1.5 translated by 10 gives left 10,
     * width 300 and right 310.
     */
    public void update(Matrix matrix) {
        matrix.getValues(values);
        width = bitmap.getWidth() * values[Matrix.MSCALE_X];
        height = bitmap.getHeight() * values[Matrix.MSCALE_X];
        top = values[Matrix.MTRANS_Y];
        bottom = top + height;
        left = values[Matrix.MTRANS_X];
        right = left + width;
        this.matrix = matrix;
    }

    public void logState(String functionCall) {
        ILLog.d(logTag, imgView.getClass().getName()+" "+functionCall+" imgState.left:  "+this.getLeft()+"  right:  "+this.getRight());
        ILLog.d(logTag, imgView.getClass().getName()+" "+functionCall+" imgState.top:  "+this.getTop()+"  bottom:  "+this.getBottom());
        ILLog.d(logTag, imgView.getClass().getName()+" "+functionCall+" imgState.width:  "+this.getWidth()+"  height:  "+this.getHeight());
    }

}
