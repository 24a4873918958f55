/*
 * Stand-in for com.supersonicads.sdk.SSAFactory (SupersonicAds SDK). There is no ad network
 * behind it: the offer wall it hands out has no offers, so asking to show it shows nothing and
 * reports onOWShowFail to the listener on the main thread. A report due while the activity is
 * paused waits for onResume; after release nothing is reported.
 */
package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SSAFactory {

	private SSAFactory() {
	}

	public static SSAPublisher getPublisherInstance(Activity activity) {
		return new OfferWall();
	}

	private static final class OfferWall implements SSAPublisher {
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private final List<Runnable> pendingReports = new ArrayList<Runnable>();
		private boolean paused = false;
		private boolean released = false;

		@Override
		public void showOfferWall(String applicationKey, String applicationUserId, Map<String, String> extraParameters,
				final OnOfferWallListener listener) {
			report(new Runnable() {
				@Override
				public void run() {
					listener.onOWShowFail("No offers available");
				}
			});
		}

		@Override
		public void onPause(Activity activity) {
			paused = true;
		}

		@Override
		public void onResume(Activity activity) {
			paused = false;
			for (Runnable pending : pendingReports) {
				mainHandler.post(pending);
			}
			pendingReports.clear();
		}

		@Override
		public void release(Activity activity) {
			released = true;
			pendingReports.clear();
			mainHandler.removeCallbacksAndMessages(null);
		}

		private void report(final Runnable callback) {
			if (released) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (released) {
						return;
					}
					if (paused) {
						pendingReports.add(this);
					} else {
						callback.run();
					}
				}
			});
		}
	}
}
