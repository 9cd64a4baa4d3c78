/*
 * Builds fixed-size thumbnails from image files. It reads the image bounds, reads the EXIF
 * orientation, decodes with power-of-two subsampling, rotates upright, and scales the result to
 * cover a 96x96 dp bitmap centered, cropping whatever overflows. Any exception yields null.
 */
package com.quarirex.selfie.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.TypedValue;

public class ThumbnailUtils
{
    /**
     * Size in dp, converted to pixels for the display's density wherever it is used.
     */
    private static int THUMB_WIDTH = 96;
    private static int THUMB_HEIGHT = 96;

    /**
     * Returns the largest power of two for which the halved image still exceeds the request in
     * both dimensions. Example: 4000x3000 with a 192x192 request goes 1→2→4→8 and stops when
     * 3000/2/8 = 187 is not above 192, so the decode is about 500x375, still at least 192 on each
     * side.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            while ((height / 2) / inSampleSize > reqHeight && (width / 2) / inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static int getThumnailWidth(Context context)
    {
        Resources r = context.getResources();
        // The cast truncates; 96 dp at density 2.0 gives 192 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_WIDTH, r.getDisplayMetrics());
    }

    public static int getThumnailHeight(Context context)
    {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_HEIGHT, r.getDisplayMetrics());
    }

    public static Bitmap getThumbnail(String imagePath, Context context)
    {
        try
        {
            Resources r = context.getResources();
            int px_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_WIDTH, r.getDisplayMetrics());
            int px_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_HEIGHT, r.getDisplayMetrics());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            BitmapFactory.decodeFile(imagePath, options);

            int orientation = 1;
            ExifInterface exif;
            int rotate = 0;

            try
            {
                exif = new ExifInterface(imagePath);

                // Orientations other than the three rotations, such as flips, leave rotate at 0;
                // an EXIF read failure also leaves 0, and decoding continues.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    {
                        rotate = 90;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    {
                        rotate = 180;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    {
                        rotate = 270;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A 90 or 270 degree image is stored with width and height swapped relative to how it
            // is shown, so the requested size is swapped to match the stored dimensions.
            if (rotate == 90 || rotate == 270)
            {
                // swap
                options.inSampleSize = calculateInSampleSize(options, px_height, px_width);
            }
            else
            {
                options.inSampleSize = calculateInSampleSize(options, px_width, px_height);
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // A null result from decoding makes the next dereference throw, and the outer catch
            // then returns null.
            Bitmap baseBmp = BitmapFactory.decodeFile(imagePath, options);

            if (rotate > 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                Bitmap rotatedPreviewBmp = Bitmap.createBitmap(baseBmp, 0, 0, baseBmp.getWidth(), baseBmp.getHeight(), matrix, true);
                baseBmp.recycle();
                baseBmp = rotatedPreviewBmp;
            }

            Bitmap resultBmp = Bitmap.createBitmap(px_width, px_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBmp);
            Rect rectSrc = new Rect();

            int bmpWidth = baseBmp.getWidth();
            int bmpHeight = baseBmp.getHeight();

            float aspectRatio = (float) bmpWidth / (float) bmpHeight;

            float desiredAspectRatio = (float)px_width / (float)px_height;

            int scaledWidth;
            int scaledHeight;

            // The image is scaled to cover the target. Example: a 375x500 image (aspect 0.75) into
            // 192x192 (aspect 1.0) takes this branch: width 192, height 256, top (192-256)/2 =
            // -32, so 32 px are cut off at top and bottom.
            if (aspectRatio < desiredAspectRatio)
            {
                scaledWidth = px_width;
                scaledHeight = (int)(px_width / aspectRatio);
            }
            else
            {
                scaledHeight = px_height;
                scaledWidth = (int)(aspectRatio * px_height);
            }

            // Despite its name, rectSrc is the destination rectangle on the canvas; negative
            // offsets place the overflow outside the bitmap.
            rectSrc.left = (px_width - scaledWidth) / 2;
            rectSrc.top = (px_height - scaledHeight) / 2;
            rectSrc.right = rectSrc.left + scaledWidth;
            rectSrc.bottom = rectSrc.top + scaledHeight;

            canvas.drawColor(0x00000000);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // We will do scale
            canvas.drawBitmap(baseBmp, null, rectSrc, paint);

            // recycle the base bitmap to preserve memory
            baseBmp.recycle();

            return resultBmp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
