/*
 * Runs a listen-then-repeat loop on its own thread: it records the microphone into a ring of short
 * buffers, marks a phrase start when a slot's peak passes a loudness threshold, and once enough
 * quiet slots follow, or the ring is about to wrap onto that start, stops recording and plays the
 * held slots back faster than recorded. Playback returns to recording when it catches up with the
 * record index. The static canBePlayed flag pauses and resets this cycle from outside, isStopped
 * ends it, and getSoundLevel reports the loudness of the slot being played.
 */
package com.zennorel.talkingcat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class Audio extends Thread {

    // set from outside to allow or pause the repeating; volatile, as the loop below reads it
    // while another thread sets it
    public static volatile boolean canBePlayed = false;

    public boolean isRecording = false;
    public boolean isPlaying = false;
    short audioEncoding;

    short channelConfiguration;
    int sampleRate;

    private static int[] mSampleRates = new int[]{8000, 11025, 22050, 44100};
    AudioTrack track = null;
    AudioRecord recorder = null;

    public volatile boolean isStopped = false;

    /**
     * Peak sample above which a slot counts as speech; after a phrase starts, a lower peak counts
     * as quiet, and a peak of exactly 3000 is neither.
     */
    int soundListenLevel = 3000;

    /**
     * Ring index of the first loud slot of the held phrase, or -1 while none is held.
     */
    int startTalkingIndex = -1;
    int endTalkingIndex = -1;

    int currentRecordIndex = 0;
    int currentPlayIndex = 0;
    /**
     * Slots in the ring; a phrase that fills all 185 is cut there and played whole.
     */
    int bufferLength = 185;
    int buffersizebytes = 0;

    /**
     * Divisor for getSoundLevel; peaks above it clamp to 1.
     */
    float maxSoundLevel = 30000;

    private short[][] buffer;
    private int[] bufferSize;

    /**
     * A Thread can be started only once, so calling this again after the loop has ended throws
     * IllegalThreadStateException; the flags only prevent a start while the loop is running.
     */
    public void startRecord() {

        if (!isRecording && !isPlaying)
            this.start();
    }

    public Audio() {
    }

    @Override
    public void run() {
        // Raises the thread that calls it: this recording thread, not the one that built it.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {

            // Create a new AudioRecord object to record the audio.

            recorder = findAudioRecord();

            // findAudioRecord returns null when no setting works; the call then throws, the catch
            // below logs it and the thread ends.
            recorder.startRecording();

            buffer = new short[bufferLength][];
            bufferSize = new int[bufferLength];

            for (int i = 0; i < buffer.length; i++) {
                // Each slot holds buffersizebytes samples, the same count the recorder is asked
                // for on each read.
                buffer[i] = new short[buffersizebytes];
                bufferSize[i] = 0;
            }

            recorder.getState();

            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioEncoding,
                    buffersizebytes, AudioTrack.MODE_STREAM);

            // The rate is in Hz, so at 8000 Hz the track plays at 12000, shorter and
            // higher-pitched than recorded.
            track.setPlaybackRate((int) (sampleRate * 1.5));

            track.setNotificationMarkerPosition(buffersizebytes);

            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioTrack track) {

                }

                @Override
                public void onMarkerReached(AudioTrack track) {

                }
            });

            isRecording = true;
            int silenceCount = 0;
            int muteProcessInitCount = 3;

            while (!isStopped) {

                // While paused, each pass drops any held phrase and resets the counters, and a
                // running playback is stopped and recording restarted.
                if (!canBePlayed) {

                    startTalkingIndex = -1;

                    silenceCount = 0;
                    muteProcessInitCount = 3;

                    if (isPlaying) {

                        isRecording = true;
                        isPlaying = false;
                        track.stop();
                        recorder.startRecording();
                    }

                    continue;
                }

                int bufferRead = 0;

                if (isPlaying) {
                    // One slot is written per pass; in stream mode write blocks until the track
                    // takes the data, which paces playback.
                    track.write(buffer[currentPlayIndex], 0, bufferSize[currentPlayIndex]);
                    currentPlayIndex++;
                    currentPlayIndex %= buffer.length;

                    // stop playing
                    if (currentPlayIndex == currentRecordIndex) {

                        // Playback has reached the record index, so every held slot has played;
                        // the state returns to listening as after a pause.
                        startTalkingIndex = -1;
                        silenceCount = 0;

                        muteProcessInitCount = 3;
                        isRecording = true;
                        isPlaying = false;
                        track.stop();
                        recorder.startRecording();

                    }
                }

                if (isRecording) {
                    // Capture the current audio from the mic and place it
                    // into buffer
                    bufferRead = recorder.read(buffer[currentRecordIndex], 0, this.buffersizebytes);
                    bufferSize[currentRecordIndex] = bufferRead;

                    // Starts at 3 after each (re)start, so the first two reads are skipped (3 to 2
                    // and 2 to 1 both continue); the index is not advanced, so the skipped data is
                    // overwritten.
                    muteProcessInitCount--;

                    if (muteProcessInitCount > 0) {
                        continue;
                    }

                    // A read of zero or an error code ends the loop, and the finally block
                    // releases both devices.
                    if (bufferRead <= 0) {
                        printState(recorder.getState());
                        break;
                    }

                    if (bufferRead > 0) {

                        // finally have something to record
                        short maxVolumeValue = getMaxVolumeValue(buffer[currentRecordIndex]);

                        Log.d("LEVEL", "MAX = " + maxVolumeValue + ", READ = " + bufferRead);

                        boolean isTimeToRepeat = false;

                        // True when the next slot to write is the phrase start, so the ring is
                        // full; with the start at slot 10 this happens while writing slot 9.
                        if (startTalkingIndex >= 0 && (currentRecordIndex + 1) % buffer.length == startTalkingIndex) {
                            isTimeToRepeat = true;
                        }

                        // sound level lower than cutoff level
                        if (maxVolumeValue < soundListenLevel && startTalkingIndex >= 0 || isTimeToRepeat) {

                            // repeat once the buffer is full or after enough silent buffers
                            if (isTimeToRepeat || silenceCount > 5) {

                                // silenceCount is raised only after this check, so the seventh
                                // quiet slot in a row is the first to see a count above 5 and
                                // start playback.
                                Log.i("Audio", "Play");

                                isPlaying = true;
                                isRecording = false;

                                // Playback starts at the phrase start; the current slot is still
                                // counted below, so it is the last one played.
                                currentPlayIndex = startTalkingIndex;

                                track.play();
                                // The recorder stays stopped until playback ends or a pause
                                // restarts it.
                                recorder.stop();
                                Analytics.ReportAction("Repeat");

                            }

                            silenceCount++;
                        } else {

                            silenceCount = 0;
                        }

                        // Only the first loud slot sets the start; later loud slots leave it and
                        // just reset silenceCount above.
                        if (maxVolumeValue > soundListenLevel && startTalkingIndex < 0) {

                            startTalkingIndex = currentRecordIndex;
                        }

                        // Advances whether or not speech was found, so the ring keeps the latest
                        // 185 slots.
                        currentRecordIndex++;
                        currentRecordIndex %= buffer.length;

                    }
                }

            }

        } catch (Throwable x) {
            Log.e("AudiovERROR", "Error reading voice audio", x);
        }

        finally {

            // Runs on normal exit and after any Throwable, releasing whichever of the two devices
            // was created.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }

            if (track != null) {
                track.stop();
                track.release();
            }
            isRecording = false;
            isPlaying = false;

        }
    }

    private void close() {
        isRecording = false;
    }

    /**
     * Returns the highest positive sample across the whole slot array, not only the part the last
     * read filled; a slot with no positive sample gives 0.
     */
    private short getMaxVolumeValue(short[] buff) {

        short maxVol = 0;

        for (int i = 0; i < buff.length; i++) {

            if (buff[i] > maxVol) {

                maxVol = buff[i];
            }
        }

        return maxVol;
    }

    /**
     * Logs one line per constant that equals recState; some AudioRecord constants share a value
     * (STATE_INITIALIZED and RECORDSTATE_STOPPED are both 1), so one state can print more than one
     * line.
     */
    public void printState(int recState) {

        if (recState == AudioRecord.ERROR)
            Log.i("Audio", "State ERROR" + recState);

        if (recState == AudioRecord.STATE_INITIALIZED)
            Log.i("Audio", "State STATE_INITIALIZED " + recState);

        if (recState == AudioRecord.STATE_UNINITIALIZED)
            Log.i("Audio", "State ERROR STATE_UNINITIALIZED " + recState);

        if (recState == AudioRecord.ERROR_BAD_VALUE)
            Log.i("Audio", "State ERROR_BAD_VALUE " + recState);

        if (recState == AudioRecord.ERROR_INVALID_OPERATION)
            Log.i("Audio", "State ERROR_INVALID_OPERATION " + recState);

        if (recState == AudioRecord.RECORDSTATE_RECORDING)
            Log.i("Audio", "State RECORDSTATE_RECORDING " + recState);

        if (recState == AudioRecord.RECORDSTATE_STOPPED)
            Log.i("Audio", "State RECORDSTATE_STOPPED " + recState);

        if (recState == AudioRecord.SUCCESS)
            Log.i("Audio", "State SUCCESS" + recState);

    }

    /**
     * Tries sample rates from low to high, then encodings, then channel layouts, and keeps the
     * first AudioRecord that reports STATE_INITIALIZED, storing its rate, encoding and buffer size
     * in the fields run uses for playback; returns null if none does.
     */
    public AudioRecord findAudioRecord() {

        for (int rate : mSampleRates) {
            // 16-bit only: the buffers, levels and playback are short samples.
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.ENCODING_DEFAULT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_DEFAULT}) {
                    try {

                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // Rounds a positive minimum up to the next power of two from 256 to 16384,
                        // so 3528 becomes 4096; anything larger, or an error code, is queried
                        // again and used as returned.
                        if (bufferSize > 0 && bufferSize <= 256) {
                            bufferSize = 256;
                        } else if (bufferSize > 256 && bufferSize <= 512) {
                            bufferSize = 512;
                        } else if (bufferSize > 512 && bufferSize <= 1024) {
                            bufferSize = 1024;
                        } else if (bufferSize > 1024 && bufferSize <= 2048) {
                            bufferSize = 2048;
                        } else if (bufferSize > 2048 && bufferSize <= 4096) {
                            bufferSize = 4096;
                        } else if (bufferSize > 4096 && bufferSize <= 8192) {
                            bufferSize = 8192;
                        } else if (bufferSize > 8192 && bufferSize <= 16384) {
                            bufferSize = 16384;
                        } else {
                            bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        }

                        // ERROR_BAD_VALUE marks this combination as unsupported, so the next one
                        // is tried.
                        if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
                            continue;

                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig,
                                audioFormat, bufferSize);
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            sampleRate = rate;
                            channelConfiguration = channelConfig;
                            audioEncoding = audioFormat;

                            buffersizebytes = bufferSize;

                            return recorder;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();

                    }
                }
            }
        }
        return null;
    }

    /**
     * Gives the played slot's peak scaled to 0..1 against maxSoundLevel, so 15000 gives 0.5 and
     * 31000 clamps to 1; the result is 0 whenever playback is not running.
     */
    public float getSoundLevel() {

        float sound = 0;

        if (isPlaying) {

            sound = getMaxVolumeValue(buffer[currentPlayIndex]);

            if (sound > maxSoundLevel)
                sound = 1;
            else
                sound = sound / maxSoundLevel;
        }

        return sound;

    }

}
