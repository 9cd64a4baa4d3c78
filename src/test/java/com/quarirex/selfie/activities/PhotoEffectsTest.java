/*
 * Drives the image viewer's edit mode under Robolectric. Each test opens a photo, enters editing
 * through the menu and taps effect buttons, then checks the JPEG files the activity writes to
 * mTempFilePath and beside the original. The tests always call startEditing before apply, because
 * they need the returned ActionMode to undo and to finish editing. Results are judged from single
 * pixels: isSepia reads the colour ratios at (5,5) and cornerBrightness the summed channels at
 * (1,1).
 */
package com.quarirex.selfie.activities;

import static com.quarirex.selfie.TestUtils.readJpeg;
import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.TestUtils.writeJpeg;
import static com.quarirex.selfie.activities.ViewImageActivityTest.open;
import static com.quarirex.selfie.activities.ViewImageActivityTest.viewerIntent;
import static com.quarirex.selfie.utils.FaceFixerTest.assertColor;
import static com.quarirex.selfie.utils.FaceFixerTest.facePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ActionMode;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoEffectsTest {

    static ActionMode startEditing(ViewImageActivity activity) {
        // The click is asserted so that a missing or disabled edit item fails here, not in a later
        // wait. Idling the main looper runs the queued work that starts the action mode.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_image_edit));
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar keeps the running mode in a private field, so it is read by reflection;
        // the tests need it to reach the Undo item and to end editing.
        return ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
    }

    /** Taps an effect's button and waits until its result is on screen or its error shows. */
    static void apply(ViewImageActivity activity, int button) {
        // The latest dialog is kept so that an error dialog raised by this tap can be told apart
        // from one left by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so that the wait below only ends once the activity sets a new attacher;
        // otherwise the previous image's attacher would end it at once.
        activity.mAttacher = null;
        activity.findViewById(button).performClick();
        // The wait ends once mDialog is null and either a new attacher exists or a dialog other
        // than the remembered one is showing that is not a ProgressDialog.
        waitFor(() -> activity.mDialog == null && (activity.mAttacher != null
                || (ShadowAlertDialog.getLatestAlertDialog() != before
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog))));
    }

    /** Sepia gives every colour green at about 0.89 and blue at about 0.69 of red. */
    static boolean isSepia(BufferedImage image) {
        // Only one pixel is sampled, so the effect must colour the whole image alike. For example,
        // red 200, green 178 and blue 138 give 0.89 and 0.69, inside both windows. A red of 0
        // gives Infinity or NaN, so every comparison fails and the method returns false.
        Color color = new Color(image.getRGB(5, 5));
        float green = color.getGreen() / (float) color.getRed();
        float blue = color.getBlue() / (float) color.getRed();
        return green > 0.82f && green < 0.96f && blue > 0.6f && blue < 0.8f;
    }

    static int cornerBrightness(BufferedImage image) {
        // The sum ranges from 0 to 765, so a darkened corner shows as a smaller total.
        Color color = new Color(image.getRGB(1, 1));
        return color.getRed() + color.getGreen() + color.getBlue();
    }

    @Test
    public void effectsStackUndoAndSaveBesideTheOriginal() throws Exception {
        // A picture with a face is needed by the face effect below; saving is expected to write
        // its result into the same directory.
        File original = facePhoto(new File(StorageUtils.getSelfieImagesDirectory(), "IMG_face.jpg"));
        ViewImageActivity activity = open(Robolectric.buildActivity(ViewImageActivity.class, viewerIntent(original)));
        ActionMode mode = startEditing(activity);
        // Measured on the unedited file, before any effect, as the baseline for both corner
        // checks.
        int originalCorner = cornerBrightness(readJpeg(original));

        // Normal drops the edits and shows the original again.
        apply(activity, R.id.imageButtonSepia);
        // Clicked directly rather than through apply, because this step is waited on by the temp
        // path becoming null, not by a new result being shown.
        activity.findViewById(R.id.imageButtonNormal).performClick();
        waitFor(() -> activity.mTempFilePath == null);
        assertFalse(activity.mWasEdited);

        // Each effect works on the previous result, so face, sepia and vignetting stack in one
        // temp image.
        apply(activity, R.id.imageButtonBeautyFace);
        apply(activity, R.id.imageButtonSepia);
        apply(activity, R.id.imageButtonVignetting);
        BufferedImage stacked = readJpeg(new File(activity.mTempFilePath));
        assertTrue(isSepia(stacked));
        // With a baseline corner of 600, for example, the stacked corner must be under 450 (600 *
        // 3 / 4 in integer arithmetic).
        assertTrue(cornerBrightness(stacked) < originalCorner * 3 / 4);

        assertTrue(mode.getMenu().findItem(R.id.item_image_edit_undo).isEnabled());
        mode.getMenu().performIdentifierAction(R.id.item_image_edit_undo, 0);
        // Reaching two entries on the undo stack shows the undo has finished. The image should
        // then still be sepia, but its corner is no longer darkened.
        waitFor(() -> activity.mTempFileUndoStack.size() == 2);
        BufferedImage undone = readJpeg(new File(activity.mTempFilePath));
        assertTrue(isSepia(undone));
        assertTrue(cornerBrightness(undone) > originalCorner * 3 / 4);

        mode.finish();
        // Finishing the mode raises a save question, and idling the looper shows it; the positive
        // button saves and closes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // The edit is saved under the original's name with _edited_0 before the extension; the
        // original itself stays unchanged.
        File saved = new File(original.getParentFile(), "IMG_face_edited_0.jpg");
        assertTrue(saved.exists());
        assertTrue(isSepia(readJpeg(saved)));
        assertFalse(isSepia(readJpeg(original)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anErrorShowsItsMessageAndKeepsTheLastGoodImage() throws Exception {
        // A plain grey picture has no face, so every face effect fails on it with a message.
        File noFace = writeJpeg(new File(StorageUtils.getSelfieImagesDirectory(), "IMG_plain.jpg"), 200, 160, Color.GRAY);
        ViewImageActivity activity = open(Robolectric.buildActivity(ViewImageActivity.class, viewerIntent(noFace)));
        ActionMode mode = startEditing(activity);

        // An error on the original leaves nothing edited.
        apply(activity, R.id.imageButtonFatFace);
        assertEquals("No face found in the picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A failure on the unedited picture leaves the edited flag off.
        assertFalse(activity.mWasEdited);

        apply(activity, R.id.imageButtonSepia);
        // Kept only to show later that the sepia step did produce a temp file.
        String sepia = activity.mTempFilePath;
        apply(activity, R.id.imageButtonShrinkFace);
        assertEquals("No face found in the picture", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A failed face effect after a good one keeps the edited flag and the sepia temp image.
        assertTrue(activity.mWasEdited);
        assertTrue(isSepia(readJpeg(new File(activity.mTempFilePath))));

        apply(activity, R.id.imageButtonBlackAndWhite);
        assertFalse(isSepia(readJpeg(new File(activity.mTempFilePath))));
        apply(activity, R.id.imageButtonCircles);
        // The Circles result is checked at pixel (0,0) against the components 0, 0 and 0.
        assertColor(0, 0, 0, readJpeg(new File(activity.mTempFilePath)).getRGB(0, 0));

        // Leaving without saving restores the original and writes nothing beside it.
        mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative answer throws the edits away, which the temp path becoming null confirms;
        // the activity stays open, as the last assertion checks.
        waitFor(() -> activity.mTempFilePath == null);
        assertFalse(new File(noFace.getParentFile(), "IMG_plain_edited_0.jpg").exists());
        assertNotNull(sepia);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSaveThatFailsKeepsTheEdit() throws Exception {
        // The file is placed in a Trip subfolder so the test can remove the whole folder and make
        // the later save fail.
        File photo = writeJpeg(new File(StorageUtils.getSelfieImagesDirectory(), "Trip/IMG_plain.jpg"), 200, 160, Color.GRAY);
        ViewImageActivity activity = open(Robolectric.buildActivity(ViewImageActivity.class, viewerIntent(photo)));
        ActionMode mode = startEditing(activity);
        apply(activity, R.id.imageButtonSepia);

        // The album is gone by the time the edit is saved.
        assertTrue(photo.delete() && photo.getParentFile().delete());
        mode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that the wait can tell a toast from this save apart from any earlier one.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends on either outcome, and the assertions below decide which one happened.
        waitFor(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertFalse(activity.isFinishing());
        assertEquals("Could not save the edited photo", ShadowToast.getTextOfLatestToast());
        // After the failed save the edited flag and the sepia temp image are both still there.
        assertTrue(activity.mWasEdited);
        assertTrue(isSepia(readJpeg(new File(activity.mTempFilePath))));
    }
}
