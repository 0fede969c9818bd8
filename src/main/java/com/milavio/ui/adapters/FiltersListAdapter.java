/*
 * Lists filter entries and section headlines, choosing the layout by each item's type and treating
 * type 200 as a headline. Each getView call inflates a new view and ignores convertView, stores
 * its child views in the shared holder field, then calls the bind helpers, which all write through
 * that field; the helpers act on the right view only right after getView sets it. Regular rows
 * show a tinted or generated image, a title, and either a count or a spinner. Only non-headline
 * rows with a positive count can be clicked.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.FilterListItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

public class FiltersListAdapter extends ArrayAdapter<FilterListItem>
{
    /**
     * Points at the view most recently built by getView and no longer matches any earlier row once
     * the next call runs.
     */
    private FilterItemHolder holder;
    private LayoutInflater inflater;
    private int titleColor;
    private int subtitleColor;
    private int clickableBackground;
    private int dividerColor;

    public FiltersListAdapter(Context context, ArrayList<FilterListItem> items)
    {
        super(context, R.layout.filters_list_item, items);
        inflater = LayoutInflater.from(context);

        Resources resources = getContext().getResources();
        titleColor = resources.getColor(ThemeUtils.getTitleColor());
        subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        dividerColor = ThemeUtils.getDividerColor();
    }

    /**
     * Receives the item's type; the four listed type values get a generated drawable instead of a
     * tinted resource image.
     */
    private boolean needsCustomImage(int duplicatesCounterId)
    {
        return duplicatesCounterId == 7
                || duplicatesCounterId == 8
                || duplicatesCounterId == 9
                || duplicatesCounterId == 5;
    }

    private void updateCounter(FilterListItem item)
    {
        // A negative counter shows the progress bar instead of a value.
        if (item.getCounter() > -1)
        {
            // A counter of 0 is still shown as "0" here, although isEnabled keeps that row
            // unclickable.
            holder.progressBar.setVisibility(View.GONE);
            holder.counterView.setVisibility(View.VISIBLE);
            holder.counterView.setText(String.valueOf(item.getCounter()));
        }
        else
        {
            holder.counterView.setVisibility(View.GONE);
            // The spinner drawable is tinted with the primary color on every bind rather than once
            // in the constructor.
            holder.progressBar.setVisibility(View.VISIBLE);

            int primaryColor = SettingsLogic.getPrimaryColor();
            holder.progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }
    }

    private void bindItem(View view, FilterListItem item)
    {
        holder.titleView.setText(item.getTitle());
        updateCounter(item);
        bindImage(item);

        holder.titleView.setTextColor(titleColor);
        holder.counterView.setTextColor(subtitleColor);
        view.setBackgroundResource(clickableBackground);
    }

    private void bindImage(FilterListItem item)
    {
        holder.imageView.setVisibility(View.VISIBLE);
        int imageId = item.getImageId();
        if (needsCustomImage(item.getType()))
        {
            // Generated drawables are set without a color filter; only the plain resource image in
            // the else branch is tinted with the primary color.
            Drawable filterImage = UiUtils.createFilterImage(getContext(), imageId);
            holder.imageView.setImageDrawable(filterImage);
        }
        else
        {
            holder.imageView.setImageResource(imageId);
            int primaryColor = SettingsLogic.getPrimaryColor();
            holder.imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void bindSection(FilterListItem item)
    {
        holder.titleView.setText(item.getTitle());
    }

    @Override
    public int getItemViewType(int position)
    {
        // The item's own type value is used as the view type, so headlines (200) and each filter
        // kind report distinct types.
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        // Headlines use the headline layout and only get a title; regular rows get image, title,
        // counter and spinner, and headline holders leave those extra fields null.
        boolean isSection = isSection(position);
        if (isSection)
        {
            view = inflater.inflate(R.layout.list_view_headline, parent, false);
            holder = new FilterItemHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text_view);
            int textColorResId = getContext().getResources().getColor(ThemeUtils.getNavigationDrawerTextColor());
            holder.titleView.setTextColor(textColorResId);
            view.findViewById(R.id.divider).setBackgroundResource(dividerColor);
        }
        else
        {
            view = inflater.inflate(R.layout.filters_list_item, parent, false);
            holder = new FilterItemHolder();

            holder.imageView = (ImageView) view.findViewById(R.id.filter_image);
            holder.titleView = (TextView) view.findViewById(R.id.filter_title);
            holder.counterView = (TextView) view.findViewById(R.id.filter_counter);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }

        FilterListItem item = getItem(position);
        if (isSection)
        {
            bindSection(item);
        }
        else
        {
            bindItem(view, item);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Example: a counter of 3 is clickable, while a counter of 0, a loading value such as -1,
        // or any headline is not.
        return !isSection(position) && getItem(position).getCounter() > 0;
    }

    public boolean isSection(int position)
    {
        return getItemViewType(position) == 200;
    }

    private static class FilterItemHolder
    {
        ImageView imageView;
        TextView titleView;
        TextView counterView;
        ProgressBar progressBar;
    }
}
