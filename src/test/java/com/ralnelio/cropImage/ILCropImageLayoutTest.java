/*
 * Robolectric test of ILCropImageLayout run with native graphics so bitmaps hold real pixels. A
 * 400x200 PNG, red on the left half and blue on the right, is written to the cache directory. It
 * is loaded through initLayout from a file URI, and the view is laid out 100 pixels wide.
 * cropImage runs on a worker thread, and the file it returns is decoded with ImageLoader and
 * checked for size, folder and pixel colours. A touch drag follows, and a second crop checks that
 * panning stops at the image edge and that a new file is written.
 */
package com.ralnelio.cropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelio.imageloader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ILCropImageLayoutTest {

    /** Runs cropImage off the UI thread, as CropActivity does. */
    private static File cropOnWorker(final ILCropImageLayout crop) throws Exception {
        // A one-slot array lets the anonymous thread hand back either the File or the exception,
        // since a captured local cannot be reassigned.
        final Object[] result = new Object[1];
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    result[0] = crop.cropImage();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        worker.start();
        // join makes the worker's write to result[0] visible here and ensures the crop has
        // finished before it is read.
        worker.join();
        // Rethrown on the test thread so a failed crop fails the test instead of only ending the
        // worker.
        if (result[0] instanceof Exception) throw (Exception) result[0];
        return (File) result[0];
    }

    @Test
    public void cropWritesTheFramedPartAtImageResolutionToANewFileInAppStorage() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // 400x200: left half red, right half blue.
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Blue everywhere first, then a clip to the left 200 columns and red: red covers x 0..199
        // and blue covers 200..399.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.RED);
        File source = new File(activity.getCacheDir(), "photo.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        FileOutputStream out = new FileOutputStream(source);
        png.writeTo(out);
        out.close();

        ILCropImageLayout crop = new ILCropImageLayout(activity);
        crop.initLayout(activity, new ColorDrawable(Color.TRANSPARENT), "file://" + source.getAbsolutePath(), null, null);
        // Exactly 100 wide with the height left open; the comments below take the resulting frame
        // as 100x100.
        crop.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        crop.layout(0, 0, crop.getMeasuredWidth(), crop.getMeasuredHeight());

        // The 100x100 frame shows the image at half size, centred: image x 100..300.
        File first = cropOnWorker(crop);
        // The result goes to the app's external files directory, not the cache directory holding
        // the source.
        assertEquals(activity.getExternalFilesDir(null), first.getParentFile());
        Bitmap framed = ImageLoader.getImageLoader().decodeFile(first);
        // At half scale the 100x100 frame covers 200x200 image pixels, so writing at image
        // resolution gives 200x200.
        assertEquals(200, framed.getWidth());
        assertEquals(200, framed.getHeight());
        // Output x 50 is image x 150 (frame starts at 100), inside red; output x 150 is image x
        // 250, inside blue.
        assertEquals(Color.RED, framed.getPixel(50, 100));
        assertEquals(Color.BLUE, framed.getPixel(150, 100));

        // Dragged right beyond the image's left edge, the image stops at the frame: image x 0..200.
        long time = SystemClock.uptimeMillis();
        // A 70-pixel drag to the right is 140 image pixels, which would put the frame at image x
        // -40..160; the test expects it clamped to 0..200, so output x 150 becomes image x 150,
        // red.
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 50, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 90, 50, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 50, 0));
        File second = cropOnWorker(crop);
        // Each crop writes its own file instead of overwriting the previous one.
        assertNotEquals(first, second);
        assertEquals(Color.RED, ImageLoader.getImageLoader().decodeFile(second).getPixel(150, 100));
    }
}
