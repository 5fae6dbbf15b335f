/*
 * Keeps ArrowKeyMovementMethod's cursor handling for edit fields and adds span clicks. When a
 * finger lifts, it maps the touch point to a text offset and clicks the first ClickableSpan there,
 * consuming the event. Every other event, and any lift with no span under it, goes to the normal
 * handling.
 */
package com.jalsalio.chat.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Keeps the cursor movement of an edit field, and lets a tap on a contact's span click it.
 */
public class ContactMovementMethod extends ArrowKeyMovementMethod {

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final Layout layout = widget.getLayout();
            // Before layout there is no way to map the touch, so the event goes straight to the
            // normal handling.
            if (layout != null) {
                // View coordinates become layout coordinates by removing padding and adding
                // scroll: a tap at x=120 with 16 left padding and 30 scrolled gives x=134.
                final int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                final int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                final int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                // A zero-length range returns the spans covering that offset, including one that
                // starts or ends there; only the first is clicked.
                final ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (spans.length > 0) {
                    spans[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
