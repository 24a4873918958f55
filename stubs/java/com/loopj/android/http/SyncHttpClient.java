/*
 * Stand-in for com.loopj.android.http.SyncHttpClient (android-async-http 1.4.5 built on
 * httpclientandroidlib): the same client, but post runs the request on the calling thread and
 * calls the handler back directly before it returns.
 */
package com.loopj.android.http;

public class SyncHttpClient extends AsyncHttpClient {

	public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
		super(fixNoHttpResponseException, httpPort, httpsPort);
	}

	@Override
	void sendRequest(AsyncHttpRequest request, AsyncHttpResponseHandler responseHandler) {
		responseHandler.setUseSynchronousMode(true);
		request.run();
	}
}
