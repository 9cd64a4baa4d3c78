/*
 * Hosts the main screen of a selfie camera app: three swipeable tabs edit capture settings, and
 * the gallery and camera buttons launch other screens after runtime permission checks. The
 * activity owns one SelfiSettings object that it loads from AppSettings on create and resume and
 * writes back on pause. Each tab fragment takes a reference to that same object and edits it
 * directly, so changes made in a tab reach the camera launch extras and the saved settings without
 * any copying. The selected tab position becomes mMode, which is passed to CameraActivity and
 * decides whether audio recording permission is needed. A button bar slides in on first layout and
 * on later resumes, and slides out on pause.
 */
package com.quarirex.selfie.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.selfie.settings.AppSettings;
import com.quarirex.selfish.R;

import java.util.HashMap;

public class MainActivity extends FragmentActivity implements
        ActionBar.TabListener {

    /**
     * Each request code maps to exactly one permission in requestPermission and is also the key
     * for the pending callback, so the three values must stay distinct.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUIDO = 12;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;


    /**
     * Supplies the three settings pages; its page count also decides how many action bar tabs are
     * created.
     */
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * Persistent store read by loadFromSettings and written by saveToSettings; it is created in
     * onCreate before either is first called.
     */
    AppSettings mAppSettings;

    /**
     * Live settings shared by reference with every attached settings fragment; loadFromSettings
     * overwrites its fields in place rather than replacing the object, so the fragments'
     * references stay valid.
     */
    SelfiSettings mSelfiSettings = new SelfiSettings();


    /**
     * Position of the selected tab (0 face, 1 timer, 2 voice, matching the adapter order); mode 2
     * makes startCameraActivity ask for audio permission first.
     */
    int mMode = 0;

    /**
     * Holds at most one pending callback per request code; a second request with the same code
     * before the result arrives replaces the first callback.
     */
    HashMap<Integer,PermissionResultsCallback> mPermissionCallbackMap = new HashMap<Integer,PermissionResultsCallback>();


    /**
     * Returns true only if the permission is already granted, in which case the callback is never
     * called and the caller must continue on its own. Otherwise it starts the system request,
     * returns false, and the callback is called later from onRequestPermissionsResult.
     */
    boolean requestPermission(int requestCode, PermissionResultsCallback callback)
    {
        boolean permissionGranted = false;
        String permission = null;

        // Only the three request code constants are mapped to a permission name; callers pass one
        // of them.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                permission = Manifest.permission.CAMERA;
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUIDO:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }

        // For example, on first use of the gallery the storage check fails, so the callback is
        // stored under code 10 and false is returned.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Remember the callback until the permission result arrives
            mPermissionCallbackMap.put(requestCode, callback);
            ActivityCompat.requestPermissions(this,
                                              new String[]{permission},
                                              requestCode);
            permissionGranted = false;
        }
        else
        {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * Routes a result to the callback stored by requestPermission and then drops it, so each
     * stored callback runs once, either onGranted or onDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(mPermissionCallbackMap.containsKey(requestCode))
        {
            // Each request asks for a single permission, so only the first grant result is
            // checked; an empty result array is treated as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted.
                mPermissionCallbackMap.get(requestCode).onGranted();
            } else {
                mPermissionCallbackMap.get(requestCode).onDenied();
            }
            // Removing the entry means a late or repeated result for the same code finds no
            // callback and is ignored.
            mPermissionCallbackMap.remove(requestCode);
        }
    }

    /**
     * Set by each fragment in onActivityCreated and cleared in onDetach, so each one is null
     * whenever that page is not attached; onTabSelected checks for null before use.
     */
    public FaceSettingsFragment mFaceSettingsFragment;
    public SelfTimerSettingsFragment mSelfTimerSettingsFragment;
    public VoiceCommandSettingsFragment mVoiceCommandSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        // The tab navigation set up here is what drives mMode through onTabSelected.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(R.layout.actionbar_main_view);
        actionBar.setDisplayShowCustomEnabled(true);


        final FrameLayout frameLayoutButtonsContainer = (FrameLayout) findViewById(R.id.FrameLayoutButtonsContainer);

        ViewTreeObserver vtoButtonsContainer = frameLayoutButtonsContainer.getViewTreeObserver();
        // The container's height is only known after layout, so the slide-in animation waits for
        // the first global layout pass.
        vtoButtonsContainer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // The listener removes itself at once so the animation runs only on the first
                // layout; the two branches use the method name available on each API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation,deprecation
                    frameLayoutButtonsContainer.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                }
                else {
                    //noinspection deprecation,deprecation
                    frameLayoutButtonsContainer.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }

                // Starts the container one full height below its resting place and moves it to
                // zero, so it slides up into view over 750 ms.
                ObjectAnimator translate =  ObjectAnimator.ofFloat(frameLayoutButtonsContainer, "translationY",  frameLayoutButtonsContainer.getHeight(), 0);
                translate.setInterpolator(new AccelerateDecelerateInterpolator());
                translate.setDuration(750);
                translate.start();
            }
        });


        // Must exist before the first-run check and before loadFromSettings at the end of
        // onCreate.
        mAppSettings = new AppSettings(this);


        // The flag is cleared before the welcome screen is started, so the welcome screen is shown
        // on only one launch.
        if(mAppSettings.getIsFirstRun())
        {
            mAppSettings.setIsFirstRun(false);
            Intent intent = new Intent(this,
                    WelcomeActivity.class);
            startActivity(intent);
        }




        ImageButton btnGallery = ((ImageButton) findViewById(R.id.ButtonGallery));
        btnGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If storage is already granted the gallery opens straight away in the branch
                // below; otherwise it opens from onGranted once the user allows it.
                if (requestPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionResultsCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(MainActivity.this,
                                                   GalleryActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(MainActivity.this, "You need Storage permission to view files", Toast.LENGTH_LONG).show();;
                    }
                }))
                {
                    Intent intent = new Intent(MainActivity.this,
                            GalleryActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Camera launch needs storage, then camera, and in voice mode also audio; each step runs
        // either at once when already granted or from the previous step's onGranted callback.
        ImageButton btnStartCamera = ((ImageButton) findViewById(R.id.buttonStartCamera));
        btnStartCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Trace for a fresh install: storage returns false, the user grants it, onGranted
                // asks for camera which also returns false, and the camera onGranted finally calls
                // startCameraActivity.
                if (requestPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionResultsCallback() {
                    @Override
                    public void onGranted() {
                        if (requestPermission(MY_PERMISSIONS_REQUEST_CAMERA,
                                              new PermissionResultsCallback() {
                                                  @Override
                                                  public void onGranted() {
                                                      startCameraActivity();
                                                  }

                                                  @Override
                                                  public void onDenied() {
                                                      Toast.makeText(MainActivity.this,
                                                                     "You need Camera permission to take pictures",
                                                                     Toast.LENGTH_LONG).show();
                                                  }
                                              })) {
                            startCameraActivity();
                        }
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(MainActivity.this, "You need Storage permission to view files", Toast.LENGTH_LONG).show();;
                    }
                }))
                {
                    // Storage was already granted, so the camera check follows directly, with the
                    // same two outcomes as in the callback path above.
                    if (requestPermission(MY_PERMISSIONS_REQUEST_CAMERA,
                                          new PermissionResultsCallback() {
                                              @Override
                                              public void onGranted() {
                                                  startCameraActivity();
                                              }

                                              @Override
                                              public void onDenied() {
                                                  Toast.makeText(MainActivity.this,
                                                                 "You need Camera permission to take pictures",
                                                                 Toast.LENGTH_LONG).show();
                                              }
                                          })) {
                        startCameraActivity();
                    }
                }
            }
        });


        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
                getSupportFragmentManager());

        // Set up the ViewPager, attaching the adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Tabs and pages are kept in step in both directions: swiping selects the tab here, and
        // selecting a tab moves the pager in onTabSelected.
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // When swiping between different app sections, select
                        // the
                        // corresponding tab. We can also use
                        // ActionBar.Tab#select()
                        // to do this if we have a reference to the Tab.
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(actionBar.newTab()
                    .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Restores the tab saved under "tab" in onSaveInstanceState; selecting it runs
        // onTabSelected, which also sets mMode.
        if (savedInstanceState != null) {
            actionBar
                    .setSelectedNavigationItem(savedInstanceState.getInt("tab",
                            0));
        }

        // Runs after the saved-state tab, so the tab stored in AppSettings is applied last and
        // replaces it.
        loadFromSettings();
    }

    /**
     * Only voice mode (tab 2) needs audio, so other modes launch at once; in voice mode the launch
     * waits for the audio grant when it is not yet held.
     */
    private void startCameraActivity() {
        if(mMode == 2) {
            if (requestPermission(MY_PERMISSIONS_REQUEST_RECORD_AUIDO,
                                  new PermissionResultsCallback() {
                                      @Override
                                      public void onGranted() {
                                          startCameraActivityInternal();
                                      }

                                      @Override
                                      public void onDenied() {
                                          Toast.makeText(MainActivity.this,
                                                         "You need record audio permission to take pictures",
                                                         Toast.LENGTH_LONG).show();
                                      }
                                  })) {
                startCameraActivityInternal();
            }
        }
        else
        {
            startCameraActivityInternal();
        }
    }

    /**
     * Passes the current shared settings and mode as extras whose keys are the field names; the
     * receiving activity must read the same keys.
     */
    private void startCameraActivityInternal() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("mUseBackFacingCamera", mSelfiSettings.mUseBackFacingCamera);
        intent.putExtra("mNumberOfFaces", mSelfiSettings.mNumberOfFaces);
        intent.putExtra("mNumberOfPictures", mSelfiSettings.mNumberOfPictures);
        intent.putExtra("mTimerDelay", mSelfiSettings.mTimerDelay);
        intent.putExtra("mMode", mMode);
        intent.putExtra("mIsVoiceInstructions", mSelfiSettings.mIsVoiceInstructions);
        intent.putExtra("mIsCenteringVoiceInstructions", mSelfiSettings.mIsCenteringVoiceInstructions);
        intent.putExtra("mVoiceKeywordId", mSelfiSettings.mVoiceKeywordId);

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    /**
     * Returns false for items other than help so they get default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.item_help:
                Intent intent = new Intent(this,
                                           HelpActivity.class);
                startActivity(intent);
                return true;

            default:
                return false;
        }
    }

    /**
     * The "tab" key must match the one read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current tab selection
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

    /**
     * Stays true until the first onPause, so the first onResume skips the slide-in that the
     * global-layout listener already performs.
     */
    boolean mFirstRun = true;

    @Override
    protected void onResume()
    {
        // Refreshes the shared settings from AppSettings before the fragments resume and read them
        // again.
        loadFromSettings();

        super.onResume();

        // On later resumes the view is already laid out, so its height is valid and the bar can
        // slide up from below at once, reversing the slide-out done in onPause.
        if(!mFirstRun) {
            final FrameLayout frameLayoutButtonsContainer = (FrameLayout) findViewById(R.id.FrameLayoutButtonsContainer);

            ObjectAnimator translate = ObjectAnimator.ofFloat(frameLayoutButtonsContainer, "translationY", frameLayoutButtonsContainer.getHeight(), 0);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());
            translate.setDuration(650);
            translate.start();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From here on, onResume runs its own slide-in animation.
        mFirstRun = false;

        // Persists whatever the fragments changed in the shared settings object while the screen
        // was active.
        saveToSettings();

        final FrameLayout frameLayoutButtonsContainer = (FrameLayout) findViewById(R.id.FrameLayoutButtonsContainer);

        // Mirrors the resume animation: moves the bar down by its own height, out of view, over
        // 150 ms.
        ObjectAnimator translate =  ObjectAnimator.ofFloat(frameLayoutButtonsContainer, "translationY",  0, frameLayoutButtonsContainer.getHeight());
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        translate.setDuration(150);
        translate.start();
    }


    /**
     * Copies every stored value into the fields of the existing shared object, so fragments that
     * hold a reference see the new values.
     */
    protected void loadFromSettings()
    {
        mSelfiSettings.mUseBackFacingCamera = mAppSettings.getUseBackFacingCamera();
        mSelfiSettings.mNumberOfFaces = mAppSettings.getNumberOfFaces();
        mSelfiSettings.mNumberOfPictures = mAppSettings.getNumberOfPictures();
        mSelfiSettings.mTimerDelay = mAppSettings.getTimerDelay();
        mSelfiSettings.mIsVoiceInstructions = mAppSettings.isVoiceInstructions();
        mSelfiSettings.mIsCenteringVoiceInstructions = mAppSettings.isCenteringVoiceInstructions();
        mSelfiSettings.mVoiceKeywordId = mAppSettings.getVoiceKeywordId();

        // Selecting the stored tab triggers onTabSelected, which sets mMode, moves the pager and
        // refreshes every attached fragment's views.
        getActionBar().setSelectedNavigationItem(mAppSettings.getSelectedTab());
    }

    /**
     * Writes back every setting that loadFromSettings reads, including the selected tab index.
     */
    protected void saveToSettings()
    {
        mAppSettings.setUseBackFacingCamera(mSelfiSettings.mUseBackFacingCamera);
        mAppSettings.setNumberOfFaces(mSelfiSettings.mNumberOfFaces);
        mAppSettings.setTimerDelay(mSelfiSettings.mTimerDelay);
        mAppSettings.setNumberOfPictures(mSelfiSettings.mNumberOfPictures);
        mAppSettings.setVoiceInstructions(mSelfiSettings.mIsVoiceInstructions);
        mAppSettings.setCenteringVoiceInstructions(mSelfiSettings.mIsCenteringVoiceInstructions);
        mAppSettings.setVoiceKeywordId(mSelfiSettings.mVoiceKeywordId);
        mAppSettings.setSelectedTab(getActionBar().getSelectedNavigationIndex());
    }


    /**
     * Called both for user taps and for programmatic selection from onCreate and loadFromSettings.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tab position directly becomes the mode passed to the camera screen.
        mMode = tab.getPosition();

        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());

        // Each attached fragment rereads the shared settings, so a value changed on one page shows
        // on the other pages too; pages not yet attached are skipped.
        if(mFaceSettingsFragment != null) {
            mFaceSettingsFragment.updateViewsFromSettings();
        }
        else {
            new Exception("Got Null");
        }

        if(mSelfTimerSettingsFragment != null) {
            mSelfTimerSettingsFragment.updateViewsFromSettings();
        }
        else {
            new Exception("Got Null");
        }

        if(mVoiceCommandSettingsFragment != null) {
            mVoiceCommandSettingsFragment.updateViewsFromSettings();
        }
        else {
            new Exception("Got Null");
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Keeps mMode in step even when the already selected tab is chosen again, without refreshing
     * the pages.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mMode = tab.getPosition();
    }

    /**
     * The positions here define the meaning of mMode: 0 face, 1 timer, 2 voice.
     */
    class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment for positions 0 to 2; other positions fall outside getCount and
         * give null.
         */
        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new FaceSettingsFragment();
                case 1:
                    return new SelfTimerSettingsFragment();
                case 2:
                    return new VoiceCommandSettingsFragment();
                default:
                    return null;
            }
        }

        /**
         * Tabs are built in a loop up to this count, so getItem and getPageTitle need a case for
         * every position below it.
         */
        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Gives the tab labels for positions 0 to 2, using the same order as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_face);
                case 1:
                    return getString(R.string.tab_timer);
                case 2:
                    return getString(R.string.tab_voice);
                default:
                    break;
            }

            return "Not implemented";
        }
    }


    /**
     * Plain value holder for every capture option; its defaults of one face, one picture, timer of
     * 1, rear camera, voice off and keyword 0 apply until loadFromSettings overwrites them.
     */
    static class SelfiSettings {
        int mNumberOfFaces = 1;
        int mNumberOfPictures = 1;
        int mTimerDelay = 1;
        boolean mUseBackFacingCamera = true;
        boolean mIsVoiceInstructions = false;
        boolean mIsCenteringVoiceInstructions = false;
        protected int mVoiceKeywordId = 0;
    }

    /**
     * Shared base for the three pages: it binds the common picture count, camera choice and voice
     * instruction controls, attaches to the activity's shared settings, and lets subclasses add
     * page-specific controls by overriding updateViewsFromSettings.
     */
    public static abstract class BaseSettingsFragment extends Fragment {

        /**
         * A private placeholder until onActivityCreated swaps in the activity's shared object;
         * onDetach swaps a fresh one back in so a detached page no longer edits the activity's
         * settings.
         */
        protected SelfiSettings mFragmentSelfiSettings = new SelfiSettings();
        private TextView mTvCameraFront;
        private TextView mTvCameraRear;
        private Switch mSwitchCamera;
        private SeekBar mSbPictures;
        private TextView mTvPictures;
        protected CheckBox mCheckBoxVoiceInstructions;


        /**
         * Gates the camera switch listener so that setChecked calls made while filling the views
         * are not treated as user edits; updateViewsFromSettings clears it and re-arms it later.
         */
        boolean mUpdatedFromUser = false;


        /**
         * Subclasses call this from onCreateView after inflating, and their layouts must contain
         * all six views, since every listener below is attached without null checks.
         */
        void loadDefaultViews(View rootView) {
            mSbPictures = (SeekBar) rootView.findViewById(R.id.seekBarPictures);
            mTvPictures = (TextView) rootView.findViewById(R.id.textViewPictures);
            mTvCameraFront = (TextView) rootView.findViewById(R.id.textViewCameraFront);
            mTvCameraRear = (TextView) rootView.findViewById(R.id.textViewCameraRear);
            mSwitchCamera = (Switch) rootView.findViewById(R.id.switchCamera);
            mCheckBoxVoiceInstructions = (CheckBox) rootView.findViewById(R.id.voiceInstructions);

            mCheckBoxVoiceInstructions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed is true only for a real touch, so the setChecked call in
                    // updateViewsFromSettings does not feed back into the settings.
                    if(buttonView.isPressed()) {
                        mFragmentSelfiSettings.mIsVoiceInstructions = isChecked;
                        // Refreshes through the overridden method, so on the face page the
                        // centering checkbox is re-enabled or disabled at once.
                        updateViewsFromSettings();
                    }
                }
            });

            // Tapping either label selects that camera directly, as an alternative to the switch;
            // the switch is then synced by updateViewsFromSettings.
            mTvCameraFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentSelfiSettings.mUseBackFacingCamera = false;
                    updateViewsFromSettings();
                }
            });
            mTvCameraRear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentSelfiSettings.mUseBackFacingCamera = true;
                    updateViewsFromSettings();
                }
            });

            mSwitchCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignored while the views are being filled in; checked means rear camera,
                    // matching how updateViewsFromSettings sets the switch.
                    if (mUpdatedFromUser) {
                        mFragmentSelfiSettings.mUseBackFacingCamera = isChecked;
                        updateCameraSelectionText();
                    }
                }
            });


            mSbPictures.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser) {
                        // The seek bar is zero-based while the count starts at one: progress 0
                        // stores 1 picture, progress 4 stores 5.
                        mFragmentSelfiSettings.mNumberOfPictures = progress + 1;
                        updateTextViewWithNumber(mTvPictures, R.string.number_of_pictures_d,
                                                 mFragmentSelfiSettings.mNumberOfPictures);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });
        }

        /**
         * Runs after onCreateView, so the views exist when they are filled from the shared
         * settings here.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            MainActivity mainActivity = (MainActivity) getActivity();
            // Registers this page with the activity so onTabSelected can refresh it.
            addFragmentToActivity(mainActivity);

            mFragmentSelfiSettings = mainActivity.mSelfiSettings;

            updateCameraSelectionText();

            updateViewsFromSettings();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Takes the shared object again on each resume, in case onDetach had replaced it with
            // a fresh one.
            mFragmentSelfiSettings = ((MainActivity) getActivity()).mSelfiSettings;

            updateCameraSelectionText();

            updateViewsFromSettings();
        }

        @Override
        public void onPause() {
            // Stops the switch listener from writing settings while paused, until the next
            // updateViewsFromSettings re-arms it.
            mUpdatedFromUser = false;
            super.onPause();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Detaches this page from the shared settings before unregistering it from the
            // activity.
            mFragmentSelfiSettings = new SelfiSettings();
            removeFragmentFromActivity((MainActivity) getActivity());
        }

        abstract void addFragmentToActivity(MainActivity mainActivity);
        abstract void removeFragmentFromActivity(MainActivity mainActivity);

        /**
         * Formats the given string resource with the number and shows it in the view.
         */
        protected void updateTextViewWithNumber(TextView view, int stringId, int value) {
            view.setText(String.format(getResources().getString(stringId),
                    value));
        }

        /**
         * Subclasses override this and call it first, then fill their own controls from the same
         * shared settings.
         */
        protected void updateViewsFromSettings() {
            // Temporally ignore the check change events so that to just initialize UI
            mUpdatedFromUser = false;

            // The progress is set through a post, so it applies after pending UI work; the seek
            // bar listener ignores it because fromUser is false.
            mSbPictures.post(new Runnable() {
                @Override
                public void run() {
                    mSbPictures.setProgress(mFragmentSelfiSettings.mNumberOfPictures - 1);
                }
            });

            // This setChecked fires the switch listener immediately, while mUpdatedFromUser is
            // still false, so the settings are not rewritten.
            mSwitchCamera.setChecked(mFragmentSelfiSettings.mUseBackFacingCamera);

            updateTextViewWithNumber(mTvPictures, R.string.number_of_pictures_d, mFragmentSelfiSettings.mNumberOfPictures);

            updateCameraSelectionText();

            mCheckBoxVoiceInstructions.setChecked(mFragmentSelfiSettings.mIsVoiceInstructions);

            // Posted after the seek bar update, so the flag turns true only after the queued
            // initialisation has run, and only later switch changes count as user input.
            mSwitchCamera.post(new Runnable() {
                @Override
                public void run() {
                    // Mark as ready to receive the check change events so that to just initialize UI
                    mUpdatedFromUser = true;
                }
            });
        }

        /**
         * With exactly one camera it forces the front camera and disables all camera controls; in
         * every case it then shows the chosen camera's label in the selected style.
         */
        protected void updateCameraSelectionText() {

            if(Camera.getNumberOfCameras() == 1) {
                mFragmentSelfiSettings.mUseBackFacingCamera = false;
                mTvCameraFront.setEnabled(false);
                mTvCameraRear.setEnabled(false);
                mSwitchCamera.setEnabled(false);
            }

            // For example, with two cameras and the rear camera chosen, the rear label gets the
            // selected style and the front label the normal one.
            if(mFragmentSelfiSettings.mUseBackFacingCamera)
            {
                mTvCameraFront.setTextAppearance(getActivity(), R.style.Selfish_CameraText);
                mTvCameraRear.setTextAppearance(getActivity(), R.style.Selfish_CameraTextSelected);
            }
            else
            {
                mTvCameraFront.setTextAppearance(getActivity(), R.style.Selfish_CameraTextSelected);
                mTvCameraRear.setTextAppearance(getActivity(), R.style.Selfish_CameraText);
            }

        }
    }

    /**
     * Face page: adds the number of faces (1 to 3) and the centering voice option to the common
     * controls.
     */
    public static class FaceSettingsFragment extends BaseSettingsFragment {

        RadioGroup mRadioGroupFaces;
        RadioButton mRadioFace1;
        RadioButton mRadioFace2;
        RadioButton mRadioFace3;
        CheckBox mCheckBoxCenteringVoiceInstructions;
        TextView mTvFaces;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View rootView = inflater.inflate(
                    R.layout.fragment_settings_face, container, false);

            // Binds the common controls and their listeners before the face-specific ones.
            super.loadDefaultViews(rootView);

            mRadioGroupFaces = (RadioGroup) rootView.findViewById(R.id.radioGroupFaces);
            mRadioFace1 = (RadioButton)rootView.findViewById(R.id.radioFace1);
            mRadioFace2= (RadioButton)rootView.findViewById(R.id.radioFace2);
            mRadioFace3 = (RadioButton)rootView.findViewById(R.id.radioFace3);
            mTvFaces = (TextView) rootView.findViewById(R.id.textViewFaces);

            mCheckBoxCenteringVoiceInstructions = (CheckBox) rootView.findViewById(R.id.centeringvoiceInstructions);

            // The three radio listeners differ only in the count they store; each acts only on a
            // pressed button becoming checked, so the programmatic check in
            // updateViewsFromSettings is ignored.
            mRadioFace1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked && buttonView.isPressed()) {
                        mFragmentSelfiSettings.mNumberOfFaces = 1;
                        // Centering is only offered with voice instructions on and exactly one
                        // face; for example, voice on with 2 faces disables it.
                        mCheckBoxCenteringVoiceInstructions.setEnabled(mFragmentSelfiSettings.mIsVoiceInstructions && mFragmentSelfiSettings.mNumberOfFaces == 1);
                        updateTextViewWithNumber(mTvFaces, R.string.number_of_faces_d, mFragmentSelfiSettings.mNumberOfFaces);
                    }
                }
            });

            mRadioFace2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked && buttonView.isPressed()) {
                        mFragmentSelfiSettings.mNumberOfFaces = 2;
                        mCheckBoxCenteringVoiceInstructions.setEnabled(mFragmentSelfiSettings.mIsVoiceInstructions && mFragmentSelfiSettings.mNumberOfFaces == 1);
                        updateTextViewWithNumber(mTvFaces, R.string.number_of_faces_d, mFragmentSelfiSettings.mNumberOfFaces);
                    }
                }
            });

            mRadioFace3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked && buttonView.isPressed()) {
                        mFragmentSelfiSettings.mNumberOfFaces = 3;
                        mCheckBoxCenteringVoiceInstructions.setEnabled(mFragmentSelfiSettings.mIsVoiceInstructions && mFragmentSelfiSettings.mNumberOfFaces == 1);
                        updateTextViewWithNumber(mTvFaces, R.string.number_of_faces_d, mFragmentSelfiSettings.mNumberOfFaces);
                    }
                }
            });

            // Stores the checkbox state only for real touches, so setChecked during refresh does
            // not write it back.
            mCheckBoxCenteringVoiceInstructions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(buttonView.isPressed()) {
                        mFragmentSelfiSettings.mIsCenteringVoiceInstructions = isChecked;
                    }
                }
            });

            return rootView;
        }

        /**
         * Runs the base refresh first and then fills the face-specific controls from the same
         * shared settings.
         */
        @Override
        protected void updateViewsFromSettings() {
            super.updateViewsFromSettings();

            // Clearing first ensures the check call below always changes the selection, so the
            // group never keeps a stale choice.
            mRadioGroupFaces.clearCheck();
            switch(mFragmentSelfiSettings.mNumberOfFaces)
            {
                case 1:
                    mRadioGroupFaces.check(mRadioFace1.getId());
                    break;
                case 2:
                    mRadioGroupFaces.check(mRadioFace2.getId());
                    break;
                case 3:
                    mRadioGroupFaces.check(mRadioFace3.getId());
                    break;
                // A stored count outside 1 to 3 shows the first button but leaves the stored value
                // as it is.
                default:
                    mRadioGroupFaces.check(mRadioFace1.getId());
            }


            // Recomputed here because the voice instruction checkbox on this page calls this
            // refresh whenever it changes.
            mCheckBoxCenteringVoiceInstructions.setEnabled(mFragmentSelfiSettings.mIsVoiceInstructions && mFragmentSelfiSettings.mNumberOfFaces == 1);

            updateTextViewWithNumber(mTvFaces, R.string.number_of_faces_d, mFragmentSelfiSettings.mNumberOfFaces);
            mCheckBoxCenteringVoiceInstructions.setChecked(mFragmentSelfiSettings.mIsCenteringVoiceInstructions);
        }



        /**
         * Lets the activity reach this page through mFaceSettingsFragment while it is attached.
         */
        @Override
        void addFragmentToActivity(MainActivity mainActivity) {
            mainActivity.mFaceSettingsFragment = this;
        }

        @Override
        void removeFragmentFromActivity(MainActivity mainActivity) {
            mainActivity.mFaceSettingsFragment = null;
        }
    }


    /**
     * Timer page: adds the self-timer delay slider and label to the common controls.
     */
    public static class SelfTimerSettingsFragment extends BaseSettingsFragment {

        SeekBar mSbTimerDelay;
        TextView mTvTimerDelay;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View rootView = inflater.inflate(
                    R.layout.fragment_settings_timer, container, false);

            super.loadDefaultViews(rootView);

            mSbTimerDelay = (SeekBar) rootView.findViewById(R.id.seekBarTime);
            mTvTimerDelay = (TextView) rootView.findViewById(R.id.textViewTime);

            // Only user drags change the stored delay; programmatic progress changes are filtered
            // by fromUser.
            mSbTimerDelay
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            if (fromUser) {
                                // The same zero-based offset as the pictures slider: progress 0
                                // stores a delay of 1, progress 9 stores 10.
                                mFragmentSelfiSettings.mTimerDelay = progress + 1;
                                updateTextViewWithNumber(mTvTimerDelay, R.string.number_of_time_d,
                                                         mFragmentSelfiSettings.mTimerDelay);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Do nothing
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            // Do nothing
                        }
                    });

            return rootView;
        }

        /**
         * Runs the base refresh first, then shows the stored delay on the slider and label.
         */
        @Override
        protected void updateViewsFromSettings() {
            super.updateViewsFromSettings();

            // Reverses the offset from the listener: a delay of 3 becomes progress 2.
            mSbTimerDelay.setProgress(mFragmentSelfiSettings.mTimerDelay - 1);
            updateTextViewWithNumber(mTvTimerDelay, R.string.number_of_time_d, mFragmentSelfiSettings.mTimerDelay);
        }

        /**
         * Lets the activity reach this page through mSelfTimerSettingsFragment while it is
         * attached.
         */
        @Override
        void addFragmentToActivity(MainActivity mainActivity) {
            mainActivity.mSelfTimerSettingsFragment = this;
        }

        @Override
        void removeFragmentFromActivity(MainActivity mainActivity) {
            mainActivity.mSelfTimerSettingsFragment = null;
        }
    }

    /**
     * Voice page: adds a spinner whose selected position is stored as the voice keyword id.
     */
    public static class VoiceCommandSettingsFragment extends BaseSettingsFragment {

        Spinner mSpinner;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View rootView = inflater.inflate(
                    R.layout.fragment_settings_voice, container, false);

            super.loadDefaultViews(rootView);

            mSpinner = (Spinner) rootView.findViewById(R.id.spinnerVoiceWord);

            // The keyword id is simply the spinner position, so the order of spinner entries
            // defines the stored ids.
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    mFragmentSelfiSettings.mVoiceKeywordId = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            return rootView;
        }

        /**
         * Runs the base refresh first, then selects the spinner entry at the stored position.
         */
        @Override
        protected void updateViewsFromSettings() {
            super.updateViewsFromSettings();

            mSpinner.setSelection(mFragmentSelfiSettings.mVoiceKeywordId);
        }

        /**
         * Lets the activity reach this page through mVoiceCommandSettingsFragment while it is
         * attached.
         */
        @Override
        void addFragmentToActivity(MainActivity mainActivity) {
            mainActivity.mVoiceCommandSettingsFragment = this;
        }

        @Override
        void removeFragmentFromActivity(MainActivity mainActivity) {
            mainActivity.mVoiceCommandSettingsFragment = null;
        }
    }

    /**
     * Callback for a pending permission request; exactly one of its methods runs per stored
     * request, and neither runs when the permission was already granted.
     */
    interface PermissionResultsCallback
    {
        void onGranted();

        void onDenied();
    }
}
