package com.milavio.ui.adapters;

import android.widget.TextView;

import com.milavio.ui.views.FavoriteGridView;

/**
 * The views of one FavoritesAdapter row: a header or a grid of favourites.
 */
class FavoritesViewHolder {
    TextView headerTextView;
    FavoriteGridView gridView;
}
