/*
 * Tests Audio's record-and-play loop and its helpers under Robolectric. Each run test fills the
 * script deque with 4096-sample buffers and installs a recorder source that feeds the script to
 * Audio. It then calls Audio.run on the test thread until the script is used up and counts the
 * samples HostAudioTrack kept as played. The static playback flags are set before each test and
 * put back after it, because later tests share them. The remaining tests reach private state by
 * reflection to check buffer sizing, sample format choice and the sound level.
 */
package com.zennorel.talkingcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import host.HostAudioTrack;

/** The rules of Audio: threshold, silence count, full ring, buffer sizes and sound level. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Samples per scripted buffer; playedBuffers turns the played sample count back into whole
     * buffers with it.
     */
    static final int BUFFER = 4096;
    /**
     * Shared by buffers(), which appends to its end, and the source in run(), which polls from its
     * front on each read.
     */
    final ArrayDeque<Short> script = new ArrayDeque<Short>();

    @Before
    public void speaker() {
        HostAudioTrack.realTime = false;
        HostAudioTrack.played.clear();
        Audio.canBePlayed = true;
    }

    @After
    public void restore() {
        HostAudioTrack.realTime = true;
        Audio.canBePlayed = false;
    }

    /**
     * Appends count buffers whose first sample is peak and whose other samples cycle 0 to 6. A
     * buffer's largest sample is therefore peak, or 6 when peak is below 6: peak 0 gives a
     * near-silent buffer, 100 a quiet one and 9000 a loud one.
     */
    private void buffers(int count, int peak) {
        for (int b = 0; b < count; b++) {
            for (int i = 0; i < BUFFER; i++) {
                script.add((short) (i == 0 ? peak : i % 7));
            }
        }
    }

    /** Runs Audio on this thread over the scripted microphone; the script's end ends the run. */
    private Audio run() {
        // Every read fills the whole request, from the script while it lasts and then with zeros;
        // once the script is empty a read returns 0, which ends the run. The blocking flag is
        // ignored.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (script.isEmpty()) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = script.isEmpty() ? 0 : script.poll();
                }
                return size;
            }
        });
        Audio audio = new Audio();
        audio.run();
        return audio;
    }

    /**
     * Integer division, so a part-filled buffer at the end is not counted.
     */
    private int playedBuffers() {
        return HostAudioTrack.played.size() / BUFFER;
    }

    @Test
    public void aPhraseIsPlayedAfterMoreThanFiveQuietBuffers() {
        buffers(2, 0); // dropped when recording starts
        buffers(2, 9000);
        // Six quiet buffers after the loud ones do not end the phrase before the script runs out,
        // so nothing is played.
        buffers(6, 100);
        run();
        assertEquals(0, playedBuffers());

        script.clear();
        buffers(2, 0);
        buffers(2, 9000);
        // One more quiet buffer than in the run above is what makes the phrase play.
        buffers(7, 100);
        Audio audio = run();
        // the phrase from its first buffer on, up to the quiet buffer that ended it
        assertEquals(2 + 7, playedBuffers());
        // Both loud buffers come first in the playback, so the buffers dropped at the start are
        // not part of it.
        assertEquals(9000, (short) HostAudioTrack.played.get(0));
        assertEquals(9000, (short) HostAudioTrack.played.get(BUFFER));
        assertEquals(12000, HostAudioTrack.lastPlaybackRate);
        // Playing resets the start index back to -1.
        assertEquals(-1, audio.startTalkingIndex);
    }

    @Test
    public void aPeakOfExactlyTheThresholdNeitherStartsAPhraseNorCountsAsSilence() {
        buffers(2, 0);
        // Ten buffers peaking at exactly 3000 leave startTalkingIndex at -1, so starting a phrase
        // needs a peak above 3000.
        buffers(10, 3000);
        Audio audio = run();
        assertEquals(-1, audio.startTalkingIndex);

        script.clear();
        buffers(2, 0);
        buffers(1, 3001);
        buffers(4, 100);
        // The 3000 buffer interrupts the run of quiet ones. There are 4 quiet buffers before it
        // and 6 after, 10 in all, yet nothing plays, so the count starts again after it.
        buffers(1, 3000);
        buffers(6, 100);
        run();
        assertEquals(0, playedBuffers());
        // The last run read the script to its end, so no clear is needed. Here seven quiet buffers
        // after the 3000 one end the phrase, and all 13 buffers from the 3001 one on are played.
        buffers(2, 0);
        buffers(1, 3001);
        buffers(4, 100);
        buffers(1, 3000);
        buffers(7, 100);
        run();
        assertEquals(1 + 4 + 1 + 7, playedBuffers());
    }

    @Test
    public void aPhraseThatFillsTheRingIsCutAndPlayed() {
        buffers(2, 0);
        // There are 185 loud buffers and no quiet one, so only the full ring can end this phrase,
        // and all 185 are played.
        buffers(185, 9000);
        run();
        assertEquals(185, playedBuffers());
    }

    @Test
    public void findAudioRecordRoundsTheMinimumBufferUpToAPowerOfTwo() throws Exception {
        // mSampleRates is static, so the test overwrites it with one rate per case and copies the
        // saved values back in finally for later tests.
        Field rates = Audio.class.getDeclaredField("mSampleRates");
        rates.setAccessible(true);
        int[] sampleRates = (int[]) rates.get(null);
        int[] saved = sampleRates.clone();
        try {
            // Robolectric's minimum for 16 bit mono is rate / 2: 4000, 5512, 22050
            int[][] cases = {{8000, 4096}, {11025, 8192}, {44100, 22050}};
            // 4000 becomes 4096 and 5512 becomes 8192; for 44100 the expected size is the 22050
            // minimum, unchanged.
            for (int[] c : cases) {
                java.util.Arrays.fill(sampleRates, c[0]);
                Audio audio = new Audio();
                AudioRecord recorder = audio.findAudioRecord();
                assertEquals(c[0], audio.sampleRate);
                assertEquals(c[1], audio.buffersizebytes);
                // Each recorder found is released before the next case.
                recorder.release();
            }
        } finally {
            System.arraycopy(saved, 0, sampleRates, 0, saved.length);
        }
    }

    /** A device whose recorder takes 8-bit samples too. */
    @Implements(AudioRecord.class)
    public static class EightBitRecorder {
        /**
         * Reports rate / 2 bytes whatever the channel and format, so every format looks usable at
         * every rate.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return rate / 2;
        }
    }

    @Test
    @Config(shadows = EightBitRecorder.class)
    public void findAudioRecordTakes16BitSamplesWhereThe8BitFormatWorksToo() {
        Audio audio = new Audio();
        audio.findAudioRecord().release();
        assertEquals(8000, audio.sampleRate);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, audio.audioEncoding);
    }

    @Test
    public void theSoundLevelIsThePlayedPeakOver30000AndZeroWhileRecording() throws Exception {
        Audio audio = new Audio();
        Field buffer = Audio.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        // Three buffers; the level reads the one at currentPlayIndex. Row 0 gives 0.5, its largest
        // value 15000 over 30000, so -20000 does not count. Row 1's 31000 gives 1, so the level
        // stops at 1, and row 2's only value, -5000, gives 0.
        buffer.set(audio, new short[][]{{-20000, 15000, 3}, {31000}, {-5000}});
        // While nothing is playing the level is 0, whatever the buffer holds.
        assertEquals(0f, audio.getSoundLevel(), 0f);
        audio.isPlaying = true;
        assertEquals(0.5f, audio.getSoundLevel(), 0.0001f);
        audio.currentPlayIndex = 1;
        assertEquals(1f, audio.getSoundLevel(), 0f);
        audio.currentPlayIndex = 2;
        assertEquals(0f, audio.getSoundLevel(), 0f);
    }
}
