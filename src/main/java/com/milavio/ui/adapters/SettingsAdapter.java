/*
 * Shows a settings list that mixes section headlines with clickable items. Each item's list view
 * type decides its row. Type 0 is a section: it is inflated from the headline layout, colored with
 * the primary color and disabled for clicks. Any other type gets the item layout with a title, an
 * optional subtitle and a tinted icon. getView inflates a fresh view on every call without using
 * convertView, and stores that view's children in the holder field that bindItem and bindSection
 * then read.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.data.SettingsListItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.settings.SettingsOption;
import com.milavio.utils.ThemeUtils;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter<SettingsListItem> {

    private LayoutInflater inflater;
    /**
     * Holds the views being built by the current getView call; it is not attached to the view as a
     * tag.
     */
    private SettingsViewHolder holder;

    private Context context;
    private int titleColor;
    private int subtitleColor;
    private int clickableBackground;
    private int headlineTextColor;
    private int dividerColor;

    public SettingsAdapter(Context context, List<SettingsListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        Resources res = getContext().getResources();
        this.titleColor = res.getColor(ThemeUtils.getTitleColor());
        this.subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
        this.clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        this.headlineTextColor = res.getColor(ThemeUtils.getHeadlineTextColor());
        // Kept as a resource id, not a resolved color, and applied with setBackgroundResource.
        this.dividerColor = ThemeUtils.getDividerColor();
    }

    private void bindItem(SettingsListItem item, View convertView) {
        holder.titleView.setText(item.getTitle());

        // Only null hides the subtitle; an empty string still shows an empty subtitle line.
        if (item.getSubtitle() != null) {
            holder.subtitleView.setText(item.getSubtitle());
            holder.subtitleView.setVisibility(View.VISIBLE);

        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }

        int iconResId = item.getIcon();
        // -1 marks an item without an icon
        if (iconResId == -1) {
            holder.iconView.setVisibility(View.GONE);

        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(iconResId);

            int iconColor;

            // The upgrade option's icon is tinted with the theme red; every other icon uses the
            // primary color from SettingsLogic.
            if (item.getSettingsOption() == SettingsOption.UPGRADE) {
                iconColor = ContextCompat.getColor(getContext(), ThemeUtils.getRedColor());

            } else {
                iconColor = SettingsLogic.getPrimaryColor();
            }

            // SRC_IN paints the icon's opaque pixels in the chosen color, keeping its shape.
            holder.iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        holder.titleView.setTextColor(titleColor);
        holder.subtitleView.setTextColor(subtitleColor);
        convertView.setBackgroundResource(clickableBackground);
    }

    private void bindSection(SettingsListItem item) {
        holder.titleView.setText(item.getTitle());
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this to stay between 0 and getViewTypeCount() minus 1, so item list
        // view types must be 0 or 1.
        return getItem(position).getListViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isHeadline = isSection(position);
        View view;

        if (isHeadline) {
            view = inflater.inflate(R.layout.list_view_headline, parent, false);

            holder = new SettingsViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text_view);
            // Headline titles use the primary color from SettingsLogic rather than the theme title
            // color.
            holder.titleView.setTextColor(SettingsLogic.getPrimaryColor());

            View divider = view.findViewById(R.id.divider);
            divider.setBackgroundResource(dividerColor);

        } else {
            view = inflater.inflate(R.layout.settings_data_list_item, parent, false);

            holder = new SettingsViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title_text_view);
            holder.subtitleView = (TextView) view.findViewById(R.id.subtitle_text_view);
            holder.iconView = (ImageView) view.findViewById(R.id.icon_image_view);
        }

        SettingsListItem item = getItem(position);

        if (isHeadline) {
            bindSection(item);

        } else {
            bindItem(item, view);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section rows cannot be clicked or selected.
        return !isSection(position);
    }

    public boolean isSection(int position) {
        // List view type 0 marks a section headline.
        return (getItemViewType(position) == 0);
    }

    private static class SettingsViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }
}
