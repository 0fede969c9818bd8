/*
 * Fills the navigation drawer with one row per item, each showing an icon and a title, and marks
 * the selected item in the primary color and bold type. The row at position 1 also shows the last
 * merge value read through FilesUtils when it is above zero. Recycled views are reused, so every
 * style that any branch changes is set again on each call. Item ids are simply list positions.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.merge.R;
import com.milavio.navdrawer.NavDrawerItem;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList items;
    private int textColor;
    private final int viewType = 1;

    public NavDrawerListAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
        // Resolved once and used for unselected titles and counters.
        textColor = this.context.getResources().getColor(ThemeUtils.getNavigationDrawerTextColor());
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when there is nothing to recycle; the child views are looked up again on
        // each call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context. getSystemService(Context. LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.drawer_list_item, null);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView counter = (TextView) view.findViewById(R.id.counter);
        View divider = view.findViewById(R.id.divider);

        Resources res = context.getResources();
        // Styles are reset on every bind because a recycled row may still carry the selected color
        // or bold type of another item.
        view.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
        title.setTextColor(res.getColor(ThemeUtils.getSubtitleColor()));
        counter.setTextColor(res.getColor(ThemeUtils.getSubtitleColor()));
        divider.setBackgroundResource(ThemeUtils.getDividerColor());
        // The divider gets its theme color but stays hidden for all rows.
        divider.setVisibility(View.GONE);

        icon.setImageResource(((NavDrawerItem) items.get(position)).getIcon());
        title.setText(((NavDrawerItem) items.get(position)).getTitle());
        // Both branches set color and typeface so that reused rows lose any earlier selected
        // styling.
        if (((NavDrawerItem) items.get(position)).isSelected()){
            title.setTextColor(res.getColor(R.color.color_primary));
            title.setTypeface(null, Typeface.BOLD);
        }

        else {
            title.setTextColor(textColor);
            title.setTypeface(null, Typeface.NORMAL);
        }

        // The second drawer item shows the last merge counter
        if (position == 1) {
            // Read on every bind of this row, so refreshing the list shows the latest value; a
            // value of 0 or below hides the counter.
            int lastMergeValue = FilesUtils.getLastMergeValue();
            if (lastMergeValue > 0) {
                counter.setVisibility(View.VISIBLE);
                counter.setText(String.valueOf(lastMergeValue));
                // The counter follows the same selected styling as the title, e.g. bold primary
                // color when this item is selected.
                if (((NavDrawerItem) items.get(position)).isSelected()){
                    counter.setTextColor(res.getColor(R.color.color_primary));
                    counter.setTypeface(null, Typeface.BOLD);
                }

                else {
                    counter.setTextColor(textColor);
                    counter.setTypeface(null, Typeface.NORMAL);
                }
            }

            else {
                counter.setVisibility(View.GONE);
            }
        }

        else {
            // All other rows hide the counter, including recycled views that showed it at position
            // 1.
            counter.setVisibility(View.GONE);
        }

        return view;
    }
}
