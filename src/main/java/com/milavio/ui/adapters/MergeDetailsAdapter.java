/*
 * Shows the details of one merge as a list that mixes String headlines with Contact rows, with
 * position 1 treated as the new merged contact. Only that row gets the checkbox (unless hidden),
 * the edit button, and an account name computed by MergeLogic from the entity's contacts; other
 * contact rows show their own account from AccountsLogic. getView and the bind helpers all write
 * through the shared holder field, so the helpers act only on the view getView just built. The
 * checked flag lives in the adapter: checkbox taps go to the listener, and toggleCheckBox flips
 * the flag and redraws.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.interfaces.ICheckboxClickListener;
import com.milavio.interfaces.IMergeDetailsEditListener;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class MergeDetailsAdapter extends ArrayAdapter<Object>
{
    /**
     * Rows are read from this list, not from ArrayAdapter's own storage, which the constructor
     * leaves empty; getCount, getItemViewType and getContact all index it.
     */
    private ArrayList items;
    private ICheckboxClickListener checkboxListener;
    private IMergeDetailsEditListener editListener;
    /**
     * checked selects which check drawable position 1 shows; hideCheckBox hides that checkbox
     * while its icon and click handler are still bound.
     */
    private boolean checked, hideCheckBox;
    private MergeEntity mergeEntity;
    private int titleColor;
    private int subtitleColor;
    private int redColor;
    private int clickableBackground;
    private int transparentBackground;
    private int dividerColor;
    private int screenBackgroundColor;
    private Drawable checkedDrawable, uncheckedDrawable;
    private MergeItemHolder holder;

    public MergeDetailsAdapter(Context context, ArrayList<Object> items, ICheckboxClickListener checkboxListener, boolean hideCheckBox, MergeEntity
            mergeEntity, IMergeDetailsEditListener editListener, boolean checked)
    {
        super(context, R.layout.merge_details_contacts_list_item);
        this.items = items;
        this.checkboxListener = checkboxListener;
        this.hideCheckBox = hideCheckBox;
        this.mergeEntity = mergeEntity;
        this.editListener = editListener;
        this.checked = checked;

        Resources resources = getContext().getResources();
        titleColor = resources.getColor(ThemeUtils.getTitleColor());
        subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());
        redColor = resources.getColor(ThemeUtils.getRedColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        transparentBackground = ThemeUtils.getClickableBackgroundTransparentSelector();
        dividerColor = ThemeUtils.getDividerColor();
        screenBackgroundColor = ThemeUtils.getScreenBackgroundColor();
        // Both check drawables are tinted once here, the checked one with the primary color and
        // the unchecked one with the disabled gray, and every bind reuses them.
        checkedDrawable = resources.getDrawable(R.drawable.btn_check_on_holo);
        checkedDrawable.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        uncheckedDrawable = resources.getDrawable(R.drawable.btn_check_off_holo);
        uncheckedDrawable.setColorFilter(getContext().getResources().getColor(R.color.disabled_gray_color), PorterDuff.Mode.SRC_IN);
    }

    private void updateCheckIcon()
    {
        if (checked)
        {
            holder.checkBox.setImageDrawable(checkedDrawable);
        }
        else
        {
            holder.checkBox.setImageDrawable(uncheckedDrawable);
        }
    }

    private void bindContact(final int position, View view)
    {
        // Only reached for positions of type 0, so the cast to Contact holds.
        Contact contact = (Contact) items.get(position);
        holder.titleView.setText(contact.getDisplayName());
        updateAccountName(contact, position);
        holder.titleView.setTextColor(titleColor);
        holder.detailView.setTextColor(subtitleColor);
        // The duplicate value comes from the merge entity, so every contact row shows the same
        // value.
        holder.dupValueView.setTextColor(redColor);
        holder.editImageView.setBackgroundResource(transparentBackground);
        updateDuplicateValue();

        if (position != 1) // Show checkBox only on the merged contact
        {
            holder.checkBox.setVisibility(View.GONE);
        }
        else
        {
            if (hideCheckBox)
            {
                holder.checkBox.setVisibility(View.GONE);
            }
            else
            {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            updateCheckIcon();
            handleCheckboxClick();
        }
        holder.avatar.showContactAvatar(contact.getDisplayName(), contact.getId(), false);
        updateEditButton(position);
        // isEnabled is true for every contact row, so contact rows always replace the screen
        // background set in getView with the clickable selector, while headlines keep the plain
        // one.
        if (isEnabled(position))
        {
            view.setBackgroundResource(clickableBackground);
        }
    }

    private void updateDuplicateValue()
    {
        String duplicateValue = mergeEntity.getDuplicateValue();
        // Only null hides the view; an empty string is still shown.
        if (duplicateValue != null)
        {
            holder.dupValueView.setText(duplicateValue);
            holder.dupValueView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.dupValueView.setVisibility(View.GONE);
        }
    }

    private void bindHeadline(int position)
    {
        String title = (String) items.get(position);
        holder.titleView.setText(title);
    }

    private void updateEditButton(int position)
    {
        // Left null for other rows, so setOnClickListener clears any handler and the hidden button
        // does nothing.
        View.OnClickListener listener = null;
        int visibility;
        if (position == 1)
        {
            visibility = View.VISIBLE;
            listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (editListener != null)
                    {
                        editListener.onEditMergedContactClick();
                    }
                }
            };
            int filterColor = getContext().getResources().getColor(ThemeUtils.getSideMenuIconsColorResId());
            holder.editImageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        else
        {
            visibility = View.GONE;
        }
        holder.editImageView.setVisibility(visibility);
        holder.editImageView.setOnClickListener(listener);
    }

    private void updateAccountName(Contact contact, int position)
    {
        String accountName;
        if (position == 1) // New merged contact
        {
            accountName = "";
            // accountName stays empty if the lookup throws, including when the returned account is
            // null and getName fails.
            try
            {
                accountName = MergeLogic.getInstance().getMergedContactAccount(getContext(), mergeEntity.getContacts()).getName();
            }
            catch (Exception error)
            {
            }
        }
        else
        {
            accountName = AccountsLogic.getInstance().getContactAccountName(getContext(), contact.getId());
        }
        holder.detailView.setText(accountName);
    }

    /**
     * The position must hold a Contact; a headline position throws ClassCastException.
     */
    public Contact getContact(int position)
    {
        return (Contact) items.get(position);
    }

    @Override
    public int getCount()
    {
        // Counts the adapter's own list, so headlines and contacts together make up the rows.
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // A String item is a headline and anything else is taken as a Contact; these two values
        // match the view type count of 2.
        Object item = items.get(position);
        if (item instanceof String)
        {
            return 1; // headline
        }

        return 0; // contact
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A new view is inflated on every call and the passed view is ignored, which keeps the
        // shared holder matched to the returned row.
        int type = getItemViewType(position);
        if (type == 1) // headline
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_view_headline, parent, false);
            holder = new MergeItemHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text_view);
            holder.titleView.setTextColor(SettingsLogic.getPrimaryColor());
            view.findViewById(R.id.divider).setBackgroundResource(dividerColor);
        }
        else
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.merge_details_contacts_list_item, parent, false);
            holder = new MergeItemHolder();
            holder.titleView = (TextView) view.findViewById(android.R.id.text1);
            holder.detailView = (TextView) view.findViewById(android.R.id.text2);
            holder.dupValueView = (TextView) view.findViewById(R.id.dup_value_text_view);
            holder.checkBox = (ImageView) view.findViewById(android.R.id.checkbox);
            holder.avatar = (ContactAvatar) view.findViewById(android.R.id.icon);
            holder.editImageView = (ImageView) view.findViewById(R.id.edit_image_view);
        }
        view.setBackgroundResource(screenBackgroundColor);
        if (type == 1)
        {
            bindHeadline(position);
        }
        else
        {
            bindContact(position, view);
        }

        return view;
    }

    /**
     * Attaches to the checkbox in the current holder, so it targets the right row only when called
     * while position 1 is being bound, as bindContact does.
     */
    public void handleCheckboxClick()
    {
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (checkboxListener != null)
                {
                    checkboxListener.onCheckBoxClick();
                }
            }
        });
    }

    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Headlines are not clickable; every contact row, including the merged one, is.
        return getItemViewType(position) != 1; // disable on headline
    }

    /**
     * notifyDataSetChanged makes position 1 rebind, and updateCheckIcon then picks the drawable
     * for the new state.
     */
    public void toggleCheckBox()
    {
        this.checked = !checked;
        notifyDataSetChanged();
    }

    private static class MergeItemHolder
    {
        TextView titleView;
        TextView detailView;
        TextView dupValueView;
        ImageView checkBox;
        ContactAvatar avatar;
        ImageView editImageView;
    }
}
