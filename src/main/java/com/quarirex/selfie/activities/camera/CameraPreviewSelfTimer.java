/*
 * Takes pictures on a self-timer. A countdown of mTimerDelay seconds is drawn as a number inside a
 * progress ring, beeping each second when voice is on, and then the camera thread focuses and
 * shoots. After each picture the countdown restarts without a startup pause until
 * mNumberOfPictures is reached; then the activity calls startResultActivity and finishes.
 * startCameraPreview starts the timer, pausing STARTUP_DELAY only on the first start after
 * setCamera. stopCameraPreview and onCameraReleased clear mTimerAttached, the flag that guards the
 * countdown, and remove its pending runnables.
 */
package com.quarirex.selfie.activities.camera;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfish.R;

@SuppressLint("ViewConstructor")
public class CameraPreviewSelfTimer extends CameraPreviewBase {

	/**
	 * Milliseconds to wait before the first countdown after setCamera.
	 */
	static final int STARTUP_DELAY = 1500;
	private static final long TIME_INSTUCTION_TAKE_PICTURE = 1000;

	public CameraPreviewSelfTimer(CameraActivity cameraActivity, CameraOrientationListener orientationEventListener,
			int timerDelay, int numberOfPictures, boolean voiceInstructions) {
		super(cameraActivity, orientationEventListener, numberOfPictures, voiceInstructions);
		// Countdown length in seconds and the 100% mark of the progress ring.
		mTimerDelay = timerDelay;

		mPaintText = new Paint();
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTextSize(dipToPixel(64));
		
		setWillNotDraw(false);
		setMessage(cameraActivity.getString(R.string.message_timer_mode));
	}

	Handler mTimerHandler = new Handler();
	int mTimerDelay = 0;
	Paint mPaintText;

