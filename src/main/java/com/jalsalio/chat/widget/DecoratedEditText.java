/*
 * Turns markdown text into styled, clickable text and shows it in an editable field with a bundled
 * font. The static decorateText renders markdown through Bypass, adds auto-detected links with
 * Linkify and then restores the markdown links. The instance overloads pass that result to
 * setText. Construction reads an optional typeface attribute and loads the matching font file from
 * assets.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;

import in.uncod.android.bypass.Bypass;

public class DecoratedEditText extends EditText implements DecoratedText {


    /**************** STATIC ****************/

    private static CharSequence parseMarkdownTokens(final Context context, final String text) {
        // Stays null when there is no context or the text counts as empty, so decorateText(String)
        // may pass null to setText.
        SpannableString result = null;
        if (context != null && !Utils.isEmpty(text)) {
            Bypass bypass = new Bypass(context);
            CharSequence markdownSpannable = bypass.markdownToSpannable(text);
            // The rendered markdown is copied into an immutable snapshot, so its spans and their
            // offsets stay readable after Linkify changes result.
            Spanned spanned = new SpannedString(markdownSpannable);

            URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
            result = new SpannableString(spanned);

            // Linkify drops existing URL spans, so the markdown links are put back afterwards.
            Linkify.addLinks(result, Linkify.ALL);
            for (URLSpan span : urlSpans) {
                int spanEnd = spanned.getSpanEnd(span);
                int spanStart = spanned.getSpanStart(span);
                // A span missing from the snapshot reports -1, and an empty span has its end equal
                // to its start; both are skipped, and the rest are reattached at their original
                // offsets with no flags.
                if (spanEnd > spanStart && spanStart > -1)
                    result.setSpan(span, spanStart, spanEnd, 0);
            }
        }
        return result;
    }

    public static CharSequence decorateText(final Context context, final String text) {
        return parseMarkdownTokens(context, text);
    }


    /**************** PUBLIC ****************/

    public DecoratedEditText(final Context context) {
        super(context);
        setup(context, null);
    }

    public DecoratedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public DecoratedEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    public void decorateText(final String text) {
        CharSequence result = decorateText(getContext(), text);
        setText(result);
    }

    public void decorateText(int textResId) {
        // Resolves the string resource first, then renders it as markdown like any other text.
        String text = getContext().getString(textResId);
        decorateText(text);
    }


    /**************** UTILS ****************/

    protected void setup(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.DecoratedEditText,
                    0,
                    0
            );
            try {
                // Falls back to SANS_REGULAR for missing or out-of-range values.
                int typefaceInt = arr.getInt(R.styleable.DecoratedEditText_citrixTypeface, 5);
                // The attribute is read as an enum ordinal, so 5 means SANS_REGULAR only while the
                // enum keeps its declaration order; for example, 2 gives SANS_ITALIC and 9 is
                // reset to 5.
                CitrixTypeface[] typefaces = CitrixTypeface.values();
                if (typefaceInt < 0 || typefaceInt >= typefaces.length)
                    typefaceInt = 5;
                CitrixTypeface citrixTypeface = typefaces[typefaceInt];
                setCitrixTypeface(citrixTypeface);
            } finally {
                if (arr != null)
                    arr.recycle();
            }
        }
    }

    public void setCitrixTypeface(CitrixTypeface citrix) {
        Context context = getContext();
        if (context != null && citrix != null) {
            // Reads the font file from assets on every call; a null context or typeface leaves the
            // current typeface unchanged.
            Typeface font = Typeface.createFromAsset(context.getAssets(), citrix.getAssetName());
            if (font != null)
                setTypeface(font);
        }
    }
}
