/*
 * Stand-in for pocketsphinx-android, which no registry here serves: only the members that the app
 * calls. The decoding is done by Debian's libpocketsphinx through stubs/jni.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the decoder's command-line options.
 */
public class SpeechRecognizerSetup
{
    private final List<String> mArgs = new ArrayList<String>();

    public static SpeechRecognizerSetup defaultSetup()
    {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model)
    {
        return setString("-hmm", model.getPath());
    }

    public SpeechRecognizerSetup setDictionary(File dictionary)
    {
        return setString("-dict", dictionary.getPath());
    }

    public SpeechRecognizerSetup setRawLogDir(File dir)
    {
        return setString("-rawlogdir", dir.getPath());
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold)
    {
        return setString("-kws_threshold", String.valueOf(threshold));
    }

    public SpeechRecognizer getRecognizer() throws IOException
    {
        return new SpeechRecognizer(mArgs.toArray(new String[0]));
    }

    private SpeechRecognizerSetup setString(String key, String value)
    {
        mArgs.add(key);
        mArgs.add(value);
        return this;
    }
}
