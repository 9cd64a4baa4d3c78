/*
 * Plays three short sounds through a SoundPool. A sound requested before its sample has loaded is
 * queued and played by the load-complete listener. Both flag maps are guarded by the mLoadedSounds
 * lock.
 */
package com.quarirex.selfie.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;

import com.quarirex.selfish.R;

public class SoundUtils
{
    SoundPool mSoundPool;

    private int mSoundIdBeep;
    private int mSoundIdBeepLast;
    private int mSoundIdFocuse;

    private SparseBooleanArray mLoadedSounds = new SparseBooleanArray();
    private SparseBooleanArray mPlayQueueSounds = new SparseBooleanArray();

    public SoundUtils(Context context)
    {
        // Up to 3 streams can play at once, on the music stream.
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // Same lock as playSound, so a request cannot be queued after the listener has
                // already checked the queue for that sample.
                synchronized (mLoadedSounds)
                {
                    // Marked loaded whatever the load status is.
                    mLoadedSounds.put(sampleId, true);

                    boolean isPlayQueued = mPlayQueueSounds.get(sampleId);

                    if (isPlayQueued)
                    {
                        mSoundPool.play(sampleId, 1, 1, 0, 0, 1);

                        // Cleared so a queued request plays once; several requests made while
                        // loading collapse into a single play.
                        mPlayQueueSounds.put(sampleId, false);
                    }
                }
            }
        });

        // load returns the sample ID that onLoadComplete later reports, and that ID keys both
        // maps.
        mSoundIdFocuse = mSoundPool.load(context, R.raw.focus_complete, 1);
        mSoundIdBeep = mSoundPool.load(context, R.raw.beep, 1);
        mSoundIdBeepLast = mSoundPool.load(context, R.raw.beep_last, 1);
    }

    public void playFocusSound()
    {
        playSound(mSoundIdFocuse);
    }

    public void playBeepSound()
    {
        playSound(mSoundIdBeep);
    }

    public void playBeepLastSound()
    {
        playSound(mSoundIdBeepLast);
    }

    private void playSound(int soundId)
    {
        synchronized (mLoadedSounds)
        {
            if (mLoadedSounds.get(soundId))
            {
                mSoundPool.play(soundId, 1, 1, 0, 0, 1);
            }
            else
            {
                mPlayQueueSounds.put(soundId, true);
            }
        }
    }

}
