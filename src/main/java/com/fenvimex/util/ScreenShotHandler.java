/*
 * Reads an image file from the activity's cache directory, decodes it, and re-encodes it as PNG
 * bytes. A missing file, an undecodable image or any other failure yields null instead of an
 * exception, because a null bitmap makes compress throw and that is caught. getScreenShotFile
 * gives the File for the same name without reading it.
 */
package com.fenvimex.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class ScreenShotHandler {
    public static byte[] getScreenShot(final Activity cActivity, final String strFileName) {
        FileInputStream cFis = null;
        ByteArrayOutputStream cBaos = null;
        try {
            final File cScreenShotFile = new File(cActivity.getCacheDir(), strFileName);
            cFis = new FileInputStream(cScreenShotFile);
            final Bitmap cScreenShotBitmap = BitmapFactory.decodeStream(cFis);
            cBaos = new ByteArrayOutputStream();
            // PNG is lossless, so the encoder ignores the quality value of 100.
            cScreenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, cBaos);
            // The array is returned from inside the try, but the finally block still closes both
            // streams before the caller gets it.
            return cBaos.toByteArray();
        } catch (Throwable e) {
            /* no code */
        } finally {
            if (cFis != null) {
                try {
                    cFis.close();
                } catch (Throwable e) {
                    /* no code */
                }
            }

            if (cBaos != null) {
                try {
                    cBaos.close();
                } catch (Throwable e) {
                    /* no code */
                }
            }
        }

        return null;
    }

    /**
     * Only builds the path in the cache directory; the file is neither checked nor created.
     */
    public static File getScreenShotFile(final Activity cActivity, final String strFileName) {
        return new File(cActivity.getCacheDir(), strFileName);
    }
}
