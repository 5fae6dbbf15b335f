/*
 * Feeds a RecyclerView with chat rows kept in one list: typing rows at the front, message rows
 * after them, and at most one loading row at the end. Conversation events of two shapes are
 * filtered to "message" actions and turned into AdapterData by buildAdapterData. They are then
 * merged in by setMessages (replace), insertMessages (just after the typers) or appendMessages (at
 * the end, ahead of the loading row). After each merge, calculateDateAndAvatarVisibility compares
 * neighbouring rows to decide which show a date header and an avatar, and ViewHolder.bind copies
 * those flags into the inflated layout.
 */
package com.jalsalio.chat.conversation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.DecoratedTextView;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.Session;
import com.jalsalio.sdk.domain.Conversation.Event;
import com.jalsalio.sdk.domain.Conversation.PushNewEvent;
import com.jalsalio.sdk.domain.File;
import com.jalsalio.sdk.domain.Profile;
import com.wefika.flowlayout.FlowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The date comparison expects each row's date to be no earlier than the next row's, since the
 * session check only fires when the lower index holds the later time.
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

	/**
	 * Called from a ViewHolder when a file tile is tapped, with the File stored as that tile's
	 * tag.
	 */
	public interface OnFileClickListener {
		public void onFileClicked(File file);
	}

	private enum ViewType {
		/**
		 * The ids travel through RecyclerView as the int view type; fromId maps them back, any
		 * other number becomes unknown, and unknown has no layout.
		 */
		message_me(1), message_other(2), state_loading(3), state_typing(4), unknown(-1);

		private final int id;

		ViewType(int id) {
			this.id = id;
		}

		private static ViewType fromId(int id) {
			switch (id) {
			case 1:
				return message_me;
			case 2:
				return message_other;
			case 3:
				return state_loading;
			case 4:
				return state_typing;
			default:
				return unknown;
			}
		}
	}

	/**
	 * One row of the list; type, ids, date, text, avatar and files are fixed when built, while
	 * doShowDate, doShowAvatar and dateString are filled later by calculateDateAndAvatarVisibility
	 * and read by bind.
	 */
	public static class AdapterData {
		private final ViewType type;

		private final long userId;
		private final long eventId;
		private final Date date;
		private final CharSequence text;
		private final String avatarUrl;
		private final File[] files;

		private boolean doShowDate;
		private boolean doShowAvatar;
		private String dateString;

		/**
		 * Builds the trailing loading row; its eventId of -1 is its stable id.
		 */
		private AdapterData() {
			// state_loading
			this.type = ViewType.state_loading;

			this.userId = -1;
			this.eventId = -1;
			this.date = null;
			this.text = null;
			this.avatarUrl = null;
			this.files = null;

			this.doShowDate = false;
			this.doShowAvatar = false;
			this.dateString = null;
		}

		private AdapterData(Context context, long userId, long eventId, Date date, String text, String avatarUrl, File[] files, ViewType type) {
			this.userId = userId;
			this.eventId = eventId;
			this.date = date;
			// The text is decorated once here and the stored result is set on every bind.
			this.text = DecoratedTextView.decorateText(context, text);
			this.avatarUrl = avatarUrl;
			// When Utils.notEmpty rejects the array, a zero-length array is stored instead, so the
			// loop in bind always has an array to iterate.
			this.files = !Utils.notEmpty(files) ? new File[0] : files;
			// doShowDate, doShowAvatar and dateString keep their defaults of false, false and null
			// until calculateDateAndAvatarVisibility runs over this row.
			this.type = type;
		}

		/**
		 * Builds a typing row for one participant, which shows the avatar and no date.
		 */
		private AdapterData(Profile profile, ViewType type) {
			// state_typing
			this.userId = profile.getUserId();
			this.type = type;

			this.doShowDate = false;
			this.doShowAvatar = true;

			// A stable id of each typer's own, below the loading row's -1.
			this.eventId = -1 - userId;
			this.date = null;
			this.text = null;
			this.avatarUrl = profile.getImageUrl();
			this.files = null;

			this.dateString = null;
		}
	}

	/**
	 * Holds the views of one inflated row; which views exist depends on the layout, so bind checks
	 * each for null and skips the ones a layout lacks.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * Held weakly, so the holder does not keep the listener alive; once it is collected, taps
		 * are ignored.
		 */
		private final WeakReference<OnFileClickListener> weakListener;

		private final ImageLoader imageLoader;

		private final Context context;
		private final AnimationDrawable typingAnimation;

		private final View dateTimeContainer;
		private final RoundImageView avatar;
		private final TextView dateTime;
		private final TextView message;
		private final ImageView typing;

		private final FlowLayout files;

		public ViewHolder(Context context, View itemView, ImageLoader imageLoader, OnFileClickListener listener) {
			super(itemView);

			this.dateTimeContainer = itemView.findViewById(R.id.datetime_container);
			this.avatar = (RoundImageView) itemView.findViewById(R.id.avatar);
			this.dateTime = (TextView) itemView.findViewById(R.id.datetime);
			this.message = (TextView) itemView.findViewById(R.id.message);
			this.typing = (ImageView) itemView.findViewById(R.id.typing);
			this.files = (FlowLayout) itemView.findViewById(R.id.files);

			this.weakListener = new WeakReference<OnFileClickListener>(listener);

			this.imageLoader = imageLoader;

			this.context = context;
			// One animation per holder, started on every bind of a row whose layout has the typing
			// view.
			this.typingAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.typing);
		}

		@Override
		public void onClick(View view) {
			// The tapped view's tag is the File set in bindImageWithThumbnail or
			// bindImageWithoutThumbnail.
			OnFileClickListener listener = weakListener.get();
			if (listener != null) {
				File fileToHandle = (File) view.getTag();
				listener.onFileClicked(fileToHandle);
			}
		}

		/**
		 * Copies a row's computed flags and content into the views; null data leaves the views as
		 * they were.
		 */
		private void bind(AdapterData data) {
			if (data == null) {
				// no data to bind; fail silently
			} else {
				if (dateTime != null && dateTimeContainer != null) {
					dateTime.setText(data.dateString);
					dateTimeContainer.setVisibility(data.doShowDate ? View.VISIBLE : View.GONE);
				}

				if (avatar != null) {
					if (data.doShowAvatar) {
						avatar.loadImage(imageLoader, ImageLoader.Size.AVATAR_LARGE, data.avatarUrl);
						avatar.setVisibility(View.VISIBLE);
					} else {
						// Clearing the bitmap keeps a recycled holder from showing the previous
						// row's avatar, and INVISIBLE rather than GONE keeps the avatar's space in
						// the layout.
						avatar.setImageBitmap(null);
						avatar.setVisibility(View.INVISIBLE);
					}
				}

				if (message != null) {
					message.setText(data.text);
					// LinkMovementMethod lets links in the decorated text respond to taps.
					message.setMovementMethod(LinkMovementMethod.getInstance());
				}

				if (typing != null) {
					typing.setImageDrawable(typingAnimation);
					typingAnimation.start();
				}

				if (files != null) {
					// Tiles from the previously bound row are removed first, since holders are
					// recycled.
					files.removeAllViews();

					LayoutInflater layoutInflater = LayoutInflater.from(context);
					final List<File> filesWithoutThumbnail = new ArrayList<File>();

					// Files with a thumbnail are added as they come; those without are held back
					// and added after all of them, keeping their relative order. Example: A (no
					// thumbnail), B (thumbnail), C (no thumbnail) show as B, A, C.
					for (File file : data.files) {

						String thumbnailUrl = file.getThumbnailLink();

						if (Utils.isEmpty(thumbnailUrl)) {
							// Save incompatible images
							filesWithoutThumbnail.add(file);
						} else {
							bindImageWithThumbnail(file, files, layoutInflater, imageLoader);
						}
					}

					for (File file : filesWithoutThumbnail) {
						bindImageWithoutThumbnail(file, files, layoutInflater, imageLoader);
					}
				}
			}
		}

		/**
		 * Adds a tile with an icon chosen from the MIME type and the file name as its title.
		 */
		private void bindImageWithoutThumbnail(File file, ViewGroup container, LayoutInflater layoutInflater, ImageLoader imageLoader) {

			if (file != null) {
				View view = layoutInflater.inflate(R.layout.listitem_file_sent_other, container, false);
				view.setOnClickListener(this);
				view.setTag(file);
				
				container.addView(view);

				String fileName = file.getName();
				String mimeType = file.getMimeType();

				int resourceId = getMimeTypeIconId(mimeType);	
				
				((RoundImageView) view.findViewById(R.id.thumbnail)).loadImage(imageLoader, resourceId);
				((DecoratedTextView) view.findViewById(R.id.title)).setText(fileName);
			}
		}

		/**
		 * Adds a tile showing the file's thumbnail, loaded from its link with the session access
		 * token appended as the oauth_token query parameter.
		 */
		private void bindImageWithThumbnail(File file, ViewGroup container, LayoutInflater layoutInflater, ImageLoader imageLoader) {
			if (file != null) {

				View view = layoutInflater.inflate(R.layout.listitem_file_sent_thumbnail, container, false);
				view.setOnClickListener(this);
				view.setTag(file);
				
				container.addView(view);

				((RoundImageView) view.findViewById(R.id.thumbnail)).loadImage(imageLoader, ImageLoader.Size.ITEM_EXTRA_LARGE, file.getThumbnailLink() + "?oauth_token=" + Session.accessToken());
			}
		}		

		/**
		 * First match wins, in this order: audio/ and text/ prefixes, exact application/pdf, then
		 * the suffixes excel, powerpoint, word, zip or compressed. Anything else, and an empty
		 * type, gets the generic icon. Example: application/vnd.ms-excel ends with excel,
		 * application/x-zip-compressed ends with compressed, and application/octet-stream falls
		 * through to generic.
		 */
		private int getMimeTypeIconId(String mimeType) {
			int resourceId = R.drawable.fileicon_generic;
			if (!Utils.isEmpty(mimeType)) {
				// application/pdf
				// application/msword
				// application/vnd.ms-powerpoint
				// application/vnd.ms-excel
				// application/octet-stream
				if (mimeType.startsWith("audio/")) {
					resourceId = R.drawable.fileicon_audio;
				} else if (mimeType.startsWith("text/")) {
					resourceId = R.drawable.fileicon_txt;
				} else if (mimeType.equals("application/pdf")) {
					resourceId = R.drawable.fileicon_pdf;
				} else if (mimeType.endsWith("excel")) {
					resourceId = R.drawable.fileicon_excel;
				} else if (mimeType.endsWith("powerpoint")) {
					resourceId = R.drawable.fileicon_powerpoint;
				} else if (mimeType.endsWith("word")) {
					resourceId = R.drawable.fileicon_word;
				} else if (mimeType.endsWith("zip") || mimeType.endsWith("compressed")) {
					resourceId = R.drawable.fileicon_zip;
				}
			}
			return resourceId;
		}

	}

	/**
	 * Only events whose action equals this string become rows.
	 */
	private static final String MESSAGE_TYPE_MESSAGE = "message";
	/**
	 * Gap in whole minutes between two of today's messages above which a date header is shown.
	 */
	private static final int SESSION_LENGTH_MINUTES = 10;

	/**
	 * Profiles by user id, the only source for typing rows; ids not in this map are not shown as
	 * typing.
	 */
	private final HashMap<Long, Profile> participants;
	/**
	 * Its user id decides message_me versus message_other when events are built; -1 is used while
	 * it is unset.
	 */
	private Profile myProfile;
	/**
	 * The adapter's whole dataset in position order: typers, messages, then the optional loading
	 * row.
	 */
	private final ArrayList<AdapterData> messages;
	/**
	 * The typing rows currently at the front of messages, kept so they can be removed as objects
	 * and put back after setMessages.
	 */
	private final ArrayList<AdapterData> typers;

	private final LayoutInflater layoutInflater;
	private final ImageLoader imageLoader;

	private final Context context;
	private OnFileClickListener fileClickListener;

	/**
	 * Skips nulls and actions other than message, and marks a row message_me when its author id
	 * equals userIdFilter. When Utils.notEmpty rejects the input, a zero-length array is returned.
	 */
	private static AdapterData[] buildAdapterData(Context context, PushNewEvent[] pushEvents, long userIdFilter) {
		final AdapterData[] data;

		if (Utils.notEmpty(pushEvents)) {
			ArrayList<AdapterData> items = new ArrayList<AdapterData>(pushEvents.length);
			for (PushNewEvent pushEvent : pushEvents) {
				if (pushEvent != null && MESSAGE_TYPE_MESSAGE.equals(pushEvent.action())) {

					final long userId = pushEvent.byline().getId();
					items.add(new AdapterData(context, 
							userId, 
							pushEvent.data().getMessageId(), 
							pushEvent.data().getCreatedOnDateTime(), 
							pushEvent.data().text(), 
							pushEvent.byline().getImageUrl(), 
							pushEvent.data().getFiles(), 
							userId == userIdFilter ? ViewType.message_me : ViewType.message_other));
				}
			}

			data = new AdapterData[items.size()];
			items.toArray(data);
		} else {
			data = new AdapterData[0];
		}

		return data;
	}

	/**
	 * Same conversion for loaded Event objects, reading author, text, date and files from the
	 * event's own getters.
	 */
	private static AdapterData[] buildAdapterData(Context context, Event[] events, long userIdFilter) {
		final AdapterData[] data;

		if (Utils.notEmpty(events)) {
			ArrayList<AdapterData> items = new ArrayList<AdapterData>(events.length);
			for (Event event : events) {
				if (event != null && MESSAGE_TYPE_MESSAGE.equals(event.getAction())) {

					final long userId = event.getCreatedBy().getUserId();
					items.add(new AdapterData(context,
							userId, 
							event.getMessageId(), 
							event.getMessageCreatedDate(), 
							event.getMessageText(), 
							event.getCreatedBy().getImageUrl(), 
							event.getMessageFiles(), 
							userId == userIdFilter ? ViewType.message_me : ViewType.message_other));
				}
			}

			data = new AdapterData[items.size()];
			items.toArray(data);
		} else {
			data = new AdapterData[0];
		}

		return data;
	}

	MessagesAdapter(Context context, ImageLoader imageLoader) {
		this.layoutInflater = LayoutInflater.from(context);
		this.messages = new ArrayList<AdapterData>();
		this.typers = new ArrayList<AdapterData>();
		this.participants = new HashMap<Long, Profile>();
		this.imageLoader = imageLoader;

		this.context = context;

		// Stable ids come from getItemId, which returns each row's eventId.
		setHasStableIds(true);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int resource = getViewTypeLayoutResourceId(ViewType.fromId(viewType));

		View v = layoutInflater.inflate(resource, parent, false);
		// The holder keeps whatever fileClickListener is at this moment, so setOnFileClickListener
		// only reaches holders created afterwards.
		return new ViewHolder(context, v, imageLoader, fileClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AdapterData data = getMessage(position);
		if (data != null) {
			holder.bind(data);
		}
	}
	
	@Override
    public long getItemId(int position) {
		AdapterData data = getMessage(position);
		// Out-of-range positions give 0.
		return data != null ? messages.get(position).eventId :  0;
    }

	@Override
	public int getItemCount() {
		return messages.size();
	}

	@Override
	public int getItemViewType(int position) {
		AdapterData data = getMessage(position);
		return data != null ? data.type.id : ViewType.unknown.id;
	}

	public void appendMessages(Context context, PushNewEvent[] pushEvents, boolean allowProgressIndicator) {
		// Without a user profile the filter is -1, so every message is message_other unless its
		// author id is -1.
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData data[] = buildAdapterData(context, pushEvents, myUserId);

		appendMessages(data, allowProgressIndicator);
	}

	public void appendMessages(Context context, Event[] pushEvents, boolean allowProgressIndicator) {
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData data[] = buildAdapterData(context, pushEvents, myUserId);

		appendMessages(data, allowProgressIndicator);
	}

	public void insertMessages(Context context, PushNewEvent[] pushEvents) {
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData[] data = buildAdapterData(context, pushEvents, myUserId);

		insertMessages(data);
	}

	public void insertMessages(Context context, Event[] events) {
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData[] data = buildAdapterData(context, events, myUserId);

		insertMessages(data);
	}

	public void setMessages(Context context, PushNewEvent[] pushEvents, boolean allowProgressIndicator) {
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData[] data = buildAdapterData(context, pushEvents, myUserId);

		setMessages(data, allowProgressIndicator);
	}

	public void setMessages(Context context, Event[] events, boolean allowProgressIndicator) {
		final long myUserId = myProfile != null ? myProfile.getUserId() : -1;
		final AdapterData[] data = buildAdapterData(context, events, myUserId);

		setMessages(data, allowProgressIndicator);
	}

	/**
	 * The loaded messages, without the typing and loading rows.
	 */
	public int getMessageCount() {
		int count = 0;
		for (AdapterData data : messages) {
			if (data.type == ViewType.message_me || data.type == ViewType.message_other) {
				count++;
			}
		}
		return count;
	}

	public void setOnFileClickListener(OnFileClickListener listener) {
		this.fileClickListener = listener;
	}

	/**
	 * Replaces all participants; a profile whose user id is -1 is skipped.
	 */
	public void setParticipants(Profile[] profiles) {
		this.participants.clear();

		for (Profile profile : profiles) {
			Long key = profile.getUserId();
			if (key != -1) {
				participants.put(key, profile);
			}
		}
	}

	public void setUserProfile(Profile profile) {
		this.myProfile = profile;
	}

	/**
	 * The removal notice covers positions 0 to typers.size()-1, so the typers must be the first
	 * rows of messages; ids without a participant profile are dropped.
	 */
	public void setTypingParticipants(Long[] userIds) {
		// Wipe previous typers from dataset
		if (Utils.notEmpty(typers)) {
			// AdapterData does not override equals, so removeAll removes exactly these row
			// objects.
			messages.removeAll(typers);

			notifyItemRangeRemoved(0, typers.size());

			typers.clear();
		}

		// Enqueue new typers
		if (Utils.notEmpty(userIds)) {
			for (Long userId : userIds) {
				Profile profile = participants.get(userId);
				if (profile != null) {
					typers.add(new AdapterData(profile, ViewType.state_typing));
				}
			}
		}

		// Render new typers
		if (Utils.notEmpty(typers)) {
			messages.addAll(0, typers);
			notifyItemRangeInserted(0, typers.size());
		}
	}

	/**
	 * An empty list is handed to setMessages for a full layout; otherwise the new rows go before
	 * the loading row when it is present, and the rows around the insert point are recalculated.
	 */
	private void appendMessages(AdapterData[] items, boolean allowProgressIndicator) {
		if (Utils.isEmpty(messages)) {
			setMessages(items, allowProgressIndicator);
		} else {
			if (Utils.notEmpty(items)) {
				final int newItemCount = items.length;
				final int oldItemCount = getItemCount();
				final int oldItemCountZeroBased = oldItemCount - 1;

				// Insert in front of the progress item, if shown
				int adapterPosition = oldItemCount;
				if (isProgressIndicatorShownForList(messages)) {
					adapterPosition = oldItemCountZeroBased;
				}

				messages.addAll(adapterPosition, Arrays.asList(items));

				// From two rows before the insert to the last new one: 20 new messages after 5
				// rows, the last the progress row, go in at 4, and rows 2 to 23 are calculated.
				int calculateFrom = Math.max(adapterPosition - 2, 0);
				int calculateTo = adapterPosition + newItemCount - calculateFrom;

				calculateDateAndAvatarVisibility(messages, calculateFrom, calculateTo);
				// Only the rows before the insert point are reported as changed, and the new rows
				// as inserted: in the example above, 2 changed rows at 2 and 3, then 20 inserted
				// at 4.
				notifyItemRangeChanged(calculateFrom, adapterPosition - calculateFrom);
				notifyItemRangeInserted(adapterPosition, newItemCount);
			}

			// Runs even when items is empty, so the loading row can still be added or removed.
			setProgressIndicatorEnabled(allowProgressIndicator);
		}
	}

	private AdapterData getMessage(int position) {
		if (position < 0 || position >= messages.size()) {
			return null;
		} else {
			return messages.get(position);
		}
	}

	/**
	 * New rows go right after the typing rows, at index typers.size().
	 */
	private void insertMessages(AdapterData[] items) {
		if (Utils.notEmpty(items)) {
			final int offset = typers.size();
			final int newItemCount = items.length;

			messages.addAll(offset, Arrays.asList(items));

			// Through the end of the list, as only the oldest message gets the closing header.
			calculateDateAndAvatarVisibility(messages, offset, messages.size() - offset);

			notifyItemRangeInserted(offset, newItemCount);
		}
	}

	/**
	 * Visibility is calculated over the new messages alone, before the typers are put back in
	 * front, so typers never take part in the date and avatar comparison.
	 */
	private void setMessages(AdapterData[] items, boolean allowProgressIndicator) {
		int itemCount = getItemCount();

		// Remove current messages
		messages.clear();
		// All old rows, loading row included, are reported removed before the new ones are
		// reported inserted.
		notifyItemRangeRemoved(0, itemCount);

		// Insert new messages
		if (Utils.notEmpty(items)) {
			messages.addAll(Arrays.asList(items));
			itemCount = items.length;
			calculateDateAndAvatarVisibility(messages, 0, itemCount);
		}

		// Add previous typers
		if (Utils.notEmpty(typers)) {
			messages.addAll(0, typers);
		}

		// Render new messages; the progress row reports its own insertion
		notifyItemRangeInserted(0, getItemCount());
		setProgressIndicatorEnabled(allowProgressIndicator);
	}

	private int getViewTypeLayoutResourceId(ViewType viewType) {
		switch (viewType) {
		case message_me:
			return R.layout.listitem_message_me;
		case message_other:
			return R.layout.listitem_message_other;
		case state_loading:
			return R.layout.listitem_progress;
		case state_typing:
			return R.layout.listitem_message_typing;
		default:
			return -1;
		}
	}

	/**
	 * Walks rows from fromIndex up to fromIndex+count-1, stopping before the loading row, and
	 * compares each row (before) with the next (current). A date string puts a header with it on
	 * before and shows both avatars; no string hides current's date and shows before's avatar only
	 * when the author changes. Nothing happens when fromIndex is negative or at or past the last
	 * message.
	 */
	private void calculateDateAndAvatarVisibility(List<AdapterData> messages, int fromIndex, int count) {
		if (Utils.notEmpty(messages)) {
			final int toIndex = fromIndex + count;
			final int size = messages.size();
			// lastIndex is exclusive, and a loading row at the end moves it one earlier.
			final int lastIndex = isProgressIndicatorShownForList(messages) ? size - 1 : size;

			if (fromIndex >= 0 && fromIndex < lastIndex) {
				AdapterData beforeAdapterData = messages.get(fromIndex);
				// With a single row in range the loop does not run, and that row only gets the
				// closing header below.
				AdapterData currentAdapterData = beforeAdapterData;

				Date beforeDate;
				Date currentDate = currentAdapterData.date;

				for (int i = fromIndex + 1; i < lastIndex && i < toIndex; i++) {

					beforeAdapterData = currentAdapterData;
					currentAdapterData = messages.get(i);

					beforeDate = beforeAdapterData.date;
					currentDate = currentAdapterData.date;

					// Example: before at 14:30 today and current at 14:15 give 15 minutes, over
					// SESSION_LENGTH_MINUTES, so before gets a header with 14:30 in the device's
					// time format.
					String date = getRelativeDateString(context, beforeDate, currentDate);

					// Element outside the session - date header
					if (Utils.notEmpty(date)) {
						// Show date for last item within the session
						beforeAdapterData.doShowDate = true;
						beforeAdapterData.doShowAvatar = true;
						beforeAdapterData.dateString = date;

						// Show avatar for current item on session reset
						currentAdapterData.doShowDate = false;
						currentAdapterData.doShowAvatar = true;
					} else {
						currentAdapterData.doShowDate = false;

						// Show avatar only where the message owner changes
						beforeAdapterData.doShowAvatar = beforeAdapterData.userId != currentAdapterData.userId;
					}
				}

				// The last row visited is compared with the current time without session handling,
				// so if it has a date it gets a header showing that date.
				currentAdapterData.doShowAvatar = true;
				currentAdapterData.doShowDate = true;
				currentAdapterData.dateString = getRelativeDateString(context, currentDate, Calendar.getInstance().getTime(), false);
			}
		}
	}

	private String getRelativeDateString(Context context, Date beforeDate, Date currentDate) {
		return getRelativeDateString(context, beforeDate, currentDate, true);
	}

	/**
	 * Formats beforeDate, or returns null when either date is null or no header is due. With
	 * doHandleSessions true, today's dates need beforeDate over SESSION_LENGTH_MINUTES after
	 * currentDate, and older dates need different days; with it false a header is always due.
	 * Format: time for today, relative weekday for yesterday, short weekday in the current week,
	 * otherwise date with short month.
	 */
	private String getRelativeDateString(Context context, Date beforeDate, Date currentDate, boolean doHandleSessions) {
		String date = null;

		if (beforeDate != null && currentDate != null) {
			if (Utils.isDateToday(beforeDate)) {
				// toMinutes truncates, so a gap of 10 minutes 59 seconds counts as 10 and gives no
				// header, and a negative gap never does.
				if (!doHandleSessions || TimeUnit.MILLISECONDS.toMinutes(beforeDate.getTime() - currentDate.getTime()) > SESSION_LENGTH_MINUTES) {
					date = DateUtils.formatDateTime(context, beforeDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
				}
			} else if (Utils.isDateYesterday(beforeDate)) {
				if (!doHandleSessions || !Utils.isSameDay(beforeDate, currentDate)) {
					date = DateUtils.formatDateTime(context, beforeDate.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_RELATIVE);
				}
			} else if (Utils.isDateInCurrentWeek(beforeDate)) {
				if (!doHandleSessions || !Utils.isSameDay(beforeDate, currentDate)) {
					date = DateUtils.formatDateTime(context, beforeDate.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
				}
			} else {
				if (!doHandleSessions || !Utils.isSameDay(beforeDate, currentDate)) {
					date = DateUtils.formatDateTime(context, beforeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				}
			}
		}

		return date;
	}

	/**
	 * True when the last adapter row is the loading row; the index comes from getItemCount, the
	 * size of messages, so it is meant for that list.
	 */
	private boolean isProgressIndicatorShownForList(List<AdapterData> list) {
		boolean isProgressListShown = false;
		if (!Utils.isEmpty(list)) {
			int lastPosition = getItemCount() - 1;
			AdapterData data = list.get(lastPosition);
			isProgressListShown = data.type == ViewType.state_loading;
		}

		return isProgressListShown;
	}

	/**
	 * Adds or removes the single loading row at the end; on an empty list it does nothing, so an
	 * empty conversation never shows it.
	 */
	private void setProgressIndicatorEnabled(boolean doEnable) {
		if (Utils.notEmpty(messages)) {
			int lastPosition = getItemCount() - 1;

			if (doEnable) {
				if (messages.get(lastPosition).type != ViewType.state_loading) {
					messages.add(new AdapterData());
					notifyItemInserted(lastPosition + 1);
				}
			} else {
				if (messages.get(lastPosition).type == ViewType.state_loading) {
					messages.remove(lastPosition);
					notifyItemRemoved(lastPosition);
				}
			}
		}
	}

}
