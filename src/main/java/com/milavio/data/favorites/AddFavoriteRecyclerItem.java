/*
 * A list row with no data beyond its fixed TYPE_ADD_FAVORITE type.
 */
package com.milavio.data.favorites;

public class AddFavoriteRecyclerItem extends FavoriteRecyclerItem {

    public AddFavoriteRecyclerItem() {
        super(TYPE_ADD_FAVORITE);
    }
}
