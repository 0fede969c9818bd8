/*
 * Lays out the favorites screen as a list whose rows are either a headline or a FavoriteGridView
 * holding a group of contacts. Type 1 items are grids and any other type is a headline. createView
 * inflates the matching layout and builds a FavoritesViewHolder, which is kept as the view's tag
 * for recycled rows. Each grid is given the listener passed in at construction, and no list row is
 * ever enabled.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milavio.data.FavoriteListItem;
import com.milavio.interfaces.IFavoriteGridViewListener;
import com.milavio.merge.R;
import com.milavio.ui.views.FavoriteGridView;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends ArrayAdapter {

    private IFavoriteGridViewListener gridListener;
    private int headlineTextColor;
    private int dividerColor;
    /**
     * Holder of the row being bound; it is set by createHeaderView or createGridView, or taken
     * from a recycled view's tag.
     */
    private FavoritesViewHolder viewHolder;

    public FavoritesAdapter(Context context, List objects, IFavoriteGridViewListener gridListener) {
        super(context, R.layout.favorites_list_item_multiple_contacts, objects);
        this.gridListener = gridListener;
        headlineTextColor = getContext().getResources().getColor(ThemeUtils.getHeadlineTextColor());
        dividerColor = ThemeUtils.getDividerColor();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled view is taken to be of this row's kind, which holds because the view type is
        // reported to the list.
        if (view == null)
            view = createView(position, view);
        else
            viewHolder = (FavoritesViewHolder) view.getTag();

        bindItem(position);
        return view;
    }

    private void bindItem(int position) {
        if (isGrid(position))
            bindGrid(position);
        else
            bindHeader(position);
    }

    /**
     * The incoming view argument is replaced. The tag must be set after the create method runs,
     * because only then does viewHolder point at the new holder.
     */
    private View createView(int position, View view) {

        if (isGrid(position))
            view = createGridView();
        else
            view = createHeaderView();

        view.setTag(viewHolder);
        return view;
    }

    private View createHeaderView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_view_headline, null);
        viewHolder = new FavoritesViewHolder();
        viewHolder.headerTextView = (TextView) view.findViewById(R.id.text_view);
        viewHolder.headerTextView.setTextColor(headlineTextColor);
        View divider = view.findViewById(R.id.divider);
        divider.setBackgroundResource(dividerColor);

        return view;
    }

    private View createGridView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.favorites_list_item_multiple_contacts, null);
        viewHolder = new FavoritesViewHolder();
        viewHolder.gridView = (FavoriteGridView) view.findViewById(R.id.grid_view);
        // The grid listener is attached once per inflated grid and stays with that view through
        // recycling.
        viewHolder.gridView.setListener(gridListener);

        return view;
    }

    private void bindHeader(int position) {
        // Every headline shows the same fixed text; the position is not used.
        viewHolder.headerTextView.setText("Frequently Used");
    }

    private void bindGrid(int position) {
        FavoriteListItem favoritesListItem = (FavoriteListItem) getItem(position);
        ArrayList addedContacts = favoritesListItem.getContacts();
        // The grid receives the item's contact list as it is.
        viewHolder.gridView.setContacts(addedContacts);
    }

    @Override
    public int getItemViewType(int position) {
        return ((FavoriteListItem) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public boolean isSection(int position) {
        // Type 0 is a headline. Layout choice goes through isGrid, so a type other than 0 or 1 is
        // also built as a headline.
        return getItemViewType(position) == 0;
    }

    public boolean isGrid(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable through the list, headlines and grids alike.
        return false;
    }
}
