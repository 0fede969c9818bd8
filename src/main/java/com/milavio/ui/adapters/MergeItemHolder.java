package com.milavio.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one MergeListAdapter row; a section has only the title.
 */
class MergeItemHolder {
    ImageView icon;
    TextView title;
    TextView counter;
    TextView selectedText;
    ProgressBar progressBar;
    View divider;
}
