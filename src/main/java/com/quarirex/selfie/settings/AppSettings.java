/*
 * Stores the app's user choices in the default SharedPreferences through typed getters and
 * setters, each with a fixed key and a default that getters return when nothing is stored. One
 * editor created in the constructor is reused, and every setter commits at once.
 */
package com.quarirex.selfie.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings
{
    private SharedPreferences mSettings = null;
    private SharedPreferences.Editor mSettingsEditor = null;

    public AppSettings(Context context)
    {
        // The preferences are obtained from the application context rather than from the caller's
        // context.
        mSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        mSettingsEditor = mSettings.edit();
        mSettingsEditor.apply();
    }

    private void saveSettings()
    {
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        mSettingsEditor.commit();
    }

    public boolean getIsFirstRun()
    {
        // True until setIsFirstRun stores a value.
        return mSettings.getBoolean("isFirstRun", true);
    }

    public void setIsFirstRun(boolean flag)
    {
        mSettingsEditor.putBoolean("isFirstRun", flag);
        saveSettings();
    }

    public boolean getUseBackFacingCamera()
    {
        return mSettings.getBoolean("useBackFacingCamera", false);
    }

    public void setUseBackFacingCamera(boolean flag)
    {
        mSettingsEditor.putBoolean("useBackFacingCamera", flag);
        saveSettings();
    }

    public int getNumberOfFaces()
    {
        return mSettings.getInt("numberOfFaces", 1);
    }

    public void setNumberOfFaces(int val)
    {
        mSettingsEditor.putInt("numberOfFaces", val);
        saveSettings();
    }

    public int getTimerDelay()
    {
        return mSettings.getInt("timerDelay", 3);
    }

    public void setTimerDelay(int val)
    {
        mSettingsEditor.putInt("timerDelay", val);
        saveSettings();
    }

    public int getNumberOfPictures()
    {
        return mSettings.getInt("numberOfPictures", 4);
    }

    public void setNumberOfPictures(int val)
    {
        mSettingsEditor.putInt("numberOfPictures", val);
        saveSettings();
    }

    public boolean isVoiceInstructions()
    {
        return mSettings.getBoolean("isVoiceInstructions", true);
    }

    public void setVoiceInstructions(boolean flag)
    {
        mSettingsEditor.putBoolean("isVoiceInstructions", flag);
        saveSettings();
    }

    public boolean isCenteringVoiceInstructions()
    {
        return mSettings.getBoolean("isCenteringVoiceInstructions", true);
    }

    public void setCenteringVoiceInstructions(boolean flag)
    {
        mSettingsEditor.putBoolean("isCenteringVoiceInstructions", flag);
        saveSettings();
    }

    public int getVoiceKeywordId()
    {
        return mSettings.getInt("voiceKeywordId", 1);
    }

    public void setVoiceKeywordId(int val)
    {
        mSettingsEditor.putInt("voiceKeywordId", val);
        saveSettings();
    }

    public int getSelectedTab()
    {
        // The setter stores any value unchecked, so out-of-range values are corrected on read; a
        // stored 5 or -1 reads back as 0.
        int tabIndex = mSettings.getInt("selectedTab", 0);

        // only tabs 0..2 exist
        if (tabIndex < 0 || tabIndex > 2)
        {
            tabIndex = 0;
        }

        return tabIndex;
    }

    public void setSelectedTab(int val)
    {
        mSettingsEditor.putInt("selectedTab", val);
        saveSettings();
    }

    public String getPreferedFlashMode(int cameraId)
    {
        // One key per camera, so camera 1 uses "preferedFlashMode1"; returns null when nothing has
        // been saved for that camera.
        return mSettings.getString("preferedFlashMode" + cameraId, null);
    }

    public void setPreferedFlashMode(int cameraId, String flashMode)
    {
        mSettingsEditor.putString("preferedFlashMode" + cameraId, flashMode);
        saveSettings();
    }
}
