/*
 * Stand-in for com.loopj.android.http.BinaryHttpResponseHandler (android-async-http 1.4.5 built on
 * httpclientandroidlib): hands the reply on as bytes, but only when the reply carries exactly one
 * Content-Type header and that header matches one of the allowed types (each taken as a regular
 * expression, as the library does); any other reply fails.
 */
package com.loopj.android.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;

import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

	private static final String LOG_TAG = "BinaryHttpResponseHandler";

	private final String[] allowedContentTypes;

	public BinaryHttpResponseHandler(String[] allowedContentTypes) {
		super();
		// A null list is kept as given and throws once a reply is checked, whereas the library
		// logs the null and keeps its default types.
		this.allowedContentTypes = allowedContentTypes;
	}

	@Override
	public abstract void onSuccess(int statusCode, Header[] headers, byte[] binaryData);

	@Override
	public abstract void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error);

	@Override
	void sendResponseMessage(AsyncHttpRequest request, int statusCode, String reasonPhrase, Header[] headers, byte[] body) {
		Header contentType = null;
		int contentTypeCount = 0;
		for (Header header : headers) {
			if ("Content-Type".equalsIgnoreCase(header.getName())) {
				contentType = header;
				contentTypeCount++;
			}
		}
		if (contentTypeCount != 1) {
			// IOException here and below, where the library uses HttpResponseException.
			sendFailureMessage(request, statusCode, headers, null,
					new IOException("None, or more than one, Content-Type Header found!"));
			return;
		}
		boolean foundAllowedContentType = false;
		for (String allowedContentType : allowedContentTypes) {
			try {
				if (Pattern.matches(allowedContentType, contentType.getValue())) {
					foundAllowedContentType = true;
				}
			} catch (PatternSyntaxException e) {
				Log.e(LOG_TAG, "Given pattern is not valid: " + allowedContentType, e);
			}
		}
		if (!foundAllowedContentType) {
			sendFailureMessage(request, statusCode, headers, null,
					new IOException("Content-Type not allowed! (" + contentType.getValue() + ")"));
			return;
		}
		super.sendResponseMessage(request, statusCode, reasonPhrase, headers, body);
	}
}
