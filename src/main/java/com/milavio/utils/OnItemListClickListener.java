/*
 * Callback that receives the int id of a clicked list item.
 */
package com.milavio.utils;

public interface OnItemListClickListener {

    public void onItemClick(int id);
}
