/*
 * A search field in which chosen contacts appear as clickable "Name, " spans followed by free
 * query text. Only the text outside the spans is reported as the query, through notifyQueryChange.
 * suppressQueryChangeNotification silences the next notification while the code edits the buffer
 * itself. Clicking or deleting a span removes it and notifies the listener through
 * onContactDeleted, with ContactMovementMethod installed in setup to deliver those events.
 */
package com.jalsalio.chat.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.jalsalio.chat.Utils;
import com.jalsalio.sdk.domain.Profile;

public class ContactSearchEditText extends SearchEditText {

	public interface OnSelectedContactListener {

		/**
		 * Called when contact deleted
		 * 
		 * @param contact
		 *            contact that has been deleted
		 */
		void onContactDeleted(Profile contact);

	}

	/**
	 * Instances are created only by getSpannedContactName. Each span keeps its Profile so
	 * removeSelectedContact can find it with equals.
	 */
	public static final class ContactSpan extends DeletableSpan {

		private final Profile contact;

		private ContactSpan(final Profile contact) {
			super();
			this.contact = contact;
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			super.updateDrawState(ds);

			// Turns off the underline that a clickable span would otherwise draw under the contact
			// name.
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(final View widget) {
			if (widget instanceof ContactSearchEditText) {
				final ContactSearchEditText editText = (ContactSearchEditText) widget;
				editText.removeSelectedContact(contact);
				editText.notifyOnSelectedContactListener(contact);
			}
		}

		@Override
		public void onDelete(final View widget) {
			if (widget instanceof ContactSearchEditText) {
				final ContactSearchEditText editText = (ContactSearchEditText) widget;
				editText.removeSelectedContact(contact);
				editText.notifyOnSelectedContactListener(contact);
			}
		}

	}

	private static final String SEPARATOR = ", ";

	private OnSelectedContactListener onSelectedContactListener;

	private boolean suppressQueryChangeNotification;

	public ContactSearchEditText(final Context context) {
		super(context);
	}

	public ContactSearchEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactSearchEditText(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setup(final Context context, final AttributeSet attrs) {
		super.setup(context, attrs);

		setMovementMethod(new ContactMovementMethod());
	}

	@Override
	protected void notifyQueryChange(final Editable newQuery) {
		// The flag is reset after every call, so it silences only one notification.
		if (!suppressQueryChangeNotification) {
			super.notifyQueryChange(getNonSpannedText());
		}

		suppressQueryChangeNotification = false;
	}

	/**
	 * Adds selected contact
	 * 
	 * @param contact
	 *            contact to be added
	 */
	public void addSelectedContact(final Profile contact) {
		if (contact != null) {
			// The span is built before the free query text is cleared, then appended, so the new
			// contact lands after the existing spans.
			final SpannableString spannedString = getSpannedContactName(contact);

			clearUnspannedContent();

			append(spannedString);
		}
	}

	/**
	 * Removes unspanned content from the edit text
	 */
	public void clearUnspannedContent() {
		final Editable buffer = getText();
		final String text = buffer.toString();

		final String nonSpannedString = getNonSpannedText().toString();

		// Free text is searched from the end, where typed text follows the spans. For example,
		// "Ann, bo" yields "bo" at index 5, which is then cut out.
		final int start = text.lastIndexOf(nonSpannedString);

		// The flag is set before the replace so the edit it causes is not reported as a new query.
		suppressQueryChangeNotification = true;

		if (start >= 0) {
			final int end = Math.min(start + nonSpannedString.length(),
					text.length());

			buffer.replace(start, end, "");

			suppressQueryChangeNotification = false;
		}
	}

	/**
	 * Notifies on selected contact event
	 * 
	 * @param contact
	 *            selected contact
	 */
	public void notifyOnSelectedContactListener(final Profile contact) {
		if (onSelectedContactListener != null) {
			onSelectedContactListener.onContactDeleted(contact);
		}
	}

	/**
	 * Removes selected contact
	 * 
	 * @param contact
	 *            contact to be removed
	 */
	public void removeSelectedContact(final Profile contact) {
		if (contact != null) {
			final Editable buffer = getText();
			final ContactSpan[] spans = buffer.getSpans(0, buffer.length(),
					ContactSpan.class);

			if (Utils.notEmpty(spans)) {
				for (final ContactSpan span : spans) {
					// Matching uses Profile.equals, and the loop stops at the first span that
					// matches.
					if (contact.equals(span.contact)) {
						suppressQueryChangeNotification = true;

						buffer.replace(buffer.getSpanStart(span),
								buffer.getSpanEnd(span), "");

						buffer.removeSpan(span);

						// Moves the caret back to the end after the removal.
						Selection.setSelection(buffer, buffer.length());

						break;
					}
				}
			}
		}
	}

	/**
	 * Sets selected contact listener
	 * 
	 * @param listener
	 *            listener to be added
	 */
	public void setOnSelectedContactListener(
			final OnSelectedContactListener listener) {
		this.onSelectedContactListener = listener;
	}

	private SpannableString getSpannedContactName(final Profile contact) {
		final String name = contact.getName() + SEPARATOR;

		final SpannableString spannableString = new SpannableString(name);
		// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the span out of it, so a query
		// typed after a contact stays unspanned.
		spannableString.setSpan(new ContactSpan(contact), 0, name.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	private Editable getNonSpannedText() {
		// Works on a copy so the visible text is not touched. Every contact span's text is cut
		// out, leaving only the free query text.
		final Editable buffer = Editable.Factory.getInstance().newEditable(
				getText());
		final ContactSpan[] spans = buffer.getSpans(0, buffer.length(),
				ContactSpan.class);

		if (Utils.notEmpty(spans)) {
			for (final ContactSpan span : spans) {
				buffer.replace(buffer.getSpanStart(span),
						buffer.getSpanEnd(span), "");
				buffer.removeSpan(span);
			}
		}

		return buffer;
	}

}
