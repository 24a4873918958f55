/*
 * Stand-in for com.loopj.android.http.AsyncHttpRequest (android-async-http 1.4.5): one POST,
 * made with java.net.HttpURLConnection and retried on network errors as the library's
 * RetryHandler does, its outcome reported to the response handler.
 */
package com.loopj.android.http;

import ch.boye.httpclientandroidlib.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

class AsyncHttpRequest implements Runnable {

	private static final int BUFFER_SIZE = 4096;

	private final AsyncHttpClient client;
	private final String url;
	private final RequestParams params;
	private final AsyncHttpResponseHandler responseHandler;

	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private volatile Future<?> future;
	private volatile HttpURLConnection connection;
	private byte[] body;
	private boolean sent;

	AsyncHttpRequest(AsyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		this.client = client;
		this.url = url;
		this.params = params;
		this.responseHandler = responseHandler;
	}

	void setFuture(Future<?> future) {
		this.future = future;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean cancel(boolean mayInterruptIfRunning) {
		if (cancelled || finished) {
			return false;
		}
		cancelled = true;
		if (mayInterruptIfRunning) {
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
		client.requestDone(this);
		return true;
	}

	@Override
	public void run() {
		try {
			// No start or finish message goes to the handler around the attempts, unlike the
			// library, which sends onStart before the request and onFinish after it.
			makeRequestWithRetries();
		} finally {
			finished = true;
			client.requestDone(this);
		}
	}

	private void makeRequestWithRetries() {
		int executionCount = 0;
		IOException cause;
		while (true) {
			if (cancelled) {
				return;
			}
			try {
				makeRequest();
				return;
			} catch (IOException e) {
				if (cancelled) {
					return;
				}
				cause = e;
			}
			executionCount++;
			if (!retryRequest(cause, executionCount)) {
				break;
			}
			try {
				// An interrupt during this wait ends the request with no failure callback, whereas
				// the library's RetryHandler waits with SystemClock.sleep, which does not stop on
				// an interrupt.
				Thread.sleep(client.getRetrySleepMillis());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			responseHandler.sendRetryMessage(this, executionCount);
		}
		responseHandler.sendFailureMessage(this, 0, null, null, cause);
	}

	/**
	 * Same rules as the library's RetryHandler: no more than the maximum; host-not-found and
	 * socket errors are always retried, timeouts and TLS errors never, anything else only when
	 * the request had not been sent completely.
	 */
	private boolean retryRequest(IOException exception, int executionCount) {
		if (executionCount > client.getMaxRetries()) {
			return false;
		}
		if (exception instanceof UnknownHostException || exception instanceof SocketException) {
			return true;
		}
		if (exception instanceof InterruptedIOException || exception instanceof SSLException) {
			return false;
		}
		return !sent;
	}

	private void makeRequest() throws IOException {
		sent = false;
		if (body == null) {
			body = params.getBody();
		}
		client.acquireConnection();
		HttpURLConnection conn = null;
		try {
			conn = client.openConnection(new URL(url));
			connection = conn;
			if (cancelled) {
				return;
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			for (Map.Entry<String, String> header : client.getClientHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			conn.setRequestProperty("Content-Type", params.getContentType());
			conn.setFixedLengthStreamingMode(body.length);

			boolean reportUpload = params.reportsUploadProgress();
			OutputStream out = conn.getOutputStream();
			int written = 0;
			while (written < body.length) {
				if (cancelled) {
					return;
				}
				int count = Math.min(BUFFER_SIZE, body.length - written);
				out.write(body, written, count);
				written += count;
				if (reportUpload) {
					responseHandler.sendProgressMessage(this, written, body.length);
				}
			}
			out.flush();
			out.close();
			sent = true;

			int statusCode = conn.getResponseCode();
			String reasonPhrase = conn.getResponseMessage();
			Header[] headers = readHeaders(conn);
			InputStream in = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
			byte[] responseBody = readBody(in, conn.getContentLength());
			if (!cancelled) {
				responseHandler.sendResponseMessage(this, statusCode, reasonPhrase, headers, responseBody);
			}
		} finally {
			connection = null;
			if (conn != null) {
				conn.disconnect();
			}
			client.releaseConnection();
		}
	}

	private byte[] readBody(InputStream in, int contentLength) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength > 0 ? contentLength : BUFFER_SIZE);
			byte[] chunk = new byte[BUFFER_SIZE];
			int count = 0;
			int read;
			while ((read = in.read(chunk)) != -1 && !cancelled) {
				buffer.write(chunk, 0, read);
				count += read;
				responseHandler.sendProgressMessage(this, count, (contentLength <= 0) ? 1 : contentLength);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}

	private static Header[] readHeaders(HttpURLConnection conn) {
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
			// The status line comes back under a null name.
			if (field.getKey() == null) {
				continue;
			}
			for (String value : field.getValue()) {
				headers.add(new BasicHeader(field.getKey(), value));
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}

	private static final class BasicHeader implements Header {
		private final String name;
		private final String value;

		BasicHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}
	}
}
