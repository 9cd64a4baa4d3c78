package com.quarirex.selfie.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenHasThreeTabsTiedToPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, activity.mViewPager.getCurrentItem());
    }
}
