/*
 * Drives GalleryActivity through Robolectric over real JPEG files in the selfie folder and its
 * temp subfolder. It checks that only kept files are listed and that thumbnails arrive from the
 * background tasks. It also checks what a tap sends to the viewer, and that a RESULT_OK answer
 * reads the folder again.
 */
package com.quarirex.selfie.activities;

import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.TestUtils.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfie.utils.ThumbnailUtils;
import com.quarirex.selfish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * True once the cell at position exists and holds a decoded bitmap of the expected width
     * rather than the placeholder resource.
     */
    private static boolean showsThumbnail(GridView grid, int position, int size) {
        if (grid.getChildCount() <= position) {
            return false;
        }
        ImageView image = grid.getChildAt(position).findViewById(R.id.thumbImage);
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == size;
    }

    @Test
    public void galleryListsTheKeptSelfiesAndOpensThemAllInThePager() throws Exception {
        File dir = new File(StorageUtils.getSelfieImagesDirectory());
        File first = writeJpeg(new File(dir, "IMG_1.jpg"), 64, 48, Color.RED);
        File second = writeJpeg(new File(dir, "IMG_2.jpg"), 48, 64, Color.BLUE);
        // This file is in the temp folder, so it must not be listed: the count below is 2, not 3.
        writeJpeg(new File(StorageUtils.getTempSelfieImagesDirectory(), "IMG_3.jpg"), 48, 48, Color.GREEN);

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        int size = ThumbnailUtils.getThumnailWidth(activity);
        // Waits for the AsyncTask decoding to finish; the width check tells a thumbnail from the
        // placeholder.
        waitFor(() -> showsThumbnail(grid, 0, size) && showsThumbnail(grid, 1, size));

        // Taps the second cell; with the names sorted, IMG_2 is at index 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("pathId", -1));
        assertArrayEquals(new String[] { first.getAbsolutePath(), second.getAbsolutePath() },
                intent.getStringArrayExtra("pathArray"));
        assertEquals(second.getAbsolutePath(), intent.getStringExtra("path"));

        // The viewer deleted the picture: the list is read again.
        second.delete();
        // RESULT_OK is what makes the activity call loadImages; the folder now holds only IMG_1.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(1, grid.getAdapter().getCount());
    }
}
