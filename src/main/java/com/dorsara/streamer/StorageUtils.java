package com.dorsara.streamer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where snapshots go.
 */
public class StorageUtils {

    /**
     * A new file in the shared Pictures folder, named by the time to the millisecond, e.g.
     * IMG_20240102_150405_123.jpg; the extension follows the format. Null when the folder can't be
     * made.
     */
    public static File newImageFile(Context context, Bitmap.CompressFormat format) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would wrongly give null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String extension = format == Bitmap.CompressFormat.JPEG ? "jpg" : format == Bitmap.CompressFormat.PNG ? "png" : "webp";
        // Locale.US keeps the digits ASCII on any device locale. Two calls in the same millisecond
        // get the same name.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + name + "." + extension);
    }
}
