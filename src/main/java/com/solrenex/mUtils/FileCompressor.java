/*
 * Produces a downscaled JPEG copy in two decoding passes: the first reads only the image's size,
 * the second decodes at a power-of-two subsample no smaller than the target, and a matrix then
 * scales that bitmap exactly to the target before it is written. The aspect ratio is kept
 * throughout.
 */
package com.solrenex.mUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the smaller JPEG copy of a photo that is uploaded.
 */
public class FileCompressor {

    private static final int MAX_WIDTH = 816;
    private static final int MAX_HEIGHT = 612;
    private static final int QUALITY = 75;

    private final Context context;

    public FileCompressor(Context context) {
        this.context = context;
    }

    /**
     * Writes a copy scaled to fit 816 x 612 (either way round), as JPEG quality 75 in the app's
     * external pictures folder. The original is left as it is. Throws IOException when the image
     * can't be read or the copy written.
     */
    public File compressToFile(File imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        // Zero or negative dimensions mean the file could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + imageFile);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        // The long side is held to 816 and the short side to 612, whichever is tighter, and
        // nothing is enlarged: 4000 x 3000 gives min(0.204, 0.204) = 0.204, an 816 x 612 target,
        // while 800 x 600 gives 1 and keeps its size.
        float scale = Math.min(1f, Math.min((float) MAX_WIDTH / longSide, (float) MAX_HEIGHT / shortSide));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while the halved long side still reaches the target, so the
        // decode never comes out smaller than needed: for 4000 and a target of 816 it stops at 4
        // (1000 px), since 500 would be too small.
        while (longSide / (options.inSampleSize * 2) >= longSide * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("Can't decode " + imageFile);
        }

        Matrix matrix = new Matrix();
        // Scales the subsampled bitmap to the exact target: 816 / 1000 = 0.816 in the example
        // above.
        float factor = longSide * scale / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.postScale(factor, factor);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        String name = imageFile.getName();
        int dot = name.lastIndexOf('.');
        // photo.jpg becomes photo_compressed.jpg, and a name with no dot or only a leading dot is
        // kept whole; an earlier copy with the same name is overwritten.
        File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + "_compressed.jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                throw new IOException("Can't write " + out);
            }
        }
        return out;
    }
}
