/*
 * Builds one avatar bitmap from up to three downloaded images; when no image set is pending it
 * acts like the parent RoundImageView. loadImages records the expected URLs, sizes the parts array
 * to match, and asks the ImageLoader for each URL with this view as its callback. onImageReady and
 * onErrorOccurred pass each result to paintBitmap, which stores it in its slot and draws it if a
 * canvas exists. onLayout creates the bitmap and canvas whenever the size changes and redraws
 * every stored part. paintPart maps the image count and slot index to a region, and each paint
 * method crops the source and scales it into that region.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.jalsalio.chat.Utils;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.PodioError;

import java.util.ArrayList;
import java.util.List;

public class AvatarImageView extends RoundImageView {

	/**
	 * URLs beyond this count are ignored by loadImages.
	 */
	private static final int MAX_PARTS_COUNT = 3;

	/**
	 * Composed avatar bitmap
	 */
	private Bitmap bitmap;

	/**
	 * Parts of the bitmap
	 */
	private Bitmap[] parts;

	/**
	 * Bitmap painter
	 */
	private Canvas canvas;

	/**
	 * Paint object
	 */
	private Paint paint;

	/**
	 * Expected URLs
	 */
	private ArrayList<String> expectedUrls;

	public AvatarImageView(final Context context) {
		super(context);

		setup();
	}

	public AvatarImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setup();
	}

	public AvatarImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		setup();
	}

	@Override
	public void onErrorOccurred(final PodioError podioError, final String url) {
		// With no pending set, errors are handled by RoundImageView as for a single image.
		// Otherwise the failed URL's slot is filled with the fallback image.
		if (Utils.isEmpty(expectedUrls)) {
			super.onErrorOccurred(podioError, url);
		} else {
			paintBitmap(fallback, url);
		}
	}

	@Override
	public void onImageReady(final Bitmap b, final String url,
			final boolean fromCache) {
		if (Utils.isEmpty(expectedUrls)) {
			super.onImageReady(b, url, fromCache);
		} else {
			paintBitmap(b, url);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
							final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			final int w = getWidth();
			final int h = getHeight();

			// Before measurement the size is 0, and Bitmap.createBitmap throws for a zero or
			// negative width or height.
			if (w > 0 && h > 0) {
				// The bitmap is only recreated when the size changes. A same-size relayout keeps
				// the existing bitmap but still repaints the stored parts.
				if (bitmap == null
						|| (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
					// RGB_565 has no alpha channel, so the new bitmap is filled with opaque white
					// before any part is drawn.
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					canvas = new Canvas(bitmap);
					canvas.drawARGB(255, 255, 255, 255);
				}

				// Every part that arrived is stored; they are painted (again) now that a canvas of
				// this size exists.
				if (Utils.notEmpty(parts)) {
					for (int i = 0; i < parts.length; i++) {
						final Bitmap part = parts[i];

						if (part != null) {
							paintPart(part, i);
						}
					}

					setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Loads the list of images
	 * 
	 * @param imageLoader
	 *            image loader instance
	 * @param size
	 *            image size
	 * @param urls
	 *            urls
	 */
	public void loadImages(final ImageLoader imageLoader, final ImageLoader.Size size,
			final List<String> urls) {
		// Clearing the list means late results for URLs from an earlier call fail the contains
		// check in paintBitmap and are dropped.
		expectedUrls.clear();

		if (Utils.notEmpty(urls)) {
			// For example, five URLs keep the first three, and parts gets length 3.
			final int count = Math.min(urls.size(), MAX_PARTS_COUNT);
			expectedUrls.addAll(urls.subList(0, count));

			parts = new Bitmap[expectedUrls.size()];

			for (final String url : expectedUrls) {
				imageLoader.loadImage(url, size, this);
			}
		} else {
			// With parts null, onLayout paints nothing and only the fallback image is shown.
			parts = null;
			setImageBitmap(fallback);
		}
	}

	private void paintBitmap(final Bitmap b, final String url) {
		if (expectedUrls.contains(url)) {
			// A null bitmap becomes the fallback, which is how failed loads reach the same
			// painting path.
			final Bitmap picture = b != null ? b : fallback;

			// The image is kept in parts for onLayout to paint, as before the first layout there
			// is no canvas, and goes to every slot expecting this url (two members may share one).
			for (int i = 0; i < expectedUrls.size(); i++) {
				if (url.equals(expectedUrls.get(i))) {
					parts[i] = picture;
					if (bitmap != null) {
						paintPart(picture, i);
					}
				}
			}
			if (bitmap != null) {
				setImageBitmap(bitmap);
			}
		}
	}

	private void paintPart(final Bitmap image, final int index) {
		// The key is count × 10 + index. For example, two URLs with slot 1 give 21, which paints
		// the left half. Slot 0 takes the right side in both the two- and three-image layouts. Any
		// other key falls to default and paints nothing.
		final int major = expectedUrls.size() * 10;

		switch (major + index) {
		case 10: // Single image
			paintFull(image);
			break;
		case 20: // Two images
			paintRight(image);
			break;
		case 21: // Two images
			paintLeft(image);
			break;
		case 30: // Three images
			paintRight(image);
			break;
		case 31: // Three images
			paintTopLeft(image);
			break;
		case 32: // Three images
			paintBottomLeft(image);
			break;
		default:
			break;
		}
	}

	private void paintTopLeft(final Bitmap part) {
		// Crops a centered square of side n, the shorter edge. For example, a 200×100 part gives n
		// = 100 and the source rect (50, 0, 150, 100).
		final int n = Math.min(part.getWidth(), part.getHeight());

		final int srcLeft = (part.getWidth() - n) / 2;
		final int srcTop = (part.getHeight() - n) / 2;
		final int srcRight = part.getWidth() - srcLeft;
		final int srcBottom = part.getHeight() - srcTop;

		final int dstLeft = 0;
		final int dstTop = 0;
		final int dstRight = canvas.getWidth() / 2;
		final int dstBottom = canvas.getHeight() / 2;

		final Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		final Rect dst = new Rect(dstLeft, dstTop, dstRight, dstBottom);

		// The white fill clears the region first, so transparent pixels in the image show white
		// rather than the previous image.
		canvas.drawRect(dst, paint);
		canvas.drawBitmap(part, src, dst, paint);
	}

	private void paintBottomLeft(final Bitmap part) {
		final int n = Math.min(part.getWidth(), part.getHeight());

		final int srcLeft = (part.getWidth() - n) / 2;
		final int srcTop = (part.getHeight() - n) / 2;
		final int srcRight = part.getWidth() - srcLeft;
		final int srcBottom = part.getHeight() - srcTop;

		final int dstLeft = 0;
		final int dstTop = canvas.getHeight() / 2;
		final int dstRight = canvas.getWidth() / 2;
		final int dstBottom = canvas.getHeight();

		final Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		final Rect dst = new Rect(dstLeft, dstTop, dstRight, dstBottom);

		canvas.drawRect(dst, paint);
		canvas.drawBitmap(part, src, dst, paint);
	}

	private void paintLeft(final Bitmap part) {
		final int n = Math.min(part.getWidth(), part.getHeight());

		// Adding n/4 narrows the centered square to a strip n/2 wide and n tall, matching a
		// half-width, full-height region. For example, a 100×100 part gives the source rect (25,
		// 0, 75, 100).
		final int srcLeft = (part.getWidth() - n) / 2 + n / 4;
		final int srcTop = (part.getHeight() - n) / 2;
		final int srcRight = part.getWidth() - srcLeft;
		final int srcBottom = part.getHeight() - srcTop;

		final int dstLeft = 0;
		final int dstTop = 0;
		final int dstRight = canvas.getWidth() / 2;
		final int dstBottom = canvas.getHeight();

		final Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		final Rect dst = new Rect(dstLeft, dstTop, dstRight, dstBottom);

		canvas.drawRect(dst, paint);
		canvas.drawBitmap(part, src, dst, paint);
	}

	private void paintRight(final Bitmap part) {
		final int n = Math.min(part.getWidth(), part.getHeight());

		final int srcLeft = (part.getWidth() - n) / 2 + n / 4;
		final int srcTop = (part.getHeight() - n) / 2;
		final int srcRight = part.getWidth() - srcLeft;
		final int srcBottom = part.getHeight() - srcTop;

		final int dstLeft = canvas.getWidth() / 2;
		final int dstTop = 0;
		final int dstRight = canvas.getWidth();
		final int dstBottom = canvas.getHeight();

		final Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		final Rect dst = new Rect(dstLeft, dstTop, dstRight, dstBottom);

		canvas.drawRect(dst, paint);
		canvas.drawBitmap(part, src, dst, paint);
	}

	private void paintFull(final Bitmap part) {
		final int n = Math.min(part.getWidth(), part.getHeight());

		final int srcLeft = (part.getWidth() - n) / 2;
		final int srcTop = (part.getHeight() - n) / 2;
		final int srcRight = part.getWidth() - srcLeft;
		final int srcBottom = part.getHeight() - srcTop;

		final int dstLeft = 0;
		final int dstTop = 0;
		final int dstRight = canvas.getWidth();
		final int dstBottom = canvas.getHeight();

		final Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		final Rect dst = new Rect(dstLeft, dstTop, dstRight, dstBottom);

		canvas.drawRect(dst, paint);
		canvas.drawBitmap(part, src, dst, paint);
	}

	/**
	 * The same white paint fills the regions and draws the bitmaps. Bitmap filtering smooths the
	 * scaling of each crop.
	 */
	private void setup() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		expectedUrls = new ArrayList<String>();
	}

}
