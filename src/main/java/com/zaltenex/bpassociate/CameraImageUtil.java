/*
 * Shrinks a photo file in place so it fits the 5 MiB upload limit (5,242,880 bytes). Files already
 * within the limit are left as they are. Larger ones are decoded at a power-of-two sample size so
 * the longest side is 2200 pixels or less, then rewritten as JPEG at quality 80.
 */
package com.zaltenex.bpassociate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public final class CameraImageUtil {
    static final long UPLOAD_MAX_BYTES = 5L * 1024L * 1024L;
    private CameraImageUtil() {}
    public static boolean shrinkToUploadLimit(File f){
        if(f == null || !f.isFile()) return false;
        if(f.length() <= UPLOAD_MAX_BYTES) return true;
        try{
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while(longest / sample > 2200) sample *= 2;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sample); decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), decode);
            if(bitmap == null) return false;
            try(FileOutputStream out = new FileOutputStream(f, false)){ bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); out.flush(); }
            finally { bitmap.recycle(); }
            // The file is overwritten even when the result is still too large, and then false is
            // returned.
            return f.length() <= UPLOAD_MAX_BYTES;
        } catch(Exception e){ return false; }
    }
}
