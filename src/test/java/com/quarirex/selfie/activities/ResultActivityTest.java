/*
 * Checks the screen that lists newly taken photos from the temp folder and lets the user keep or
 * discard them. setUp writes three small solid-colour JPEGs into the temp directory. start opens
 * the activity with the first of them listed as a path not to select, then waits until the grid
 * shows all three. The tests tick boxes, press Keep or Back, and answer dialogs. They then check
 * which files were moved into the selfie directory and which were deleted. checkBox and click idle
 * the main looper so that queued UI work runs before any state is read.
 */
package com.quarirex.selfie.activities;

import static com.quarirex.selfie.TestUtils.optionsMenu;
import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.TestUtils.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * mBefore stands for the picture that was there before, mFirst and mSecond for the new ones;
     * mKept is the directory that kept photos move into.
     */
    File mBefore;
    File mFirst;
    File mSecond;
    File mKept;

    @Before
    public void setUp() throws Exception {
        String temp = StorageUtils.getTempSelfieImagesDirectory();
        mBefore = writeJpeg(new File(temp, "IMG_1.jpg"), 64, 48, Color.RED);
        mFirst = writeJpeg(new File(temp, "IMG_2.jpg"), 64, 48, Color.GREEN);
        mSecond = writeJpeg(new File(temp, "IMG_3.jpg"), 64, 48, Color.BLUE);
        mKept = new File(StorageUtils.getSelfieImagesDirectory());
    }

    /** Opened as CameraActivity opens it, with the picture that was there before unselected. */
    private ResultActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("pathsNotToSelect", new String[] { mBefore.getAbsolutePath() });
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // The grid fills asynchronously, so every position must exist before checkBox reads it.
        waitFor(() -> grid.getChildCount() == 3);
        return activity;
    }

    private static CheckBox checkBox(ResultActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup item = (ViewGroup) ((GridView) activity.findViewById(R.id.gridview)).getChildAt(position);
        // Each grid item holds the thumbnail at child 0 and the CheckBox at child 1; the viewer
        // test clicks child 0.
        return (CheckBox) item.getChildAt(1);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the dialog's click handler run before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepMovesTheSelectedPhotosAndDeletesTheRest() {
        ResultActivity activity = start();
        Button keep = activity.findViewById(R.id.keepBtn);

        assertFalse(checkBox(activity, 0).isChecked());
        assertTrue(checkBox(activity, 1).isChecked());
        assertEquals("Keep 2", keep.getText().toString());

        // Unticking the third photo lowers the count shown on the button from two to one.
        checkBox(activity, 2).performClick();
        assertEquals("Keep 1", keep.getText().toString());

        // Keep moves the single ticked file into mKept and deletes every unticked one, mBefore
        // included.
        keep.performClick();
        waitFor(activity::isFinishing);
        assertTrue(new File(mKept, mFirst.getName()).exists());
        assertFalse(mFirst.exists());
        assertFalse(mBefore.exists());
        assertFalse(mSecond.exists());
        assertFalse(new File(mKept, mSecond.getName()).exists());
    }

    @Test
    public void selectAllAndNoSelectionAsksBeforeDeletingAll() {
        ResultActivity activity = start();
        Button keep = activity.findViewById(R.id.keepBtn);
        CheckBox selectAll = activity.findViewById(R.id.checkBoxSelectAll);

        // Select-all toggles. From the mixed start this click unticks everything and turns Keep
        // into "Delete all"; the next click ticks all three and a third unticks them again.
        selectAll.performClick();
        assertEquals("Delete all", keep.getText().toString());
        assertFalse(checkBox(activity, 1).isChecked());

        // "No" keeps everything and lets Keep be pressed again.
        keep.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(keep.isEnabled());
        assertTrue(mFirst.exists());

        // So does dismissing the question with the back key.
        keep.performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keep.isEnabled());

        selectAll.performClick();
        assertEquals("Keep 3", keep.getText().toString());
        selectAll.performClick();
        keep.performClick();
        // Confirming with nothing ticked deletes all three temp files and moves none, so mKept
        // holds no JPEGs.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        assertFalse(mBefore.exists() || mFirst.exists() || mSecond.exists());
        assertEquals(0, StorageUtils.getJpgFilesFromDir(mKept.getPath()).size());
    }

    @Test
    public void backAsksToKeepAllOrLeaveThemInTheTempFolder() {
        ResultActivity activity = start();
        // Back ignores the ticks. The negative answer finishes at once and leaves every file in
        // the temp folder.
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(mBefore.exists() && mFirst.exists() && mSecond.exists());

        // A fresh activity on the same files, which are still there. The positive answer finishes
        // at once, and the move of all three, unticked mBefore included, is waited for after that.
        ResultActivity again = start();
        again.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        waitFor(() -> StorageUtils.getJpgFilesFromDir(mKept.getPath()).size() == 3);
        assertFalse(mBefore.exists() || mFirst.exists() || mSecond.exists());
    }

    @Test
    public void tapOnAPhotoOpensTheViewerReadOnly() {
        ResultActivity activity = start();
        ViewGroup item = (ViewGroup) ((GridView) activity.findViewById(R.id.gridview)).getChildAt(1);
        // Tapping the thumbnail, not the checkbox, starts the viewer for a result.
        item.getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("readonly", false));
        assertEquals(mFirst.getAbsolutePath(), intent.getStringExtra("path"));

        // The viewer is built from the exact intent that was sent, to show that readonly leaves
        // Share as the only menu item.
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        Menu menu = optionsMenu(viewer);
        assertEquals(1, menu.size());
        assertEquals(R.id.item_image_share, menu.getItem(0).getItemId());
    }
}
