/*
 * Stand-in for com.supersonicads.sdk.SSAPublisher (SupersonicAds SDK): the offer wall of one
 * activity, following its pause, resume and destruction.
 */
package com.supersonicads.sdk;

import android.app.Activity;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.Map;

public interface SSAPublisher {

	void showOfferWall(String applicationKey, String applicationUserId, Map<String, String> extraParameters, OnOfferWallListener listener);

	void onPause(Activity activity);

	void onResume(Activity activity);

	void release(Activity activity);
}
