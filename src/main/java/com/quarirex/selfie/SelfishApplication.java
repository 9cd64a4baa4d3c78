/*
 * Configures the image loader singleton with its default settings once, when the process starts
 * and before any activity exists.
 */
package com.quarirex.selfie;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Configures the image loader once per process, before any screen asks ImageLoader.getInstance().
 */
public class SelfishApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The default configuration is built from this Application as its context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
