package com.milavio.ui.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one MergeExpandableListAdapter child row.
 */
class MergeChildHolder {
    CheckBox checkbox;
    ImageView icon;
    TextView title;
    TextView subtitle;
    ImageView infoImage;
}
