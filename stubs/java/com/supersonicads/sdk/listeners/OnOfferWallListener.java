/*
 * Stand-in for com.supersonicads.sdk.listeners.OnOfferWallListener (SupersonicAds SDK): what the
 * offer wall reports back to the app.
 */
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {

	void onOWShowSuccess();

	void onOWShowFail(String description);

	void onOWGeneric(String arg0, String arg1);

	boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	void onGetOWCreditsFailed(String description);

	void onOWAdClosed();
}
