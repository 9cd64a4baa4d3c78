/*
 * Covers the full-screen image viewer and provides helpers that PhotoEffectsTest reuses.
 * viewerIntent builds the launch extras, and open builds the activity and advances the clock until
 * the image attacher exists. sharedUri and pickShareTarget read what the share action would send.
 * setUp writes two 320x240 solid JPEGs, a red one and a blue one, into the selfie directory. The
 * touch helpers build MotionEvents with explicit timestamps, so gesture detectors see taps and
 * swipes at known speeds.
 */
package com.quarirex.selfie.activities;

import static com.quarirex.selfie.TestUtils.optionsMenu;
import static com.quarirex.selfie.TestUtils.waitFor;
import static com.quarirex.selfie.TestUtils.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;

import com.quarirex.selfie.utils.StorageUtils;
import com.quarirex.selfish.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {

    File mFirst;
    File mSecond;

    @Before
    public void setUp() throws Exception {
        String dir = StorageUtils.getSelfieImagesDirectory();
        mFirst = writeJpeg(new File(dir, "IMG_1.jpg"), 320, 240, Color.RED);
        mSecond = writeJpeg(new File(dir, "IMG_2.jpg"), 320, 240, Color.BLUE);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras GalleryActivity sends; with a path array the viewer pages through it. */
    static Intent viewerIntent(File file, File... pager) {
        // The position and size extras are fixed sample values, and the orientation copies the
        // app's current configuration.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class)
                .putExtra("path", file.getAbsolutePath())
                .putExtra("left", 10).putExtra("top", 20).putExtra("width", 96).putExtra("height", 96)
                .putExtra("orientation", RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation);
        // pathId is always 0, so callers list the opened file first, as the pager test does with
        // mFirst.
        if (pager.length > 0) {
            String[] paths = new String[pager.length];
            for (int i = 0; i < pager.length; i++) {
                paths[i] = pager[i].getAbsolutePath();
            }
            intent.putExtra("pathArray", paths).putExtra("pathId", 0);
        }
        return intent;
    }

    /** Opens the viewer and waits for the enter animation and the full image. */
    static ViewImageActivity open(ActivityController<ViewImageActivity> controller) {
        ViewImageActivity activity = controller.setup().get();
        waitFor(() -> {
            // Each poll moves the clock forward 100 ms, because plain idling never advances time
            // and the timed enter animation would not progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.mAttacher != null;
        });
        return activity;
    }

    static Uri sharedUri(Context context) {
        // ActivityChooserModel is a hidden framework class, so it is loaded and called by
        // reflection; the model is the one kept under the default share history file name.
        Object model = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                        ViewImageActivityTest.class.getClassLoader(), "android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent intent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // Sharing must use SEND_MULTIPLE with exactly one stream URI, and that URI is returned.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        return uris.get(0);
    }

    /**
     * Picks an app from the Share menu under the VM policy that a phone gives an app of the
     * manifest's target SDK, and returns the intent that the app was started with.
     */
    static Intent pickShareTarget(ViewImageActivity activity) {
        // A made-up exported activity, registered for SEND_MULTIPLE of image/jpeg, gives the share
        // list exactly one app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.share";
        app.activityInfo.name = "org.example.share.Send";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.exported = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg"), app);
        MenuItem share = optionsMenu(activity).findItem(R.id.item_image_share);
        // The provider fills a submenu, and a throwaway PopupMenu supplies one to fill.
        SubMenu apps = new PopupMenu(activity, share.getActionView()).getMenu().addSubMenu("apps");
        share.getActionProvider().onPrepareSubMenu(apps);
        // initVmDefaults is called by reflection with the app's ApplicationInfo; the finally block
        // always puts back the LAX policy, so later code is not held to it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ClassParameter.from(ApplicationInfo.class, activity.getApplicationInfo()));
        try {
            // Item 0 is the only registered app.
            assertTrue(apps.performIdentifierAction(apps.getItem(0).getItemId(), 0));
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are the same, and no meta keys are pressed. The event is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void doubleTap(View view) {
        // The two taps fall at the view's centre, each 50 ms long and 150 ms apart from start to
        // start, so they reach the view as a double tap.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, time, x, y);
        touch(view, MotionEvent.ACTION_UP, time + 50, x, y);
        touch(view, MotionEvent.ACTION_DOWN, time + 150, x, y);
        touch(view, MotionEvent.ACTION_UP, time + 200, x, y);
        idle();
    }

    @Test
    public void viewerAnimatesInZoomsSharesAndDeletes() {
        ActivityController<ViewImageActivity> controller = Robolectric.buildActivity(ViewImageActivity.class,
                viewerIntent(mFirst));
        ViewImageActivity activity = open(controller);
        ImageView image = activity.findViewById(R.id.imageView);

        // By the time open returns, the enter animation has ended, leaving the image at full alpha
        // and unscaled on an opaque background.
        assertEquals(1f, image.getAlpha(), 0);
        assertEquals(1f, image.getScaleX(), 0);
        assertEquals(255, ((ColorDrawable) activity.findViewById(R.id.topLevelLayout).getBackground()).getAlpha());

        // The first double tap zooms in, which switches the view to MATRIX scaling; the second
        // goes back to FIT_CENTER.
        doubleTap(image);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        doubleTap(image);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        Intent sent = pickShareTarget(activity);
        assertEquals(Uri.fromFile(mFirst), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_image_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the delete question leaves the file where it is.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(mFirst.exists());

        shadowOf(activity).clickMenuItem(R.id.item_image_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertFalse(mFirst.exists());
        // Confirming deletes the file, finishes the activity and sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pagerSwipesToTheNextPictureAndUpGoesToTheGallery() {
        ViewImageActivity activity = open(Robolectric.buildActivity(ViewImageActivity.class,
                viewerIntent(mFirst, mFirst, mSecond)));
        View pager = activity.findViewById(R.id.view_pager);
        optionsMenu(activity);

        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float width = pager.getWidth();
        // The swipe starts at 80% of the width and moves left 12% every 10 ms (68, 56, 44, 32 and
        // 20%). It lifts at 20% after 60 ms, a quick leftward drag of 60% of the width that pages
        // forward.
        touch(pager, MotionEvent.ACTION_DOWN, time, width * 0.8f, y);
        for (int i = 1; i <= 5; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, time + i * 10, width * (0.8f - 0.12f * i), y);
        }
        touch(pager, MotionEvent.ACTION_UP, time + 60, width * 0.2f, y);
        idle();

        // Paging moves both mPath and the share intent to the new picture.
        assertEquals(mSecond.getAbsolutePath(), activity.mPath);
        assertEquals(Uri.fromFile(mSecond), sharedUri(activity));

        // Up leads to the gallery; the host (Robolectric) does not carry out the navigation.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(GalleryActivity.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
