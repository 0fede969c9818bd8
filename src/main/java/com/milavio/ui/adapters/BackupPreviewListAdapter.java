/*
 * Shows contacts read from a backup as card rows with a name, one detail line, an avatar and a
 * checkbox mirroring each contact's checked flag. Row views are reused through a tag holder, and a
 * tap on a card reports only the position to the listener, which handles any change of checked
 * state and the redraw that follows.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.milavio.R;
import com.milavio.data.backup.BackupContact;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.OnItemListClickListener;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.List;

public class BackupPreviewListAdapter extends ArrayAdapter<BackupContact>
{
    private OnItemListClickListener itemClickListener;

    public BackupPreviewListAdapter(Context context, List<BackupContact> contacts, OnItemListClickListener itemClickListener)
    {
        // The listener must be non-null by the time a card is tapped, since the click handler
        // calls it without a check.
        super(context, R.layout.backup_preview_list_item, contacts);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        BackupItemHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.backup_preview_list_item, parent, false);
            holder = new BackupItemHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.card);
            holder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.detailView = (TextView) convertView.findViewById(android.R.id.text2);
            holder.avatar = (ContactAvatar) convertView.findViewById(R.id.contact_avatar);
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.checkbox);
            Resources resources = getContext().getResources();
            holder.nameView.setTextColor(resources.getColor(ThemeUtils.getTitleColor()));
            holder.detailView.setTextColor(resources.getColor(ThemeUtils.getSubtitleColor()));
            // The checkbox tint is applied only when a row is first inflated; recycled rows keep
            // it.
            ColorStateList colorStateList = UiUtils.getCheckboxColorStateList(getContext());
            CompoundButtonCompat.setButtonTintList(holder.checkBox, colorStateList);
            convertView.setTag(holder);
        }
        else
        {
            holder = (BackupItemHolder) convertView.getTag();
        }
        BackupContact contact = getItem(position);
        String displayName = contact.getDisplayName();
        holder.nameView.setText(displayName);
        // The detail line prefers the first phone number, then the first email; with neither it is
        // cleared so a recycled card does not show another contact's value.
        if (!contact.getVcard().getTelephoneNumbers().isEmpty())
        {
            holder.detailView.setText(contact.getVcard().getTelephoneNumbers().get(0).getText());
        }
        else if (!contact.getVcard().getEmails().isEmpty())
        {
            holder.detailView.setText(contact.getVcard().getEmails().get(0).getValue());
        }
        else
        {
            holder.detailView.setText(null);
        }
        Bitmap image = contact.getImage();
        holder.avatar.showContactAvatar(displayName, image);
        // The checkbox only reflects contact.isChecked() and gets no listener here, so toggling
        // happens through the card click.
        holder.checkBox.setChecked(contact.isChecked());
        // Set again on each bind because position is captured; a recycled card would otherwise
        // report the position it first showed.
        holder.cardView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                itemClickListener.onItemClick(position);
            }
        });
        return convertView;
    }

    private static class BackupItemHolder
    {
        TextView nameView;
        TextView detailView;
        ContactAvatar avatar;
        AppCompatCheckBox checkBox;
        CardView cardView;
    }
}
