/*
 * Shows a selectable contact list in a RecyclerView: regular contacts join or leave a selection
 * set on click, static contacts are drawn without selection, and a trailing null entry in the
 * contacts list stands for a loading row. Callers fill the list with setContacts or
 * appendContacts, and setStaticContacts marks which entries are static. View type, layout and
 * click handling all follow from membership in these lists. The adapter and its inner ViewHolder
 * share the selectedContacts and staticContacts lists, and each selection change is reported to
 * the listener with the new selection count.
 */
package com.jalsalio.chat.conversation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.DecoratedText;
import com.jalsalio.chat.widget.DecoratedTextView;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ImageLoader;
import com.jalsalio.sdk.domain.Profile;

import java.util.ArrayList;
import java.util.Arrays;

class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

    /**
     * Called after each selection change, whether it comes from a row click or from
     * unselectContact; count is the selection size after the change.
     */
    interface SelectedContactsChangeListener {
        void onContactSelectedStateChanged(Profile contact, boolean checked, int count);
    }

    /**
     * Integer ids returned by getItemViewType and switched on in onCreateViewHolder to choose a
     * row layout.
     */
    private static final int VIEW_TYPE_CONTACT = 0;
    private static final int VIEW_TYPE_STATIC = 1;
    private static final int VIEW_TYPE_PROGRESS = 2;

    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;
    private final SelectedContactsChangeListener selectedContactsChangeListener;

    /**
     * Contacts the user has picked, in selection order; getSelectedContactIds returns their ids in
     * this same order.
     */
    private final ArrayList<Profile> selectedContacts;
    /**
     * Entries listed here use the static layout and ignore clicks; setStaticContacts replaces the
     * list without notifying the view, so changes appear only when affected rows are rebound.
     */
    private final ArrayList<Profile> staticContacts;
    /**
     * Backing list of rows; a null element, kept only at the end, is the progress row.
     */
    private final ArrayList<Profile> contacts;

    ContactsAdapter(Context context, ImageLoader imageLoader, SelectedContactsChangeListener selectedContactsChangeListener) {
        this.layoutInflater = LayoutInflater.from(context);

        this.imageLoader = imageLoader;
        this.selectedContactsChangeListener = selectedContactsChangeListener;

        selectedContacts = new ArrayList<Profile>();
        staticContacts = new ArrayList<Profile>();
        contacts = new ArrayList<Profile>();

        // Stable ids come from getItemId, which is each contact's user id, so RecyclerView can
        // match rows across notify calls.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // An unknown view type falls through to the contact layout, because the default label sits
        // just before VIEW_TYPE_CONTACT.
        switch (viewType) {
            case VIEW_TYPE_STATIC:
                layoutId = R.layout.listitem_static;
                break;
            case VIEW_TYPE_PROGRESS:
                layoutId = R.layout.listitem_progress;
                break;
            default:
            case VIEW_TYPE_CONTACT:
                layoutId = R.layout.listitem_contact;
                break;
        }
        View view = layoutInflater.inflate(layoutId, parent, false);
        return new ContactsAdapter.ViewHolder(view, imageLoader, selectedContactsChangeListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // getContact returns null for the progress row and for out-of-range positions, so those
        // holders are left unbound.
        Profile contact = getContact(position);
        if (contact != null) {
            viewHolder.bind(contact);
        }
    }

    @Override
    public long getItemId(int position) {
        Profile contact = contacts.get(position);
        // The progress row reports id 0.
        return contact != null ? contacts.get(position).getUserId() : 0L;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        Profile contact = contacts.get(position);
        // Static membership is checked first, so a static contact never gets the selectable type;
        // only a null entry gets the progress type.
        return staticContacts.contains(contact) ? VIEW_TYPE_STATIC : (contact != null) ? VIEW_TYPE_CONTACT : VIEW_TYPE_PROGRESS;
    }

    /**
     * Copies user ids into a new array; for example, selecting users 7 then 3 gives {7, 3}, and an
     * empty selection gives an empty array.
     */
    public long[] getSelectedContactIds() {
        int size = selectedContacts.size();
        long[] ids = new long[size];
        for (int i = 0; i < size; ++i) {
            ids[i] = selectedContacts.get(i).getUserId();
        }
        return ids;
    }

    public void appendContacts(Profile[] items, boolean allowProgressIndicator) {
        // With nothing shown there is no progress row to insert before, so the call falls back to
        // a full replace.
        if (Utils.isEmpty(contacts)) {
            setContacts(items, allowProgressIndicator);
        } else {
            if (Utils.notEmpty(items)) {
                int count = getItemCount();
                int itemPosition;

                // Note 'null' as contact above is used to indicate progress indicator
                if (contacts.get(count - 1) == null) {
                    // Inserting at the progress row's index pushes that row behind the new items;
                    // for example, with [a, b, null] the count is 3, the new items go in at 2, and
                    // the result is [a, b, x, y, null].
                    itemPosition = count -1;
                } else {
                    itemPosition = count;
                }

                contacts.addAll(itemPosition, Arrays.asList(items));
                notifyItemRangeInserted(itemPosition, items.length);
            }

            // Runs even when no items arrived, so an empty final page still drops the progress row
            // when allowProgressIndicator is false.
            setProgressIndicatorEnabled(allowProgressIndicator);
        }
    }

    public int getSelectedCount() {
        return selectedContacts.size();
    }

    public void setContacts(Profile[] items, boolean allowProgressIndicator) {
        int count = contacts.size();

        contacts.clear();
        // Removal is reported with the size captured before clear; for example, 6 old rows and 3
        // new ones give removed(0, 6) and then inserted(0, 3).
        notifyItemRangeRemoved(0, count);

        if (Utils.notEmpty(items)) {
            contacts.addAll(Arrays.asList(items));
        }

        // New rows are reported as inserted after the earlier removal, before the progress row,
        // which reports its own insertion.
        notifyItemRangeInserted(0, getItemCount());
        setProgressIndicatorEnabled(allowProgressIndicator);
    }

    public void setStaticContacts(Profile[] items) {
        staticContacts.clear();

        if (Utils.notEmpty(items)) {
            staticContacts.addAll(Arrays.asList(items));
        }
    }

    public void unselectContact(Profile contact) {
        // List.remove returns false for a contact that isn't selected, and then nothing is
        // reported or redrawn; matching follows Profile.equals.
        if (selectedContacts.remove(contact)) {
            selectedContactsChangeListener.onContactSelectedStateChanged(contact, false, selectedContacts.size());

            // Redraws the row if it is in the list, so bind clears its checkbox; a contact missing
            // from the list only changes the selection.
            int position = contacts.indexOf(contact);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }

    private Profile getContact(int position) {
        // The bounds check makes a stale position return null instead of throwing.
        return (position >= 0 && position < getItemCount()) ? contacts.get(position) : null;
    }

    private void setProgressIndicatorEnabled(boolean doEnable) {
        // Does nothing on an empty list, so an empty first page never shows a lone progress row.
        if (Utils.notEmpty(contacts)) {
            int position = getItemCount() - 1;

            if (doEnable) {
                // Note 'null' as contact is used to indicate progress indicator
                if (contacts.get(position) != null) {
                    // Appended after the last real row, so its position is the old last index plus
                    // one.
                    contacts.add(null);
                    notifyItemInserted(position + 1);
                }
            } else {
                // Only a trailing null is removed; otherwise the list is left unchanged.
                if (contacts.get(position) == null) {
                    contacts.remove(position);
                    notifyItemRemoved(position);
                }
            }
        }
    }

    /**
     * Non-static inner class, so it reads and changes the adapter's selectedContacts and
     * staticContacts directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RoundImageView avatar;
        private final DecoratedTextView name;
        private final CheckBox checkBox;

        private final SelectedContactsChangeListener selectedContactsChangeListener;
        private final ImageLoader imageLoader;

        /**
         * Set on each bind; it stays null for a progress-row holder, because onBindViewHolder
         * never binds those.
         */
        private Profile contact;

        ViewHolder(View itemView, ImageLoader imageLoader, SelectedContactsChangeListener selectedContactsChangeListener) {
            super(itemView);
            // The whole row is the click target, and onClick decides whether the click has any
            // effect.
            itemView.setOnClickListener(this);

            this.selectedContactsChangeListener = selectedContactsChangeListener;
            this.imageLoader = imageLoader;

            // Views are looked up once per holder and reused each time the holder is rebound.
            avatar = (RoundImageView) itemView.findViewById(R.id.avatar);
            name = (DecoratedTextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void onClick(View view) {
            // Static rows and the progress row (no contact) ignore clicks, so they never enter the
            // selection or its reported count.
            if (contact != null && !staticContacts.contains(contact)) {
                // Toggles the selection; the listener gets the count after the change, before the
                // checkbox is redrawn.
                if (selectedContacts.contains(contact)) {
                    selectedContacts.remove(contact);
                    selectedContactsChangeListener.onContactSelectedStateChanged(contact, false, selectedContacts.size());
                    uncheck();
                } else {
                    selectedContacts.add(contact);
                    selectedContactsChangeListener.onContactSelectedStateChanged(contact, true, selectedContacts.size());
                    check();
                }
            }
        }

        void bind(Profile profile) {
            contact = profile;

            avatar.loadImage(imageLoader, ImageLoader.Size.AVATAR_LARGE, contact.getImageUrl());
            name.setText(contact.getName());

            // Static rows leave the checkbox as their layout defines it, while each contact row
            // gets an explicit check or uncheck, since a recycled holder still shows the previous
            // contact's state.
            if (!staticContacts.contains(contact)) {
                if (selectedContacts.contains(contact)) {
                    check();
                } else {
                    uncheck();
                }
            }
        }

        /**
         * A checked row shows a visible checkbox and a bold name; uncheck hides the box with
         * INVISIBLE, which keeps its space so the name doesn't shift.
         */
        private void check() {
            checkBox.setChecked(true);
            checkBox.setVisibility(View.VISIBLE);
            name.setCitrixTypeface(DecoratedText.CitrixTypeface.SANS_BOLD);
        }

        private void uncheck() {
            checkBox.setChecked(false);
            checkBox.setVisibility(View.INVISIBLE);
            name.setCitrixTypeface(DecoratedText.CitrixTypeface.SANS_REGULAR);
        }
    }
}
