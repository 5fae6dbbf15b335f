/*
 * A clickable text span whose subclasses must also handle deletion through onDelete.
 */
package com.jalsalio.chat.widget;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class DeletableSpan extends ClickableSpan {

    public abstract void onDelete(final View widget);

}
