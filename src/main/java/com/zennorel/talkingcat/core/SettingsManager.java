/*
 * Reads the drag-demo flag and records that the demo was shown.
 */
package com.zennorel.talkingcat.core;

public interface SettingsManager
{
	boolean getDragDemo();

	void setDragDemoShowed();
}
