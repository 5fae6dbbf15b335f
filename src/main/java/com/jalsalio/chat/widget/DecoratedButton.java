/*
 * A Button that draws its text in a typeface loaded from an app asset. The typeface is chosen by
 * the citrixTypeface XML attribute, read as an index into the CitrixTypeface enum.
 * setCitrixTypeface can also be called directly, and it does nothing when the context or the value
 * is null.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalsalio.chat.R;

public class DecoratedButton extends Button implements DecoratedText {

	public DecoratedButton(final Context context) {
		super(context);
		setup(context, null);
	}

	public DecoratedButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public DecoratedButton(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup(context, attrs);
	}

	protected void setup(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray array = context
					.getTheme()
					.obtainStyledAttributes(
							attrs,
							R.styleable.DecoratedButton,
							0,
							0);

			try {
				// If the attribute is missing, index 5 is used. An index outside the enum's range,
				// such as -1, falls back to SANS_REGULAR.
				final int typefaceIndex = array.getInt(R.styleable.DecoratedButton_citrixTypeface, 5);
				final CitrixTypeface[] typefaces = CitrixTypeface.values();
				final CitrixTypeface typeface = typefaceIndex >= 0
						&& typefaceIndex < typefaces.length ? typefaces[typefaceIndex]
						: CitrixTypeface.SANS_REGULAR;

				setCitrixTypeface(typeface);
			} finally {
				// The recycle call sits in the finally block, so the TypedArray is returned even
				// if applying the typeface throws.
				if (array != null) {
					array.recycle();
				}
			}
		}
	}

	public void setCitrixTypeface(final CitrixTypeface citrixTypeface) {
		final Context context = getContext();

		if (context != null && citrixTypeface != null) {
			final Typeface typeface = Typeface.createFromAsset(context
					.getAssets(), citrixTypeface.getAssetName());

			if (typeface != null) {
				setTypeface(typeface);
			}
		}
	}

}
