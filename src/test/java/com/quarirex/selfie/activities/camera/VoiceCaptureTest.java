/*
 * Tests voice mode (2) with real speech recognition. speech() makes audio with external tools,
 * say() feeds it to every AudioRecord through Robolectric's shadow, and the app's recognizer
 * decodes it on its speech thread. espeak-ng and sox must be on the host's path for sh. Because
 * recognition runs on other threads, the tests poll the preview's message with waitFor. tearDown
 * removes the audio source so it does not carry into later tests. fromTheVoiceTab drives
 * MainActivity to build the same intent a user would start.
 */
package com.quarirex.selfie.activities.camera;

import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.activities.camera.CameraHost.addCameras;
import static com.quarirex.selfie.activities.camera.CameraHost.focus;
import static com.quarirex.selfie.activities.camera.CameraHost.intent;
import static com.quarirex.selfie.activities.camera.CameraHost.start;
import static com.quarirex.selfie.activities.camera.CameraHost.surface;
import static com.quarirex.selfie.activities.camera.FaceCaptureTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfie.activities.MainActivity;
import com.quarirex.selfie.settings.AppSettings;
import com.quarirex.selfish.R;
import com.quarirex.selfie.activities.ResultActivity;

import edu.cmu.pocketsphinx.Assets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class VoiceCaptureTest {

    /** Speech as a microphone hears it: 16 kHz mono 16-bit, from espeak-ng and sox. */
    static short[] speech(String text) throws IOException, InterruptedException {
        // $0 is the first argument after the -c script, so the text arrives as an argument instead
        // of being spliced into the command, and quotes in it cannot break it. sox turns
        // espeak-ng's WAV into raw 16 kHz mono signed 16-bit little-endian audio, with 0.5 s of
        // silence before and 0.8 s after.
        Process process = new ProcessBuilder("sh", "-c", "espeak-ng --stdout \"$0\" | sox -t wav - -r 16000 -c 1 -b 16 "
                + "-e signed-integer -L -t raw - pad 0.5 0.8", text).start();
        // All output is read before waitFor, so the process cannot block on a full pipe.
        byte[] bytes = process.getInputStream().readAllBytes();
        // A non-zero exit, such as from a missing tool, fails the test here.
        assertEquals(0, process.waitFor());
        // Two bytes make one sample, in the little-endian order sox wrote; an odd trailing byte is
        // dropped. For example, one second of audio is 32000 bytes, or 16000 samples.
        ShortBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    /** The microphone: the speech once, then silence. */
    static void say(String text) throws Exception {
        short[] speech = speech(text);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The position persists across reads of this one source, so each read carries on where
            // the last stopped and the speech is delivered only once.
            int mPosition = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = mPosition < speech.length ? speech[mPosition++] : 0;
                }
                // The full size is always reported as read, so the recording never runs dry; it
                // only turns to zeros.
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    static CameraPreviewVoiceCommand listening(CameraActivity activity) {
        CameraPreviewVoiceCommand preview = (CameraPreviewVoiceCommand) surface(activity);
        // Waits for the listening prompt, which shows that the recognizer has started on the
        // surface's camera.
        waitFor(() -> "Say Cheese to take a picture".equals(message(preview)));
        return preview;
    }

    /** The voice tab with "Cheese" and one picture, then the camera button. */
    static Intent fromTheVoiceTab() {
        Application application = RuntimeEnvironment.getApplication();
        // The permissions are granted and the first-run flag cleared up front, so MainActivity
        // starts as on a later run with nothing to ask.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        new AppSettings(application).setIsFirstRun(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 2 is the one whose fragment, mVoiceCommandSettingsFragment, is read next.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        View voiceTab = main.mVoiceCommandSettingsFragment.getView();
        ((Spinner) voiceTab.findViewById(R.id.spinnerVoiceWord)).setSelection(0);
        // Calls the listener directly with progress 0 and fromUser true, as a drag would; progress
        // 0 is the lowest setting.
        shadowOf((SeekBar) voiceTab.findViewById(R.id.seekBarPictures)).getOnSeekBarChangeListener()
                .onProgressChanged(voiceTab.findViewById(R.id.seekBarPictures), 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonStartCamera).performClick();
        // The intent that MainActivity would start is reused in place of intent(), so the extras
        // come from the real settings.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void sayingTheKeywordTakesAPictureThenTheResultScreenOpens() throws Exception {
        addCameras(0);
        CameraActivity activity = start(fromTheVoiceTab());
        CameraPreviewVoiceCommand preview = (CameraPreviewVoiceCommand) CameraHost.preview(activity);
        // The recognizer loads before the surface exists; the test waits for it to be ready before
        // setting the audio source.
        waitFor(() -> "Voice recognizer ready".equals(message(preview)));

        // The source is set after the recognizer is ready, so the keyword falls within what it
        // hears.
        say("cheese");
        listening(preview.mCameraActivity);
        // Each poll answers any focus request, so the picture is taken and the activity finishes
        // within waitFor.
        waitFor(() -> {
            focus(preview);
            return activity.isFinishing();
        });
        assertEquals(1, preview.getPictureCount());
        assertEquals(ResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherSpeechTakesNoPicture() throws Exception {
        addCameras(0);
        say("hello there, how are you");
        CameraActivity activity = start(intent(2, 1, 1, false));
        CameraPreviewVoiceCommand preview = listening(activity);
        // Gives the recognizer three seconds of real time to hear the whole sentence before the
        // checks.
        Thread.sleep(3000);
        focus(preview);
        assertEquals(0, preview.getPictureCount());
        assertTrue(preview.canTakePicture());
    }

    @Test
    public void aRecognizerThatCannotLoadSaysSo() throws Exception {
        // Storage where the model cannot be copied.
        File sync = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sync");
        // A plain file sits at the path where the models' folder must go, so copying the assets
        // fails.
        assertTrue(sync.createNewFile());
        addCameras(0);
        CameraActivity activity = start(intent(2, 1, 1, false));
        CameraPreviewBase preview = CameraHost.preview(activity);
        waitFor(() -> "Failed to load the voice recognizer".equals(message(preview)));

        // A dictionary spoiled in storage after it was copied: the decoder refuses its silence word.
        assertTrue(sync.delete());
        // syncAssets copies the models once the path is clear, and the dictionary is then
        // overwritten with just two entries.
        File models = new File(new Assets(RuntimeEnvironment.getApplication()).syncAssets(), "models");
        Files.write(new File(models, "dict/cmu07a.dic").toPath(), "<sil> SIL\ncheese CH IY Z\n".getBytes());
        CameraPreviewVoiceCommand spoiled = (CameraPreviewVoiceCommand) surface(start(intent(2, 1, 1, false)));
        waitFor(() -> "Failed to load the voice recognizer".equals(message(spoiled)));
        // The speech thread goes on with its work.
        CountDownLatch done = new CountDownLatch(1);
        // If the failure had stopped the speech thread, this post would never run and the await
        // below would time out.
        spoiled.mSpeechThread.mHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("Failed to load the voice recognizer", message(spoiled));
    }
}
