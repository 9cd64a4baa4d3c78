/*
 * Stand-in for pocketsphinx-android, which no registry here serves: only the members that the app
 * calls. The decoding is done by Debian's libpocketsphinx through stubs/jni.
 */
package edu.cmu.pocketsphinx;

/**
 * Called on the main thread.
 */
public interface RecognitionListener
{
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
