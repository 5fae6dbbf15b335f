/*
 * Runs one TextWatcher that reports every change to two optional listeners and notices deletions
 * into DeletableSpans. beforeTextChanged collects the spans that the coming deletion overlaps.
 * afterTextChanged reports the text and the query, then posts the span callbacks so they run after
 * the current edit has finished. Subclasses can override notifyQueryChange to report a query other
 * than the full text.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Search field that reports its text and its query on every change. A deletion that cuts into a
 * DeletableSpan tells that span, once the edit is done.
 */
public class SearchEditText extends DecoratedEditText {

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    public interface OnSearchQueryChangeListener {
        void onSearchQueryChanged(String query);
    }

    private OnTextChangeListener textChangeListener;

    private OnSearchQueryChangeListener queryChangeListener;

    public SearchEditText(final Context context) {
        super(context);
    }

    public SearchEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from DecoratedEditText's constructors, before this class's fields are initialised.
     */
    @Override
    protected void setup(final Context context, final AttributeSet attrs) {
        // The watcher reads the listener fields each time it fires, not when it is added, so
        // listeners set after construction are used.
        super.setup(context, attrs);

        addTextChangedListener(new TextWatcher() {

            // Carries spans from one edit's before step to its after step; it is cleared at each
            // before step, so an edit that deletes nothing reports no spans.
            private final List<DeletableSpan> deleted = new ArrayList<>();

            @Override
            public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
                deleted.clear();
                // count greater than after means the edit removes more than it inserts: replacing
                // 3 characters with 1 qualifies, plain typing does not.
                if (count > after && text instanceof Spanned) {
                    final Spanned spanned = (Spanned) text;
                    for (final DeletableSpan span : spanned.getSpans(start, start + count, DeletableSpan.class)) {
                        // getSpans also returns spans that only touch the range's ends, and this
                        // check keeps the ones that truly overlap. Deleting [5,8) skips a span on
                        // [2,5) and keeps one on [2,6).
                        if (spanned.getSpanEnd(span) > start && spanned.getSpanStart(span) < start + count) {
                            deleted.add(span);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(text.toString());
                }
                notifyQueryChange(text);
                if (!deleted.isEmpty()) {
                    // The spans are copied and the list cleared before posting, so a later edit
                    // that refills the list cannot change what the posted task walks.
                    final List<DeletableSpan> spans = new ArrayList<>(deleted);
                    deleted.clear();
                    post(() -> {
                        for (final DeletableSpan span : spans) {
                            span.onDelete(SearchEditText.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Called after every change with the field's whole text.
     */
    protected void notifyQueryChange(final Editable newQuery) {
        if (queryChangeListener != null) {
            queryChangeListener.onSearchQueryChanged(newQuery.toString());
        }
    }

    public void setOnTextChangedListener(final OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnSearchQueryChangedListener(final OnSearchQueryChangeListener listener) {
        queryChangeListener = listener;
    }
}
