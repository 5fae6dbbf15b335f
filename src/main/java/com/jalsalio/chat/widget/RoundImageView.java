/*
 * Shows an image with optional rounded corners and optional gray scale. After the parent draws, a
 * path covering only the area outside a rounded rectangle is painted in CLEAR mode, which erases
 * the corners. The path is rebuilt on each size or radius change, and the radius is either
 * absolute pixels or a fraction of half the shorter side. Gray scale is a zero-saturation color
 * filter that is applied to the current drawable on each draw.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalsalio.chat.R;

public class RoundImageView extends LazyImageView {

    /******************* VARS *******************/

    private static final int RADIUS_NONE = -1;
    /**
     * Any radiusType other than ABSOLUTE or RELATIVE, NONE included, means no mask is built or
     * drawn.
     */
    private static final int RADIUS_ABSOLUTE = 1;
    private static final int RADIUS_RELATIVE = 2;

    private Path cutPath;
    private float radius;
    private int   radiusType;
    private boolean isGrayScale;
    private Paint paint;
    private ColorMatrixColorFilter grayScaleFilter;


    /******************* PUBLIC *******************/

    public RoundImageView(final Context context) {
        super(context);
        setup(context, null);
    }

    public RoundImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public RoundImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // If gray-scale then update drawable color filter.
        if (isGrayScale) {
            // The filter is applied on every draw, so a drawable swapped in later is also shown
            // gray.
            Drawable drawable = getDrawable();
            if (drawable != null)
                drawable.setColorFilter(grayScaleFilter);
        }
        // Draw.
        super.onDraw(canvas);
        // If rounded then add mask.
        if (radiusType == RADIUS_ABSOLUTE || radiusType == RADIUS_RELATIVE)
            canvas.drawPath(cutPath, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int min = Math.min(w, h);
        // The setters build cutPath again through here, so a radius set after layout is drawn.
        if (radiusType == RADIUS_ABSOLUTE || radiusType == RADIUS_RELATIVE) {
            // For a 100x80 view, a relative radius of 0.5 gives (80/2)*0.5 = 20 px, and an
            // absolute radius of 120 px is capped to 80; the halving is integer division, so an 81
            // px side also gives 40.
            float r = (radiusType == RADIUS_ABSOLUTE) ? Math.min(radius, min) : (min / 2) * radius;
            cutPath = new Path();
            // The outer rectangle runs clockwise and the rounded one counter-clockwise, so under
            // the default non-zero fill rule their insides cancel and only the four corners are
            // filled.
            cutPath.addRect(0, 0, w, h, Path.Direction.CW);
            cutPath.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CCW);
        }

    }

    public void drawAsGrayScale(final boolean asGrayscale) {
        isGrayScale = asGrayscale;
        // Turning gray scale off also removes the filter already set on the drawable.
        if (isGrayScale)
            setupGrayScaleFilter();
        else if (getDrawable() != null)
            getDrawable().setColorFilter(null);
    }

    public void setRadius(final float radius) {
        // Clamped to 0..1, where 1 makes the corner radius half the shorter side; an int argument
        // selects the pixel overload instead.
        this.radius = Math.max(Math.min(radius, 1), 0);
        radiusType = RADIUS_RELATIVE;
        setupCutPaint();
        // Before layout the size is 0x0 and the path is empty; the real path is built when
        // onSizeChanged later runs with the laid-out size.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    public void setRadius(final int pixels) {
        this.radius = Math.max(pixels, 0);
        radiusType = RADIUS_ABSOLUTE;
        setupCutPaint();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }


    /****************** UTILS ******************/

    private void setup(final Context context, final AttributeSet attrs) {
        TypedArray arr = null;
        if (context != null && attrs != null) {
            arr = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.RoundImageView,
                    0,
                    0
            );
        }
        // Without attributes arr is null, and both helpers fall back to no gray scale and no
        // rounding.
        try {
            setupGrayScaleStyle(arr);
            setupRadiusStyle(arr);
        } finally {
            if (arr != null)
                arr.recycle();
        }
    }

    private void setupGrayScaleStyle(final TypedArray arr) {
        if (arr == null) {
            isGrayScale = false;
        } else {
            isGrayScale = arr.getBoolean(R.styleable.RoundImageView_grayscale, false);
            if (isGrayScale)
                setupGrayScaleFilter();
        }
    }

    private void setupGrayScaleFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        grayScaleFilter = new ColorMatrixColorFilter(matrix);
    }

    private void setupRadiusStyle(final TypedArray arr) {
        if (arr == null) {
            radius = 0;
            radiusType = RADIUS_NONE;
        } else {
            // The value type decides the mode: a float is the relative fraction used as given, a
            // dimension is converted to pixels, and any other type sets neither field, which
            // leaves radiusType at 0 and draws no mask.
            final TypedValue tvRadius = arr.peekValue(R.styleable.RoundImageView_radius);
            if (tvRadius == null) {
                radius = 0;
                radiusType = RADIUS_NONE;
            } else if (tvRadius.type == TypedValue.TYPE_FLOAT) {
                radius = arr.getFloat(R.styleable.RoundImageView_radius, 0);
                radiusType = RADIUS_RELATIVE;
                setupCutPaint();
            } else if (tvRadius.type == TypedValue.TYPE_DIMENSION) {
                radius = arr.getDimension(R.styleable.RoundImageView_radius, 0);
                radiusType = RADIUS_ABSOLUTE;
                setupCutPaint();
            }
        }
    }

    private void setupCutPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // CLEAR makes the pixels under the mask fully transparent, and the hardware layer gives
        // the view its own offscreen buffer, so only this view's pixels are erased.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }
}
