/*
 * Picks a cache directory and writes raw image bytes there as PNG files, returning the absolute
 * path for the caller to pass on. getFolder chooses the folder once, and saveBitmap takes that
 * folder for each write.
 */
package cn.com.norsaren.megvii;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

abstract public class Bitmaps {
    public static String getFolder(Context context) {
        String picFolderPath;
        // Prefers the external cache when storage reports "mounted"; if reading its path throws,
        // such as when getExternalCacheDir returns null, the internal cache is used instead.
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {
                picFolderPath = context.getExternalCacheDir().getAbsolutePath();
            } catch (Exception e) {
                picFolderPath = context.getCacheDir().getAbsolutePath();
            }
        } else {
            picFolderPath = context.getCacheDir().getAbsolutePath();
        }

        return picFolderPath;
    }

    /**
     * An empty string means failure: when decoding returns null or writing throws, the catch
     * returns "" while the finally block still closes the stream and recycles the bitmap.
     */
    public static String saveBitmap(byte[] bytes, String fileName, String folder) {

        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        File file = new File(folder, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            if (bmp != null) {
                bmp.recycle();
            }
        }

        return file.getAbsolutePath();
    }
}
