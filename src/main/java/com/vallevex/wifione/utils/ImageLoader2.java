/*
 * Thin singleton over Universal Image Loader: displayImage initializes the library on first use
 * and loads a URL into an ImageView, with one placeholder for loading, an empty URL and failure.
 */
package com.vallevex.wifione.utils;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class ImageLoader2 {

	private static final ImageLoader2 instance = new ImageLoader2();

	public static ImageLoader2 getInstance() {
		return instance;
	}

	/** Shows the placeholder now and the image at url once it is loaded. */
	public void displayImage(View view, String url, int placeholderResId) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// The default configuration is built from the application context, so it does not keep
			// the calling view's activity.
			loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderResId).showImageForEmptyUri(placeholderResId)
				.showImageOnFail(placeholderResId).cacheInMemory(true).cacheOnDisk(true).build();
		// view must be an ImageView. Caching in memory and on disk means a repeated URL need not
		// be downloaded again.
		loader.displayImage(url, (ImageView) view, options);
	}
}
