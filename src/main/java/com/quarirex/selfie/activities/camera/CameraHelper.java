/*
 * Chooses a camera preview size that fits a view, for the deprecated android.hardware.Camera API.
 */
package com.quarirex.selfie.activities.camera;

import android.hardware.Camera;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraHelper {

    /**
     * This is the largest allowed gap between ratios. For example, 1.78 against 1.67 differs by
     * 0.11 and is rejected.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * Picks the preview size whose aspect ratio is within the tolerance of the view's and whose
     * short side is closest to the view's; without such a size the aspect ratio is ignored.
     * Preview sizes are landscape, so the view's sides are compared long to long.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // A view not yet laid out has zero sides; null then tells the caller that no size was
        // chosen.
        if (width == 0 || height == 0) {
            return null;
        }

        // Example: a 1080x1920 view gives a ratio of 1.78 and a target of 1080, so a 1920x1080
        // size matches both exactly.
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
        int targetHeight = Math.min(width, height);

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // The second pass starts from minDiff still at Double.MAX_VALUE, since no size set it. An
        // empty list still returns null.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }
}
