// Stand-in speaker (stubs/, see README): a Robolectric shadow of AudioTrack that takes the short[]
// writes Robolectric's own shadow lacks, keeps what was played, and keeps the playback rate.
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
    private int playbackRate;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        synchronized (played) {
            for (int i = 0; i < sizeInShorts; i++) {
                played.add(audioData[offsetInShorts + i]);
            }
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
