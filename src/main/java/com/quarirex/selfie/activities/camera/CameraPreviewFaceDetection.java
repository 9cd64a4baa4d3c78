/*
 * Takes pictures automatically from camera face-detection callbacks. Each updateFaces call
 * refreshes the face-count message, records since when too few faces are visible, and judges
 * whether the first face sits left, right or centered. While pictures are still due, it either has
 * the camera thread focus and shoot, or, in single-face centering mode, speaks a move instruction.
 * A repeating runnable, started when the preview starts and removed when it stops, reads the same
 * "cannot detect" flag and timestamp to give spoken hints. Once mPictureCount reaches
 * mNumberOfPictures, onPictureTaken calls startResultActivity and finishes the activity.
 */
package com.quarirex.selfie.activities.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfish.R;

@SuppressLint("ViewConstructor")
public class CameraPreviewFaceDetection extends CameraPreviewBase {

	/**
	 * Milliseconds used twice: the pause after setCamera before faces are acted on, and how long a
	 * spoken move instruction blocks the next one.
	 */
	static final int STARTUP_DELAY = 3000;
	private static final long TIME_INSTUCTION_TAKE_PICTURE = 1000;
	static final boolean FACE_LOCATION_DEBUG = false;

	/**
	 * Faces that must be visible before a picture is taken; only 1, 2 and 3 have a matching
	 * "cannot detect" hint.
	 */
	protected int mNumberOfFaces = 1;
	protected boolean mCenteringVoiceInstructions = false;
	/**
	 * Stays false for STARTUP_DELAY after each setCamera, so updateFaces ignores the first frames.
	 */
	boolean mIsReady = false;

	public CameraPreviewFaceDetection(CameraActivity cameraActivity, CameraOrientationListener orientationEventListener,
			int numberOfFaces, int numberOfPictures, boolean voiceInstructions, boolean centeringVoiceInstructions) {
		super(cameraActivity, orientationEventListener, numberOfPictures, voiceInstructions);
		mNumberOfFaces = numberOfFaces;
		mCenteringVoiceInstructions = centeringVoiceInstructions;

		// Clears the will-not-draw flag so this view's own draw pass runs.
		setWillNotDraw(false);
		setMessage(cameraActivity.getString(R.string.message_face_detection_mode));

	}

	/**
	 * Hints spoken so far: 0 gives the point-the-camera hint, 1 to 3 give the cannot-detect hint,
	 * and later checks speak nothing and do not reschedule.
	 */
	int mDetectFaceNoticeCounter = 0;

	Handler mCheckDetectedFacesHandler = new Handler();
	/**
	 * Example with no face from preview start: the first check at 4 s finds more than 3 s elapsed,
	 * speaks the point-camera hint and reschedules at 14 s. Hints continue every 10 s until the
	 * counter passes 3. When voice is off, the first qualifying check reposts nothing, so the loop
	 * ends.
	 */
	Runnable mCheckDetectedFacesRunnable = new Runnable() {
		@Override
		public void run() {

			Log.d(TAG, "postDelayed");
			float seconds = (System.currentTimeMillis() - mCannotDetectFaceTime) / 1000.0f;
			if (mCannotDetectFace && seconds > 3.0f) {
				Log.d(TAG, "mDetectFaceNoticeCounter = " + mDetectFaceNoticeCounter);

				if (mDetectFaceNoticeCounter == 0) {

					if (mVoiceInstructions) {
						Log.d(TAG, "postDelayed inst_make_sure_to_point_the_cam_towards_you");
						mCameraActivity.playVoiceInstructions(getContext().getString(
								R.string.inst_make_sure_to_point_the_cam_towards_you));
						// The check is rescheduled only when a hint was spoken.
						mCheckDetectedFacesHandler.postDelayed(this, 10000);
					}

				} else if (mDetectFaceNoticeCounter <= 3) {

					if (mVoiceInstructions) {
						Log.d(TAG, "postDelayed inst_cannot_detect_face");

						if (mNumberOfFaces == 1) {
							mCameraActivity
									.playVoiceInstructions(getContext().getString(R.string.inst_cannot_detect_face));
							mCheckDetectedFacesHandler.postDelayed(this, 10000);
						} else if (mNumberOfFaces == 2) {
							mCameraActivity.playVoiceInstructions(getContext().getString(
									R.string.inst_cannot_detect_2_faces));
							mCheckDetectedFacesHandler.postDelayed(this, 10000);
						} else if (mNumberOfFaces == 3) {
							mCameraActivity.playVoiceInstructions(getContext().getString(
									R.string.inst_cannot_detect_3_faces));
							mCheckDetectedFacesHandler.postDelayed(this, 10000);
						}
					}
				}
				// Counted even when no hint was spoken.
				mDetectFaceNoticeCounter++;

			} else {
				// Enough faces, or the shortage is under 3 s old: check again in 6 s without
				// touching the counter.
				mCheckDetectedFacesHandler.postDelayed(this, 6000);
			}
		}
	};

