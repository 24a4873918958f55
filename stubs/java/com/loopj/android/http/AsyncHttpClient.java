/*
 * Stand-in for com.loopj.android.http.AsyncHttpClient (android-async-http 1.4.5 built on
 * httpclientandroidlib): posts form parameters over java.net.HttpURLConnection on a thread pool
 * and reports to the response handler, which passes the callbacks to its thread's Looper.
 * Kept from the library: headers added to every request, at most maxConnections requests on the
 * wire at once, network errors retried maxRetries times with a pause between tries, requests
 * listed under the Context they were made with for cancelRequests (a post without a Context is
 * listed under none), and with fixNoHttpResponseException HTTPS without certificate or host
 * name checks.
 */
package com.loopj.android.http;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AsyncHttpClient {

	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
	private static final int DEFAULT_MAX_RETRIES = 5;
	private static final int DEFAULT_RETRY_SLEEP_TIME_MILLIS = 1500;

	private final int httpPort;
	private final int httpsPort;
	private final SSLSocketFactory trustAllSocketFactory;
	private final Map<String, String> clientHeaderMap = new LinkedHashMap<String, String>();
	private final Map<Context, List<AsyncHttpRequest>> requestMap = new HashMap<Context, List<AsyncHttpRequest>>();
	private volatile ExecutorService threadPool = Executors.newCachedThreadPool();
	private Semaphore connections = new Semaphore(DEFAULT_MAX_CONNECTIONS);
	private final ThreadLocal<Semaphore> heldConnection = new ThreadLocal<Semaphore>();
	private volatile int maxRetries = DEFAULT_MAX_RETRIES;
	private volatile int retrySleepMillis = DEFAULT_RETRY_SLEEP_TIME_MILLIS;

	/**
	 * @param fixNoHttpResponseException when true, HTTPS is accepted from any certificate and host
	 *                                   name, as the library's MySSLSocketFactory does
	 * @param httpPort                   port for http URLs that name none
	 * @param httpsPort                  port for https URLs that name none
	 */
	public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.trustAllSocketFactory = fixNoHttpResponseException ? createTrustAllSocketFactory() : null;
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * As in the library, a value below 1 means the default of 10. Requests already on the wire
	 * keep the slot they hold; new ones use the new limit.
	 */
	public synchronized void setMaxConnections(int maxConnections) {
		if (maxConnections < 1) {
			maxConnections = DEFAULT_MAX_CONNECTIONS;
		}
		connections = new Semaphore(maxConnections);
	}

	/**
	 * @param retries how many times a request that failed on the network is tried again
	 * @param timeout pause before each new try, in milliseconds
	 */
	public void setMaxRetriesAndTimeout(int retries, int timeout) {
		maxRetries = retries;
		retrySleepMillis = timeout;
	}

	public synchronized void addHeader(String header, String value) {
		clientHeaderMap.put(header, value);
	}

	public RequestHandle post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpRequest request = new AsyncHttpRequest(this, url, params, responseHandler);
		// This post names no Context, so the request is listed under none.
		synchronized (this) {
			// Listed under the null key, so cancelRequests(null, ...) cancels every post made
			// here. The library lists a request only when a Context is given.
			List<AsyncHttpRequest> requests = requestMap.get(null);
			if (requests == null) {
				requests = new ArrayList<AsyncHttpRequest>();
				requestMap.put(null, requests);
			}
			requests.add(request);
		}
		sendRequest(request, responseHandler);
		return new RequestHandle(request);
	}

	/**
	 * Cancels the requests made with this Context. A cancelled request reports nothing more.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<AsyncHttpRequest> requests;
		synchronized (this) {
			requests = requestMap.remove(context);
		}
		if (requests != null) {
			for (AsyncHttpRequest request : requests) {
				request.cancel(mayInterruptIfRunning);
			}
		}
	}

	void sendRequest(AsyncHttpRequest request, AsyncHttpResponseHandler responseHandler) {
		request.setFuture(threadPool.submit(request));
	}

	synchronized void requestDone(AsyncHttpRequest request) {
		for (List<AsyncHttpRequest> requests : requestMap.values()) {
			requests.remove(request);
		}
	}

	synchronized Map<String, String> getClientHeaders() {
		return new LinkedHashMap<String, String>(clientHeaderMap);
	}

	int getMaxRetries() {
		return maxRetries;
	}

	int getRetrySleepMillis() {
		return retrySleepMillis;
	}

	void acquireConnection() throws IOException {
		Semaphore current;
		synchronized (this) {
			current = connections;
		}
		try {
			current.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while waiting for a connection");
		}
		heldConnection.set(current);
	}

	void releaseConnection() {
		Semaphore held = heldConnection.get();
		if (held != null) {
			heldConnection.remove();
			held.release();
		}
	}

	HttpURLConnection openConnection(URL url) throws IOException {
		if (url.getPort() == -1) {
			if ("http".equalsIgnoreCase(url.getProtocol())) {
				url = new URL(url.getProtocol(), url.getHost(), httpPort, url.getFile());
			} else if ("https".equalsIgnoreCase(url.getProtocol())) {
				url = new URL(url.getProtocol(), url.getHost(), httpsPort, url.getFile());
			}
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
		conn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
		if (trustAllSocketFactory != null && conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(trustAllSocketFactory);
			https.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		return conn;
	}

	private static SSLSocketFactory createTrustAllSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, null);
			return sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
