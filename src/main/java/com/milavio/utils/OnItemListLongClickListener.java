/*
 * Long-click callback; its method, also named onItemClick, receives the item's int id.
 */
package com.milavio.utils;

public interface OnItemListLongClickListener {

    public void onItemClick(int id);
}
