package com.ralnelio.albumAccessor;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files in the device's picture album.
 */
public class AlbumIOFactory {

    /**
     * Creates a new, empty file in the pictures album for the camera app to write a photo into.
     * The name carries the time it was taken and is unique.
     */
    public static File createCameraFile() throws IOException {
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs runs only when the folder is missing; if it fails, no file is made.
        if (!album.isDirectory() && !album.mkdirs()) {
            throw new IOException("Cannot create " + album);
        }
        // Locale.US keeps the stamp in ASCII digits whatever the device locale.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a unique part after the stamp, so two photos in the same second get
        // different files.
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", album);
    }
}
