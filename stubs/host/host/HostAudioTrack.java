// Stand-in speaker (stubs/, see README): a Robolectric shadow of AudioTrack that takes the short[]
// writes Robolectric's own shadow lacks, keeps what was played, and keeps the playback rate. A
// blocking write takes as long as the samples last at that rate, as on a device.
package host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    /** Every sample written to any track, in order. */
    public static final List<Short> played = new ArrayList<Short>();
    public static volatile int lastPlaybackRate;
    /** False lets writes return at once. */
    public static volatile boolean realTime = true;
    private int playbackRate;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        synchronized (played) {
            for (int i = 0; i < sizeInShorts; i++) {
                played.add(audioData[offsetInShorts + i]);
            }
        }
        if (realTime && isBlocking && playbackRate > 0) {
            GlHost.sleep(1000L * sizeInShorts / playbackRate);
        }
        return sizeInShorts;
    }

    @Implementation
    protected int native_set_playback_rate(int sampleRateInHz) {
        playbackRate = sampleRateInHz;
        lastPlaybackRate = sampleRateInHz;
        return 0;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return playbackRate;
    }
}
