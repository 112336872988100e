// Stand-in for the maker's common HTTP helper: plain HTTP over HttpURLConnection (JVM proxy settings apply).
package com.akazam.android.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public class HttpHelper {

	public static class Response {
		private final int statusCode;
		private final byte[] bytes;

		Response(int statusCode, byte[] bytes) {
			this.statusCode = statusCode;
			this.bytes = bytes;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public String getString() {
			return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	public Response post(String url, HttpEntity entity) {
		return request(url, entity);
	}

	public Response get(String url) {
		return request(url, null);
	}

	/** Returns null when the request fails. */
	private Response request(String url, HttpEntity entity) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (entity != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				if (entity.getContentType() != null)
					c.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = c.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					buf.write(b, 0, n);
				in.close();
			}
			return new Response(code, buf.toByteArray());
		} catch (IOException e) {
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
