/*
 * Stand-in for sim.android.media.AudioRecord, through which the served pocketsphinx-android classes
 * (net.sf.jali:jali-cmusphinx) record, and which no registry serves: Android's own AudioRecord
 * under that name.
 */
package sim.android.media;

/**
 * The microphone, as android.media.AudioRecord gives it.
 */
public class AudioRecord extends android.media.AudioRecord
{
    public AudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes)
    {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }
}
