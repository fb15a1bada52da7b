/*
 * Platform callbacks the game invokes to report named actions, start play and rate the app.
 */
package com.zennorel.talkingcat.core;

public interface AndroidActionManager
{
	void reportAction(String actionName);

	void playNow();

	void rateApp();
}
