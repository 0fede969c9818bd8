package com.milavio.ui.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one BackupsAdapter row.
 */
class BackupViewHolder {
    TextView titleTextView;
    TextView subtitleTextView;
    TextView secondSubtitleTextView;
    ImageView iconImageView;
    TextView counterTextView;
    CheckBox checkBox;
}
