/*
 * Stand-in for pocketsphinx-android, which no registry here serves: only the members that the app
 * calls. The decoding is done by Debian's libpocketsphinx through stubs/jni.
 */
package edu.cmu.pocketsphinx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the microphone at 16 kHz on its own thread and feeds the decoder. Listeners hear the
 * beginning and end of speech and each new partial result while listening, and the final result
 * after stop(); cancel() ends without a result.
 */
public class SpeechRecognizer
{
    private static final int SAMPLE_RATE = 16000;

    static
    {
        System.loadLibrary("pocketsphinx_jni");
    }

    private final long mDecoder;
    private final int mBufferSize;
    private final List<RecognitionListener> mListeners = new ArrayList<RecognitionListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RecognizerThread mRecognizerThread;

    SpeechRecognizer(String[] args) throws IOException
    {
        mDecoder = nativeInit(args);
        if (mDecoder == 0)
        {
            throw new IOException("the decoder did not load");
        }
        mBufferSize = Math.round(SAMPLE_RATE * 0.4f);
    }

    public void addListener(RecognitionListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.add(listener);
        }
    }

    public void addKeyphraseSearch(String name, String phrase)
    {
        if (nativeSetKeyphrase(mDecoder, name, phrase) < 0)
        {
            throw new RuntimeException("cannot add keyphrase search " + name);
        }
    }

    /**
     * Returns false when already listening.
     */
    public synchronized boolean startListening(String searchName)
    {
        if (mRecognizerThread != null)
        {
            return false;
        }
        nativeSetSearch(mDecoder, searchName);
        mRecognizerThread = new RecognizerThread();
        mRecognizerThread.start();
        return true;
    }

    /**
     * Stops listening and delivers the final result.
     */
    public synchronized boolean stop()
    {
        boolean stopped = stopRecognizerThread();
        if (stopped)
        {
            final String hypstr = nativeGetHyp(mDecoder);
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (RecognitionListener listener : listeners())
                    {
                        listener.onResult(hypstr == null ? null : new Hypothesis(hypstr));
                    }
                }
            });
        }
        return stopped;
    }

    /**
     * Stops listening without a result.
     */
    public synchronized boolean cancel()
    {
        return stopRecognizerThread();
    }

    private boolean stopRecognizerThread()
    {
        if (mRecognizerThread == null)
        {
            return false;
        }
        mRecognizerThread.interrupt();
        try
        {
            mRecognizerThread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        mRecognizerThread = null;
        return true;
    }

    private List<RecognitionListener> listeners()
    {
        synchronized (mListeners)
        {
            return new ArrayList<RecognitionListener>(mListeners);
        }
    }

    private void post(Runnable runnable)
    {
        mMainHandler.post(runnable);
    }

    private class RecognizerThread extends Thread
    {
        @Override
        public void run()
        {
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize * 2);
            short[] buffer = new short[mBufferSize];
            boolean inSpeech = false;
            String lastHypstr = null;

            recorder.startRecording();
            nativeStartUtt(mDecoder);

            while (!interrupted())
            {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0)
                {
                    final IOException error = new IOException("error reading audio: " + read);
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (RecognitionListener listener : listeners())
                            {
                                listener.onError(error);
                            }
                        }
                    });
                    break;
                }
                if (read == 0)
                {
                    continue;
                }

                nativeProcessRaw(mDecoder, buffer, read);

                boolean speech = nativeGetInSpeech(mDecoder);
                if (speech != inSpeech)
                {
                    inSpeech = speech;
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (RecognitionListener listener : listeners())
                            {
                                if (speech)
                                {
                                    listener.onBeginningOfSpeech();
                                }
                                else
                                {
                                    listener.onEndOfSpeech();
                                }
                            }
                        }
                    });
                }

                final String hypstr = nativeGetHyp(mDecoder);
                if (hypstr != null && !hypstr.equals(lastHypstr))
                {
                    lastHypstr = hypstr;
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (RecognitionListener listener : listeners())
                            {
                                listener.onPartialResult(new Hypothesis(hypstr));
                            }
                        }
                    });
                }
            }

            recorder.stop();
            recorder.release();
            nativeEndUtt(mDecoder);
        }
    }

    private static native long nativeInit(String[] args);

    private static native int nativeSetKeyphrase(long decoder, String name, String phrase);

    private static native int nativeSetSearch(long decoder, String name);

    private static native int nativeStartUtt(long decoder);

    private static native int nativeEndUtt(long decoder);

    private static native int nativeProcessRaw(long decoder, short[] data, int count);

    private static native boolean nativeGetInSpeech(long decoder);

    private static native String nativeGetHyp(long decoder);
}