	@Override
	public void onPictureTaken(byte[] data, final Camera camera) {

		super.onPictureTaken(data, camera);

		if (mPictureCount >= mNumberOfPictures) {
			Log.d(TAG, "Finished All Pictures");

			mCameraActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mVoiceInstructions) {
						mCameraActivity.stopVoiceInstructions();
						mCameraActivity.playVoiceInstructions(getContext().getString(R.string.inst_photos_completed));
					}

					mCameraActivity.startResultActivity();
					mCameraActivity.finish();

				}
			});

		} else {
			// Take another picture
			mTimerAttached = false;
			getDrawingView().postInvalidate();

			mCameraActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Later pictures start counting without the startup pause.
					startPictureTakingTimer(false);
				}
			});
		}

		mIsTakingPicture = false;
	}

	/**
	 * Called directly when the countdown hits zero. Under the preview lock, it queues
	 * focusAndTakePicture on the camera thread only while a camera is set and the preview runs.
	 */
	Runnable mTakePictureRunable = new Runnable() {
		@Override
		public void run() {

			getDrawingView().postInvalidate();

			synchronized (CameraPreviewSelfTimer.this) {
				if (mCamera != null && mPreviewIsRunning) {

					mCameraActivity.mCameraThread.mHandler.post(new Runnable() {
						@Override
						public void run() {
							focusAndTakePicture();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onDrawDrawingView(Canvas canvas) {
		super.onDrawDrawingView(canvas);

		// The countdown is drawn only while attached, past the startup pause, and not during
		// capture.
		if (mTimerAttached && !mIsTakingPicture && !mIsInStarupDelay) {
			canvas.save();
			canvas.rotate(mAngle, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
			float width = canvas.getWidth();
			float height = canvas.getHeight();

			String text = String.valueOf(mCountDown);
			mPaintText.getTextBounds(text, 0, text.length(), mTextBounds);

			float x = width / 2.0f;
			float y = height / 2.0f;

			// Integer arithmetic: with mTimerDelay 5 and mCountDown 3, 300/5 = 60%, giving a 216
			// degree arc.
			float percentageLeft = (mCountDown * 100) / mTimerDelay;

			drawCircleProgress(canvas, (int) percentageLeft, width / 2, height / 2, mPaintText.getTextSize() * 0.8f);
			// Offsetting by half of descent plus ascent centers the digits vertically on y.
			canvas.drawText(text, x, y - (mPaintText.descent() + mPaintText.ascent()) / 2f, mPaintText);

			canvas.restore();
		}
	}

	Rect mTextBounds = new Rect();

	Paint mCirclePaint = new Paint();
	int mColorProgressBg = Color.parseColor("#c4c4c4");
	int mColorProgress = Color.parseColor("#00a093");
	int mCountDown = 0;
	boolean mTimerAttached = false;
	boolean mIsInStarupDelay = false;

	/**
	 * Ticks once per second. Example with mTimerDelay 3: after 1 s the count shows 2 with a beep,
	 * then 1 with a beep, then 0 with the last beep and the shot. A tick that runs after detaching
	 * changes nothing but still redraws.
	 */
	Runnable mSelfTimerRunable = new Runnable() {
		@Override
		public void run() {
			if (mTimerAttached) {
				mCountDown--;
				if (mCountDown > 0) {

					if (mVoiceInstructions)
						mSoundUtils.playBeepSound();
					mTimerHandler.postDelayed(this, 1000);
				} else {
					mCountDown = 0;
					if (mVoiceInstructions)
						mSoundUtils.playBeepLastSound();
					mTakePictureRunable.run();
				}
			}

			getDrawingView().postInvalidate();
		}
	};

	public void drawCircleProgress(Canvas canvas, int percentage, float centerX, float centerY, float radius) {
		// draw gray circle as background
		mCirclePaint.setColor(mColorProgressBg);
		mCirclePaint.setStrokeWidth(20);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, radius, mCirclePaint);

		// draw the progress arc
		mCirclePaint.setColor(mColorProgress);
		mCirclePaint.setStrokeWidth(20);
		mCirclePaint.setStyle(Paint.Style.FILL);
		RectF oval = new RectF();
		mCirclePaint.setStyle(Paint.Style.STROKE);
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// The arc starts at the top (270 degrees) and sweeps clockwise in proportion to the
		// remaining count.
		canvas.drawArc(oval, 270, percentage * 360 / 100, false, mCirclePaint);
	}

	void startPictureTakingTimer(boolean initialDelay) {
		// Returns when already attached, so repeated calls cannot run two countdowns.
		if (!mTimerAttached) {
			mTimerAttached = true;
			mCountDown = mTimerDelay;

			if (initialDelay) {
				mIsInStarupDelay = true;
				mTimerHandler.postDelayed(mTimerRunnable, STARTUP_DELAY);

			} else {
				startPictureTimerNoDelay();
			}

		}
	}

	Runnable mTimerRunnable = new Runnable() {
		@Override
		public void run() {
			startPictureTimerNoDelay();
		}
	};

	protected void startPictureTimerNoDelay() {
		if (mTimerAttached) {
			mIsInStarupDelay = false;
			setMessage(getContext().getString(R.string.message_timer_mode));
			// The first decrement comes 1 s later; the beep below marks the start.
			mTimerHandler.postDelayed(mSelfTimerRunable, 1000);

			if (mVoiceInstructions)
				mSoundUtils.playBeepSound();
			getDrawingView().postInvalidate();
		}

	}

	boolean mInitialDelay = true;

	@Override
	public synchronized void setCamera(Camera camera, int id, int rotation) {
		// The next startCameraPreview after a new camera will use the startup pause.
		mInitialDelay = true;
		super.setCamera(camera, id, rotation);
	}

	@Override
	public void startCameraPreview() {

		super.startCameraPreview();

		startPictureTakingTimer(mInitialDelay);
		// Later restarts of the preview on the same camera skip the pause.
		mInitialDelay = false;

	}

	@Override
	protected void stopCameraPreview() {

		// Detached first so a tick already running does nothing. A pending startup delay is
		// dropped too, or it would start a second countdown beside a restarted one.
		mTimerAttached = false;
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerHandler.removeCallbacks(mTakePictureRunable);
		mTimerHandler.removeCallbacks(mSelfTimerRunable);

		super.stopCameraPreview();
	}

	@Override
	public synchronized void onCameraReleased() {
		super.onCameraReleased();
		
		// Detaches before removing callbacks, so a tick already dequeued does nothing.
		mTimerAttached = false;
		mHandler.removeCallbacks(null);
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerHandler.removeCallbacks(mTakePictureRunable);
		mTimerHandler.removeCallbacks(mSelfTimerRunable);

	}

	@Override
	long getInstructionTakePictureDelay() {
		return TIME_INSTUCTION_TAKE_PICTURE;
	}

}
