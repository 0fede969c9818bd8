package com.milavio.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one CallLogsAdapter row; a headline has only the title.
 */
class CallLogViewHolder {
    TextView titleTextView;
    TextView phoneTypeTextView;
    TextView callTimeTextView;
    ImageView contactImageView;
    ImageView directionImageView1;
    ImageView directionImageView2;
    ImageView directionImageView3;
    ImageView callLogImageView;
}
