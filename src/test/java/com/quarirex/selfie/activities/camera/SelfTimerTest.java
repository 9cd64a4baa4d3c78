/*
 * Tests timer mode (1). The countdown runs on the main looper's clock, so idleFor steps it second
 * by second, and the beeps are read back from the shadow of the preview's SoundPool. Each test
 * marks the sounds as loaded, as a device's SoundPool reports after loading. focus answers the
 * autofocus request that each picture starts with. addCameras(0) shows that timer mode works with
 * cameras that report no faces.
 */
package com.quarirex.selfie.activities.camera;

import static com.quarirex.selfie.activities.camera.CameraHost.addCameras;
import static com.quarirex.selfie.activities.camera.CameraHost.drain;
import static com.quarirex.selfie.activities.camera.CameraHost.focus;
import static com.quarirex.selfie.activities.camera.CameraHost.idleFor;
import static com.quarirex.selfie.activities.camera.CameraHost.intent;
import static com.quarirex.selfie.activities.camera.CameraHost.start;
import static com.quarirex.selfie.activities.camera.CameraHost.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.SoundPool;

import com.quarirex.selfie.activities.CameraActivity;
import com.quarirex.selfie.activities.ResultActivity;
import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class SelfTimerTest {

    static ShadowSoundPool sounds(CameraPreviewBase preview) {
        // mSoundPool is private to mSoundUtils and is reached by reflection.
        SoundPool soundPool = ReflectionHelpers.getField(preview.mSoundUtils, "mSoundPool");
        return shadowOf(soundPool);
    }

    @Test
    public void timerCountsDownWithBeepsAndTakesThePictures() {
        addCameras(0);
        CameraActivity activity = start(intent(1, 1, 2, true));
        CameraPreviewSelfTimer preview = (CameraPreviewSelfTimer) surface(activity);
        ShadowSoundPool sounds = sounds(preview);
        sounds.notifyResourceLoaded(R.raw.beep, true);
        sounds.notifyResourceLoaded(R.raw.beep_last, true);
        sounds.notifyResourceLoaded(R.raw.focus_complete, true);

        // 1.5 s to settle, then a 2 s countdown with a beep a second and a last beep.
        idleFor(1500);
        assertTrue(preview.mTimerAttached);
        assertEquals(2, preview.mCountDown);
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.beep).size());
        idleFor(1000);
        assertEquals(1, preview.mCountDown);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.beep).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.beep_last));
        idleFor(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.beep_last));
        // Answering the focus takes the first picture, and focus_complete is played for it.
        focus(preview);
        assertEquals(1, preview.getPictureCount());
        assertTrue(sounds.wasResourcePlayed(R.raw.focus_complete));

        // The next countdown starts at once.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            idleFor(500);
            focus(preview);
        }
        assertTrue(activity.isFinishing());
        // Two pictures asked for, two JPEG files in the temporary selfie folder.
        assertEquals(2, StorageUtils.getJpgFilesFromDir(StorageUtils.getTempSelfieImagesDirectory()).size());
        assertEquals(ResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPreviewRestartedDuringTheStartupDelayCountsDownOnce() {
        addCameras(0);
        CameraActivity activity = start(intent(1, 1, 1, true));
        CameraPreviewBase preview = surface(activity);
        ShadowSoundPool sounds = sounds(preview);
        sounds.notifyResourceLoaded(R.raw.beep, true);

        // The surface's stop and start coming after setCamera's start, as a phone may order them.
        idleFor(500);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        drain(preview);
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.beep).size());
        idleFor(1000);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.beep).size());
    }

    @Test
    public void backOpensTheResultScreenOnlyAfterAPicture() {
        addCameras(0);
        // Back pressed before any picture finishes the screen without starting another activity.
        CameraActivity none = start(intent(1, 1, 2, false));
        surface(none);
        none.onBackPressed();
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());

        CameraActivity one = start(intent(1, 1, 2, false));
        CameraPreviewBase preview = surface(one);
        // 3500 ms covers the 1.5 s settle and the 2 s countdown of the test above, which brings
        // the first picture's focus request.
        idleFor(3500);
        focus(preview);
        assertEquals(1, preview.getPictureCount());
        // With one picture taken, back opens the result screen even though two pictures were asked
        // for.
        one.onBackPressed();
        assertEquals(ResultActivity.class.getName(),
                shadowOf(one).getNextStartedActivity().getComponent().getClassName());
    }
}
