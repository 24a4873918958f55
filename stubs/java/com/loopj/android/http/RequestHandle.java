/*
 * Stand-in for com.loopj.android.http.RequestHandle (android-async-http 1.4.5): lets the caller
 * cancel one request. A cancelled request delivers no further callbacks; with
 * mayInterruptIfRunning its connection is closed and its thread interrupted.
 */
package com.loopj.android.http;

public class RequestHandle {

	/**
	 * Held strongly, unlike the library's weak reference.
	 */
	private final AsyncHttpRequest request;

	RequestHandle(AsyncHttpRequest request) {
		this.request = request;
	}

	/**
	 * @return false when the request had already finished or been cancelled
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return request.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled() {
		return request.isCancelled();
	}
}
