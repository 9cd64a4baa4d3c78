/*
 * Derives the app's folder paths, names new picture files by their creation time, lists and copies
 * files, and tells the media scanner of new ones. The temp folder is nested inside the public
 * selfie folder. Listing the selfie folder with getJpgFilesFromDir still skips it, because only
 * plain files are kept. copyAssetsFile unpacks one bundled asset at a time into the internal
 * folder that getAssetsPath creates.
 */
package com.quarirex.selfie.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Folders and files of the app. Kept selfies live in Pictures/Selfish; pictures just taken wait in
 * its temp folder until the result screen keeps or deletes them.
 */
public class StorageUtils
{
    private static final String SELFIE_FOLDER = "Selfish";
    private static final String TEMP_FOLDER = "temp";

    /**
     * The folder that the native face code reads its cascade files from.
     */
    public static String getAssetsPath(Context context)
    {
        // Lives in the internal files folder, so no storage permission is needed; mkdirs makes
        // repeated calls harmless.
        File dir = new File(context.getFilesDir(), "assets");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Copies one file of the app's assets into getAssetsPath. An asset the app does not ship is
     * skipped.
     */
    public static void copyAssetsFile(Context context, String fileName)
    {
        // Both streams close whatever happens. A missing asset makes open throw before the output
        // file is even created, so nothing is written.
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(new File(getAssetsPath(context), fileName)))
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            // Failures are printed and swallowed; the caller gets no sign of them.
            e.printStackTrace();
        }
    }

    /**
     * The .jpg files directly in the folder, sorted by name, which the time stamps in the names
     * make the order they were taken in. A missing folder gives an empty list.
     */
    public static List<File> getJpgFilesFromDir(String dirPath)
    {
        List<File> result = new ArrayList<File>();
        // listFiles returns null when the path is not a folder or can't be read; the check below
        // turns that into an empty list.
        File[] files = new File(dirPath).listFiles();

        if (files != null)
        {
            // Files compare by their path strings; since all share one folder, this is the order
            // of their names.
            Arrays.sort(files);
            for (File file : files)
            {
                // Locale.US keeps the lower-casing fixed, so .JPG counts too; folders such as temp
                // are left out by isFile.
                if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".jpg"))
                {
                    result.add(file);
                }
            }
        }
        return result;
    }

    public static String getSelfieImagesDirectory()
    {
        // This is the public Pictures folder on shared storage. The path is not created here,
        // unlike the temp one.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                SELFIE_FOLDER);
        return dir.getAbsolutePath();
    }

    /**
     * Created on demand, together with the selfie folder that holds it.
     */
    public static String getTempSelfieImagesDirectory()
    {
        File dir = new File(getSelfieImagesDirectory(), TEMP_FOLDER);
        // mkdirs also creates the parent selfie folder when it does not yet exist.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File createTempSelfieImageFile()
    {
        // A millisecond stamp keeps two quick shots apart, and its fixed width keeps name order
        // equal to time order.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(getTempSelfieImagesDirectory(), "IMG_" + timeStamp + ".jpg");
    }

    /**
     * A scratch file for the photo effects, in the app's cache folder.
     */
    public static File createTempImageFile(Context context) throws IOException
    {
        // createTempFile adds a generated part to the name, so each call gives a new file, which
        // already exists and is empty on return.
        return File.createTempFile("edit_", ".jpg", context.getCacheDir());
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException
    {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try
        {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole source in one transfer from position 0; FileOutputStream has
            // already emptied dest on opening.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
        finally
        {
            // Each channel is closed on its own, so a failure to open dest still closes the
            // source.
            if (inputChannel != null)
            {
                inputChannel.close();
            }
            if (outputChannel != null)
            {
                outputChannel.close();
            }
        }
    }

    /**
     * Lets the media store, and so the device's gallery apps, know of the file.
     */
    public static void scanFileToGallery(Context context, File file)
    {
        // With no MIME types and no callback, the scanner infers the type from the file and the
        // call returns before the scan ends.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
    }
}
