/*
 * Tests face-detection mode (0) from start to finish. ShadowDeviceCamera supplies the JPEG
 * pictures and CameraHost plays the camera's callbacks. The tests check the preview's on-screen
 * message, the picture count, the spoken text and the start of the result screen. The two-second
 * gap between pictures is waited out with Thread.sleep rather than idleFor, so it passes in
 * wall-clock time, while looper delays are stepped with idleFor.
 */
package com.quarirex.selfie.activities.camera;

import static com.quarirex.selfie.TestUtils.readJpeg;
import static com.quarirex.selfie.activities.camera.CameraHost.addCameras;
import static com.quarirex.selfie.activities.camera.CameraHost.face;
import static com.quarirex.selfie.activities.camera.CameraHost.faces;
import static com.quarirex.selfie.activities.camera.CameraHost.idleFor;
import static com.quarirex.selfie.activities.camera.CameraHost.intent;
import static com.quarirex.selfie.activities.camera.CameraHost.reportFaces;
import static com.quarirex.selfie.activities.camera.CameraHost.start;
import static com.quarirex.selfie.activities.camera.CameraHost.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfie.activities.ResultActivity;
import com.quarirex.selfie.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class FaceCaptureTest {

    static String message(CameraPreviewBase preview) {
        // mMessageToDraw is read by reflection; the generic return is cast to String at this call,
        // so a field of another type fails here.
        return ReflectionHelpers.getField(preview, "mMessageToDraw");
    }

    static List<String> spoken() {
        // Returns the text handed to the most recent TextToSpeech; a test with voice off accepts
        // null as well as an empty list.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Reports the faces until the picture count reaches the given one, or a few seconds pass. */
    static void reportUntil(CameraPreviewBase preview, Camera.Face[] faces, int pictures) throws InterruptedException {
        // Each round reports the faces, which may run a focus and 1100 ms of looper time, and then
        // sleeps 100 ms. Sixty rounds give several seconds, and the loop stops as soon as the
        // count is reached.
        for (int i = 0; i < 60 && preview.getPictureCount() < pictures; i++) {
            reportFaces(preview, faces);
            Thread.sleep(100);
        }
    }

    @Test
    public void facesSeenTakeThePicturesThenTheResultScreenOpens() throws Exception {
        addCameras(5);
        // Face mode, one face needed, two pictures, voice on, with cameras that report up to five
        // faces.
        CameraActivity activity = start(intent(0, 1, 2, true));
        CameraPreviewBase preview = surface(activity);
        assertEquals("Face detection mode", message(preview));
        // Runs the screen's delayed start-up messages before any faces are reported.
        idleFor(3000);

        reportUntil(preview, faces(1), 2);
        assertEquals(1, preview.mFaceCount);
        // mRect[0] has a positive width only once the reported face has been turned into a drawing
        // rectangle.
        assertTrue(((android.graphics.Rect[]) ReflectionHelpers.getField(preview, "mRect"))[0].width() > 0);
        // Lets the finishing and the start of the result screen, posted after the last picture,
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        List<File> files = StorageUtils.getJpgFilesFromDir(StorageUtils.getTempSelfieImagesDirectory());
        assertEquals(2, files.size());
        // Reading the second file checks that the stored bytes decode as a JPEG, not only that a
        // file was written.
        assertNotNull(readJpeg(files.get(1)));
        assertEquals(ResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("Taking picture", "Taking picture", "Photos completed"), spoken());
    }

    @Test
    public void picturesNeedTheRequiredFacesAndComeTwoSecondsApart() throws Exception {
        addCameras(5);
        // Two faces and three pictures are asked for, so after two shots the activity is still
        // open (checked below).
        CameraActivity activity = start(intent(0, 2, 3, false));
        CameraPreviewBase preview = surface(activity);
        idleFor(3000);
        Thread.sleep(2000);

        // One face out of two: no shot.
        reportFaces(preview, faces(1));
        assertEquals("Found 1 out of 2 faces", message(preview));
        // No focus request means the capture never began, because one face is fewer than the two
        // required.
        assertFalse(shadowOf(preview.mCamera).hasRequestedAutoFocus());
        assertEquals(0, preview.getPictureCount());

        reportFaces(preview, faces(2));
        assertEquals(1, preview.getPictureCount());

        // Faces right after a picture wait for the two seconds to pass.
        reportFaces(preview, faces(3));
        assertFalse(shadowOf(preview.mCamera).hasRequestedAutoFocus());
        assertEquals(1, preview.getPictureCount());
        Thread.sleep(2000);
        // Three faces, more than the two required, still take the picture once the gap has passed.
        reportFaces(preview, faces(3));
        assertEquals(2, preview.getPictureCount());
        assertFalse(activity.isFinishing());
        // With voice off nothing is spoken; null and an empty list both mean that.
        assertTrue(spoken() == null || spoken().isEmpty());
    }

    @Test
    public void centeringInstructionsSayWhereToMoveUntilTheFaceIsCentered() throws Exception {
        addCameras(5);
        CameraActivity activity = start(intent(0, 1, 1, true).putExtra("mIsCenteringVoiceInstructions", true));
        CameraPreviewBase preview = surface(activity);
        idleFor(3000);
        Thread.sleep(2000);

        // The back camera is turned 90 degrees: its bottom is the screen's left.
        reportFaces(preview, new Camera.Face[] { face(-100, 500, 100, 900) });
        assertEquals("Move right", spoken().get(spoken().size() - 1));
        assertEquals(0, preview.getPictureCount());

        // A face at -100 to 100 on both axes sits at the centre, so capture proceeds.
        reportUntil(preview, new Camera.Face[] { face(-100, -100, 100, 100) }, 1);
        assertEquals(1, preview.getPictureCount());
    }

    @Test
    public void aCameraWithoutFaceDetectionShowsAnErrorAndCloses() {
        // A maxFaces of 0 gives the error dialog below once the surface starts the camera.
        addCameras(0);
        CameraActivity activity = start(intent(0, 1, 1, false));
        surface(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("This camera does not support face detection.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog's positive button is what finishes the activity; idling afterwards runs the
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
