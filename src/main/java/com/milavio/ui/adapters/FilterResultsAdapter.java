/*
 * Shows a list of filter results, each row giving a title, an optional subtitle and the number of
 * contact ids it holds. Rows come from the results list passed to the constructor, not from the
 * parent ArrayAdapter's own storage, so getCount and getView both read that list. Theme colors are
 * resolved once when the adapter is built. getView reuses recycled rows through a holder kept in
 * each row's tag.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milavio.data.filterresult.FilterResult;
import com.milavio.merge.R;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class FilterResultsAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Source of every row; a null list is treated as empty by getCount.
     */
    private ArrayList results;
    /**
     * Rebound on every getView call, so it only points at the row being bound during that call.
     */
    private FilterResultHolder holder;
    private int titleColor;
    private int subtitleColor;
    private int clickableBackground;

    /**
     * The superclass gets no list, so its storage stays empty and row data is read from results
     * instead.
     */
    public FilterResultsAdapter(Context context, ArrayList results) {
        super(context, R.layout.filter_results_list_item);

        this.context = context;
        this.results = results;
        inflater = LayoutInflater.from(this.context);
        Resources resources = getContext().getResources();
        // ThemeUtils gives color resource ids, which are turned into color values here;
        // clickableBackground stays a resource id for setBackgroundResource.
        titleColor = resources.getColor(ThemeUtils.getTitleColor());
        subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
    }

    @Override
    public int getCount() { return results == null ? 0 : results.size(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterResult result = (FilterResult) results.get(position);

        // A fresh row is inflated only when there is no recycled view; the holder stored in the
        // tag saves the findViewById lookups on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filter_results_list_item, null);
            holder = new FilterResultHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.counter = (TextView) convertView.findViewById(R.id.counter);
            convertView.setTag(holder);
        }

        else {
            holder = (FilterResultHolder) convertView.getTag();
        }

        holder.title.setText(result.getTitle());
        String subtitle = result.getSubtitle();
        // A recycled row may have had its subtitle hidden by an earlier result, so it is made
        // visible again whenever there is text.
        if (subtitle != null) {
            holder.subtitle.setText(subtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // Shows the size of the contact id list, so a result with 3 ids reads "3".
        holder.counter.setText(String.valueOf(result.getContactsIds().size()));

        convertView.setBackgroundResource(clickableBackground);
        holder.title.setTextColor(titleColor);
        holder.subtitle.setTextColor(subtitleColor);
        holder.counter.setTextColor(subtitleColor);

        return convertView;
    }

}
