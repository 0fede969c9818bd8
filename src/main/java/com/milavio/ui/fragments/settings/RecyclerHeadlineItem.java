/*
 * Settings-list row holding one string resource id shown as a headline.
 */
package com.milavio.ui.fragments.settings;

public class RecyclerHeadlineItem extends RecyclerItem {

    public int textResId;

    public RecyclerHeadlineItem(int textResId) {

        super(TYPE_HEADLINE);

        this.textResId = textResId;
    }
}
