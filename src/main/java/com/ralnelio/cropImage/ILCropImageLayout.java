package com.ralnelio.cropImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnelio.baseview.imageview.ILImageViewBase;
import com.ralnelio.imageloader.ImageLoader;
import com.ralnelio.util.ImageState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A square frame showing an image under a boundary drawable. The user moves the image with one
 * finger and scales it with two; the image always covers the frame. cropImage writes the framed
 * part of the image to a new file.
 */
public class ILCropImageLayout extends RelativeLayout {

    private ILImageViewBase imageView;
    private View boundaryView;
    private ImageState imageState;
    private Bitmap bitmap;
    private File outputDir;

    /** The matrix the user edits, on the UI thread. */
    private final Matrix matrix = new Matrix();
    /** The last applied matrix and frame size, read by cropImage off the UI thread. */
    private final Matrix cropMatrix = new Matrix();
    private int cropWidth;
    private int cropHeight;

    private ScaleGestureDetector scaleDetector;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX;
    private float lastY;

    public ILCropImageLayout(Context context) {
        super(context);
    }

    /**
     * Shows the image at imageUri ("file://" + path) under the boundary drawable. The last two
     * arguments are not read by this layout (the app passes null).
     *
     * @throws IOException when the image cannot be decoded
     */
    public void initLayout(Context owner, Drawable boundary, String imageUri, Object unused1, Object unused2) throws IOException {
        File imageFile = new File(Uri.parse(imageUri).getPath());
        bitmap = ImageLoader.getImageLoader().decodeFile(imageFile);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + imageUri);
        }
        File dir = owner.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; crops then go to
        // internal storage.
        outputDir = (dir != null) ? dir : owner.getFilesDir();

        // A second call replaces the views of an earlier one.
        removeAllViews();
        imageView = new ILImageViewBase(owner);
        imageView.setImageBitmap(bitmap);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        boundaryView = new View(owner);
        boundaryView.setBackground(boundary);
        addView(boundaryView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // fitImage and applyMatrix need bitmap, imageView and imageState, so all are set before
        // the first fit.
        imageState = new ImageState(imageView);

        scaleDetector = new ScaleGestureDetector(owner, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // Already laid out, onSizeChanged will not run for this image, so it is fitted now;
        // otherwise onSizeChanged fits it.
        if (getWidth() > 0) {
            fitImage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame is a square as wide as the layout.
        int side = MeasureSpec.getSize(widthMeasureSpec);
        // Height always equals width, whatever the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            fitImage();
        }
    }

    /** Scales the image to the smallest size covering the frame, centred. */
    private void fitImage() {
        // max, not min, so the image covers the frame with no gap. A 4000×3000 image in a 1080
        // frame: scale 0.36, size 1440×1080, x offset -180.
        float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        applyMatrix();
    }

    /** Keeps the image covering the frame, then shows the matrix and keeps a copy for cropImage. */
    private void applyMatrix() {
        int width = getWidth();
        int height = getHeight();
        imageState.update(matrix);
        if (imageState.getWidth() < width || imageState.getHeight() < height) {
            // Scales about the frame centre just enough for both sides to cover the frame again.
            float grow = Math.max(width / imageState.getWidth(), height / imageState.getHeight());
            matrix.postScale(grow, grow, width / 2f, height / 2f);
            imageState.update(matrix);
        }
        float dx = 0;
        float dy = 0;
        // The image is now at least as large as the frame, so at most one edge per axis can lie
        // inside it.
        if (imageState.getLeft() > 0) dx = -imageState.getLeft();
        else if (imageState.getRight() < width) dx = width - imageState.getRight();
        if (imageState.getTop() > 0) dy = -imageState.getTop();
        else if (imageState.getBottom() < height) dy = height - imageState.getBottom();
        matrix.postTranslate(dx, dy);
        imageState.update(matrix);

        imageView.setImageMatrix(matrix);
        // Matrix and size are copied under one lock so cropImage never pairs a matrix from one
        // layout with the size of another.
        synchronized (cropMatrix) {
            cropMatrix.set(matrix);
            cropWidth = width;
            cropHeight = height;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a decoded image the touch is passed on; scaleDetector is also unset before the
        // first initLayout.
        if (bitmap == null) {
            return false;
        }
        // The detector sees every event, including those that end a pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // The active pointer may be absent from this event; it is skipped rather than
                // another pointer read.
                if (index < 0) break;
                float x = event.getX(index);
                float y = event.getY(index);
                // No panning during a pinch, but the last position still tracks, so the image does
                // not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // The remaining one of the first two pointers takes over, so a one-finger drag
                    // continues.
                    int other = (index == 0) ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Writes the part of the image inside the frame, at the image's own resolution, to a new PNG
     * file in the app's storage. Safe to call off the UI thread.
     */
    public File cropImage() throws IOException {
        Matrix m = new Matrix();
        int width;
        int height;
        synchronized (cropMatrix) {
            m.set(cropMatrix);
            width = cropWidth;
            height = cropHeight;
        }
        if (bitmap == null || width == 0) {
            throw new IOException("No image framed");
        }
        float[] values = new float[9];
        m.getValues(values);
        // The matrix only ever holds an equal scale on both axes and a translation, so MSCALE_X is
        // the whole scale. Shown at 0.5, toImage is 2 and a 1080-pixel frame gives a 2160-pixel
        // crop.
        float toImage = 1 / values[Matrix.MSCALE_X];
        // At least 1 pixel each way, since createBitmap rejects a zero size.
        Bitmap output = Bitmap.createBitmap(Math.max(1, Math.round(width * toImage)), Math.max(1, Math.round(height * toImage)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Scaling the canvas back undoes the display scale, so the framed area is drawn at the
        // image's own resolution.
        canvas.scale(toImage, toImage);
        canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));

        // The PNG is built in memory before the file is created.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.PNG, 100, png);
        output.recycle();
        // A new, uniquely named file for each crop.
        File file = File.createTempFile("crop_", ".png", outputDir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            png.writeTo(out);
        } finally {
            out.close();
        }
        return file;
    }
}
