/*
 * Stand-in for com.loopj.android.http.RequestParams (android-async-http): the fields of a POST.
 * String fields alone go out url-encoded (application/x-www-form-urlencoded, UTF-8); once a
 * stream is added the body becomes multipart/form-data, the stream sent as a binary part.
 */
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RequestParams {

	private static final String ENCODING = "UTF-8";

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, InputStream> streamParams = new LinkedHashMap<String, InputStream>();
	private final String boundary = "-------------" + UUID.randomUUID().toString().replace("-", "");

	public RequestParams() {
	}

	public synchronized void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * The stream is read when the request is sent and is not closed afterwards.
	 */
	public synchronized void put(String key, InputStream stream) {
		if (key != null && stream != null) {
			streamParams.put(key, stream);
		}
	}

	synchronized String getContentType() {
		if (streamParams.isEmpty()) {
			return "application/x-www-form-urlencoded; charset=" + ENCODING;
		}
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Builds the body once; the streams are consumed by this call.
	 */
	synchronized byte[] getBody() throws IOException {
		// The library streams the parts while sending, but here every stream is read fully into
		// memory before anything is sent.
		if (streamParams.isEmpty()) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), ENCODING));
				body.append('=');
				body.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
			return body.toString().getBytes(StandardCharsets.UTF_8);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			writeAscii(out, "--" + boundary + "\r\n");
			writeAscii(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
			writeAscii(out, "Content-Type: text/plain; charset=" + ENCODING + "\r\n\r\n");
			out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			writeAscii(out, "\r\n");
		}
		byte[] buffer = new byte[4096];
		for (Map.Entry<String, InputStream> entry : streamParams.entrySet()) {
			writeAscii(out, "--" + boundary + "\r\n");
			writeAscii(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"nofilename\"\r\n");
			writeAscii(out, "Content-Type: application/octet-stream\r\n");
			writeAscii(out, "Content-Transfer-Encoding: binary\r\n\r\n");
			InputStream in = entry.getValue();
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			writeAscii(out, "\r\n");
		}
		writeAscii(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	synchronized boolean reportsUploadProgress() {
		return !streamParams.isEmpty();
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}
}
