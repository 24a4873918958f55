/*
 * Stand-in for com.loopj.android.http.AsyncHttpResponseHandler (android-async-http 1.4.5 built on
 * httpclientandroidlib): base of the reply handlers. Callbacks go to the Looper of the thread
 * that created the handler; with no Looper there, or for a SyncHttpClient, they run directly on
 * the thread doing the request. A reply with status 300 or more is a failure.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;

import java.io.IOException;
import java.util.Locale;

public abstract class AsyncHttpResponseHandler {

	private static final String LOG_TAG = "AsyncHttpResponseHandler";

	private final Handler handler;
	private boolean useSynchronousMode = false;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = (looper == null) ? null : new Handler(looper);
	}

	public void onProgress(int bytesWritten, int totalSize) {
		Log.v(LOG_TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize,
				(totalSize > 0) ? (bytesWritten * 1.0 / totalSize) * 100 : -1));
	}

	public void onRetry(int retryNo) {
		Log.d(LOG_TAG, String.format(Locale.US, "Request retry no. %d", retryNo));
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	/**
	 * Package-private here, while the library's setUseSynchronousMode is public, so app code
	 * cannot call this one.
	 */
	void setUseSynchronousMode(boolean value) {
		useSynchronousMode = value;
	}

	/**
	 * Called on the request's thread once the whole reply has been read.
	 */
	void sendResponseMessage(AsyncHttpRequest request, int statusCode, String reasonPhrase, Header[] headers, byte[] body) {
		if (statusCode >= 300) {
			// A plain IOException carrying the code and reason phrase, where the library passes an
			// HttpResponseException that holds the status code.
			sendFailureMessage(request, statusCode, headers, body, new IOException(statusCode + " " + reasonPhrase));
		} else {
			sendSuccessMessage(request, statusCode, headers, body);
		}
	}

	void sendSuccessMessage(AsyncHttpRequest request, final int statusCode, final Header[] headers, final byte[] body) {
		deliver(request, new Runnable() {
			@Override
			public void run() {
				onSuccess(statusCode, headers, body);
			}
		});
	}

	void sendFailureMessage(AsyncHttpRequest request, final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
		deliver(request, new Runnable() {
			@Override
			public void run() {
				onFailure(statusCode, headers, body, error);
			}
		});
	}

	void sendProgressMessage(AsyncHttpRequest request, final int bytesWritten, final int totalSize) {
		deliver(request, new Runnable() {
			@Override
			public void run() {
				onProgress(bytesWritten, totalSize);
			}
		});
	}

	void sendRetryMessage(AsyncHttpRequest request, final int retryNo) {
		deliver(request, new Runnable() {
			@Override
			public void run() {
				onRetry(retryNo);
			}
		});
	}

	/**
	 * A cancelled request delivers nothing more, also for messages already queued.
	 */
	private void deliver(final AsyncHttpRequest request, final Runnable callback) {
		if (request.isCancelled()) {
			return;
		}
		if (useSynchronousMode || handler == null) {
			callback.run();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!request.isCancelled()) {
						callback.run();
					}
				}
			});
		}
	}
}
