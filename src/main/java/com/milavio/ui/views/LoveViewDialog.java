/*
 * Builds the body of a two-button dialog with a headline containing the app name and a
 * caller-supplied subtitle. Text and background colors come from the primary color and the current
 * theme. Each button forwards its click to the listener when one is given. The view never closes
 * any dialog itself, so the host must do that inside the callbacks.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

public class LoveViewDialog extends LinearLayout {


    public LoveViewDialog(Context context, String subTitle, OnLoveViewDialogClick listener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_love_layout, this, true);

        TextView headline = (TextView) findViewById(R.id.headline);
        headline.setTextColor(SettingsLogic.getPrimaryColor());
        // The Love_s string is a format whose placeholder receives the app name.
        headline.setText(String.format(context.getString(R.string.Love_s), PackageLogic.getInstance().getAppName(context)));

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
        subtitle.setText(subTitle);

        TextView starsText = (TextView) findViewById(R.id.stars_text);
        starsText.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));

        // This value is a color resource id, so it is used directly as a background resource and
        // resolved through ContextCompat for the tint. The heart image is tinted to match the text
        // area.
        int backgroundColor = ThemeUtils.getScreenBackgroundColor();
        findViewById(R.id.texts_layout).setBackgroundResource(backgroundColor);
        ((ImageView) findViewById(R.id.heart_background)).setColorFilter(ContextCompat.getColor(context, backgroundColor), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
        findViewById(R.id.divider2).setBackgroundResource(ThemeUtils.getDividerColor());

        TextView ok = (TextView) findViewById(R.id.button_ok);
        // The label from the layout is uppercased at runtime with the default locale.
        ok.setText(ok.getText().toString().toUpperCase());
        ok.setTextColor(SettingsLogic.getPrimaryColor());
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes both buttons do nothing.
                if (listener != null) {
                    listener.onPositiveButtonClick();
                }
            }
        });

        TextView cancel = (TextView) findViewById(R.id.button_cancel);
        cancel.setText(cancel.getText().toString().toUpperCase());
        cancel.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegativeButtonClick();
                }
            }
        });
    }

    public interface OnLoveViewDialogClick {
        void onPositiveButtonClick();

        void onNegativeButtonClick();
    }
}
