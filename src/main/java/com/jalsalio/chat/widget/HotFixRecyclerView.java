package com.jalsalio.chat.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView of every list; stopScroll tolerates the missing layout manager that RecyclerView
 * 23 trips over while it is detached.
 */
public class HotFixRecyclerView extends RecyclerView {

    public HotFixRecyclerView(final Context context) {
        super(context);
    }

    public HotFixRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HotFixRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overridden so that a stopScroll made while the list has no layout manager does nothing
     * instead of throwing.
     */
    @Override
    public void stopScroll() {
        try {
            // Only a NullPointerException is swallowed; any other failure still propagates.
            super.stopScroll();
        } catch (NullPointerException e) {
            // No layout manager yet: nothing scrolls.
        }
    }
}
