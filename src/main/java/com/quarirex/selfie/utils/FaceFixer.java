/*
 * Java entry point to the native "faceFixer" library, which is loaded once when the class is first
 * initialized. The three face wrappers copy four Haar cascade XML files into the app's assets path
 * and pass that folder, with the input and output image paths, to native code. The filter methods
 * call native code directly with only the two paths. Every method returns the native function's
 * string unchanged.
 */
package com.quarirex.selfie.utils;

import android.content.Context;

public class FaceFixer
{
    static
    {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and no method of this class can be used.
        System.loadLibrary("faceFixer");
    }

    public static String fixFaceWrapper(Context context, String inputImagePath, String outputImagePath)
    {
        String assetsFolder = StorageUtils.getAssetsPath(context);

        // The native call receives only the folder, so the cascade files must be copied there
        // before it runs; they are copied again on each call.
        StorageUtils.copyAssetsFile(context, "haarcascade_frontalface_alt.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_eye.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_mouth.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_nose.xml");

        return fixFace(assetsFolder, inputImagePath, outputImagePath);
    }

    public static String faceEffectIncrease(Context context, String inputImagePath, String outputImagePath)
    {
        String assetsFolder = StorageUtils.getAssetsPath(context);

        StorageUtils.copyAssetsFile(context, "haarcascade_frontalface_alt.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_eye.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_mouth.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_nose.xml");

        // Increase and decrease share one native function and differ only in the decrease flag,
        // false here and true below.
        return faceEffectFat(assetsFolder, inputImagePath, outputImagePath, false);
    }

    public static String faceEffectDecrease(Context context, String inputImagePath, String outputImagePath)
    {
        String assetsFolder = StorageUtils.getAssetsPath(context);

        StorageUtils.copyAssetsFile(context, "haarcascade_frontalface_alt.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_eye.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_mouth.xml");
        StorageUtils.copyAssetsFile(context, "haarcascade_mcs_nose.xml");

        return faceEffectFat(assetsFolder, inputImagePath, outputImagePath, true);
    }

    /**
     * These declarations must match the function signatures exported by the native library, or the
     * call fails at runtime.
     */
    private static native String fixFace(String assetsDir, String inputImagePath, String outputImagePath);

    private static native String faceEffectFat(String assetsDir, String inputImagePath, String outputImagePath, boolean decrease);

    public static native String filterVignetting(String inputImagePath, String outputImagePath);

    public static native String filterCircles(String inputImagePath, String outputImagePath);

    public static native String filterBlackAndWhite(String inputImagePath, String outputImagePath);

    public static native String filterSepia(String inputImagePath, String outputImagePath);
}
