/*
 * Stand-in for com.loopj.android.http.TextHttpResponseHandler (android-async-http 1.4.5 built on
 * httpclientandroidlib): hands the reply body on as a UTF-8 string.
 */
package com.loopj.android.http;

import ch.boye.httpclientandroidlib.Header;

import java.nio.charset.StandardCharsets;

public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

	public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

	public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		onSuccess(statusCode, headers, toText(responseBody));
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onFailure(statusCode, headers, toText(responseBody), error);
	}

	private static String toText(byte[] body) {
		// Always UTF-8, while the library also takes a charset in a constructor.
		return (body == null) ? null : new String(body, StandardCharsets.UTF_8);
	}
}
