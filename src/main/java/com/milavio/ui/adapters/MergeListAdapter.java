/*
 * Shows a list of filters split into sections, where items of type 0 are section headlines and all
 * other types are merge rows showing an icon and a title. getItemViewType returns the item's own
 * type, and isSection, isEnabled and the divider logic all depend on it. getView inflates a new
 * row on every call and fills it through the shared holder field. Sections and merge rows with a
 * counter below 0 cannot be clicked.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milavio.data.FilterListItem;
import com.milavio.merge.R;

import java.util.ArrayList;

public class MergeListAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced on each getView call and used by the bind helpers during that same call.
     */
    private MergeItemHolder holder;

    public MergeListAdapter(Context context, ArrayList filters) {
        super(context, R.layout.filters_list_item, filters);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterListItem filterListItem;
        boolean isSection = isSection(position);
        // Sections use the headline layout with only a title; merge rows use the full item layout.
        if (isSection) {
            convertView = inflater.inflate(R.layout.list_view_headline, null);
            holder = new MergeItemHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text_view);
        }

        else {
            convertView = inflater.inflate(R.layout.merge_list_item, null);
            holder =  new MergeItemHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.merge_image);
            holder.title = (TextView) convertView.findViewById(R.id.merge_title);
            holder.counter = (TextView) convertView.findViewById(R.id.merge_counter);
            holder.selectedText = (TextView) convertView.findViewById(R.id.selected_textView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.divider = convertView.findViewById(R.id.divider);
        }

        filterListItem = (FilterListItem) getItem(position);
        if (isSection) {
            bindSection(filterListItem);
        }

        else {
            bindMergeItem(convertView, filterListItem, position);
        }

        return convertView;
    }

    private void bindMergeItem(View convertView, FilterListItem item, int position) {
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(context.getResources().getColor(R.color.title_light));
        bindIcon(item);
        updateDividerVisibility(position);
    }

    /**
     * With items [section, A, B, section, C], A keeps its divider, B hides it because a section
     * follows, and C hides it as the last item.
     */
    private void updateDividerVisibility(int position) {
        // Hide divider if this is the last item of its group.
        if (position == getCount() - 1 // This is the last item
                || isSection(position + 1)) { // The next item is a section header
            // INVISIBLE rather than GONE keeps the row height the same whether or not the divider
            // shows.
            holder.divider.setVisibility(View.INVISIBLE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    private void bindSection(FilterListItem item) {
        holder.title.setText(item.getTitle());
    }

    private void bindIcon(FilterListItem item) {
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(item.getImageId());
    }

    @Override
    public boolean isEnabled(int pos) {
        // A counter of -1 or lower disables an otherwise clickable merge row.
        return !isSection(pos) && ((FilterListItem) getItem(pos)).getCounter() > -1;
    }

    public boolean isSection(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return ((FilterListItem) getItem(position)).getType();
    }
}
