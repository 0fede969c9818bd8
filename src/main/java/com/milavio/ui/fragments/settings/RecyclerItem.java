/*
 * Serializable base for settings-list rows, where each subclass fixes its row type so callers can
 * tell rows apart through getType().
 */
package com.milavio.ui.fragments.settings;

import java.io.Serializable;

public abstract class RecyclerItem implements Serializable {

    /**
     * Row types are 0 for headline, 1 for section and 2 for settings item.
     */
    protected static final int TYPE_HEADLINE = 0;
    protected static final int TYPE_SECTION = 1;
    protected static final int TYPE_SETTINGS_ITEM = 2;

    private int type;

    public RecyclerItem(int type) {

        this.type = type;
    }

    public int getType() {

        return type;
    }
}
