/*
 * Binds contact search results into list rows, each with the contact's name, a highlighted detail
 * line showing why it matched the typed search, an avatar, and an optional quick-dial button.
 * getView reuses row views through a tag holder, fills the text, avatar and button, then calls
 * updateItemBackground for edit-mode coloring. Theme colors and selectors are resolved once in the
 * constructor and reused for every row. The edit-mode flag is shared by all rows and
 * setEditModeEnabled changes it and forces a redraw, while checked state is read from
 * ContactsLogic per contact id.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.contact.Contact;
import com.milavio.interfaces.OnQuickDialButtonClickListener;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.util.List;

public class AlgoListAdapter extends ArrayAdapter<FtsContact>
{
    /**
     * Compared only against MODE_CONTACTS; any other value, such as MODE_DIALER, keeps the
     * quick-dial button hidden.
     */
    private int mode;
    private OnQuickDialButtonClickListener quickDialListener;

    public static int MODE_DIALER = 1;
    public static int MODE_CONTACTS = 0;
    private int titleColor;
    private int subtitleColor;
    private int clickableBackground;
    private int transparentBackground;
    private int editModeSelectedBackground;
    private int editModeBackground;
    private int editModeSubtitleColor;
    private ColorStateList editModeSubtitleColors;
    /**
     * When true, quick-dial buttons are hidden and rows of checked contacts get the selected
     * background and subtitle color.
     */
    private boolean editMode;

    public AlgoListAdapter(Context context, List<FtsContact> contacts, int mode, OnQuickDialButtonClickListener quickDialListener)
    {
        super(context, R.layout.dialer_list_item, contacts);
        this.mode = mode;
        this.quickDialListener = quickDialListener;
        // Colors are resolved from theme resource ids once here, so row binds reuse the resolved
        // values instead of looking them up.
        Resources resources = getContext().getResources();
        titleColor = resources.getColor(ThemeUtils.getTitleColor());
        subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        transparentBackground = ThemeUtils.getClickableBackgroundTransparentSelector();
        editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
        editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
        editModeSubtitleColor = resources.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
        editModeSubtitleColors = resources.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());
    }

    private boolean isContactsMode()
    {
        return mode == MODE_CONTACTS;
    }

    /**
     * Recolors a bound row for edit mode; it must run after the holder is filled because it
     * overrides the detail text color set during binding.
     */
    private void updateItemBackground(AlgoItemHolder holder, int position, View view)
    {
        FtsContact contact = getItem(position);

        long contactId = contact.getId();
        // A contact id of 0 skips the update, so the row keeps the background and detail color it
        // already had.
        if (contactId == 0)
        {
            return;
        }

        // Both conditions are required, so outside edit mode a contact still marked as checked in
        // ContactsLogic draws with the normal background.
        if (editMode && ContactsLogic.getInstance().isContactChecked(contactId))
        {
            view.setBackgroundResource(ThemeUtils.getEditModeSelectedBackground());
            holder.detailView.setTextColor(editModeSubtitleColor);
        }
        else
        {
            view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
            holder.detailView.setTextColor(subtitleColor);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        AlgoItemHolder holder;

        // A fresh row is inflated and its child views are looked up once; the holder stored as the
        // tag lets recycled rows skip findViewById.
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialer_list_item, null);
            holder = new AlgoItemHolder();
            holder.nameView = (TextView) view.findViewById(android.R.id.text1);
            holder.detailView = (TextView) view.findViewById(android.R.id.text2);
            holder.avatar = (ContactAvatar) view.findViewById(android.R.id.icon);
            holder.quickDialButton = (ImageView) view.findViewById(R.id.call_image_view);
            holder.nameView.setTextColor(titleColor);
            holder.detailView.setTextColor(subtitleColor);
            View divider = view.findViewById(R.id.divider);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
            view.setTag(holder);
        }
        else
        {
            holder = (AlgoItemHolder) view.getTag();
        }
        final FtsContact contact = getItem(position);
        int textColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());
        holder.nameView.setText(contact.getName());
        // Only the first field containing the lowercased search string is highlighted, tried in
        // the order name, phone, T9 name, email, job title, address. For search "ann" and name
        // "Joanne" the name is highlighted and the detail line hidden; for search "555", name
        // "Bob" and phone "555-0100" the name stays plain and the highlighted phone appears below
        // it.
        if (!StringsUtils.isNullOrEmpty(contact.getSearchString()))
        {
            String searchString = contact.getSearchString().toLowerCase();
            String contactName = contact.getName().toLowerCase();
            if (contactName.contains(searchString))
            {
                holder.nameView.setText(StringsUtils.createHighlightedText(textColor, contact.getName(), searchString));
                holder.detailView.setVisibility(View.GONE);
            }
            else if (!StringsUtils.isNullOrEmpty(contact.getPhone()) && contact.getPhone().toLowerCase().contains(searchString))
            {
                holder.detailView.setText(StringsUtils.createHighlightedText(textColor, contact.getPhone(), searchString));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && contact.getT9Name().contains(searchString))
            {
                // The T9 name is compared as stored, without lowercasing; the highlighted text is
                // built from the display name, the T9 name and the search string together.
                holder.detailView.setText(StringsUtils.createHighlightedT9Text(textColor, contact.getName(), contact.getT9Name(), searchString));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && contact.getEmail().toLowerCase().contains(searchString))
            {
                holder.detailView.setText(StringsUtils.createHighlightedText(textColor, contact.getEmail(), searchString));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && contact.getJobTitle().toLowerCase().contains(searchString))
            {
                holder.detailView.setText(StringsUtils.createHighlightedText(textColor, contact.getJobTitle(), searchString));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            else if (!StringsUtils.isNullOrEmpty(contact.getAddress()) && contact.getAddress().toLowerCase().contains(searchString))
            {
                holder.detailView.setText(StringsUtils.createHighlightedText(textColor, contact.getAddress(), searchString));
                holder.detailView.setVisibility(View.VISIBLE);
            }
            else
            {
                // No field matched, so the detail line is hidden and a recycled row cannot keep a
                // stale match.
                holder.detailView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.detailView.setVisibility(View.GONE);
        }
        // A resolved group name replaces whatever the search chain put in the detail line, as the
        // Group label, a colon and the name, and forces the line visible.
        String groupId = contact.getGroupId();
        if (groupId != null && !groupId.isEmpty())
        {
            String groupName = GroupsLogic.getInstance().getGroupName(groupId);
            if (groupName != null && !groupName.isEmpty())
            {
                String groupString = String.format("%s: %s", getContext().getString(R.string.Group), groupName);
                holder.detailView.setText(groupString);
                holder.detailView.setVisibility(View.VISIBLE);
            }
        }

        long contactId = contact.getId();

        // A group photo is used only when the group contact exists, has a photo path and the file
        // is on disk; in every other case the avatar falls back to the generated contact avatar.
        Bitmap bitmap = null;
        if (groupId != null && !groupId.isEmpty())
        {
            Contact groupContact = GroupsLogic.getInstance().getGroupContact(groupId, contactId);
            if (groupContact != null && groupContact.getGroupPhotoPath() != null )
            {
                File file = new File(groupContact.getGroupPhotoPath());
                if (file.exists())
                {
                    bitmap = UiUtils.roundBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }
        }
        if (bitmap != null)
        {
            holder.avatar.showBitmapOnUI(bitmap);
        }
        else
        {
            holder.avatar.showContactAvatar(contact.getName(), contact.getId(), false);
        }

        // The button is shown only in contacts mode, outside edit mode, and for contacts that have
        // a phone number.
        if (!editMode && isContactsMode() && !StringsUtils.isNullOrEmpty(contact.getPhone()))
        {
            holder.quickDialButton.setVisibility(View.VISIBLE);
            holder.quickDialButton.setBackgroundResource(transparentBackground);
        }
        else
        {
            holder.quickDialButton.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind so a recycled row calls back with its current
        // contact; with a null listener taps do nothing.
        holder.quickDialButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (quickDialListener != null)
                {
                    quickDialListener.onQuickDialButtonClick(contact);
                }
            }
        });
        updateItemBackground(holder, position, view);

        return view;
    }

    /**
     * Setting the flag alone would not redraw visible rows; notifyDataSetChanged rebinds them so
     * buttons and backgrounds follow the new mode.
     */
    public void setEditModeEnabled(boolean enabled)
    {
        this.editMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one row, attached to the row as its tag.
     */
    private static class AlgoItemHolder
    {
        public TextView nameView;
        public TextView detailView;
        public ContactAvatar avatar;
        ImageView quickDialButton;
    }
}
