/*
 * Rounds each known sensor angle to the nearest multiple of 90 degrees and notifies the camera
 * activity only when that rounded value changes. It also keeps the unrounded angle, so
 * rememberOrientation can freeze it for getRememberedOrientation.
 */
package com.quarirex.selfie.activities.camera;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.quarirex.selfie.activities.CameraActivity;

public class CameraOrientationListener extends OrientationEventListener {

    int mDeviceOrientation = 0;
    CameraActivity mCameraActivity;
    private int mCurrentOrientation;
    private int mRememberedOrientation;

    public CameraOrientationListener(CameraActivity cameraActivity) {
        super(cameraActivity, SensorManager.SENSOR_DELAY_NORMAL);
        mCameraActivity = cameraActivity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            mCurrentOrientation = orientation;
            // Nearest quarter turn: 44 gives 89 / 90 * 90 = 0, 46 gives 90, and 350 gives 360,
            // which the modulo folds to 0.
            orientation = (orientation + 45) / 90 * 90;
            orientation = orientation % 360;
            if (mDeviceOrientation != orientation) {
                mDeviceOrientation = orientation;
                mCameraActivity.onOrientationChanged(mDeviceOrientation);
            }
        }
    }

    public void rememberOrientation() {
        mRememberedOrientation = mCurrentOrientation;
    }

    public int getRememberedOrientation(){
        return mRememberedOrientation;
    }
}
