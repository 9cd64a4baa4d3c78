/*
 * Speaks instruction text through Android TextToSpeech. The engine initializes asynchronously;
 * onInit then picks a language from the device default among US English, Italian, Spanish and
 * Korean, and reports failure with a toast posted to a handler. say flushes any pending speech
 * and, on API 16 and later with a network connection, requests network synthesis.
 */
package com.quarirex.selfie.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class VoiceInstructionUtils implements TextToSpeech.OnInitListener
{
    private static final String TAG = "VoiceInstruction";
    // Use this variable anytime you need Text To Speech object
    private TextToSpeech mTts;
    Context mContext;
    /**
     * Created on the constructing thread's looper, where the toasts are shown; the constructor
     * must therefore run on a thread that has a looper, or Handler creation throws.
     */
    private Handler mHandler = new Handler();

    public VoiceInstructionUtils(Context context)
    {
        try
        {
            mContext = context.getApplicationContext();

            mTts = new TextToSpeech(mContext, this);

        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context.getApplicationContext(), "Opps! Your device doesn't support Text To Speech", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    public void onDestroy()
    {
        // stop ends current speech and shutdown releases the engine.
        if (mTts != null)
        {
            mTts.stop();
            mTts.shutdown();
        }
    }

    public void stop()
    {
        if (mTts != null)
        {
            mTts.stop();
        }
    }

    public void say(String text)
    {
        // Null or empty text returns without touching the engine.
        if (text == null || text.length() == 0)
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isOnline())
        {
            HashMap<String, String> hash = new HashMap<>();

            // "networkTts" is the TextToSpeech parameter key that asks the engine for network
            // synthesis.
            hash.put("networkTts", "true");

            // The rate stays set on the engine, so later offline calls also use 1.02.
            mTts.setSpeechRate(1.02f);

            // QUEUE_FLUSH drops speech still pending, so each new instruction replaces the
            // previous one.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, hash);
        }
        else
        {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status)
    {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS)
        {
            Locale locale = getSupportedDefaultLocale();
            int result = mTts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            {
                // Language data is missing or the language is not supported. 
                showToastInHandler("Text to Speech is not supported on your device", Toast.LENGTH_LONG);
                Log.e("TTS", "Language is not supported");
            }
        }
        else
        {
            // Initialization failed.
            showToastInHandler("TTS Initilization Failed", Toast.LENGTH_LONG);
            Log.e("TTS", "Initilization Failed");
        }
    }

    private Locale getSupportedDefaultLocale()
    {
        // Any language other than the three handled below falls back to US English; a default of
        // "fr" gives Locale.US.
        Locale locale = Locale.US;

        String defaultLang = Locale.getDefault().getLanguage();

        Log.d(TAG, "Default Locale Language: " + defaultLang);

        if ("it".equals(defaultLang))
        {
            locale = Locale.ITALIAN;
        }
        else if ("es".equals(defaultLang))
        {
            // Spanish is built from its language code because Locale has no Spanish constant.
            locale = new Locale("es");
        }
        else if ("ko".equals(defaultLang))
        {
            locale = Locale.KOREAN;
        }

        return locale;
    }

    private boolean isOnline()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connection that is still being set up counts as online.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // Any failure here, including an unavailable ConnectivityManager, is treated as
            // offline.
            e.printStackTrace();
        }
        return false;
    }

    private void showToastInHandler(final String msg, final int length)
    {
        // Posting shows the toast on the handler's thread, whichever thread calls onInit.
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                Toast.makeText(mContext.getApplicationContext(), msg, length).show();
            }
        });
    }

}
