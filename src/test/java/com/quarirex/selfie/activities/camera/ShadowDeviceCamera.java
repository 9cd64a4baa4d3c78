/*
 * A Robolectric shadow that replaces Camera.takePicture for the tests configured with it. Its only
 * state is the real Camera it shadows. Everything runs on the calling thread, so the shutter and
 * jpeg callbacks have finished before takePicture returns.
 */
package com.quarirex.selfie.activities.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * The device's part that Robolectric's camera leaves out: a taken picture comes with JPEG bytes
 * (the astronaut photo of the test data) instead of an empty array, and stops the preview and the
 * face detection as a phone's camera does.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /**
     * Injected by Robolectric; it is handed back to the jpeg callback and its flag is cleared by
     * reflection.
     */
    @RealObject
    Camera mCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        try (InputStream in = ShadowDeviceCamera.class.getResourceAsStream("/images/face.jpg")) {
            byte[] bytes = in.readAllBytes();
            // The preview and the face-detection flag are stopped before the callbacks run, so the
            // app sees a stopped camera inside them. shutter is called without a null check and
            // raw is never called.
            stopPreview();
            ReflectionHelpers.setField(mCamera, "mFaceDetectionRunning", false);
            shutter.onShutter();
            jpeg.onPictureTaken(bytes, mCamera);
        } catch (java.io.IOException e) {
            // The override cannot declare IOException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