	protected void startFaceDetectionVoiceNotify() {
		Log.d(TAG, "startFaceDetectionVoiceNotify");
		mDetectFaceNoticeCounter = 0;
		// The first check comes 4 s after the preview starts.
		mCheckDetectedFacesHandler.postDelayed(mCheckDetectedFacesRunnable, 4000);
	}

	private void stopFaceDetectionVoiceNotify() {
		mCheckDetectedFacesHandler.removeCallbacks(mCheckDetectedFacesRunnable);

	}

	private boolean mVoiceInstructionLocked = false;
	private boolean mCannotDetectFace = true;
	/**
	 * Reset in startCameraPreview, so the 3 s shortage wait counts from preview start.
	 */
	private long mCannotDetectFaceTime = System.currentTimeMillis();

	@Override
	public synchronized void updateFaces(Camera.Face[] faces) {
		super.updateFaces(faces);

		// Until ready, no message, positioning or picture is handled.
		if (!mIsReady)
			return;

		boolean moveRight = false;
		boolean moveLeft = false;
		boolean centered = false;

		// Without a mapping matrix no position can be computed, and mFaceCount is forced to 0.
		if (mMatrix != null) {

			if (mFaceCount > 0) {

				if (!mIsAutoFocusing && !mIsTakingPicture) {

					if (mNumberOfFaces > 1)
						setMessage(String.format(getContext().getString(R.string.message_found_d_outof_d_faces),
								mFaceCount, mNumberOfFaces));
					else
						setMessage(String.format(getContext().getString(R.string.message_found_d_faces), mFaceCount));

				}

				// The timestamp moves only on the change to too few faces. While enough faces are
				// seen it is refreshed on every callback, so the hint runnable measures how long
				// the shortage has lasted.
				if (mFaceCount < mNumberOfFaces) {

					if (mCannotDetectFace != true) {
						mCannotDetectFace = true;
						mCannotDetectFaceTime = System.currentTimeMillis();
					}

				} else {
					if (mCannotDetectFace)
						mCannotDetectFace = false;

					mCannotDetectFaceTime = System.currentTimeMillis();
				}

				// Locate the first face relative to the preview edges.
				Camera.Face face = faces[0];

				// faces[0] is read whenever mFaceCount is positive, so the array must then be
				// non-empty. Its rect is mapped through mMatrix into mRectfTmp.
				mMatrix.mapRect(mRectfTmp, new RectF(face.rect));

				float width = getWidth();
				float height = getHeight();

				if (width > 0 && height > 0) {
					// Left gap over right gap. With width 1000, left 200 and right 600, the ratio
					// is 200/400 = 0.5, so the face is not centered and moves left. A face
					// touching the right edge divides by 0.001 and gives a large ratio.
					float ratio1 = (mRectfTmp.left) / (width - mRectfTmp.right <= 0 ? 0.001f : width - mRectfTmp.right);
					float ratio2 = (height - mRectfTmp.top)
							/ (mRectfTmp.bottom <= 0 ? 0.001f : mRectfTmp.bottom);

					float ratio;
					// At device orientation 90 or 270 the vertical ratio is used instead.
					if (mCameraActivity.mDeviceOrientation == 90 || mCameraActivity.mDeviceOrientation == 270)
						ratio = ratio2;
					else
						ratio = ratio1;

					int flipped = 0;
					// At 180 and 270 the left/right meaning is swapped.
					if (mCameraActivity.mDeviceOrientation == 180 || mCameraActivity.mDeviceOrientation == 270)
						flipped = 1;
					else
						flipped = 0;

					final float ratioThres = 0.7f;
					final float ratioThres2 = 1.3f;

					// The centered band (0.5 to 1.5) is wider than the move thresholds (0.7, 1.3).
					// A ratio of 0.6 is therefore both centered and a move.
					if (ratio > 0.5f && ratio < 1.5f)
						centered = true;
					else
						centered = false;

					if (ratio < ratioThres) {
						if (flipped == 1)
							moveRight = true;
						else
							moveLeft = true;
					} else {
						moveLeft = false;
						moveRight = false;
					}

					if (ratio > ratioThres2) {
						if (flipped == 1)
							moveLeft = true;
						else
							moveRight = true;
					}

					mCameraActivity.updateInformationText(String.format("L = %b  C = %b R = %b", moveLeft, centered,
							moveRight));
				}

			}

			else {

				if (!mCannotDetectFace) {
					mCannotDetectFace = true;
					mCannotDetectFaceTime = System.currentTimeMillis();
				}

				if (!mIsAutoFocusing && !mIsTakingPicture)
					setMessage(mCameraActivity.getString(R.string.message_detecting_faces));
			}

			boolean takePicture = false;
			// A shot is attempted only while pictures remain and no focus or capture is in
			// progress.
			if (mPictureCount < mNumberOfPictures) {

				if (!mIsAutoFocusing && !mIsTakingPicture) {

					takePicture = true;
				}

			}

			if (takePicture) {

				// If position instruction voice suggestions are enabled.
				if (mCenteringVoiceInstructions && mVoiceInstructions && mNumberOfFaces == 1) {
					// If the face is centered then take picture
					if (centered) {
						// Releases the voice lock before shooting, so later move instructions are
						// not blocked.
						stopPendingVoiceInstructions();
						takePictureIfNeeded(faces);
					} else {
						// Otherwise tell the user which way to move
						vocalPositioning(moveLeft, moveRight);
					}

				} else {
					// Without centering instructions just take a picture.
					takePictureIfNeeded(faces);
				}

			}
		}

		else {
			mFaceCount = 0;
		}

	}

