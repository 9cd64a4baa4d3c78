/*
 * Stand-in for pocketsphinx-android, which no registry here serves: only the members that the app
 * calls. The decoding is done by Debian's libpocketsphinx through stubs/jni.
 */
package edu.cmu.pocketsphinx;

/**
 * The words a search has spotted so far.
 */
public class Hypothesis
{
    private final String mHypstr;

    public Hypothesis(String hypstr)
    {
        mHypstr = hypstr;
    }

    public String getHypstr()
    {
        return mHypstr;
    }
}
