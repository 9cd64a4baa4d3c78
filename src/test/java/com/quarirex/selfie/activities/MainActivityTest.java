/*
 * Exercises MainActivity under Robolectric: its action bar tabs and paging, the welcome screen on
 * the first run, and saving and restoring settings through AppSettings. It also covers the help
 * menu and the permission chains behind the gallery and camera buttons. Permission requests are
 * answered by faking the result of the activity that the framework starts for them. The main
 * looper is idled after each step so that posted work and animations settle. Each test starts from
 * an application past its first run.
 */
package com.quarirex.selfie.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quarirex.selfie.settings.AppSettings;
import com.quarirex.selfish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application whose shared settings every test reads and writes.
     */
    Application mApplication;

    @Before
    public void setUp() {
        // Robolectric's application for the current test; the setting below is made again before
        // each test.
        mApplication = RuntimeEnvironment.getApplication();
        // Past the first run, unless a test is about it.
        new AppSettings(mApplication).setIsFirstRun(false);
    }

    /**
     * Runs everything queued on the main looper that is due now, without moving the clock on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap: pressed while the click runs, as the framework does on a touch. */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    static void slideSeekBar(SeekBar seekBar, int progress) {
        // Calls the listener as a user drag would, with fromUser true, which setProgress alone
        // does not report; it then sets the bar so its state matches.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        seekBar.setProgress(progress);
    }

    /**
     * Answers the pending permission request as the system's dialog would, through the activity
     * result that the request started.
     */
    static void answer(Activity activity, String permission, int result) {
        // The runtime permission request shows up as a started activity whose action is
        // ACTION_REQUEST_PERMISSIONS.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(permission, names[0]);
        // The result carries the names and grant codes that reach the activity's permission
        // callback, e.g. one name with PERMISSION_DENIED.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    private MainActivity start() {
        // setup runs create, start, post-create, resume and visible; idle then runs whatever those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void mainScreenHasTabsTiedToPagesAndSlidesInButtons() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ActionBar actionBar = activity.getActionBar();
        View buttons = activity.findViewById(R.id.FrameLayoutButtonsContainer);

        assertTrue(actionBar.getCustomView() instanceof TextView);
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Face", actionBar.getTabAt(0).getText());
        assertEquals("Timer", actionBar.getTabAt(1).getText());
        assertEquals("Voice", actionBar.getTabAt(2).getText());

        // Tabs and pages are tied both ways: choosing a tab moves the pager, and paging selects
        // the tab.
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, activity.mViewPager.getCurrentItem());
        activity.mViewPager.setCurrentItem(1);
        idle();
        assertEquals(1, actionBar.getSelectedNavigationIndex());

        // Laid out and slid in; pausing slides the buttons out by their height, resuming back.
        assertTrue(buttons.getHeight() > 0);
        assertEquals(0f, buttons.getTranslationY(), 0);
        controller.pause();
        // One second on the clock lets the slide-out animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A translation equal to the height means the panel has moved fully down from its place.
        assertEquals(buttons.getHeight(), buttons.getTranslationY(), 0);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, buttons.getTranslationY(), 0);
    }

    @Test
    public void welcomeOpensOnTheFirstStartOnly() {
        // Overrides the setUp default for this test only.
        new AppSettings(mApplication).setIsFirstRun(true);

        // The first start launches the welcome screen; the second start launches nothing, so the
        // flag must have been cleared by then.
        Intent first = shadowOf(start()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
        assertNull(shadowOf(start()).getNextStartedActivity());

        // The welcome screen itself starts nothing further.
        assertNull(shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedOnPauseAndReadBackWithTheTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets the fragments' views exist before they are looked up.
        idle();

        // Face tab: two faces, voice and centering instructions off, rear camera off.
        View face = activity.mFaceSettingsFragment.getView();
        tap(face.findViewById(R.id.radioFace2));
        CheckBox voice = face.findViewById(R.id.voiceInstructions);
        // The voice box starts checked, so one tap clears it.
        tap(voice);
        assertFalse(voice.isChecked());
        // Centering is offered only with voice instructions and a single face.
        assertFalse(face.findViewById(R.id.centeringvoiceInstructions).isEnabled());
        // Tapping the front-camera label moves the switch to front, which turns the rear camera
        // off.
        tap(face.findViewById(R.id.textViewCameraFront));
        assertFalse(((Switch) face.findViewById(R.id.switchCamera)).isChecked());
        // Progress 5 shows as Pictures: 6, so the count is the progress plus one.
        slideSeekBar(face.findViewById(R.id.seekBarPictures), 5);
        assertEquals("Pictures: 6", ((TextView) face.findViewById(R.id.textViewPictures)).getText().toString());
        assertEquals("Faces: 2", ((TextView) face.findViewById(R.id.textViewFaces)).getText().toString());

        // Timer tab: 7 seconds.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        idle();
        // Timer progress 6 is saved as a delay of 7 seconds, again the progress plus one.
        slideSeekBar(activity.mSelfTimerSettingsFragment.getView().findViewById(R.id.seekBarTime), 6);

        // Voice tab: the keyword "Whee"; the tab stays selected.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        idle();
        Spinner spinner = activity.mVoiceCommandSettingsFragment.getView().findViewById(R.id.spinnerVoiceWord);
        // Spinner position 2 is saved as keyword id 2.
        spinner.setSelection(2);
        // Idle delivers the spinner's selection callback, which is posted rather than called at
        // once.
        idle();

        // The settings must be written by the time the activity is destroyed; a new one reads them
        // afterwards.
        controller.pause().stop().destroy();

        AppSettings settings = new AppSettings(mApplication);
        assertEquals(2, settings.getNumberOfFaces());
        assertEquals(6, settings.getNumberOfPictures());
        assertEquals(7, settings.getTimerDelay());
        assertFalse(settings.isVoiceInstructions());
        assertFalse(settings.getUseBackFacingCamera());
        assertEquals(2, settings.getVoiceKeywordId());
        assertEquals(2, settings.getSelectedTab());

        // A new activity reads the settings back and reopens tab 2.
        MainActivity again = start();
        assertEquals(2, again.getActionBar().getSelectedNavigationIndex());
        assertEquals(2, again.mViewPager.getCurrentItem());
        View voiceTab = again.mVoiceCommandSettingsFragment.getView();
        assertEquals(2, ((Spinner) voiceTab.findViewById(R.id.spinnerVoiceWord)).getSelectedItemPosition());
        // The voice tab shows its own pictures bar and voice box with the same saved values.
        assertEquals(5, ((SeekBar) voiceTab.findViewById(R.id.seekBarPictures)).getProgress());
        assertFalse(((CheckBox) voiceTab.findViewById(R.id.voiceInstructions)).isChecked());
        // The face tab is selected first so that its fragment's view holds the restored choice.
        again.getActionBar().selectTab(again.getActionBar().getTabAt(0));
        idle();
        assertTrue(((RadioButton) again.mFaceSettingsFragment.getView().findViewById(R.id.radioFace2)).isChecked());
    }

    @Test
    public void helpMenuOpensHelp() {
        MainActivity activity = start();
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_help));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Starting help from that intent shows its layout inflates.
        Robolectric.buildActivity(HelpActivity.class, intent).setup();
    }

    @Test
    public void galleryButtonAsksForStorageFirst() {
        MainActivity activity = start();
        View gallery = activity.findViewById(R.id.ButtonGallery);

        // Without a grant, the click asks for storage first; when that is denied, a toast explains
        // and nothing opens.
        gallery.performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals("You need Storage permission to view files", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        gallery.performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once granted, the gallery opens at once.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void cameraButtonAsksStorageCameraThenRecordAudioAndSendsTheSettings() {
        AppSettings settings = new AppSettings(mApplication);
        // Tab 2 is sent as mMode 2; keyword id 0 and the 3 pictures must arrive unchanged.
        settings.setSelectedTab(2);
        settings.setNumberOfPictures(3);
        settings.setVoiceKeywordId(0);
        MainActivity activity = start();
        View camera = activity.findViewById(R.id.buttonStartCamera);

        // The order is storage, then camera, then record audio; a denial at any step stops the
        // chain with its own toast.
        camera.performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.CAMERA,
                PackageManager.PERMISSION_DENIED);
        assertEquals("You need Camera permission to take pictures", ShadowToast.getTextOfLatestToast());

        // Each click starts the chain over from storage, since answering a request did not grant
        // anything to the application.
        camera.performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.CAMERA,
                PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.RECORD_AUDIO,
                PackageManager.PERMISSION_DENIED);
        assertEquals("You need record audio permission to take pictures", ShadowToast.getTextOfLatestToast());
        // A denial leaves no camera activity started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        camera.performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.CAMERA,
                PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.RECORD_AUDIO,
                PackageManager.PERMISSION_GRANTED);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("mMode", -1));
        assertEquals(3, intent.getIntExtra("mNumberOfPictures", -1));
        assertEquals(0, intent.getIntExtra("mVoiceKeywordId", -1));
        // Voice instructions are on by default, as no test step changed them.
        assertTrue(intent.getBooleanExtra("mIsVoiceInstructions", false));
    }

    @Test
    public void grantedPermissionsStartTheCameraAtOnceAndOnlyVoiceNeedsTheMicrophone() {
        // With both grants in place, mode 0 starts the camera at once, since it needs no
        // microphone.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = start();

        activity.findViewById(R.id.buttonStartCamera).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("mMode", -1));
        // No permission was requested at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The voice tab needs the microphone, the one permission still missing, so only that is
        // asked for.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
        activity.findViewById(R.id.buttonStartCamera).performClick();
        answer(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("mMode", -1));
    }
}