	protected void stopPendingVoiceInstructions() {
		mHandler.removeCallbacks(null);
		mVoiceInstructionLocked = false;
	}

	/**
	 * Chooses one direction, preferring right, and throttles it. The same direction is repeated
	 * only after 8 s, and a new direction is spoken at once. While an instruction plays, a lock
	 * held for STARTUP_DELAY blocks the next one.
	 */
	private void vocalPositioning(boolean moveLeft, boolean moveRight) {
		long checkTime = System.currentTimeMillis();
		String instruction = null;
		float seconds = 0;

		if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			// Invert the directions for the back camera
			moveLeft = !moveLeft;
			moveRight = !moveRight;
		}

		if (moveRight) {
			instruction = mCameraActivity.getResources().getString(R.string.inst_move_right);
			seconds = (checkTime - mLastInstructionTimeMoveRight) / 1000.0f;
		} else if (moveLeft) {
			instruction = mCameraActivity.getResources().getString(R.string.inst_move_left);
			seconds = (checkTime - mLastInstructionTimeMoveLeft) / 1000.0f;
		}

		// When neither direction is set, seconds stays 0 and nothing is said.
		boolean sayInstruction = seconds > 8;
		if (instruction != null && !mVoiceInstructionLocked && sayInstruction) {
			mVoiceInstructionLocked = true;
			mCameraActivity.playVoiceInstructions(instruction);
			if (moveRight) {
				mLastInstructionTimeMoveRight = checkTime;
				// Zeroing the other direction's time makes its elapsed time huge, so switching
				// direction is spoken immediately.
				mLastInstructionTimeMoveLeft = 0;
			} else if (moveLeft) {
				mLastInstructionTimeMoveLeft = checkTime;
				mLastInstructionTimeMoveRight = 0;
			}

			Log.d(TAG, "position " + instruction);

			// Delay so that voice instructions will not overlap
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mVoiceInstructionLocked = false;
				}
			}, STARTUP_DELAY);

		}
	}

	private long mLastInstructionTimeMoveRight = 0;
	private long mLastInstructionTimeMoveLeft = 0;

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		super.onPictureTaken(data, camera);

		// All pictures are done; finishing is posted to the UI thread because this callback may
		// come from another thread.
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
		}

		// Cleared last, after the finish work has been posted.
		mIsTakingPicture = false;
	}

	@Override
	public void setCamera(Camera camera, int id, int rotation) {

		super.setCamera(camera, id, rotation);

		// Small delay to set the camera. (Will not take a picture).
		mIsReady = false;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsReady = true;
			}
		}, STARTUP_DELAY);

	}

	@Override
	protected void stopCameraPreview() {
		super.stopCameraPreview();

		stopFaceDetectionVoiceNotify();
	}

	@Override
	public void startCameraPreview() {

		// Remembers whether the preview was already running, so the dialog or hint loop starts
		// only on the change from stopped to running.
		boolean isStartedPreviouslly = mPreviewIsRunning;
		super.startCameraPreview();

		// Starting camera preview
		if (mPreviewIsRunning && !isStartedPreviouslly) {

			// If face detection is not available then inform that the
			// functionality is not usable.
			if (mFaceDetectionSupported == false) {

				// A non-cancelable error dialog whose OK button finishes the activity.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mCameraActivity);
						builder.setTitle(mCameraActivity.getString(R.string.title_error));
						builder.setCancelable(false);
						builder.setMessage(mCameraActivity.getString(R.string.face_detection_not_supported))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mCameraActivity.finish();
									}
								});

						builder.show();
					}
				});
			}

			// Else face detection is available
			else {

				mCannotDetectFaceTime = System.currentTimeMillis();
				startFaceDetectionVoiceNotify();
			}

		}
	}

	@Override
	public synchronized void onCameraReleased() {
		super.onCameraReleased();
		mVoiceInstructionLocked = false;
	}

	/**
	 * Posts to the camera thread, which checks again there: the face count may have changed, and
	 * at least 2 s must pass since mLastPictureTime.
	 */
	private synchronized void takePictureIfNeeded(final Camera.Face[] faces) {
		if (mCamera != null && mPreviewIsRunning) {
			mCameraActivity.mCameraThread.mHandler.post(new Runnable() {

				@Override
				public void run() {

					long delta = Math.abs(System.currentTimeMillis() - mLastPictureTime);
					// Integer division truncates: a delta of 1999 ms gives 1 and is skipped, so a
					// full 2000 ms is needed.
					float seconds = delta / 1000;

					// Check the conditions once more on the camera thread
					if (mCamera == null || seconds < 2.0f || mFaceCount < mNumberOfFaces) {
						return;
					} else if (mPictureCount < mNumberOfPictures && !mIsAutoFocusing && !mIsTakingPicture) {
						// Take the picture
						focusAndTakePicture();
					}

				}
			});
		}
	}

	@Override
	long getInstructionTakePictureDelay() {
		return TIME_INSTUCTION_TAKE_PICTURE;
	}

}
