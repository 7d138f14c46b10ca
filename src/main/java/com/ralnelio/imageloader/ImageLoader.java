package com.ralnelio.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes image files into bitmaps, sampled down to a requested size.
 */
public class ImageLoader {

    /**
     * Created lazily on first use; the getter is synchronized so two threads cannot each create an
     * instance.
     */
    private static ImageLoader imageLoader;

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader();
        }
        return imageLoader;
    }

    /**
     * Decodes the file at full size; null if the file is missing or not an image.
     */
    public Bitmap decodeFile(File f) {
        return decodeFile(f, 0, 0);
    }

    /**
     * Decodes the file, halving its size while it stays at least reqWidth x reqHeight. A size of 0
     * or less means no limit (a view that is not laid out yet reports 0). Null if the file is
     * missing or not an image.
     */
    public Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
        if (f == null || !f.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (reqWidth > 0 && reqHeight > 0) {
                // This first pass reads only outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;
                decode(f, options);
                int sampleSize = 1;
                // Sample sizes stay powers of two. For 4000x3000 and a request of 1000x700, 2
                // gives 2000x1500 and 4 gives 1000x750, while 8 would give 500 wide, so it stops
                // at 4.
                while (options.outWidth / (sampleSize * 2) >= reqWidth
                        && options.outHeight / (sampleSize * 2) >= reqHeight) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
                // Must be reset, or the second pass would again return bounds and no bitmap.
                options.inJustDecodeBounds = false;
            }
            return decode(f, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(File f, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
