/*
 * Backs a RecyclerView with a flat list of action rows, section labels and contact rows, appended
 * in the order callers add them. Each entry is an AdapterData pairing a view type with its payload
 * and a stable id taken from it. ViewHolder binds by type and sets the icon, text and annotation
 * visibility for that row. Clicks on action rows and annotated contact rows are forwarded to the
 * OnDataSelectListener; plain contacts and labels ignore clicks.
 */
package com.jalsalio.chat.conversation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.DecoratedTextView;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.domain.Profile;

import java.util.ArrayList;

class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.ViewHolder> {

	private static final int VIEW_TYPE_CONTACT_PLAIN = 0;
	private static final int VIEW_TYPE_CONTACT_ANNOTATED = 1;
	private static final int VIEW_TYPE_LABEL = 2;
	private static final int VIEW_TYPE_ACTION = 3;

	private final ImageLoader imageLoader;
	private final LayoutInflater layoutInflater;
	private final OnDataSelectListener onDataSelectListener;
	/**
	 * Holds the rows in display order; positions in notify calls are indexes into this list.
	 */
	private final ArrayList<AdapterData> content;

	DetailsAdapter(final Context context, final ImageLoader imageLoader, final OnDataSelectListener listener) {
		layoutInflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		onDataSelectListener = listener;

		content = new ArrayList<AdapterData>();

		// Stable ids come from AdapterData: the user id for contacts, the action id for actions
		// and the string hash for labels.
		setHasStableIds(true);
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final int layout;

		switch (viewType) {
		case VIEW_TYPE_ACTION:
			layout = R.layout.listitem_action;
			break;
		// Annotated and plain contacts share one layout; only the annotation view's visibility
		// differs, set in bindProfile.
		case VIEW_TYPE_CONTACT_ANNOTATED:
		case VIEW_TYPE_CONTACT_PLAIN:
			layout = R.layout.listitem_participant;
			break;
		case VIEW_TYPE_LABEL:
			layout = R.layout.listitem_label;
			break;
		// Unknown view types fall back to the label layout.
		default:
			layout = R.layout.listitem_label;
			break;
		}

		final View view = layoutInflater.inflate(layout, parent, false);
		return new ViewHolder(view, imageLoader, onDataSelectListener);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Positions outside the list skip binding and leave the holder as it was.
		final AdapterData adapterData = getAdapterData(position);

		if (adapterData != null) {
			viewHolder.bind(adapterData);
		}
	}

	@Override
	public long getItemId(int position) {
		final AdapterData adapterData = content.get(position);
		return adapterData != null ? adapterData.id : RecyclerView.NO_ID;
	}

	@Override
	public int getItemCount() {
		return content.size();
	}

	@Override
	public int getItemViewType(int position) {
		final AdapterData adapterData = content.get(position);
		// A null entry is treated as a plain contact.
		return adapterData != null ? adapterData.type : VIEW_TYPE_CONTACT_PLAIN;
	}

	public void addAction(final int id, final int drawableResourceId, final int labelResourceId) {
		// All three values must be positive, otherwise the call is ignored and nothing is
		// inserted.
		if (id > 0 && drawableResourceId > 0 && labelResourceId > 0) {
			content.add(new AdapterData(VIEW_TYPE_ACTION, new ActionData(id, drawableResourceId, labelResourceId)));

			notifyItemInserted(content.size() - 1);
		}
	}

	public void addContacts(final String label, final Profile[] contacts, final boolean doAnnotate) {
		// With no contacts the label is not added either, so a section never appears without
		// members.
		if (Utils.notEmpty(contacts)) {
			int newItemsCount = 0;
			// Taken before the label is added so the inserted range covers label plus contacts;
			// with 3 existing rows, a label and 2 contacts give notifyItemRangeInserted(3, 3).
			final int countBefore = getItemCount();

			if (Utils.notEmpty(label)) {
				content.add(new AdapterData(VIEW_TYPE_LABEL, label));
				newItemsCount++;
			}

			final ArrayList<AdapterData> newData = new ArrayList<AdapterData>(contacts.length);
			// One type applies to the whole batch, so every contact in a call is either annotated
			// and clickable or plain.
			final int type = doAnnotate ? VIEW_TYPE_CONTACT_ANNOTATED : VIEW_TYPE_CONTACT_PLAIN;

			for (final Profile contact : contacts) {
				newData.add(new AdapterData(type, contact));
			}

			content.addAll(newData);
			newItemsCount += newData.size();
			notifyItemRangeInserted(countBefore, newItemsCount);
		}
	}

	public void clearContent() {
		// Size is read before clearing; with 5 rows this reports notifyItemRangeRemoved(0, 5).
		final int size = content.size();
		content.clear();
		notifyItemRangeRemoved(0, size);
	}

