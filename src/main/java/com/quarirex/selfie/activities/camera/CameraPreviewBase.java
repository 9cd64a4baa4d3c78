/*
 * Shows the camera preview in a TextureView and paints face markers, a white shutter flash and a
 * rotated message on a companion overlay view from getDrawingView. When both the surface texture
 * and a camera from setCamera exist, configureCamra and startCameraPreview run on the activity's
 * camera thread. focusAndTakePicture picks a focus mode and autofocuses; takePictureAfterFocus
 * then sets the JPEG rotation and posts mTakePictureRunnable, which calls takePicture on the
 * camera thread, and onPictureTaken saves the JPEG and restarts preview. Face callbacks go through
 * mHandler and mMatrix into view pixels, with the instance lock guarding the camera reference and
 * face rectangles.
 */
package com.quarirex.selfie.activities.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.ViewGroup;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfie.utils.SoundUtils;
import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(16)
public class CameraPreviewBase extends TextureView implements SurfaceTextureListener,
        ShutterCallback, PictureCallback, FaceDetectionListener {

    protected static final String TAG = "Selfish";
    /**
     * Cap on face markers: mRect is allocated with this many entries and updateFaces clamps
     * mFaceCount to it.
     */
    public static int MAX_FACES_COUNT = 5;
    /**
     * Delay in milliseconds between showing the taking-picture message and running
     * mTakePictureRunnable, returned by getInstructionTakePictureDelay.
     */
    private static final long TIME_INSTUCTION_TAKE_PICTURE = 500;
    static final float TIME_BEFORE_PICTURE = 2.0f;
    protected Camera mCamera;
    /**
     * Bound to the looper of the thread that builds the view; runs the delayed capture, the end of
     * the shutter flash and the face updates.
     */
    protected Handler mHandler = new Handler();
    protected boolean mVoiceInstructions = true;
    /**
     * Guards start and stop so each runs only once per preview; cleared after a capture because
     * the camera stops its preview on its own then.
     */
    protected boolean mPreviewIsRunning = false;
    protected int mNumberOfPictures = 1; // 1 is default and means single picture
    protected int mPictureCount = 0; // number of pictures already taken
    /**
     * Set while a capture is pending; startCameraPreview clears it again.
     */
    protected boolean mIsTakingPicture = false;
    protected CameraActivity mCameraActivity;
    /**
     * Rotation passed to setCamera, applied in updateMatrix so face rectangles follow the
     * displayed preview.
     */
    protected int mDisplayOrientation = 0;
    protected CameraInfo mCameraInfo = new Camera.CameraInfo(); // holds orientation and camera
    protected Matrix mMatrix; // the matrix is used in face detection to specify where to draw the face rectangles
    protected boolean mIsAutoFocusing = false; // is performing autofocus
    protected CameraOrientationListener mOrientationListener;
    protected long mLastPictureTime = System.currentTimeMillis();
    protected SoundUtils mSoundUtils;
    SurfaceTexture mSurfaceTexture;
    private List<Size> mSupportedPreviewSizes = null;
    private Size mPreviewSize = null;
    protected boolean mFaceDetectionSupported = false;
    protected int mMaxNumDetectedFaces = 0;
    private View mDrawingView;
    /**
     * Distance in pixels (15dp) between the message text and the screen edge.
     */
    private int mPadding = 0;
    /**
     * Drawn stretched into each face rectangle by onDrawDrawingView.
     */
    private Bitmap mFocusAreaBitmap;
    private Paint mPaintBitmap = new Paint();
    private Paint mPaint = new Paint();
    private Paint mPaintMessageText;
    private Rect[] mRect = new Rect[MAX_FACES_COUNT]; // array holds the faces detected. Pixel coordinates on the display.
    protected RectF mRectfTmp = new RectF(); // Used in calculation - purposely allocated here to save memory
    protected int mFaceCount = 0; // the current size of the mRect array, this number of values are valid in the array
    /**
     * Keeps startFaceDetection from starting detection twice; cleared when the preview stops or a
     * picture is taken.
     */
    boolean mFaceDetectionRunning = false;
    /**
     * Number of autofocus callbacks seen in the current focusAndTakePicture run; it limits retries
     * to one.
     */
    int mFocusAttempts = 0;

    /**
     * Runs on mHandler after the instruction delay, then hops to the camera thread to call
     * takePicture with this object as shutter and JPEG callback and no raw callback. The camera is
     * checked under the lock and again on the camera thread, because onCameraReleased may null it
     * between the post and the run.
     */
    final Runnable mTakePictureRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized(CameraPreviewBase.this) {
                    if (mCamera != null) {
                        mCameraActivity.mCameraThread.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCamera != null) {
                                    mCamera.takePicture(CameraPreviewBase.this,
                                            null, CameraPreviewBase.this);
                                }
                            }
                        });

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Rotation in degrees applied to the message text, set by rotateView.
     */
    protected float mAngle = 0.0f;
    private String mMessageToDraw = null;
    Rect mTextMsgBounds = new Rect();
    /**
     * True from onShutter until 250 ms after onPictureTaken; while set, the overlay keeps
     * redrawing the fading-in white flash.
     */
    protected boolean mDrawShutterEffect = false;
    /**
     * Timestamp of the last flash frame; together with mTotalTime it drives the flash alpha, and
     * both are reset in onShutter.
     */
    long mStartTime = System.currentTimeMillis();
    float mTotalTime = 0f;
    /**
     * Most recent faces in camera-driver coordinates, used as focus areas by setBestAutoFocusMode.
     */
    private Face[] mfaces = null;

    /**
     * The overlay view delegates its onDraw to onDrawDrawingView, and this view's layout params
     * and layout requests are mirrored onto it so both stay the same size. Paints, padding and the
     * face Rect objects are created once here, and updateFaces reuses those Rects.
     */
    @SuppressLint("DrawAllocation")
    public CameraPreviewBase(CameraActivity activity,
                             CameraOrientationListener orientationListener, int numberOfPictures, boolean voiceInstructions) {
        super(activity);
        mCameraActivity = activity;
        mOrientationListener = orientationListener;
        mNumberOfPictures = numberOfPictures;
        mVoiceInstructions = voiceInstructions;
        mSoundUtils = new SoundUtils(mCameraActivity);

        Log.d(TAG, "mNumberOfPictures=" + mNumberOfPictures + " mPictureCount=" + mPictureCount);
        mDrawingView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                onDrawDrawingView(canvas);
            }
        };
        mDrawingView.setWillNotDraw(false);
        setSurfaceTextureListener(this);

        mPaintMessageText = new Paint();
        mPaintMessageText.setColor(Color.WHITE);
        mPaintMessageText.setTextAlign(Align.CENTER);
        mPaintMessageText.setTextSize(dipToPixel(20));
        mPadding = dipToPixel(15);

        mPaintBitmap.setAntiAlias(true);
        mPaintBitmap.setFilterBitmap(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(10);
        mFocusAreaBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.focuse_area);

        for(int i = 0; i < MAX_FACES_COUNT; i++) {
            mRect[i] = new Rect();
        }
        setWillNotDraw(false);
    }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.0, 15dp gives 30.
     */
    protected int dipToPixel(int dip) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, getResources().getDisplayMetrics());
    }

    public void onDestroy() {
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mDrawingView.setLayoutParams(params);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        mDrawingView.requestLayout();
    }

    public View getDrawingView() {
        return mDrawingView;
    }

    /**
     * Stores the camera, its facing and sensor orientation (used for mirroring and picture
     * rotation) and its preview sizes (used by onMeasure). If the surface texture already exists,
     * configuration and preview start are posted to the camera thread; otherwise
     * onSurfaceTextureAvailable performs them later. Synchronized with mTakePictureRunnable and
     * onCameraReleased, which read and clear mCamera.
     */
    public synchronized void setCamera(Camera camera, int id, int rotation) {
        mCamera = camera;
        mDisplayOrientation = rotation;
        Camera.getCameraInfo(id, mCameraInfo);
        Camera.Parameters parameters = mCamera.getParameters();
        mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        if(parameters != null) {
            // Face detection is used only when the driver reports it can detect at least one face.
            if (parameters.getMaxNumDetectedFaces() > 0) {
                mFaceDetectionSupported = true;
                mMaxNumDetectedFaces = parameters.getMaxNumDetectedFaces();
            }
        }
        if (this.mSurfaceTexture != null) {
            mCameraActivity.mCameraThread.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    configureCamra();
                    startCameraPreview();
                }
            });
        }

        mCamera.setFaceDetectionListener(this);
    }

    /**
     * Maps camera-driver coordinates (-1000 to 1000 on both axes) to overlay pixels: mirror for
     * the front camera, rotate by the display orientation, scale by width and height over 2000,
     * then shift by half the size. For a back camera at rotation 0 on a 1000x2000 view,
     * (-1000,-1000) becomes (-500,-1000) then (0,0), and (1000,1000) becomes (1000,2000). Each
     * post call applies after the earlier ones, so the order matters; the current view size is
     * used, so a view not yet laid out gives a zero-size mapping.
     */
    synchronized void updateMatrix() {
        mMatrix = new Matrix();
        // Need mirror for front camera.
        boolean mirror = (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        mMatrix.setScale(mirror ? -1 : 1, 1);

        // This is the value for android.hardware.Camera.setDisplayOrientation.
        mMatrix.postRotate(mDisplayOrientation);

        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        int w = getWidth();
        int h = getHeight();
        Log.d(TAG, "updateMatrix  mirror=" + mirror + " mDisplayOrientation="
                + mDisplayOrientation + " w=" + w + " h=" + h);
        mMatrix.postScale(w / 2000f, h / 2000f);
        mMatrix.postTranslate(w / 2f, h / 2f);
    }

    /**
     * Freezes the current raw sensor angle and sets the JPEG rotation from it and the camera's
     * sensor orientation. Errors are only logged, so a failure leaves the previous rotation and
     * the capture goes on.
     */
    protected void setCameraPictureOrientationParam() {
        mOrientationListener.rememberOrientation();
        try {
            int orientation = mOrientationListener.getRememberedOrientation();
            if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Rounds to a quarter turn; 350 gives 360, which the modulo below folds back. A
                // back camera with sensor 90 and device 90 gives 180; a front camera with sensor
                // 270 and device 90 gives (270 - 90 + 360) % 360 = 180.
                orientation = (orientation + 45) / 90 * 90;
                int rotation = 0;
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (mCameraInfo.orientation - orientation + 360) % 360;
                } else {  // back-facing camera
                    rotation = (mCameraInfo.orientation + orientation) % 360;
                }

                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(rotation);
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the largest picture size, then the preview size chosen in onMeasure if any, then
     * continuous autofocus when supported. Any exception is only logged, so the caller still
     * starts the preview.
     */
    protected void configureCamra() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters != null) {
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

                if (sizes != null) {

                    // Find the largest picture size
                    int area = 0;
                    Camera.Size s = null;
                    // Compares by pixel area: 4000x3000 (12,000,000) beats 1920x1080 (2,073,600);
                    // on equal area the first listed size stays because the test is strict.
                    for (Camera.Size size : sizes) {
                        int newArea = (size.width * size.height);
                        if (newArea > area) {
                            s = size;
                            area = newArea;
                        }
                    }

                    if (s != null) { // no sizes available for this camera
                        parameters.setPictureSize(s.width, s.height);
                    }
                }

                if(mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }

                mCamera.setParameters(parameters);
            }

            setContinuousAutoFocusModeIfAvailable();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes whatever size the parent allows. Once setCamera has provided the supported sizes, it
     * picks mPreviewSize for that size through CameraHelper, and configureCamra applies it on its
     * next run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        final int width = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (mSupportedPreviewSizes != null) {
            mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
        }
    }

    /**
     * The flag prevents a second startFaceDetection call, which the Camera API rejects while
     * detection is running.
     */
    protected void startFaceDetection() {
        if(mFaceDetectionSupported && !mFaceDetectionRunning) {
            mFaceDetectionRunning = true;
            mCamera.startFaceDetection();
            startFaceDetectionVoiceNotify();
        }
    }

    /**
     * Stops face detection before the preview. onCameraReleased clears mPreviewIsRunning before
     * calling this, so the block is skipped there and the nulled camera is not touched.
     */
    protected void stopCameraPreview() {
        if(mPreviewIsRunning) {
            if(mFaceDetectionSupported) {
                mCamera.stopFaceDetection();
                mFaceDetectionRunning = false;
                stopFaceDetectionVoiceNotify();
            }
            mCamera.stopPreview();
            mPreviewIsRunning = false;
        }
    }

    /**
     * Binds the surface texture, resets the focus and capture flags, starts the preview and
     * rebuilds the face matrix for the current size and rotation. It then starts face detection,
     * which the Camera API accepts only while a preview is running. A failure to set the texture
     * is logged and the preview is started anyway. The activity is notified on the UI thread
     * because callers here run this on the camera thread or inside a camera callback.
     */
    public void startCameraPreview() {
        if(!mPreviewIsRunning) {
            try {
                mCamera.setPreviewTexture(mSurfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mIsAutoFocusing = false;
            mIsTakingPicture = false;
            mCamera.startPreview();
            mPreviewIsRunning = true;
            updateMatrix();
            startFaceDetection();
            mCameraActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCameraActivity.onCameraPreviewStarted();
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.Camera.PictureCallback#onPictureTaken(byte[], android.hardware.Camera)
     */
    @Override
    public void onPictureTaken(byte[] picData, Camera camera) {

        // Writes the JPEG bytes to a new temp file, closing the stream even if the write fails,
        // and adds the file to the gallery; any failure is only logged, so the preview still
        // restarts below.
        try {
            File resultFile = StorageUtils.createTempSelfieImageFile();
            FileOutputStream fOut = new FileOutputStream(resultFile);
            try {
                fOut.write(picData);
                fOut.flush();
            } finally {
                fOut.close();
            }
            StorageUtils.scanFileToGallery(mCameraActivity, resultFile);
            Log.d(TAG, "Saved image to " + resultFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Time of this capture; the shutter flash is switched off 250 ms later through mHandler.
        mLastPictureTime = System.currentTimeMillis();

        /*
         * Remove shutter drawning effect
         */
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDrawShutterEffect = false;
                getDrawingView().postInvalidate();
            }
        }, 250);

        // The camera stops its preview and face detection after a capture, so the flags are
        // cleared first; otherwise startCameraPreview would see a running preview and do nothing.
        // Continuous focus is restored because focusAndTakePicture may have switched to auto mode.
        mPictureCount++;
        mPreviewIsRunning = false; // stopped automatically after taking a
        // picture

        mFaceDetectionRunning = false; // also assume face detection stopped
        // after taking a picture
        stopFaceDetectionVoiceNotify();
        setContinuousAutoFocusModeIfAvailable();
        startCameraPreview();

        Log.d(TAG, "After Taking Pic mNumberOfPictures=" + mNumberOfPictures
                + " mPictureCount=" + mPictureCount);
    }

    public int getPictureCount() {
        return mPictureCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.Camera.ShutterCallback#onShutter()
     */
    @Override
    public void onShutter() {
        mDrawShutterEffect = true;
        mStartTime = System.currentTimeMillis();
        mTotalTime = 0f;
        getDrawingView().postInvalidate();
    }

    /**
     * Cancels a pending capture, drops the camera reference and resets state; it runs under the
     * lock, so mTakePictureRunnable cannot use the camera midway.
     */
    public synchronized void onCameraReleased() {
        mHandler.removeCallbacks(mTakePictureRunnable);
        mHandler.removeCallbacks(null);
        mCamera = null;
        mPreviewIsRunning = false;
        mDrawShutterEffect = false;
        stopCameraPreview();
        mFaceDetectionRunning = false;
    }

    /**
     * Keeps the surface, asks the activity to start the camera, and on the camera thread restarts
     * the preview with fresh parameters.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        mSurfaceTexture = surface;
        mCameraActivity.startCamera();
        mCameraActivity.mCameraThread.mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Stop and start failures are caught separately so a failed stop does not block
                // configuration and the new start.
                try {
                    stopCameraPreview();
                } catch (Exception e) {
                    Log.d(TAG, "Error stoping camera preview: " + e.getMessage());
                    e.printStackTrace();
                }
                configureCamra();
                try {
                    startCameraPreview();
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    /**
     * Returning true lets the TextureView release the surface texture itself, after the activity
     * has been asked to stop the camera.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mCameraActivity.stopCamera();
        mSurfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The angle affects only the message text; the preview and face markers are not rotated.
     */
    public void rotateView(float angle) {
        this.mAngle = angle;
        this.getDrawingView().postInvalidate();
    }

    public void setMessage(String msg) {
        mMessageToDraw = msg;
        mDrawingView.postInvalidate();
    }

    public void clearMessage() {
        mMessageToDraw = null;
        mDrawingView.postInvalidate();
    }

    /**
     * Face markers are drawn under the instance lock shared with updateFaces, so the count and
     * rectangles are read as a consistent pair.
     */
    protected void onDrawDrawingView(Canvas canvas) {

        synchronized (this) {
            if (mFaceCount > 0) { // mFaceCount and the mRect array as well
                // require synchronization
                for (int i = 0; i < mFaceCount; i++) {
                    canvas.drawBitmap(mFocusAreaBitmap, null, mRect[i],
                            mPaintBitmap);
                }
            }
        }

        /*
         * Draw shutter effect
         */
        if(mDrawShutterEffect) {
            // Alpha grows by 1024 per second of elapsed time and is clamped: after 0.1 s it is
            // 102, and it reaches 255 after about 0.25 s. Each frame invalidates the overlay
            // again, so the fade runs until mDrawShutterEffect is cleared.
            long curTime = System.currentTimeMillis();
            float frameTime = (curTime - mStartTime) / 1000.0f;
            mStartTime = curTime;
            mTotalTime += frameTime;
            int alpha = (int) (mTotalTime * 1024);
            if (alpha > 255) {
                alpha = 255;
            } else if (alpha < 0) {
                alpha = 0;
            }
            canvas.drawColor(Color.argb(alpha, 255, 255, 255));
            mDrawingView.invalidate();
        }

        if (mMessageToDraw != null && !mMessageToDraw.isEmpty()) {
            canvas.save();
            canvas.rotate(mAngle, canvas.getWidth() / 2f, canvas.getHeight() / 2f);

            float centerX = canvas.getWidth();
            float y;

            float screenBalaneY = 0;
            // When the angle is an odd multiple of 90 the text is sideways, and the offset pulls
            // it back inside the visible area: a 1080x1920 canvas at 90 degrees gives (1920 -
            // 1080) / 2 = 420. Any angle that is not a multiple of 180 also takes this branch.
            if (((mAngle / 90.0f) % 2) != 0) {
                screenBalaneY = (canvas.getHeight() - canvas.getWidth()) / 2f;
            }
            //get the rect of the text
            mPaintMessageText.getTextBounds(mMessageToDraw, 0, mMessageToDraw.length(), mTextMsgBounds);
            // True when the angle is an odd multiple of 180, where the canvas is upside down. The
            // baseline is then placed the ascent minus the descent plus the padding below the top,
            // which after the rotation shows at the bottom of the screen. Other angles put the
            // baseline mPadding above the bottom, less the sideways offset.
            if(((mAngle / 180.0f) % 2) != 0 && (mAngle % 180) == 0) {
                y = screenBalaneY - mPaintMessageText.ascent() - mPaintMessageText.descent() + mPadding;
            } else {
                y = canvas.getHeight() - screenBalaneY - mPadding;
            }
            centerX = centerX / 2f;
            canvas.drawText(mMessageToDraw, centerX, y, mPaintMessageText);

            canvas.restore();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.Camera.FaceDetectionListener#onFaceDetection(android.hardware.Camera.Face[], android.hardware.Camera)
     */
    @Override
    public void onFaceDetection(final Face[] faces, Camera camera) {

        // Keeps the raw faces for focus areas and defers the conversion to mHandler's thread,
        // where the overlay is then redrawn.
        mfaces = faces;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                CameraPreviewBase.this.updateFaces(faces);
            }
        });

    }

    /**
     * Update the mRect array according to the given faces, convert from camera
     * coordinates to screen coordinates and sets the global mRect
     * variable. This function is called from the GUI thread.
     *
     * @param retfaces faces reported by the camera
     */
    public synchronized void updateFaces(Face[] retfaces) {
        // Faces beyond MAX_FACES_COUNT are ignored. Until updateMatrix has run, only the count
        // changes and no redraw is requested.
        mFaceCount = retfaces.length;
        if (mFaceCount > MAX_FACES_COUNT) { // don't allow more than
            // MAX_FACES_COUNT faces
            mFaceCount = MAX_FACES_COUNT;
        }
        if (mMatrix != null) {
            for (int i = 0; i < mFaceCount; i++) {

                // Each face rectangle in driver coordinates is mapped through mMatrix and rounded
                // into the preallocated Rect.
                mMatrix.mapRect(mRectfTmp, new RectF(retfaces[i].rect));
                mRectfTmp.round(mRect[i]);
            }
            mDrawingView.postInvalidate();
        }
    }

    /**
     * Returns true only when continuous-picture focus is supported and set. Any running autofocus
     * is cancelled first when auto focus is supported too; without continuous-picture support the
     * parameters are left unchanged.
     */
    protected boolean setContinuousAutoFocusModeIfAvailable() {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters != null) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            String focusMode = null;
            // try continuous picture first
            for (String mode : focusModes) {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    focusMode = mode;
                    break;
                }
            }

            boolean autoFocusAvailable = false;
            for (String m : focusModes) {
                if (m.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    autoFocusAvailable = true;
                    break;
                }
            }

            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
                // cancel a running autofocus before applying the new mode
                if (autoFocusAvailable) {
                    mCamera.cancelAutoFocus();
                }
                mCamera.setParameters(parameters);
                Log.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is available and set...");
                return true;
            }
        }
        Log.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not available!");
        return false;
    }

    /**
     * Chooses the focus mode: continuous picture if available, otherwise auto focus
     * with the focus areas set to the currently detected faces.
     * @return true if the resulting focus mode is not fixed
     */
    protected boolean setBestAutoFocusMode() {
        // The second loop overrides the first, so continuous-picture wins when supported and auto
        // is the fallback. Only in the auto case are focus areas set, from up to
        // getMaxNumFocusAreas detected faces, whose rectangles are already in the driver
        // coordinates that Area expects.
        Camera.Parameters parameters = mCamera.getParameters();
        boolean cancelAutoFocus = false;
        if (parameters != null) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            String focusMode = null;
            for (String mode : focusModes) {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusMode = mode;
                    break;
                }
            }
            for (String mode : focusModes) {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    focusMode = mode;
                    break;
                }
            }

            if (focusMode != null && !focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

                int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
                if (maxNumFocusAreas > 0 && mfaces != null && mfaces.length > 0) {
                    List<Area> focusAreas = new ArrayList<Area>();
                    for(int i = 0; i < mfaces.length && i < maxNumFocusAreas; i++) {
                        int weight = 1000 + i;
                        focusAreas.add(new Area(mfaces[i].rect, weight));
                    }
                    parameters.setFocusAreas(focusAreas);
                }
                parameters.setFocusMode(focusMode);
            }
            // If neither mode is supported, the current mode stays; when that mode is fixed the
            // result is false, and focusAndTakePicture shoots at once without autofocus.
            cancelAutoFocus = !parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED);
            mCamera.setParameters(parameters);
        }
        return cancelAutoFocus;
    }

    /**
     * Snapshots the device orientation now so the JPEG rotation matches the pose at this moment,
     * shows the message and the optional voice cue, then schedules the capture.
     */
    protected void takePictureAfterFocus() {
        mIsTakingPicture = true;

        setCameraPictureOrientationParam();

        Log.d(TAG, "Before Taking Pic mNumberOfPictures=" + mNumberOfPictures + " mPictureCount=" + mPictureCount);

        if  (mVoiceInstructions) {
            mCameraActivity.stopVoiceInstructions();
            mCameraActivity.playVoiceInstructions(mCameraActivity.getResources().getString(R.string.inst_taking_picture));
        }

        setMessage(mCameraActivity.getString(R.string.message_taking_picture));
        mIsTakingPicture = true;
        getDrawingView().postInvalidate();
        // The capture runs after the delay; onCameraReleased removes it if the camera goes away
        // first.
        mHandler.postDelayed(mTakePictureRunnable, getInstructionTakePictureDelay());
        mIsAutoFocusing = false;
    }

    long getInstructionTakePictureDelay() {
        return TIME_INSTUCTION_TAKE_PICTURE;
    }

    private void startFaceDetectionVoiceNotify() {
    }

    private void stopFaceDetectionVoiceNotify() {
    }

    /**
     * Synchronized with setCamera and onCameraReleased. If the resulting focus mode is fixed, the
     * picture is taken immediately; otherwise autofocus runs with at most one retry.
     */
    synchronized void focusAndTakePicture() {

        Log.d(TAG, "focusAndTakePicture called");
        mPreviewIsRunning = false; // automatically stops after taking a
        // picture
        mIsAutoFocusing = true;
        getDrawingView().postInvalidate();
        boolean cancelAutoFocusRequired = setBestAutoFocusMode();
        mFocusAttempts = 0;
        if(!cancelAutoFocusRequired) {
            takePictureAfterFocus();
        } else {
            setMessage(mCameraActivity.getString(R.string.message_autofocusing));
            try {
                Log.d(TAG, "Trying autofocus...");
                mCamera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.d(TAG, "onAutoFocus called, attempt " + mFocusAttempts);
                        mFocusAttempts++; //if it continues to loop many times, take picture anyway

                        // Trace: a first failure makes the count 1, switches to auto mode and
                        // retries. A second callback makes it 2 and takes the picture even if
                        // focus failed again, and a success on any call takes it at once.
                        if (!success && mFocusAttempts <= 1) {
                            setMessage(mCameraActivity.getString(R.string.message_autofocusing));

                            Camera.Parameters parameters = mCamera.getParameters();
                            if (parameters != null) {
                                List<String> focusModes = parameters.getSupportedFocusModes();
                                String focusMode = null;
                                for (String mode : focusModes) {
                                    if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                        focusMode = mode;
                                        break;
                                    }
                                }

                                if (focusMode != null) {
                                    parameters.setFocusMode(focusMode);
                                }
                                mCamera.setParameters(parameters);
                            }
                            Log.d(TAG, "Focus is not good, try autofocus again...");
                            mCamera.autoFocus(this);
                        } else {
                            if (success) {
                                Log.d(TAG, "Focus is good!");
                            } else {
                                Log.d(TAG, "Focus is bad again but take the picture anyway");
                            }

                            mCamera.cancelAutoFocus();
                            mSoundUtils.playFocusSound();
                            takePictureAfterFocus();
                        }
                    }
                });
            } catch (Exception e) {
                // If starting autofocus fails, the flags are reset and no picture is taken.
                e.printStackTrace();
                mIsAutoFocusing = false;
                mIsTakingPicture = false;
            }
        }
    }
}
