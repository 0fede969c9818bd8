package com.milavio.ui.adapters;

import android.widget.TextView;

/**
 * The views of one FilterResultsAdapter row.
 */
class FilterResultHolder {
    TextView title;
    TextView subtitle;
    TextView counter;
}
