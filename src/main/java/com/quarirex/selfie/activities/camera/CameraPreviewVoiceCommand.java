/*
 * Runs a camera preview that takes pictures when a spoken keyword is heard, using the PocketSphinx
 * keyphrase recognizer on its own looper thread. The constructor picks the keyword from a string
 * array resource, starts the speech thread and posts recognizer setup to it. Starting, stopping
 * and destroying the preview post startListening, cancel and shutdown to that same thread, so
 * those calls run there in posting order after setup. A final recognition result calls
 * tryToTakePicture, which posts focusAndTakePicture to the activity's camera thread.
 * onPictureTaken then either resumes listening or, once the configured number of pictures is
 * reached, opens the result activity and finishes.
 */
package com.quarirex.selfie.activities.camera;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfish.R;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class CameraPreviewVoiceCommand extends CameraPreviewBase implements RecognitionListener
{

    /**
     * Search name shared by addKeyphraseSearch and every startListening call; the two must match
     * or listening starts on a search that was never added.
     */
    private static final String KWS_SEARCH = "selifsh_voice";

    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Cleared once every picture is taken so that a late recognition result takes no more; set
     * again after each picture that leaves more to take.
     */
    boolean mNeedToTakePicture = true;
    /**
     * mKeyword is the word shown to the user; mKeywordReal is the word the recognizer listens for
     * and that partial hypotheses are compared with.
     */
    String mKeyword = "Smile";
    String mKeywordReal = "Smile";
    /**
     * Lets only the first final result of an utterance take a picture; onBeginningOfSpeech resets
     * it for the next utterance.
     */
    boolean mGotVoiceResult = false;

    public SpeechThread mSpeechThread;



    public CameraPreviewVoiceCommand(final CameraActivity cameraActivity, final CameraOrientationListener listener,
                                     int keywordId, int numberOfPictures, boolean voiceInstructions)
    {
        super(cameraActivity, listener, numberOfPictures, voiceInstructions);

        setMessage(cameraActivity.getString(R.string.message_voice_command_mode_loading));

        String[] voiceWordsList = getResources().getStringArray(R.array.voice_words_list);

        // An out-of-range keywordId falls back to the first entry; with 3 words and keywordId 5
        // the keyword becomes index 0. An empty array keeps "Smile".
        if (keywordId >= 0 && keywordId < voiceWordsList.length)
        {
            mKeyword = voiceWordsList[keywordId];
        }
        else if (voiceWordsList.length > 0)
        {
            mKeyword = voiceWordsList[0];
        }

        mKeywordReal = mKeyword;
        // Matched case-insensitively, so "whee" also becomes "We" for the recognizer while the
        // on-screen message still shows the chosen keyword.
        if (mKeywordReal.equalsIgnoreCase("Whee"))
        {
            mKeywordReal = "We";
        }

        mSpeechThread = new SpeechThread();
        // startAndWait blocks until the thread has created mHandler, so the post below never sees
        // a null handler.
        mSpeechThread.startAndWait();

        // Asset sync and model loading run on the speech thread, off the UI thread; the outcome is
        // reported with setMessage on the UI thread.
        mSpeechThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Assets assets = new Assets(mCameraActivity);
                    File assetDir = assets.syncAssets();
                    // A failure of the asset sync or of the recognizer's setup reaches the failure
                    // branch below.
                    setupRecognizer(assetDir);

                    mCameraActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setMessage(getContext().getString(R.string.message_voice_command_mode_ready));
                        }
                    });
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    mCameraActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setMessage(getContext().getString(R.string.message_failed_to_init_recognizer));
                        }
                    });
                }
            }
        });

    }

    @SuppressLint("DefaultLocale")
    private void setupRecognizer(File assetsDir) throws IOException
    {
        try
        {
            File modelsDir = new File(assetsDir, "models");

            mSpeechRecognizer = SpeechRecognizerSetup.defaultSetup()
                    .setAcousticModel(new File(modelsDir, "hmm/en-us-semi"))
                    .setDictionary(new File(modelsDir, "dict/cmu07a.dic"))
                    .setRawLogDir(assetsDir).setKeywordThreshold(1e-20f)
                    .getRecognizer();
            mSpeechRecognizer.addListener(this);
            mSpeechRecognizer.addKeyphraseSearch(KWS_SEARCH, mKeywordReal.toLowerCase());
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }

    }

    @Override
    public void startCameraPreview()
    {
        super.startCameraPreview();

        mSpeechThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A recognizer that failed to load leaves its failure message on screen.
                if (mSpeechRecognizer == null)
                    return;

                mSpeechRecognizer.startListening(KWS_SEARCH);

                mCameraActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMessage(String.format(getContext().getString(R.string.message_say_s_to_take_a_picture), mKeyword));
                    }
                });
            }
        });
    }

    @Override
    protected void stopCameraPreview()
    {
        // Cancelling is posted and runs later on the speech thread, so it can still be executing
        // after super.stopCameraPreview returns.
        mSpeechThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSpeechRecognizer != null)
                    mSpeechRecognizer.cancel();
            }
        });

        super.stopCameraPreview();
    }

    @Override
    public void onDestroy()
    {
        // Shutdown is posted before completeTasksAndQuit posts its quit task, so the queue runs
        // shutdown first; completeTasksAndQuit then blocks the caller until the thread ends.
        // Nulling the field makes a second onDestroy do nothing.
        if (mSpeechThread != null)
        {
            // The recognizer is shut down on its own thread, which frees its audio recorder.
            mSpeechThread.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mSpeechRecognizer != null)
                        mSpeechRecognizer.shutdown();
                }
            });
            mSpeechThread.completeTasksAndQuit();
            mSpeechThread = null;
        }
    }


    private void tryToTakePicture()
    {
        // The picture is taken on the activity's camera thread, not on the thread that delivered
        // the recognition result.
        if (canTakePicture())
        {
            mCameraActivity.mCameraThread.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    focusAndTakePicture();
                }
            });
        }
    }

    boolean canTakePicture()
    {
        // All three must hold: no focus in progress, no capture in progress, and pictures still
        // wanted.
        if (!mIsAutoFocusing && !mIsTakingPicture && mNeedToTakePicture)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        super.onPictureTaken(data, camera);

        // mPictureCount is read after the superclass has handled the picture; with
        // mNumberOfPictures 4, the fourth picture takes this branch and leaves the screen.
        if (mPictureCount >= mNumberOfPictures)
        {
            // Cleared before the UI work is posted so that results arriving in the meantime cannot
            // start another capture.
            mNeedToTakePicture = false;
            Log.d(TAG, "Finished All Pictures");

            mCameraActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mVoiceInstructions)
                    {
                        mCameraActivity.stopVoiceInstructions();
                        mCameraActivity.playVoiceInstructions(getContext().getString(R.string.inst_photos_completed));
                    }
                    mCameraActivity.startResultActivity();
                    mCameraActivity.finish();
                }
            });
        }
        else
        {
            // Listening restarts for the next picture because onPartialResult stopped the
            // recognizer when the keyword was heard. setMessage here runs on the speech thread.
            mSpeechThread.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mSpeechRecognizer.startListening(KWS_SEARCH);
                    setMessage(String.format(getContext().getString(R.string.message_say_s_to_take_a_picture), mKeyword));
                }
            });

            mNeedToTakePicture = true;
        }

        // Cleared on both branches so that canTakePicture can pass again.
        mIsTakingPicture = false;
    }

    @Override
    public void onBeginningOfSpeech()
    {
        // Each new utterance may again trigger a picture.
        mGotVoiceResult = false;
        mCameraActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    @Override
    public void onEndOfSpeech()
    {
        mCameraActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis)
    {
        if (hypothesis == null)
        {
            return;
        }

        // Stopping the recognizer ends the utterance, and PocketSphinx then delivers the final
        // hypothesis to onResult, which takes the picture.
        if (hypothesis.getHypstr().equalsIgnoreCase(mKeywordReal))
        {
            mSpeechRecognizer.stop();

            mCameraActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }
    }

    @Override
    public void onResult(Hypothesis hypothesis)
    {
        if (hypothesis == null)
        {
            return;
        }

        // Only the first final result after onBeginningOfSpeech counts; later ones are dropped.
        if (mGotVoiceResult)
            return;

        mGotVoiceResult = true;

        // The final hypothesis text is not compared here; any non-null result tries to take a
        // picture.
        tryToTakePicture();

        mCameraActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    @Override
    public void onError(Exception e)
    {

    }

    @Override
    public void onTimeout()
    {

    }

    /**
     * Looper thread that hands out a Handler; startAndWait and run synchronize on this thread
     * object to publish mHandler.
     */
    public class SpeechThread extends Thread
    {
        public Handler mHandler;

        @Override
        public void run()
        {
            try
            {
                // startAndWait holds this object's lock from start() until wait() releases it, so
                // the notify below cannot run before the caller is waiting.
                Looper.prepare();
                mHandler = new Handler();
                synchronized (this)
                {
                    notify();     // don't forget to notify()
                }
                Looper.loop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Starts the thread and returns only after run has notified, once mHandler exists.
         */
        public synchronized void startAndWait()
        {
            start();
            try
            {
                wait();           // now wait until mHandler is set
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The quit task is queued behind the tasks already posted, so those tasks finish first;
         * join then blocks until the looper returns and run ends.
         */
        public synchronized void completeTasksAndQuit()
        {
            Log.d("SpeechThread", "completeTasksAndQuit");

            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the speech thread, so myLooper is that thread's looper.
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                    {
                        looper.quit();
                    }
                }
            });

            try
            {
                Log.d("SpeechThread", "completeTasksAndQuit join...");

                join();   // wait for thread to finish
                Log.d("SpeechThread", "completeTasksAndQuit end...");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
