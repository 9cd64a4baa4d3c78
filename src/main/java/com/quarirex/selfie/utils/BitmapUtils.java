/*
 * Reads a JPEG's bounds first and picks a power-of-two sample size that brings its longer side
 * under a limit. It then decodes at that size and turns the pixels by the angle that the file's
 * EXIF orientation tag gives. The thumbnail and full-size entry points differ only in the limit
 * they pass.
 */
package com.quarirex.selfie.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes JPEG files turned upright by their EXIF orientation.
 */
public class BitmapUtils
{
    private static final int THUMB_MAX_SIDE = 512;
    private static final int IMAGE_MAX_SIDE = 2048;

    /**
     * A small version for the viewer to show at once, while the full image loads.
     */
    public static Bitmap getCorrectlyOrientedImageThumb(String path)
    {
        return decodeOriented(path, THUMB_MAX_SIDE);
    }

    /**
     * The image at up to IMAGE_MAX_SIDE pixels a side; null when the file can't be decoded.
     */
    public static Bitmap getCorrectlyOrientedImage(String path)
    {
        return decodeOriented(path, IMAGE_MAX_SIDE);
    }

    private static Bitmap decodeOriented(String path, int maxSide)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass allocates no pixels; it only fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options);

        // Halves the decoded size until its longer side fits.
        int inSampleSize = 1;
        // Example: a 4000x3000 file with maxSide 2048 tests 4000, then 2000, and stops at a sample
        // size of 2, so the decode is 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / inSampleSize > maxSide)
        {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int rotate = getRotation(path);

        // Null from a failed decode is passed on as is; with no rotation the decoded bitmap is
        // returned without a copy.
        if (bitmap == null || rotate == 0)
        {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // createBitmap builds a new, turned bitmap, so the source can be recycled right after; a
        // 90 or 270 degree turn swaps width and height.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }

    private static int getRotation(String path)
    {
        try
        {
            // Tags other than the three pure rotations, such as flips, fall through to 0. So does
            // a missing tag, through its ORIENTATION_NORMAL default.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }
        catch (IOException e)
        {
            // A file whose EXIF data can't be read is treated as upright.
            e.printStackTrace();
        }
        return 0;
    }
}
