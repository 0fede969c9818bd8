/*
 * A list row with no data beyond its fixed TYPE_HEADLINE type.
 */
package com.milavio.data.favorites;

public class HeadlineItem extends FavoriteRecyclerItem {

    public HeadlineItem() {
        super(TYPE_HEADLINE);
    }
}
