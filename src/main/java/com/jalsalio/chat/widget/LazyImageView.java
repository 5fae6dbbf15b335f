/*
 * Each url request records the url it expects and shows the fallback at once. The loader's
 * callbacks compare their url with that record and act only on a match, so a late answer for a
 * recycled row's earlier url is dropped. The drawable-resource variant clears the record, which
 * makes any pending url callback do nothing.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalsalio.chat.R;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.PodioError;

/**
 * ImageView that loads its image through the ImageLoader. Only the image last asked for is shown,
 * as recycled rows ask for several; a missing url or a failed load shows the fallback.
 */
public class LazyImageView extends ImageView implements ImageLoader.ImageListener {

    /**
     * Decoded once per view from the grey person icon; subclasses can replace it.
     */
    protected Bitmap fallback;

    private String expectedUrl;

    public LazyImageView(final Context context) {
        this(context, null);
    }

    public LazyImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        fallback = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_grey600_36dp);
    }

    public void loadImage(final ImageLoader imageLoader, final ImageLoader.Size size, final String url) {
        // The expected url is set before the request, so any callback, even an immediate one, is
        // matched against this url.
        expectedUrl = url;
        setImageBitmap(fallback);
        // For a null or empty url only the fallback shows and no request is made; the record still
        // changes, so older requests are ignored.
        if (url != null && url.length() > 0) {
            imageLoader.loadImage(url, size, this);
        }
    }

    public void loadImage(final ImageLoader imageLoader, final int drawableResId) {
        expectedUrl = null;
        setImageBitmap(imageLoader.loadImage(getContext(), drawableResId));
    }

    @Override
    public void onImageReady(final Bitmap bitmap, final String url, final boolean isFromCache) {
        // A null bitmap leaves the current image, normally the fallback, in place.
        if (bitmap != null && url != null && url.equals(expectedUrl)) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    public void onErrorOccurred(final PodioError error, final String url) {
        if (url != null && url.equals(expectedUrl)) {
            setImageBitmap(fallback);
        }
    }
}
