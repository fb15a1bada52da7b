/*
 * Platform ad-banner hooks: query its height, toggle visibility and refresh it.
 */
package com.zennorel.talkingcat.core;

public interface IAdvertizementManager
{
	float getBannerHeight();
	void showAds(boolean show);
	void bannerUpdate();
}
