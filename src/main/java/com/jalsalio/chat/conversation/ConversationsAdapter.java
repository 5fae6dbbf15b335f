/*
 * Turns Conversation arrays into small row records and shows them as a clickable conversation
 * list, with an optional loading row at the end. buildAdapterData works out each row's title,
 * excerpt, date text, avatar URLs and unread flag in advance, so binding only copies prepared
 * values into views. setConversations replaces the rows and appendConversations adds to them, and
 * both finish by adding or removing the trailing loading record. setUserProfile affects only rows
 * built and holders created after it is called, since myProfile is read at those points. A click
 * on a conversation row passes that row's conversation id to the listener.
 */
package com.jalsalio.chat.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.AvatarImageView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ViewHolder> {

    /**
     * Receives the id of the clicked row; the loading row never registers a click handler.
     */
    interface ConversationClickListener {
        void onConversationClicked(long conversationId);
    }

    /**
     * One row's prepared values; id also serves as the RecyclerView stable id.
     */
    private static class AdapterData {

        private final long id;
        private final String title;
        private final String text;
        private final ArrayList<String> avatarUrls;
        private final ViewType viewType;

        private boolean isUnread;
        private String date;

        /**
         * Builds the loading-row record: id -1, view type state_loading, and no text or avatars.
         */
        private AdapterData() {
            this.id = -1;
            this.title = null;
            this.text = null;
            this.avatarUrls = null;
            this.viewType = ViewType.state_loading;
            this.isUnread = false;
            this.date = null;
        }

        private AdapterData(long id, String title, String text, String date, List<String> avatarUrls, boolean isUnread) {
            this.id = id;
            this.title = title;
            this.text = text;
            // Always a new list, so a null or empty avatarUrls argument gives an empty list rather
            // than null, and later changes to the caller's list don't reach this record.
            this.avatarUrls = new ArrayList<String>();
            this.viewType = ViewType.conversation;
            this.date = date;
            this.isUnread = isUnread;

            if (Utils.notEmpty(avatarUrls)) {
                this.avatarUrls.addAll(avatarUrls);
            }
        }
    }

    /**
     * Each constant carries the int id used as the RecyclerView view type.
     */
    private enum ViewType {

        unknown(-1),
        conversation(1),
        state_loading(2);

        /**
         * Reverse lookup for onCreateViewHolder; any id other than 1 or 2 maps to unknown.
         */
        private static ViewType fromId(int id) {
            switch (id) {
                case 1: return conversation;
                case 2: return state_loading;
            }

            return unknown;
        }

        private final int id;

        ViewType(int id) {
            this.id = id;
        }
    }

    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;
    private final ArrayList<AdapterData> data;
    private final ConversationClickListener conversationListener;
    /**
     * Row backgrounds read once from resources: colorSelected marks unread conversations and
     * colorDefault the rest.
     */
    private final int colorDefault;
    private final int colorSelected;

    /**
     * Current user's profile, set by setUserProfile and read when rows are built and when holders
     * are created.
     */
    private Profile myProfile;

    /**
     * Returns one record per non-null conversation, in input order; null or empty input gives an
     * empty array.
     */
    private static AdapterData[] buildAdapterData(Conversation[] items, Profile myProfile) {
        AdapterData[] data;

        if (Utils.notEmpty(items)) {
            ArrayList<AdapterData> list = new ArrayList<AdapterData>(items.length);

            for (Conversation item : items) {
                if (item != null) {
                    String title = item.getSubject();
                    // Without a subject, the title falls back to the participants' names as built
                    // by Utils.getProfilesNames with myProfile.
                    if (Utils.isEmpty(title)) {
                        title = Utils.getProfilesNames(item.getParticipants(), myProfile, -1);
                    }

                    list.add(new AdapterData(
                            item.getConversationId(),
                            title,
                            item.getExcerpt(),
                            Utils.getDateOrTime(item.getLastEventDate()),
                            Utils.getProfilesAvatarUrls(item.getParticipants(), myProfile, 3),
                            item.hasUnreadMessages()));
                }
            }

            // The array is sized from the list, not from items.length, because null conversations
            // were skipped.
            int size = list.size();
            data = new AdapterData[size];
            list.toArray(data);
        } else {
            data = new AdapterData[0];
        }

        return data;
    }

    ConversationsAdapter(Context context, ImageLoader imageLoader, ConversationClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.data = new ArrayList<AdapterData>();
        this.conversationListener = listener;
        this.imageLoader = imageLoader;

        Resources resources = context.getResources();
        colorDefault = resources.getColor(R.color.white);
        colorSelected = resources.getColor(R.color.widget_gray_f2f5f5);

        // Stable ids come from AdapterData.id: the conversation id for real rows and -1 for the
        // loading row.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the enum's int id from getItemViewType; the holder keeps the decoded type to
        // decide whether it takes clicks.
        final ViewType type = ViewType.fromId(viewType);
        final int layoutResourceId = getViewTypeLayoutResourceId(type);
        final View view = layoutInflater.inflate(layoutResourceId, parent, false);
        return new ViewHolder(view, type, imageLoader, myProfile, conversationListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AdapterData adapterData = data.get(position);
        viewHolder.bind(adapterData);
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).id;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).viewType.id;
    }

    public void appendConversations(Conversation[] items, boolean allowProgressIndicator) {
        // With nothing shown there is no loading row to insert before, so the call becomes a full
        // replace.
        if (Utils.isEmpty(data)) {
            setConversations(items, allowProgressIndicator);
        } else {
            if (Utils.notEmpty(items)) {
                AdapterData[] adapterData = buildAdapterData(items, myProfile);

                final int newItemsCount = adapterData.length;
                final int previousItemsCount = getItemCount();
                final int lastPosition = previousItemsCount - 1;
                // New rows go before a trailing loading row; for example, with 4 rows whose last
                // is loading, lastPosition is 3, the new rows start at 3, and the loading row
                // moves to the end.
                final int positionStart = (data.get(lastPosition).viewType == ViewType.state_loading) ? lastPosition : previousItemsCount;

                data.addAll(positionStart, Arrays.asList(adapterData));
                // Uses the number of built records, which can be smaller than items.length when
                // some conversations were null.
                notifyItemRangeInserted(positionStart, newItemsCount);
            }

            // Runs even when items is empty, so the loading row can be dropped on the final page.
            setProgressIndicatorEnabled(allowProgressIndicator);
        }
    }

    public void setConversations(Conversation[] items, boolean allowProgressIndicator) {
        // The old size is captured before clear, so removal is reported for exactly the rows that
        // were there.
        int count = getItemCount();

        data.clear();
        notifyItemRangeRemoved(0, count);

        if (Utils.notEmpty(items)) {
            // This local array shadows the field, which is why the next line uses this.data.
            AdapterData[] data = buildAdapterData(items, myProfile);
            this.data.addAll(Arrays.asList(data));
        }

        // Called before the progress row is added, which reports its own insertion.
        notifyItemRangeInserted(0, getItemCount());
        setProgressIndicatorEnabled(allowProgressIndicator);
    }

    public void setUserProfile(Profile profile) {
        myProfile = profile;
    }

    private int getViewTypeLayoutResourceId(ViewType viewType) {
        // Only conversation and state_loading map to a layout; unknown keeps -1.
        int layoutResourceId = -1;

        switch (viewType) {
            case state_loading:
                layoutResourceId = R.layout.listitem_progress;
                break;
            case conversation:
                layoutResourceId = R.layout.listitem_conversation;
                break;
        }

        return layoutResourceId;
    }

    private void setProgressIndicatorEnabled(boolean doEnable) {
        // An empty list never gets a loading row.
        if (Utils.notEmpty(data)) {
            int position = getItemCount() - 1;

            if (doEnable) {
                // Checking the last record keeps at most one loading row, and it stays last.
                if (data.get(position).viewType != ViewType.state_loading) {
                    data.add(new AdapterData());
                    notifyItemInserted(position + 1);
                }
            } else {
                if (data.get(position).viewType == ViewType.state_loading) {
                    data.remove(position);
                    notifyItemRemoved(position);
                }
            }
        }
    }

    /**
     * Inner class, so bind can use the adapter's colorDefault and colorSelected.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View itemView;
        private final TextView title;
        private final TextView dateTime;
        private final TextView excerpt;
        private final AvatarImageView avatar;
        private final ConversationClickListener conversationListener;
        private final ImageLoader imageLoader;
        private final Profile myProfile;

        /**
         * Copied from the bound record, so onClick reports the id of the row currently shown.
         */
        private long conversationId;

        ViewHolder(View itemView, ViewType viewType, ImageLoader imageLoader, Profile myProfile, ConversationClickListener conversationListener) {
            super(itemView);
            this.itemView = itemView;

            avatar = (AvatarImageView) itemView.findViewById(R.id.avatar);
            dateTime = (TextView) itemView.findViewById(R.id.datetime);
            title = (TextView) itemView.findViewById(R.id.title);
            excerpt = (TextView) itemView.findViewById(R.id.excerpt);

            this.conversationListener = conversationListener;
            this.imageLoader = imageLoader;
            this.myProfile = myProfile;

            // Loading rows get no click listener, so their id of -1 is never reported.
            if (viewType != ViewType.state_loading) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (conversationListener != null) {
                conversationListener.onConversationClicked(conversationId);
            }
        }

        void bind(AdapterData data) {
            this.conversationId = data.id;

            // Each view is null-checked because findViewById returns null when the inflated layout
            // lacks that id.
            if (avatar != null) {
                avatar.loadImages(imageLoader, ImageLoader.Size.AVATAR_LARGE, data.avatarUrls);
            }
            if (title != null) {
                title.setText(data.title);
            }
            if (dateTime != null) {
                dateTime.setText(data.date);
            }
            if (excerpt != null) {
                excerpt.setText(data.text);
            }

            // Both branches set the background and the typeface, because a recycled holder would
            // otherwise keep the previous row's styling; unread keeps the current typeface family
            // in bold, and read resets to the default family.
            if (data.isUnread) {
                itemView.setBackgroundColor(colorSelected);
                if (title != null) {
                    title.setTypeface(title.getTypeface(), Typeface.BOLD);
                }
            } else {
                itemView.setBackgroundColor(colorDefault);
                if (title != null) {
                    title.setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }
}