	private AdapterData getAdapterData(final int position) {
		return position >= 0 && position < getItemCount() ? content.get(position) : null;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final ImageLoader imageLoader;
		private final OnDataSelectListener onDataSelectListener;

		/**
		 * Set by bind and read by onClick to decide which callback, if any, to invoke.
		 */
		private AdapterData adapterData;
		private final RoundImageView icon;
		private final DecoratedTextView text;

		private final View annotation;

		ViewHolder(final View itemView, final ImageLoader imageLoader, final OnDataSelectListener listener) {
			super(itemView);

			itemView.setOnClickListener(this);

			onDataSelectListener = listener;
			this.imageLoader = imageLoader;

			// findViewById returns null when a layout lacks the id, so each bind method checks
			// these views before use.
			icon = (RoundImageView) itemView.findViewById(R.id.icon);
			text = (DecoratedTextView) itemView.findViewById(R.id.text);
			annotation = itemView.findViewById(R.id.annotation);
		}

		@Override
		public void onClick(final View v) {
			// Labels and plain contacts fall through with no callback.
			switch (adapterData.type) {
			case VIEW_TYPE_ACTION:
				final ActionData actionData = (ActionData) adapterData.data;
				onDataSelectListener.onActionDataSelected(actionData.id);
				break;
			case VIEW_TYPE_CONTACT_ANNOTATED:
				onDataSelectListener.onProfileDataSelected((Profile) adapterData.data);
				break;
			}
		}

		void bind(final AdapterData data) {
			adapterData = data;

			switch (adapterData.type) {
			case VIEW_TYPE_CONTACT_ANNOTATED:
				bindProfile(true);
				break;
			case VIEW_TYPE_CONTACT_PLAIN:
				bindProfile(false);
				break;
			case VIEW_TYPE_LABEL:
				bindLabel();
				break;
			case VIEW_TYPE_ACTION:
				bindAction();
				break;
			}
		}

		private void bindAction() {
			if (adapterData != null && adapterData.data instanceof ActionData) {
				final ActionData actionData = (ActionData) adapterData.data;

				if (icon != null) {
					icon.setVisibility(View.VISIBLE);
					icon.setImageResource(actionData.drawableResourceId);
				}
				if (text != null) {
					text.setVisibility(View.VISIBLE);
					text.setText(actionData.labelResourceId);
				}
				// Action rows never show the annotation.
				if (annotation != null && annotation.getVisibility() != View.GONE) {
					annotation.setVisibility(View.GONE);
				}
			}
		}

		private void bindProfile(final boolean showAnnotation) {
			if (adapterData != null && adapterData.data instanceof Profile) {
				final Profile profileData = (Profile) adapterData.data;

				if (this.icon != null) {
					icon.setVisibility(View.VISIBLE);
					// Loads the avatar at the large size from the profile's image URL.
					icon.loadImage(imageLoader, ImageLoader.Size.AVATAR_LARGE, profileData.getImageUrl());
				}
				if (this.text != null) {
					text.setVisibility(View.VISIBLE);
					text.setText(profileData.getName());
				}
				if (this.annotation != null) {
					annotation.setVisibility(showAnnotation ? View.VISIBLE : View.GONE);
				}
			}
		}

		private void bindLabel() {
			if (adapterData != null && adapterData.data instanceof String) {
				// Labels hide the icon so only the text shows.
				if (icon != null) {
					icon.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.VISIBLE);
					text.setText((String) adapterData.data);
				}
				if (annotation != null && annotation.getVisibility() != View.GONE) {
					annotation.setVisibility(View.GONE);
				}
			}
		}

	}

	private static class AdapterData {

		private final long id;
		private final int type;
		private final Object data;

		/**
		 * Overloads are picked by the argument's static type: Profile and ActionData reach their
		 * own constructors, while a String label reaches the Object one.
		 */
		private AdapterData(final int type, final Profile data) {
			id = data != null ? data.getUserId() : RecyclerView.NO_ID;
			this.type = type;
			this.data = data;
		}

		private AdapterData(final int type, final ActionData data) {
			id = data != null ? data.id : RecyclerView.NO_ID;
			this.type = type;
			this.data = data;
		}

		private AdapterData(final int type, final Object data) {
			// For a label the id is the string's hashCode, so equal label strings get equal ids.
			id = data != null ? data.hashCode() : RecyclerView.NO_ID;
			this.type = type;
			this.data = data;
		}
	}

	private static class ActionData {

		/**
		 * Passed to onActionDataSelected on click and also used as the row's stable id.
		 */
		private final int id;
		private final int drawableResourceId;
		private final int labelResourceId;

		private ActionData(final int id, final int drawableResourceId, final int labelResourceId) {
			this.id = id;
			this.drawableResourceId = drawableResourceId;
			this.labelResourceId = labelResourceId;
		}
	}

	/**
	 * Implemented by the owner of the adapter; each ViewHolder holds this reference for click
	 * callbacks.
	 */
	interface OnDataSelectListener {

		void onActionDataSelected(int id);

		void onProfileDataSelected(Profile data);
	}
}
