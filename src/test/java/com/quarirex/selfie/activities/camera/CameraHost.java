/*
 * Drives the camera screen under Robolectric from outside the app. addCameras registers the shadow
 * cameras before the activity starts, intent and start build and launch it, and surface hands the
 * preview its surface. After that, reportFaces and focus play the device's callbacks. Work happens
 * on two threads, the activity's camera thread and the main looper. drain is the point where they
 * meet: it waits for the camera thread's queue, then idles the main looper, so assertions made
 * after it see both sides settled. Tests call addCameras, start and surface in that order, then
 * reportFaces, focus and idleFor as the case needs.
 */
package com.quarirex.selfie.activities.camera;

import static com.quarirex.selfie.TestUtils.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfish.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's and the device's part for the camera screen: the cameras, the preview's
 * surface, and the faces, focus and time that a phone would give.
 */
class CameraHost {

    /** A back camera (id 0) and a front one (id 1), each reporting up to maxFaces faces. */
    static void addCameras(int maxFaces) {
        // Ids are fixed. Id 0 is the back camera with orientation 90 and id 1 the front one with
        // 270; the intent below sets mUseBackFacingCamera to true.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // The camera is opened here only to store the face-count parameter, and is released
            // straight away so it is not held when the activity opens it. A maxFaces of 0 is how
            // the no-face-detection test builds its camera.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("max-num-detected-faces-hw", maxFaces);
            camera.setParameters(parameters);
            camera.release();
        }
    }

    /** The extras MainActivity sends. */
    static Intent intent(int mode, int faces, int pictures, boolean voiceInstructions) {
        // mTimerDelay is fixed at 2, which matches the countdown of 2 that SelfTimerTest asserts.
        // The tests pass mode 0 for faces, 1 for the timer and 2 for voice, as their casts of the
        // preview show.
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("mMode", mode)
                .putExtra("mUseBackFacingCamera", true)
                .putExtra("mNumberOfFaces", faces)
                .putExtra("mNumberOfPictures", pictures)
                .putExtra("mTimerDelay", 2)
                .putExtra("mIsVoiceInstructions", voiceInstructions)
                .putExtra("mIsCenteringVoiceInstructions", false)
                .putExtra("mVoiceKeywordId", 0);
    }

    static CameraActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, but no surface exists yet,
        // so the preview does not run until surface() is called.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    static CameraPreviewBase preview(CameraActivity activity) {
        // The preview is taken as the first child of the camera_preview frame; the cast throws
        // ClassCastException if anything else sits there.
        return (CameraPreviewBase) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /**
     * Hands the preview its surface, as a phone's TextureView would, and waits until the camera
     * thread has done all it was given. The preview's lock holds the camera thread's setCamera
     * until the surface's own start is queued, so the two starts always run in one order.
     */
    static CameraPreviewBase surface(CameraActivity activity) {
        CameraPreviewBase preview = preview(activity);
        synchronized (preview) {
            // 1080 by 1920 gives the preview a portrait surface.
            preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        }
        // Polls until the camera thread has both opened the camera and started the preview; drain
        // then flushes whatever those steps posted.
        waitFor(() -> preview.mPreviewIsRunning && preview.mCamera != null);
        drain(preview);
        return preview;
    }

    static void idleFor(long millis) {
        // Advances only the main looper's clock and runs the messages that fall due within it;
        // work posted to the camera thread meanwhile still needs drain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A face in the camera's coordinates, -1000 to 1000 on each axis. */
    static Camera.Face face(int left, int top, int right, int bottom) {
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(left, top, right, bottom);
        // Camera.Face scores run from 1 to 100, so every face is reported with full confidence.
        face.score = 100;
        return face;
    }

    static Camera.Face[] faces(int count) {
        Camera.Face[] faces = new Camera.Face[count];
        for (int i = 0; i < count; i++) {
            // Face i spans x from -300 + 200i to -150 + 200i and y from -200 to 200. For count 2
            // that gives [-300, -150] and [-100, 50], each 150 wide, side by side with no overlap.
            // Up to six faces stay inside the -1000 to 1000 range; a seventh would reach 1050.
            faces[i] = face(-300 + i * 200, -200, -150 + i * 200, 200);
        }
        return faces;
    }

    /**
     * Plays the camera's part once: reports the faces, answers a focus request, and lets the
     * capture delay pass.
     */
    static void reportFaces(CameraPreviewBase preview, Camera.Face[] faces) {
        Camera camera = preview.mCamera;
        // With no open camera there is nothing to report to, so the call does nothing, and loops
        // such as reportUntil can run on after the camera is gone.
        if (camera == null) {
            return;
        }
        // Calls the listener directly, as the camera would on the main thread, then idles the main
        // looper so the posts it made run before focus looks for a request.
        preview.onFaceDetection(faces, camera);
        shadowOf(Looper.getMainLooper()).idle();
        focus(preview);
    }

    static void focus(CameraPreviewBase preview) {
        Camera camera = preview.mCamera;
        // Draining first lets an autofocus request made by the camera thread be recorded before it
        // is checked.
        drain(preview);
        if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            // Success true lets the picture go ahead. 1100 ms of looper time runs the delayed
            // steps, and the second drain picks up the picture taking on the camera thread and its
            // results.
            idleFor(1100);
            drain(preview);
        }
    }

    /** Waits until the camera thread has done what was posted to it, then runs the main looper. */
    static void drain(CameraPreviewBase preview) {
        // With no camera thread, only the main looper is idled.
        CameraActivity.CameraThread thread = preview.mCameraActivity.mCameraThread;
        if (thread != null) {
            CountDownLatch done = new CountDownLatch(1);
            // The countdown is queued behind everything already posted without delay, so it
            // reaching zero shows those posts have run; delayed messages not yet due are not
            // waited for.
            thread.mHandler.post(done::countDown);
            try {
                // The result of await is ignored. After 10 seconds the method carries on as if the
                // thread were drained, and a later assertion fails instead.
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
