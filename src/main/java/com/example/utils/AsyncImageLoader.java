/*
 * Fetches an image by URL and sets it as a button's background. Each call starts its own thread,
 * which downloads and decodes the image into a bitmap. It then posts the result to the main thread
 * to update the view. Bitmaps are kept in a concurrent map keyed by URL, so a later call for the
 * same URL skips the network.
 */
package com.example.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images from the network off the main thread, kept in memory by address.
 */
public class AsyncImageLoader {
	private Map<String, Bitmap> imageCache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Bound to the main looper so the posted runnable changes the view on the UI thread, as
	 * Android requires.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public void LoadImage(final String imageUrl, final ImageButton button) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = imageCache.get(imageUrl);
					if (bitmap == null) {
						InputStream in = new URL(imageUrl).openStream();
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						imageCache.put(imageUrl, bitmap);
					}
					final BitmapDrawable drawable = new BitmapDrawable(
							button.getResources(), bitmap);
					handler.post(new Runnable() {
						@Override
						public void run() {
							button.setBackgroundDrawable(drawable);
						}
					});
				} catch (Exception e) {
					// Any failure while downloading, decoding or caching is only logged, and the
					// button keeps its current background.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
