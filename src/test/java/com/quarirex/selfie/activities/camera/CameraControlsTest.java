/*
 * Exercises the camera screen's controls under Robolectric, with the ShadowDeviceCamera shadow
 * installed and CameraHost helpers used to add cameras, start CameraActivity and bring up its
 * preview. Tests switch between camera 0 and camera 1 by button and by fling, and cycle the flash
 * button. They check that both choices are stored in AppSettings, per camera for flash. They also
 * check each camera's display orientation and flash support, and turn the buttons as the device
 * turns. switched is the shared wait after any camera change.
 */
package com.quarirex.selfie.activities.camera;

import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.activities.camera.CameraHost.addCameras;
import static com.quarirex.selfie.activities.camera.CameraHost.drain;
import static com.quarirex.selfie.activities.camera.CameraHost.idleFor;
import static com.quarirex.selfie.activities.camera.CameraHost.intent;
import static com.quarirex.selfie.activities.camera.CameraHost.preview;
import static com.quarirex.selfie.activities.camera.CameraHost.start;
import static com.quarirex.selfie.activities.camera.CameraHost.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfie.settings.AppSettings;
import com.quarirex.selfish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraControlsTest {

    static int icon(View button) {
        // Reads which drawable resource the background was created from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /** Waits for the switch: fade-out, the other camera's preview, fade-in. */
    static void switched(CameraActivity activity, int cameraId) {
        // The clock moves a fixed 600 ms before polling and 1000 ms after draining, so the fade
        // animations must finish within those times.
        idleFor(600);
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == cameraId && preview(activity).mPreviewIsRunning);
        drain(preview(activity));
        idleFor(1000);
    }

    static void fling(View view) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // x runs 280, 180 and 40, with each event 20 ms after the one before: a 240-pixel
            // leftward move in 40 ms.
            float x = action == MotionEvent.ACTION_DOWN ? 280 : action == MotionEvent.ACTION_MOVE ? 180 : 40;
            time += 20;
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void switchCameraByButtonOrFlingAndRemember() {
        addCameras(0);
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        CameraActivity activity = start(intent(1, 1, 1, false));
        surface(activity);
        View toggle = activity.findViewById(R.id.buttonToggleCamera);
        assertTrue(toggle.isEnabled());

        toggle.performClick();
        // The toggle is disabled while the switch runs and is enabled again once it has finished.
        assertFalse(toggle.isEnabled());
        switched(activity, 1);
        // Camera 1 is stored as not back-facing and camera 0 as back-facing.
        assertFalse(settings.getUseBackFacingCamera());
        assertTrue(toggle.isEnabled());

        fling(preview(activity));
        switched(activity, 0);
        assertTrue(settings.getUseBackFacingCamera());
    }

    @Test
    public void flashCyclesThroughTheCamerasModesAndIsRememberedPerCamera() {
        addCameras(0);
        // The front camera offers two more modes, which the button skips.
        Camera front = Camera.open(1);
        Camera.Parameters parameters = front.getParameters();
        parameters.set("flash-mode-values", "red-eye,off,torch,on");
        parameters.setFlashMode("off");
        front.setParameters(parameters);
        // Released so that the activity can open the same camera later.
        front.release();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());

        CameraActivity activity = start(intent(1, 1, 1, false));
        surface(activity);
        View flash = activity.findViewById(R.id.buttonFlashMode);
        // Camera 0 starts on auto, and two clicks go to on and then to off. The final mode is
        // saved for id 0 and set on the open camera.
        assertEquals(R.drawable.btn_flash_auto, icon(flash));

        flash.performClick();
        assertEquals(R.drawable.btn_flash_on, icon(flash));
        flash.performClick();
        assertEquals(R.drawable.btn_flash_off, icon(flash));
        assertEquals("off", settings.getPreferedFlashMode(0));
        assertEquals("off", preview(activity).mCamera.getParameters().getFlashMode());

        activity.findViewById(R.id.buttonToggleCamera).performClick();
        switched(activity, 1);
        // Camera 1 shows off, the mode set on its parameters above; its cycle then gives on and
        // off only.
        assertEquals(R.drawable.btn_flash_off, icon(flash));
        flash.performClick();
        assertEquals(R.drawable.btn_flash_on, icon(flash));
        flash.performClick();
        assertEquals(R.drawable.btn_flash_off, icon(flash));
        assertEquals("off", settings.getPreferedFlashMode(1));

        // Camera 0 opens again with its own choice.
        activity.findViewById(R.id.buttonToggleCamera).performClick();
        switched(activity, 0);
        // Switching back applies camera 0's stored off, not auto.
        assertEquals("off", preview(activity).mCamera.getParameters().getFlashMode());
        assertEquals(R.drawable.btn_flash_off, icon(flash));
    }

    @Test
    public void theOpenCameraSetsItsOwnOrientationAndAFrontCameraWithoutFlashDisablesTheButton() {
        // A phone with both sensors mounted at 270 and no flash on its front camera.
        addCameras(0);
        // Only camera 0's info is replaced here. The expected display orientations are 270 for
        // this camera and 90 for camera 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        Camera front = Camera.open(1);
        Camera.Parameters parameters = front.getParameters();
        // With both keys removed, camera 1 reports no flash modes, and the button is disabled.
        parameters.remove("flash-mode-values");
        parameters.remove("flash-mode");
        front.setParameters(parameters);
        front.release();

        CameraActivity activity = start(intent(1, 1, 1, false));
        surface(activity);
        assertEquals(270, shadowOf(preview(activity).mCamera).getDisplayOrientation());
        View flash = activity.findViewById(R.id.buttonFlashMode);
        assertEquals(R.drawable.btn_flash_auto, icon(flash));

        activity.findViewById(R.id.buttonToggleCamera).performClick();
        switched(activity, 1);
        assertEquals(90, shadowOf(preview(activity).mCamera).getDisplayOrientation());
        assertFalse(flash.isEnabled());
        // The disabled button shows the off icon.
        assertEquals(R.drawable.btn_flash_off, icon(flash));
    }

    @Test
    public void buttonsTurnWithTheDevice() {
        addCameras(0);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                intent(1, 1, 1, false)).setup();
        CameraActivity activity = controller.get();
        CameraPreviewBase preview = surface(activity);

        // A reading of 100 degrees gives a button rotation of -90, and mAngle holds the same
        // value; 400 ms lets the rotation animation finish.
        preview.mOrientationListener.onOrientationChanged(100);
        idleFor(400);
        assertEquals(-90f, activity.findViewById(R.id.buttonFlashMode).getRotation(), 0);
        assertEquals(-90f, activity.findViewById(R.id.buttonToggleCamera).getRotation(), 0);
        assertEquals(-90f, preview.mAngle, 0);

        // A reading of 185 degrees gives a target of 180.
        preview.mOrientationListener.onOrientationChanged(185);
        idleFor(400);
        // From -90 the short way to 180 is -180.
        assertEquals(-180f, activity.findViewById(R.id.buttonFlashMode).getRotation(), 0);

        // Turned while paused, when no camera is open.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only the resulting orientation is asserted, so the change must go through while paused
        // without an error.
        controller.pause().configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
    }
}
