/*
 * Serializable base for rows in a favorites list; each row carries one of four TYPE_ constants,
 * set in the constructor and read back through getType.
 */
package com.milavio.data.favorites;

import java.io.Serializable;

public abstract class FavoriteRecyclerItem implements Serializable {

    public final static int TYPE_FAVORITE = 0,
            TYPE_FREQUENTLY = 1,
            TYPE_HEADLINE = 2,
            TYPE_ADD_FAVORITE = 3;

    protected int type;

    public FavoriteRecyclerItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
