/*
 * File and network helpers: UTF-8 text read and write, downloading a URL to a file through
 * HttpClient2, the caller's location for logs, fire-and-forget tracking GETs and bitmap
 * subsampling.
 */
package com.vallevex.wifione.utils;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.vallevex.wifione.model.Option;
import com.vallevex.wifione.sdk.HttpClient2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HttpFileUtil {

	/** The file's text, or null when it is missing or unreadable. */
	public static String readFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeFile(File file, String text) {
		try {
			// Errors are logged, not thrown, and an existing file is overwritten.
			write(file, text.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.error("HttpFileUtil", "write " + file, e);
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void downloadFile(String url, File file) throws IOException {
		HttpClient2.HttpResponse2 resp = new HttpClient2(null, 10000).get(url, true);
		// Redirects are followed and only status 200 counts; the whole body is held in memory
		// before it is written.
		if (resp == null || resp.getStatusCode() != 200) {
			throw new IOException("download failed: " + url);
		}
		write(file, resp.getContent());
	}

	/** "Class.method:line" of the method that calls this one. */
	public static String getCallerLocation() {
		StackTraceElement e = new Throwable().getStackTrace()[1];
		String cls = e.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ":" + e.getLineNumber();
	}

	/** GETs the option's URLs in the background when its type is the event. */
	public static void sendTrackingUrls(Context context, final Option option, String event) {
		// event must not be null; an option with no URLs sends nothing.
		if (!event.equals(option.type) || option.urls == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// URLs are fetched one after another on a single thread, and the replies are
				// dropped.
				for (String url : option.urls) {
					new HttpClient2(null, 10000).get(url, true);
				}
			}
		}).start();
	}

	/** Sets the largest power-of-two inSampleSize that keeps the image at least reqWidth x reqHeight. */
	public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sample = 1;
		// Example: a 4000x3000 image with a 1000x700 request passes at 2 (2000x1500) and at 4
		// (1000x750) but not at 8 (500x375), so inSampleSize becomes 4.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
	}
}
