/*
 * Wraps an Audio recorder behind SoundManager: start creates a fresh Audio and begins recording,
 * stop flags it and drops the reference, and every query returns false or 0 while no Audio exists.
 */
package com.zennorel.talkingcat;

import android.util.Log;

import com.zennorel.talkingcat.core.SoundManager;

public class SoundMeter implements SoundManager {

	private Audio audio;

	@Override
	public void start() {
		Log.d("SM", "Start recording");
		audio = new Audio();
		audio.startRecord();
	}

	@Override
	public void stop() {
		Log.d("SM", "Stop meter");
		if (audio != null) {
			audio.isStopped = true;
			audio = null;
		}
	}

	@Override
	public boolean isBusy() {
		return audio != null && (audio.isPlaying || audio.isRecording);
	}

	@Override
	public boolean isPlaying() {
		return audio != null && audio.isPlaying;
	}

	@Override
	public float getSoundLevel() {
		return audio == null ? 0 : audio.getSoundLevel();
	}

	@Override
	public void setCanBePlayed(boolean value) {
		// Sets a static field, so it applies across Audio instances, even before start.
		Audio.canBePlayed = value;
	}

	@Override
	public boolean isRecording() {
		// Judged by startTalkingIndex rather than the isRecording flag that isBusy reads.
		return audio != null && audio.startTalkingIndex != -1;
	}

}
