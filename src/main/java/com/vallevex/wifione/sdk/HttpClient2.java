/*
 * Minimal HTTP client: each call opens one HttpURLConnection, sends an optional HttpEntity body,
 * reads the whole response into memory and wraps the status and bytes in HttpResponse2. Passing a
 * body turns the request into a POST through doOutput; without one it stays a GET.
 */
package com.vallevex.wifione.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * HTTP over HttpURLConnection. Every request returns null when it fails.
 */
public final class HttpClient2 {

	private final String userAgent;

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private final int timeout;

	public HttpClient2(String userAgent, int timeoutMs) {
		this.userAgent = userAgent;
		this.timeout = timeoutMs;
	}

	public static HttpResponse2 post(String url, HttpEntity entity) {
		// Shortcut with no User-Agent header, 10 second timeouts and redirects followed.
		return new HttpClient2(null, 10000).post(url, entity, true);
	}

	public HttpResponse2 post(String url, HttpEntity entity, boolean followRedirects) {
		return request(url, entity, followRedirects);
	}

	public HttpResponse2 get(String url, boolean followRedirects) {
		return request(url, null, followRedirects);
	}

	private HttpResponse2 request(String url, HttpEntity entity, boolean followRedirects) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			// an empty path goes out as "/", as Android's own client sends it
			conn = (HttpURLConnection) (u.getPath().isEmpty() ? new URL(u, "/") : u).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setInstanceFollowRedirects(followRedirects);
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			if (entity != null) {
				conn.setDoOutput(true);
				// The entity's content type, when it has one, becomes the Content-Type header.
				if (entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int code = conn.getResponseCode();
			// getInputStream throws for error statuses, so 4xx and 5xx bodies are read from the
			// error stream; that stream may be null, which leaves the body empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			return new HttpResponse2(code, body.toByteArray());
		} catch (IOException e) {
			// A malformed URL is an IOException too and also gives null; only IOException is
			// caught.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static final class HttpResponse2 {

		private final int statusCode;

		private final byte[] content;

		HttpResponse2(int statusCode, byte[] content) {
			this.statusCode = statusCode;
			this.content = content;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getContent() {
			return content;
		}
	}
}
