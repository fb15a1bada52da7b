/*
 * Platform audio control: start, stop, sound level, playback permission, and busy, playing and
 * recording states.
 */
package com.zennorel.talkingcat.core;

public interface SoundManager
{
	void start();

	void stop();
	
	float getSoundLevel();
	
	void setCanBePlayed(boolean canBePlayed);
	
	boolean isBusy();
	
	boolean isPlaying();
	
	boolean isRecording();
}
