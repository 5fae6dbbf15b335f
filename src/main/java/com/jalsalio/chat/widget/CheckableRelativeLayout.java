/*
 * Provides a clickable row whose checked flag drives everything. A click toggles the flag.
 * setChecked calls the listener only when the value really changes, but pushes the state to each
 * direct Checkable child on every call. Checkable views nested deeper are not updated.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A row that toggles itself when clicked, shows its state on its Checkable children and tells its
 * listener of each change.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableRelativeLayout checkableView, boolean isChecked);
    }

    private boolean checked;

    private OnCheckedChangeListener listener;

    public CheckableRelativeLayout(final Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Being clickable from construction lets taps reach performClick even when no click
        // listener is set.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // The row toggles before super runs, so any click listener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(final boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
        // Children are updated even when the value is unchanged, so calling setChecked again
        // brings newly added children into line.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
