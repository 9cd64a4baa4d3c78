/*
 * Stand-in for pocketsphinx-android, which no registry here serves: only the members that the app
 * calls. The decoding is done by Debian's libpocketsphinx through stubs/jni.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's asset folder "models" to storage, where the native decoder can read it.
 */
public class Assets
{
    private static final String MODELS = "models";

    private final AssetManager mAssetManager;
    private final File mExternalDir;

    public Assets(Context context) throws IOException
    {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null)
        {
            throw new IOException("no external files folder");
        }
        mAssetManager = context.getAssets();
        mExternalDir = new File(appDir, "sync");
    }

    /**
     * Returns the folder that holds the copied assets. A file already there with the asset's size
     * is kept.
     */
    public File syncAssets() throws IOException
    {
        copy(MODELS);
        return mExternalDir;
    }

    private void copy(String path) throws IOException
    {
        String[] children = mAssetManager.list(path);
        if (children != null && children.length > 0)
        {
            for (String child : children)
            {
                copy(path + "/" + child);
            }
            return;
        }

        File target = new File(mExternalDir, path);
        InputStream in = mAssetManager.open(path);
        if (target.length() == in.available())
        {
            in.close();
            return;
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
        {
            in.close();
            throw new IOException("cannot create " + parent);
        }
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }
}
