/*
 * Shows contact search results as list rows, one per FtsContact. getView inflates or recycles a
 * row and caches its child views in a ContactViewHolder kept as the row's tag. It then calls
 * bindContact to fill the name, match line, avatar and call button, and updateBackground to set
 * the background for normal or edit mode. Theme colors and backgrounds are resolved once in the
 * constructor. The viewHolder field carries the current row from getView into both bind methods,
 * so they only work when called from there.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.interfaces.OnQuickDialButtonClickListener;
import com.milavio.logic.ContactsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.List;

public class SearchContactsListAdapter extends ArrayAdapter<FtsContact> {

    private OnQuickDialButtonClickListener quickDialListener;
    /**
     * Holds the views of the row being bound right now; it is overwritten on every getView call,
     * not stored per row.
     */
    private ContactViewHolder viewHolder;
    private int titleColor;
    private int subtitleColor;
    /**
     * Fields named Background hold drawable resource ids applied with setBackgroundResource, while
     * the color fields hold resolved color values.
     */
    private int clickableBackground;
    private int editModeSelectedBackground;
    private int editModeBackground;
    private int editModeSelectedSubtitleColor;
    private ColorStateList editModeSubtitleColors;
    private boolean editModeEnabled;

    public SearchContactsListAdapter(Context context, List<FtsContact> contacts, OnQuickDialButtonClickListener quickDialListener) {
        super(context, R.layout.dialer_list_item, contacts);
        this.quickDialListener = quickDialListener;

        Resources res = getContext().getResources();
        this.titleColor = res.getColor(ThemeUtils.getTitleColor());
        this.subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
        this.clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        this.editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
        this.editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
        this.editModeSelectedSubtitleColor = res.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
        this.editModeSubtitleColors = res.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());
    }

    /**
     * Chooses the row background from edit mode and the contact's checked state; in edit mode it
     * also recolors the subtitle.
     */
    private void updateBackground(int position, View convertView) {
        long contactRowId = getItem(position).getId();
        // A contact id of 0 leaves the row's current background and subtitle color as they are,
        // including whatever a recycled view carried.
        if (contactRowId == 0) {
            return;
        }

        if (!editModeEnabled) {
            convertView.setBackgroundResource(clickableBackground);

        } else {
            ContactsLogic logic = ContactsLogic.getInstance();
            // Checked state comes from the shared ContactsLogic singleton, keyed by contact row
            // id.
            if (logic.isContactChecked(contactRowId)) {
                convertView.setBackgroundResource(editModeSelectedBackground);
                viewHolder.subtitleView.setTextColor(editModeSelectedSubtitleColor);

            } else {
                convertView.setBackgroundResource(editModeBackground);
                viewHolder.subtitleView.setTextColor(editModeSubtitleColors);
            }
        }
    }

    /**
     * Fills the current viewHolder for the contact at position. The subtitle shows only the first
     * field that contains the search text, tried in this order: name, phone, T9 name, email, job
     * title, address.
     */
    private void bindContact(int position) {
        FtsContact contact = getItem(position);
        int searchMatchColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());

        viewHolder.nameView.setText(contact.getName());

        if (StringsUtils.isNullOrEmpty(contact.getSearchString())) {
            viewHolder.subtitleView.setVisibility(View.GONE);

        }else {
            // Lowercasing both the search text and each field makes matching case-insensitive; the
            // T9 name is compared as stored, without lowercasing.
            String searchString = contact.getSearchString().toLowerCase();

            // Example: searching ann on the name Joanna highlights the name itself and hides the
            // subtitle, since the name already shows the match.
            if (contact.getName().toLowerCase().contains(searchString)) {
                viewHolder.nameView.setText(StringsUtils.createHighlightedText(searchMatchColor, contact.getName(), searchString));
                viewHolder.subtitleView.setVisibility(View.GONE);

            } else if (!StringsUtils.isNullOrEmpty(contact.getPhone()) && contact.getPhone().toLowerCase().contains(searchString)) {
                // Example: searching 555 for Bob with phone 555 0100 leaves the name plain and
                // shows the phone with 555 highlighted.
                viewHolder.subtitleView.setText(StringsUtils.createHighlightedText(searchMatchColor, contact.getPhone(), searchString));
                viewHolder.subtitleView.setVisibility(View.VISIBLE);

            } else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && contact.getT9Name().contains(searchString)) {
                viewHolder.subtitleView.setText(StringsUtils.createHighlightedT9Text(searchMatchColor, contact.getName(), contact.getT9Name(), searchString));
                viewHolder.subtitleView.setVisibility(View.VISIBLE);

            } else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && contact.getEmail().toLowerCase().contains(searchString)) {
                viewHolder.subtitleView.setText(StringsUtils.createHighlightedText(searchMatchColor, contact.getEmail(), searchString));
                viewHolder.subtitleView.setVisibility(View.VISIBLE);

            } else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && contact.getJobTitle().toLowerCase().contains(searchString)) {
                viewHolder.subtitleView.setText(StringsUtils.createHighlightedText(searchMatchColor, contact.getJobTitle(), searchString));
                viewHolder.subtitleView.setVisibility(View.VISIBLE);

            } else if (!StringsUtils.isNullOrEmpty(contact.getAddress()) && contact.getAddress().toLowerCase().contains(searchString)) {
                viewHolder.subtitleView.setText(StringsUtils.createHighlightedText(searchMatchColor, contact.getAddress(), searchString));
                viewHolder.subtitleView.setVisibility(View.VISIBLE);

            } else {
                viewHolder.subtitleView.setVisibility(View.GONE);
            }
        }

        final long contactId = contact.getId();
        viewHolder.avatarView.showContactAvatar(contact.getName(), contactId, false);

        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // between modes or between contacts with and without a phone.
        if (editModeEnabled || StringsUtils.isNullOrEmpty(contact.getPhone())) {
            viewHolder.callButton.setVisibility(View.INVISIBLE);

        } else {
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.callButton.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentSelector());
            // A new listener is set on each bind so that a recycled row never dials the contact it
            // showed before.
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing when there is no listener or when the contact id is
                    // zero or negative.
                    if (quickDialListener == null || contactId <= 0) {
                        return;
                    }

                    quickDialListener.onQuickDialButtonClick(contact);
                }
            });
        }

        // Colors are reset on every bind because a recycled row may still carry edit-mode subtitle
        // colors from updateBackground.
        viewHolder.nameView.setTextColor(titleColor);
        viewHolder.subtitleView.setTextColor(subtitleColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This inflates search_contact_item_layout rather than the layout passed to the
            // superclass, because this getView builds every row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_contact_item_layout, parent, false);

            viewHolder = new ContactViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_title_text_view);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.contact_subtitle_text_view);
            viewHolder.avatarView = (ContactAvatar) convertView.findViewById(android.R.id.icon);
            viewHolder.callButton = (ImageView) convertView.findViewById(R.id.call_image_view);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        // bindContact must run before updateBackground so that the edit-mode subtitle colors
        // override the default ones.
        bindContact(position);
        updateBackground(position, convertView);
        return convertView;
    }

    public void setEditModeEnabled(boolean editModeEnabled) {
        this.editModeEnabled = editModeEnabled;
        // Rebinding the visible rows applies the new mode to call buttons, backgrounds and
        // subtitle colors.
        notifyDataSetChanged();
    }

    private static class ContactViewHolder {
        public TextView nameView;
        public TextView subtitleView;
        public ContactAvatar avatarView;
        public ImageView callButton;
    }
}
