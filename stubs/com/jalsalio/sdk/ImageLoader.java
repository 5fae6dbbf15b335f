/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): loads images from http(s) URLs on a worker
 * thread, and drawables by id, and answers on the main looper.
 */
package com.jalsalio.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ImageLoader {

	public enum Size {
		AVATAR_LARGE, ITEM_EXTRA_LARGE
	}

	public interface ImageListener {
		void onImageReady(Bitmap bitmap, String url, boolean isFromCache);

		void onErrorOccurred(PodioError error, String url);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newFixedThreadPool(2);
	private SSLSocketFactory socketFactory;

	public void setup(Context context, SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public void loadImage(final String url, Size size, final ImageListener listener) {
		worker.execute(() -> {
			Bitmap bitmap = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (connection instanceof HttpsURLConnection && socketFactory != null) {
					((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
				}
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try (InputStream in = connection.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				// Answered below as a connection error.
			}
			deliver(bitmap, url, listener);
		});
	}

	public void loadImage(Context context, int drawableResId, ImageListener listener) {
		deliver(loadImage(context, drawableResId), null, listener);
	}

	public Bitmap loadImage(Context context, int drawableResId) {
		return BitmapFactory.decodeResource(context.getResources(), drawableResId);
	}

	private void deliver(final Bitmap bitmap, final String url, final ImageListener listener) {
		mainHandler.post(() -> {
			if (bitmap != null) {
				listener.onImageReady(bitmap, url, false);
			} else {
				listener.onErrorOccurred(new ConnectionError("No image at " + url), url);
			}
		});
	}
}
