/*
 * Runs a full-screen camera screen that opens one camera on its own looper thread and sizes the
 * preview to keep its aspect ratio. Capture logic lives in a preview subclass chosen from the
 * launch extras, and this screen feeds it the camera, its rotation and the device orientation.
 * Work on the camera is posted to mCameraThread's handler, while view changes go back through
 * runOnUiThread or mHandler. A button or a horizontal fling switches between cameras with a
 * slide-and-fade animation, and the flash button cycles through the supported flash modes, saving
 * choices in AppSettings. When the user leaves after taking pictures, ResultActivity receives the
 * JPEG paths that already existed beforehand.
 */
package com.quarirex.selfie.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quarirex.selfie.activities.camera.CameraOrientationListener;
import com.quarirex.selfie.activities.camera.CameraPreviewBase;
import com.quarirex.selfie.activities.camera.CameraPreviewFaceDetection;
import com.quarirex.selfie.activities.camera.CameraPreviewSelfTimer;
import com.quarirex.selfie.activities.camera.CameraPreviewVoiceCommand;
import com.quarirex.selfie.settings.AppSettings;
import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfie.utils.VoiceInstructionUtils;
import com.quarirex.selfie.views.RotatedImageButton;
import com.quarirex.selfish.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity {

    /* Fling Settings */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Fling limits checked by MyGestureDetector: the swipe must travel more than 120 px along the
     * toggle axis, drift at most 250 px across it, and move faster than 300 px per second.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Log tag used when the camera thread's loop ends.
     */
    protected static final String TAG = "Selfish";

    AppSettings mAppSettings;

    /* UI Views */
    RotatedImageButton mButtonToggle;
    RotatedImageButton mButtonFlashMode;
    TextView mTextViewInformation;

    /**
     * Created once in onCreate according to mMode, and set to null in onDestroy.
     */
    private CameraPreviewBase mCameraPreview;
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    /**
     * Opened and released only inside runnables on mCameraThread; it is null while no camera is
     * open.
     */
    private Camera mCamera;
    private CameraOrientationListener mOrientationListener;

    /**
     * onCreate and toggleCamera treat 0 as the back-facing camera and 1 as the front-facing one;
     * toggleCamera only ever switches between these two ids.
     */
    int mCameraId = 0;
    /**
     * These defaults apply only when the launching intent lacks the matching extra.
     */
    int mNumberOfFaces = 1;
    int mNumberOfPictures = 1;
    int mTimerDelay = 1;
    int mVoiceKeywordId = 0;

    boolean mIsVoiceInstructions = false;
    boolean mIsCenteringVoiceInstructions = false;

    private VoiceInstructionUtils mVoiceInstruction;

    /**
     * Selects the preview subclass: 0 means face detection, 1 means self-timer, and any other
     * value means voice command.
     */
    int mMode = 0;

    /**
     * The flash mode last applied. startCamera sets it from the open camera and toggleFlashMode
     * advances it; a value not in the supported list makes the next toggle start at the first
     * supported mode.
     */
    private String mCurrentFlashMode = "";

    /**
     * Flipped after each button press, so successive presses slide the preview in opposite
     * directions; flings pick their own direction and leave it unchanged.
     */
    public boolean mToogleAnimationDirection = false;

    /**
     * Snapshot of the JPEGs already in the temporary selfie folder when the screen opened, later
     * passed on so the result screen can leave them unselected.
     */
    List<File> mJpgFilesBefore = null;

    /**
     * Created while the activity is constructed, so it posts to the main thread; used for delayed
     * UI work.
     */
    Handler mHandler = new Handler();

    /**
     * When set, onDestroy waits 3000 ms before destroying the voice helper instead of doing it at
     * once.
     */
    boolean mResultActivityStarted = false;
    /**
     * mToggling stays true from the start of a camera switch until its fade-in ends.
     * mPreviewRunning is set 500 ms after the preview reports it started. mAnimating covers only
     * the fade-out.
     */
    boolean mToggling = false;
    boolean mPreviewRunning = false;
    boolean mAnimating = false;

    /**
     * Duration in milliseconds of the fade-and-scale reveal after a camera switch.
     */
    final long fadeInAnimationDuration = 250;

    @SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Set the window to keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set the camera screen layout
		setContentView(R.layout.camera_screen);
		
	    mAppSettings = new AppSettings(this);

        // Taken before any picture is shot, so it lists only files from earlier sessions.
        mJpgFilesBefore = StorageUtils.getJpgFilesFromDir(StorageUtils.getTempSelfieImagesDirectory());
        
        // Set the toggle camera button
        mButtonToggle = (RotatedImageButton)findViewById(R.id.buttonToggleCamera);
        // Stays disabled until setCamera or startCamera sees more than one camera on the device.
        mButtonToggle.setEnabled(false);
        mButtonToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Disabled first so a second tap cannot start another switch;
				// animateFadeInCameraView enables it again.
				mButtonToggle.setEnabled(false);
				
				toggleCamera(mToogleAnimationDirection);
				
				mToogleAnimationDirection = !mToogleAnimationDirection;
			}
		});
        
        // Set the camera Flash mode button
        mButtonFlashMode = (RotatedImageButton)findViewById(R.id.buttonFlashMode);
        mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_off);
        mButtonFlashMode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled while the mode changes. The new mode is saved per camera id, so each
				// camera keeps its own preference.
				mButtonFlashMode.setEnabled(false);
				
				try {
					String flashMode = toggleFlashMode();
					
					updateButtonFlashMode(flashMode);
					
					mAppSettings.setPreferedFlashMode(mCameraId, flashMode);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mButtonFlashMode.setEnabled(true);
			}
		});
        
        // Set the information text view
        mTextViewInformation = (TextView)findViewById(R.id.textViewInformation);
        
        // Init orientation listener
        mOrientationListener = new CameraOrientationListener(this);
        
        // Init Voice instruction
        mVoiceInstruction = new VoiceInstructionUtils(this);        
        
        
        // Processing the extras if any
        try {
	        Intent intent = getIntent(); 
	        
	        if (intent != null) {
	        	// A missing extra defaults to the back camera (id 0).
	        	boolean bUseBackFacing = intent.getBooleanExtra("mUseBackFacingCamera", true);
	        	
	        	if (bUseBackFacing)
	        		mCameraId = 0;
	        	else
	        		mCameraId = 1;
	        	
	        	// On a device with a single camera, id 0 is forced whatever the extra asked for.
	        	if (Camera.getNumberOfCameras() == 1)
	        		mCameraId = 0;
	        	
	        	mNumberOfFaces = intent.getIntExtra("mNumberOfFaces", 1);
	        	mNumberOfPictures = intent.getIntExtra("mNumberOfPictures", 1);
	        	
	        	mTimerDelay = intent.getIntExtra("mTimerDelay", 1);
	        	
	        	mIsVoiceInstructions = intent.getBooleanExtra("mIsVoiceInstructions", false);
	        	
	        	mIsCenteringVoiceInstructions = intent.getBooleanExtra("mIsCenteringVoiceInstructions", false);
	        	
	        	mVoiceKeywordId = intent.getIntExtra("mVoiceKeywordId", 0);
	        	mMode = intent.getIntExtra("mMode", 0);
	        }        
	        
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        
        
        // Create the camera preview
        if (mMode == 0)
        	mCameraPreview = new CameraPreviewFaceDetection(this, 
        													mOrientationListener,
        													mNumberOfFaces, 
        													mNumberOfPictures,
        													mIsVoiceInstructions,
        													mIsCenteringVoiceInstructions);
        else if (mMode == 1)
        	mCameraPreview = new CameraPreviewSelfTimer(this, 
					  									mOrientationListener, 
					  									mTimerDelay, 
					  									mNumberOfPictures,
					  									mIsVoiceInstructions);
        else
        	mCameraPreview = new CameraPreviewVoiceCommand(this, 
					  									   mOrientationListener, 
					  									   mVoiceKeywordId, 
					  									   mNumberOfPictures,
					  									   mIsVoiceInstructions);
        
        // Place the preview inside a layout, and so, show it when starting the activity
        FrameLayout layout_preview = (FrameLayout) findViewById(R.id.camera_preview);        
        // The preview stays invisible until onCameraPreviewStarted shows it or fades it in.
        layout_preview.setAlpha(0);

        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout_params.gravity = Gravity.CENTER;
        
        layout_preview.addView(mCameraPreview, layout_params);
        // The preview's drawing view is added second, with the same full-size centred parameters,
        // so it sits on top of the camera image.
        layout_preview.addView(mCameraPreview.getDrawingView(), layout_params);
        
        // Set the fling gesture Detector listener
        mGestureDetector = new GestureDetector(this, new MyGestureDetector());
        mGestureListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // performClick on ACTION_UP keeps the accessibility click path; the event itself
				 // is still handed to the gesture detector.
				 if (event.getAction() == MotionEvent.ACTION_UP) {
		                v.performClick();
		            }				 
				
				 return mGestureDetector.onTouchEvent(event);                
			}
		};
	
		mCameraPreview.setOnTouchListener(mGestureListener);
    }
	
	/**
	 * May be called from any thread; the speech runs on the UI thread and does nothing unless
	 * voice instructions were enabled at launch.
	 */
	public void playVoiceInstructions(final String sWhatToSay) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mIsVoiceInstructions)
					mVoiceInstruction.say(sWhatToSay);				
			}
		});		
	}
	
	public void stopVoiceInstructions() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mIsVoiceInstructions)
					mVoiceInstruction.stop();				
			}
		});		
	}
	
	/**
	 * Safe to call from a worker thread because the text change is posted to the UI thread.
	 */
	public void updateInformationText(final String sNewText) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mTextViewInformation.setText(sNewText);				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// The preview is shut down and dropped first, so no later callback reaches it.
		if (mCameraPreview != null) {
	    	mCameraPreview.onDestroy();
	    	
	    	mCameraPreview = null;
	    }
		
		// If ResultActivity was launched, the voice helper is destroyed 3000 ms later through
		// mHandler; otherwise it is destroyed immediately.
		if (mResultActivityStarted) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mVoiceInstruction.onDestroy();					
				}
			}, 3000);
			
		} else 
	    	mVoiceInstruction.onDestroy();
				
		super.onDestroy();
	}
    
    
    /**
     * Returns null when Camera.open throws, for example when the camera is busy; every caller
     * checks for null before using the result.
     */
    protected Camera getCameraInstance() {
        Camera camera = null;
    	try {    		
    		camera = Camera.open(mCameraId); 
        }
        catch (Exception e){
        	e.printStackTrace();
        }
        return camera;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Re-applies rotation and layout on the camera thread when the device configuration
    	// changes. Without a camera thread no camera is open, and startCamera applies them.
    	if (mCameraThread == null)
    		return;
    	// Reconfiguration runs on the camera thread, the same thread that opened mCamera, and only
    	// while a camera is open.
    	mCameraThread.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
		    	if (mCamera != null)
		    		setCamera(mCameraId, mCamera);					    	
			}
		});    	
    }
    
    /**
     * Shows the icon for auto, on or off. A null or any other mode shows the off icon. This can be
     * called from the camera thread.
     */
    protected void updateButtonFlashMode(final String newFlashMode) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (newFlashMode != null) {
					if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
						mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_auto);
					else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_ON))
						mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_on);
					else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
						mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_off);
					else 
						mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_off);
				} else { 
					mButtonFlashMode.setBackgroundResource(R.drawable.btn_flash_off);
				}
				
				mButtonFlashMode.invalidate();	
			}
		});
		
	}
    
    /**
     * Animates both buttons from their current rotation to angleTo over 300 ms and rotates the
     * preview's views to the same target.
     */
    public void rotateButtons(float angleTo) {
    	
    	float angleFrom = mButtonFlashMode.getRotation();
    	
    	// A full turn is reduced to 0 first. For example, onOrientationChanged(0) asks for 360,
    	// which becomes 0, so the buttons do not spin a full circle.
    	if (Math.abs(angleFrom) == 360) angleFrom = 0;
    	if (angleTo == 360) angleTo = 0;
    	
    	// Turns the short way round. Example: from 0 to 270 becomes 0 to -90, and from 270 to 0
    	// becomes 270 to 360, a 90 degree turn instead of 270.
    	if (angleFrom - angleTo >= 270) angleTo += 360;
    	else if (angleTo - angleFrom >= 270) angleTo -= 360;
    	
    	Log.d("Angle", "From:" + angleFrom + " To:" + angleTo);
    	
    	ObjectAnimator animationButtonFlashMode = ObjectAnimator.ofFloat(mButtonFlashMode, "rotation", angleFrom, angleTo);
		animationButtonFlashMode.setDuration(300).start();
		
		ObjectAnimator animationButtonToggle = ObjectAnimator.ofFloat(mButtonToggle, "rotation", angleFrom, angleTo);
		animationButtonToggle.setDuration(300).start(); 
		
		mCameraPreview.rotateView(angleTo);
    }
    
    /**
     * Runs on the camera thread. It sets the display orientation, JPEG rotation and flash mode,
     * then sizes the preview view. UI changes are posted to the main thread.
     */
    public void setCamera(int cameraId, Camera camera) {
    	int rotationFinal = 0;
    	
    	android.view.Display display = getWindowManager().getDefaultDisplay();        
        // Converts the display's rotation constant into degrees, which the orientation formulas
        // below need.
        int rotation = display.getRotation();
        int degrees  = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }            
        
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	// For example, a front sensor mounted at 270 with the display at 0 gives (270+0)%360 =
        	// 270, then (360-270)%360 = 90. A back sensor at 90 with the display at 0 gives
        	// (90-0+360)%360 = 90.
        	rotationFinal = (info.orientation + degrees) % 360;
        	rotationFinal = (360 - rotationFinal) % 360;  // compensate the mirror
        } else {  // back-facing
        	rotationFinal = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(rotationFinal);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        Camera.Parameters parameters = camera.getParameters();
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	// The rotation written into saved pictures depends only on the display rotation: with
        	// the display at 0 it is 270 for the front camera and 90 for the back camera.
        	parameters.setRotation((degrees + 270) % 360); // compensate the mirror
        } else {  // back-facing
        	parameters.setRotation((degrees + 90) % 360);
        }
        
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (Camera.getNumberOfCameras() <= 1) {
    				mButtonToggle.setEnabled(false);
            	}
            	else {
    				mButtonToggle.setEnabled(true);
            	}
			}
		});
        
        // set Flash Mode
        List<String> modes = parameters.getSupportedFlashModes();
        boolean bSuccess = false;
        if(modes != null) {
        	
        	for (Iterator<String> iter = modes.iterator(); iter.hasNext(); ) {
        		String s = iter.next();
        			        		
        		String userFlashMode = mAppSettings.getPreferedFlashMode(mCameraId);
        		
        		if (userFlashMode == null || userFlashMode.isEmpty())
        			userFlashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
        		
        		if (s.equals(userFlashMode)) {
        			parameters.setFlashMode(s);
        			updateButtonFlashMode(s);
        			bSuccess = true;
        			break;
        		}        			
        	}
        	
        	// The flash button is enabled whenever the camera reports a list of flash modes, even
        	// when the saved mode was not in it.
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mButtonFlashMode.setEnabled(true);					
				}
			});      
        }
        	
        	// With no match, the button shows the mode the parameters already hold. It is disabled
        	// when the camera lists no flash modes or just one.
        	if (!bSuccess) {
        		updateButtonFlashMode(parameters.getFlashMode());
        		
        		if (modes == null || modes.size() <= 1) {
        			runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						mButtonFlashMode.setEnabled(false);				    				
    					}
    				});      			
        		}
        	}

        camera.setParameters(parameters);
        
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        
        // At 90 or 270 degrees the preview appears rotated, so its width and height are swapped
        // before the aspect ratios are compared.
        if (rotationFinal == 90 || rotationFinal == 270) {
        	width = parameters.getPreviewSize().height;
        	height = parameters.getPreviewSize().width;        	
        }
        
        // Fits the preview inside the screen without stretching. Example: screen 1080x2160 (ratio
        // 0.5) and a rotated preview of 720x1280 (ratio 0.5625); 0.5 is not greater, so the height
        // becomes 1080/0.5625 = 1920 and the view is 1080x1920, centred.
        if ((float)screenWidth / (float)screenHeight > (float)width / (float)height) {
        	screenWidth = (int)((float)screenHeight * ((float) width / (float) height));
        } else {
        	screenHeight = (int)((float)screenWidth / ((float) width / (float) height));
        }
                
        mCameraPreview.setCamera(mCamera, mCameraId, rotationFinal);
        
        // Copied into final locals so the UI-thread runnable can use them.
        final int wFinal = screenWidth;
        final int hFinal = screenHeight;
        
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams( wFinal, hFinal);
		        layout_params.gravity = Gravity.CENTER;
		        
		        mCameraPreview.setLayoutParams(layout_params); 					
			}
		});     
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// After the default handling finishes the activity, the result screen opens only if at
		// least one picture was taken.
		if (mCameraPreview != null && mCameraPreview.getPictureCount() > 0)
			startResultActivity();
	}
    
    /**
     * Sends the absolute paths of the files that existed before, under the extra
     * "pathsNotToSelect"; the extra is left out when there were none.
     */
    public void startResultActivity() {
    	mResultActivityStarted = true;
        Intent i = new Intent(this, ResultActivity.class);
        
        if (mJpgFilesBefore != null && mJpgFilesBefore.size() > 0) {
        	 String[] pathsNotToSelect = new String[mJpgFilesBefore.size()];
        	 
        	 for (int ii=0; ii<mJpgFilesBefore.size(); ii++) {
        		 pathsNotToSelect[ii] = mJpgFilesBefore.get(ii).getAbsolutePath();
        	 }
        	 
        	 i.putExtra("pathsNotToSelect", pathsNotToSelect);
        }
        
        startActivity(i);
    }

	@Override
    protected void onResume() {
    	super.onResume();
    	
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The camera is released on every pause. onResume does not reopen it, so startCamera has
        // to be called again.
        stopCamera();
    }
    
    /**
     * Does nothing while a camera thread exists. startAndWait returns only after the thread's
     * handler exists, so posting to it straight away works. The runnable opens the camera,
     * configures it, enables orientation tracking and records the current flash mode.
     */
    public void startCamera() {
    	if (mCameraThread == null) {
    		mCameraThread = new CameraThread();
        	mCameraThread.startAndWait();
        	mCameraThread.mHandler.post(new Runnable() {
			
				@Override
				public void run() {
			    	mCamera = getCameraInstance();
					
					if (mCamera != null)
						setCamera(mCameraId, mCamera);			
					
					// Enable the orientation listener
					mOrientationListener.enable();
			    	
			    	// If opening failed, the orientation listener is still enabled but the flash
			    	// mode and toggle button are left as they were.
			    	if (mCamera != null) {
			    		Parameters parameters = mCamera.getParameters();
			    	    
			    	    if (parameters != null) {
			    	    	mCurrentFlashMode = parameters.getFlashMode();	    	    	
			    	    }
			    		
			    		// Should we enable the toggle camera button?
			    		int numberOfCameras = Camera.getNumberOfCameras();
			    		
			    		if (numberOfCameras > 1) {
			    			runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mButtonToggle.setEnabled(true);									
								}
							});    			
			    		}
			    	}					
				}
			});
    	} 
    }
    
    /**
     * The orientation listener is turned off on the calling thread. Releasing the camera is queued
     * on the camera thread, and the quit request is queued after it, so the camera is released
     * before the looper stops. completeTasksAndQuit blocks the caller until the thread ends.
     */
    public void stopCamera() {    	    
    	// Disable the orientation listener
		mOrientationListener.disable();
    	
    	if (mCameraThread != null) {
			mCameraThread.mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Release the camera resources if available
		            if(mCamera != null) {
		            	
		            	// The preview is told first, while mCamera is still valid, and only then
		            	// is the camera released.
		            	mCameraPreview.onCameraReleased();
		            	
		                mCamera.release();        // release the camera for other applications
		                
		                mCamera = null;
		            }
					
				}
			});
			mCameraThread.completeTasksAndQuit();			
	    	// Cleared so that a later startCamera creates a fresh thread and
	    	// onConfigurationChanged does nothing.
	    	mCameraThread = null;
    	}
    }
    
    /**
     * Fades the preview container from transparent to opaque while scaling it from 0 to full size,
     * all in fadeInAnimationDuration. When the fade ends, the camera switch counts as finished.
     */
    protected void animateFadeInCameraView() {
    	final View viewToFadeIn = findViewById(R.id.camera_preview);
    	
    	ObjectAnimator animation = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 0, 1);
    	animation.setDuration(fadeInAnimationDuration);    	
    	animation.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Ending mToggling here lets the next toggleCamera call proceed; the button is
				// enabled again only when there is more than one camera.
				mToggling = false;
				
				// Should we enable the toggle camera button?
	    		int numberOfCameras = Camera.getNumberOfCameras();
	    		
	    		if (numberOfCameras > 1) {			    			
    				mButtonToggle.setEnabled(true);									
	    		}    								
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
    	
    	animation.start();
    	
    	ObjectAnimator animationX = ObjectAnimator.ofFloat(viewToFadeIn, "scaleX", 0, 1);
    	animationX.setDuration(fadeInAnimationDuration);
    	animationX.start();
    	
    	ObjectAnimator animationY = ObjectAnimator.ofFloat(viewToFadeIn, "scaleY", 0, 1);
    	animationY.setDuration(fadeInAnimationDuration);
    	animationY.start();
    }
    
    /**
     * Waits 500 ms, then reveals the preview. During a camera switch whose fade-out has ended it
     * animates the reveal; in every other case it simply makes the preview opaque, which is how
     * the first start shows the view hidden in onCreate.
     */
    public void onCameraPreviewStarted() {
    	mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!mAnimating && mToggling)
					animateFadeInCameraView();
				else
					findViewById(R.id.camera_preview).setAlpha(1);
				
	        	// toggleCamera checks this flag when its fade-out ends. If the preview was already
	        	// marked running, the fade-in starts there instead, so it happens after both the
	        	// fade-out and the preview start.
	        	mPreviewRunning = true;
			}
		}, 500);
    }
    
    
    /**
     * Ignored while a switch is already running. Slides the preview off-screen by its full size,
     * to the right when bRight is set and to the left otherwise, while fading it out over 500 ms.
     * It then swaps cameras and restarts the camera thread.
     */
    private void toggleCamera(boolean bRight) {
    	if (!mToggling) {
    		
    		mPreviewRunning = false;
    		
    		mAnimating = true;
	    	mToggling = true;
	    	
	    	final View v = findViewById(R.id.camera_preview);
	    	final float distance;
	    	String axisToAnimate = "x";
	    	
	    	// With the device turned to 90 or 270 degrees the slide runs along y and covers the
	    	// view's height, matching the rotated controls.
	    	if (mDeviceOrientation == 90 || mDeviceOrientation == 270) {
	    		distance = v.getHeight();
	    		axisToAnimate = "y";
	    	} else {
	    		distance = v.getWidth();
	    	}
	    	
	    	// Fade out the camera view, then switch to the other camera
	    	ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
	    	fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeOutAnimation.setDuration(500);
			fadeOutAnimation.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				// The camera switch happens only after the fade-out ends, so the old image is
				// hidden before the camera is released.
				@Override
				public void onAnimationEnd(Animator animation) {
					if (mCameraId == 0) {
						mCameraId = 1;
						mAppSettings.setUseBackFacingCamera(false);
					} else {
						mCameraId = 0;
						mAppSettings.setUseBackFacingCamera(true);
					}
					
					// Kept transparent so the new camera's first frames stay hidden until the
					// fade-in.
					v.setAlpha(0);
					
					// stopCamera blocks until the old thread has released its camera, so the new
					// thread cannot open a camera that is still held.
					stopCamera();
					
					startCamera();
									
					mAnimating = false;
				    
					// Usually false here, because startCamera only queues the camera opening;
					// onCameraPreviewStarted then does the fade-in.
					if (mPreviewRunning)
						animateFadeInCameraView();
										
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			
	    	ObjectAnimator animation = ObjectAnimator.ofFloat(v, axisToAnimate, 0, bRight ? distance : -distance);
	    	animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(500);
			animation.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				// Puts the view back in its place once the slide ends, so the fade-in appears
				// where the preview normally sits.
				@Override
				public void onAnimationEnd(Animator animation) {
					v.setY(0);
					v.setX(0);
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			
			animation.start();
			fadeOutAnimation.start();
    	}
    	
    }
        
    /**
     * Moves to the next of auto, off and on, in the order the camera lists them, skipping other
     * modes such as torch. Example: [off, auto, on, torch] becomes [off, auto, on]; from auto
     * (index 1) it goes to on, and from on (index 2) it wraps to off. With no open camera the
     * current mode is returned unchanged.
     */
    public String toggleFlashMode() {
    	String flashMode = mCurrentFlashMode;
    	
	    if (mCamera != null) {

    	  try { 
    			Camera.Parameters params = mCamera.getParameters();
    			
    		    List<String> flashModes = params.getSupportedFlashModes();
    		    
    		    if (flashModes != null) {
    		    	
    		    	List<String> filteredFlashModes = new ArrayList<String>();
    		    	
    		    	for (String s : flashModes) {
    		    		if (s.equals(Parameters.FLASH_MODE_AUTO) ||
    		    			s.equals(Parameters.FLASH_MODE_OFF) ||
    		    			s.equals(Parameters.FLASH_MODE_ON))
    		    			filteredFlashModes.add(s);
    		    	}
    		    	
	    		    // If the current mode is not found, the loop leaves the index at the list
	    		    // size, and the wrap below turns the next index into 0.
	    		    int currentIndex = 0;	    		
	    		    
	    		    // Loop until we find the current flash mode
	    		    for (Iterator<String> iter = filteredFlashModes.iterator(); iter.hasNext(); ) {
	    		    	String s = iter.next();
	    		        if (s.equals(mCurrentFlashMode)) {
	    		            break;
	    		        }
	    		        currentIndex++;
	    		    }
	    		    
	    		    int nextIndex = currentIndex + 1;
	    		    
	    		    if (nextIndex > filteredFlashModes.size() - 1)
	    		    	nextIndex = 0;
	    		    
	    		    flashMode = filteredFlashModes.get(nextIndex);
	    		    
    		    }
    		    
    		    // When the camera reports no flash modes, the current mode is written back
    		    // unchanged.
    		    if (flashMode != null) {
    		    	params.setFlashMode(flashMode);    		    	
        		    mCamera.setParameters(params);
    		    }
    		    
    		    mCurrentFlashMode = flashMode;		    
    	  
    	  } catch (Exception e) {
    		  // Any exception, including an empty filtered list, leaves mCurrentFlashMode as it
    		  // was and returns it.
    		  e.printStackTrace();
    		  flashMode = mCurrentFlashMode;
    	  }	    
	    }
	    
	    return flashMode;
    }
    
    
    /**
     * Exists only while a camera session is active: startCamera creates it and stopCamera clears
     * it.
     */
    public CameraThread mCameraThread;
    
    /**
     * A thread with its own looper, so camera opening, setup and release all happen on one thread
     * away from the UI.
     */
    public class CameraThread extends Thread {
    	public Handler mHandler;

    	@Override
    	public void run() {
    	    try {
    	    	Looper.prepare();    
    	    	// The handler is created inside the thread after Looper.prepare, so whatever is
    	    	// posted to it runs on this thread.
    	    	mHandler = new Handler();
    	    	// startAndWait holds this monitor from start() until wait() releases it. That
    	    	// means this notify cannot come before the starter is waiting, and mHandler is
    	    	// already set when the starter wakes.
    	    	synchronized( this ) {
    	    		this.notify();
    	    	}    	
    	    	// Blocks, running posted tasks in order, until quit is called on this looper.
    	    	Looper.loop();
    	    } catch (Exception e) {
    	    	e.printStackTrace();
    	    }
    	    
    	    Log.d(TAG, "CameraThread Ended");
    	}
 
    	public synchronized void startAndWait() {
    		start();
		    try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    	/**
    	 * The quit request is queued behind any pending tasks, such as the camera release, so they
    	 * run first. join then blocks the caller until run returns.
    	 */
    	public synchronized void completeTasksAndQuit() {
    		Log.d("CameraThread", "completeTasksAndQuit");
    		mHandler.post(new Runnable() {

				@Override
				public void run() {
					Looper looper = Looper.myLooper(); 
			    	
			    	if (looper != null) {
			    		looper.quit();
			    	}					
				}
			});
    		
    		
    		try {
    			Log.d("CameraThread", "completeTasksAndQuit join...");
	    		this.join();
	    		Log.d("CameraThread", "completeTasksAndQuit end...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    /**
     * The latest device orientation in degrees. At 90 or 270, toggleCamera and MyGestureDetector
     * swap the x and y axes.
     */
    public int mDeviceOrientation = 0;
    
    public void onOrientationChanged(final int orientation) {
    	
    	mDeviceOrientation = orientation;
    	
    	// Turns the buttons the opposite way to the device: an orientation of 90 gives a target of
    	// 270, and 0 gives 360, which rotateButtons treats as 0.
    	rotateButtons(360 - orientation);
    }
	
	/**
	 * Turns a horizontal fling into a camera switch, but only while the toggle button is enabled,
	 * so flings and the button follow the same rules.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                    float x1 = e1.getX();
                    float y1 = e1.getY();

                    float x2 = e2.getX();
                    float y2 = e2.getY();                    

                    // At 90 or 270 degrees the coordinates are swapped and the vertical speed is
                    // used, so the swipe is measured along the screen's other axis.
                    if (mDeviceOrientation == 90 || mDeviceOrientation == 270) {
                    	x1 = e1.getY();
                        y1 = e1.getX();

                        x2 = e2.getY();
                        y2 = e2.getX();   

                        velocityX = velocityY;
                    }      
                    
                    float absVelocityX = Math.abs(velocityX);                    
                    float distanceLeftRight = x1 - x2;
                    float distanceRightLeft = x2 - x1;
                    float pathDistance = Math.abs(y1 - y2);

                    // Discard moves that goes too much up/down
                    if (pathDistance > SWIPE_MAX_OFF_PATH)
                            return false;

                    // Right to left swipe
                    if(distanceLeftRight > SWIPE_MIN_DISTANCE && absVelocityX > SWIPE_THRESHOLD_VELOCITY) {
                    	if (mButtonToggle.isEnabled())
                    		toggleCamera(false);

                    } else if (distanceRightLeft > SWIPE_MIN_DISTANCE && absVelocityX > SWIPE_THRESHOLD_VELOCITY) {
                    	if (mButtonToggle.isEnabled())
                    		toggleCamera(true);
                    }
            } catch (Exception e) {
                    // nothing
            }
            // Always returns false, and any exception during the checks is ignored.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
                // Returning true on the first touch lets the detector go on to recognise the
                // fling.
                return true;
        }

	}
}
