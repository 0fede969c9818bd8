package com.milavio.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one DialerListAdapter row.
 */
class DialerViewHolder {
    TextView titleTextView;
    TextView subtitleTextView;
    ImageView contactImageView;
}
