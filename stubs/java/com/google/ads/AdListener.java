/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdListener: the callbacks an AdView makes.
 */
package com.google.ads;

public interface AdListener
{
	void onReceiveAd(Ad cAd);

	void onFailedToReceiveAd(Ad cAd, AdRequest.ErrorCode eErrorCode);

	void onPresentScreen(Ad cAd);

	void onDismissScreen(Ad cAd);

	void onLeaveApplication(Ad cAd);
}
