/*
 * Fetches each picture address on its own thread, caches the result and calls the callbacks on the
 * main thread through a Handler. loadDrawable answers from the cache at once, queues behind a
 * fetch already under way, or starts one. The posted Runnable fills the cache and drains the
 * waiting list in one step.
 */
package com.velnovex.cn360;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list's image loader: fetches each picture off the UI thread, once an address, and hands
 * it to the callbacks on the UI thread.
 */
public class AsyncImageLoader {

	/**
	 * Only successful fetches land here, so an address that failed is fetched again on its next
	 * request.
	 */
	private final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	// callbacks waiting for an address that is being fetched; touched on the UI thread only
	private final HashMap<String, List<ImageCallback>> waiting = new HashMap<String, List<ImageCallback>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * On a cache hit the callback runs before this returns the drawable; otherwise it returns null
	 * and the callback fires later, with null when the fetch failed.
	 */
	public Drawable loadDrawable(final String imageUrl, ImageCallback imageCallback) {
		Drawable cached = imageCache.get(imageUrl);
		if (cached != null) {
			imageCallback.imageLoaded(cached, imageUrl);
			return cached;
		}
		List<ImageCallback> callbacks = waiting.get(imageUrl);
		if (callbacks != null) {
			callbacks.add(imageCallback);
			return null;
		}
		callbacks = new ArrayList<ImageCallback>();
		callbacks.add(imageCallback);
		waiting.put(imageUrl, callbacks);
		new Thread() {
			public void run() {
				Drawable fetched = null;
				try {
					InputStream is = new URL(imageUrl).openStream();
					try {
						fetched = Drawable.createFromStream(is, "src");
					} finally {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable drawable = fetched;
				handler.post(new Runnable() {
					public void run() {
						if (drawable != null)
							imageCache.put(imageUrl, drawable);
						for (ImageCallback callback : waiting.remove(imageUrl))
							callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}
}
