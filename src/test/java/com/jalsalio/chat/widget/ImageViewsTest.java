package com.jalsalio.chat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.jalsalio.sdk.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The round and the composed avatar image views, drawn as the screens draw them. The views need
 * no more than a plain application, so the app's own, with its platform server, is not started in
 * this sandbox of native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageViewsTest {

    /** Answers every url at once with a solid image of the colour the url names. */
    private static final ImageLoader COLOURS = new ImageLoader() {
        // Calls the listener before returning, so the image is in place by the next draw without
        // running any looper.
        @Override
        public void loadImage(String url, Size size, ImageListener listener) {
            Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.parseColor(url));
            listener.onImageReady(image, url, false);
        }
    };

    /**
     * Measures exactly and lays out before drawing. The fresh bitmap starts transparent, so pixels
     * the view leaves untouched keep alpha 0.
     */
    private static Bitmap draw(View view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aRadiusSetAfterLayoutRoundsTheImageAndGrayScaleTurnsOff() {
        RoundImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
        view.loadImage(COLOURS, ImageLoader.Size.AVATAR_LARGE, "red");
        // Lays the view out first, so the radius set below arrives after layout.
        draw(view, 40);
        view.setRadius(1f);
        Bitmap round = draw(view, 40);
        assertEquals(Color.RED, round.getPixel(20, 20));
        // The corner lies outside the rounded shape and must stay transparent.
        assertEquals(0, Color.alpha(round.getPixel(1, 1)));

        view.drawAsGrayScale(true);
        draw(view, 40);
        // Switching off must remove the filter rather than replace it, and the centre must draw
        // pure red again.
        view.drawAsGrayScale(false);
        assertNull(view.getDrawable().getColorFilter());
        assertEquals(Color.RED, draw(view, 40).getPixel(20, 20));
    }

    @Test
    public void twoMembersSharingAnAvatarFillBothHalves() {
        AvatarImageView view = new AvatarImageView(RuntimeEnvironment.getApplication());
        // The view is sized before the images come, so they are placed into a view that is already
        // laid out.
        draw(view, 40);
        view.loadImages(COLOURS, ImageLoader.Size.AVATAR_LARGE, Arrays.asList("blue", "blue"));
        Bitmap both = draw(view, 40);
        // One point in each half of the 40-pixel view: the same url given twice must still fill
        // both halves.
        assertEquals(Color.BLUE, both.getPixel(10, 20));
        assertEquals(Color.BLUE, both.getPixel(30, 20));
    }
}
