/*
 * Shows one contact value as a tappable title row with an optional subtitle, a primary marker and
 * SMS or WhatsApp icons, each hidden until its setter runs. A tap on the title runs the listener
 * passed to the constructor, and a long press copies the title to the clipboard and shows a toast.
 * setOnLongClickListener is overridden to target the title row, so a caller's listener replaces
 * that copy behaviour.
 */
package com.milavio.ui.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milavio.R;
import com.milavio.utils.ThemeUtils;

public class ContactDataView extends LinearLayout {

    /**
     * Receives the row's click and long-click listeners instead of the root layout.
     */
    private LinearLayout titleLayout;
    //region CONSTRUCTOR
    public ContactDataView(final Context context, final String title, OnClickListener onClickListener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.contact_data_layout, this, true);

        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        // With a null listener the title gets no click handler, though it still gets the clickable
        // background.
        if (onClickListener != null){
            titleLayout.setOnClickListener(onClickListener);
        }

        titleLayout.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
        titleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw title text passed in, not what the TextView shows.
                ClipData clip = ClipData.newPlainText("Simpler", title);
                clipboard.setPrimaryClip(clip);

                String toast = String.format(getContext().getString(R.string.S_copied), title);
                Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        TextView titleText = (TextView) findViewById(R.id.title_text_view);
        titleText.setText(title);
        titleText.setTextColor(getContext().getResources().getColor(ThemeUtils.getTitleColor()));
    }
    //endregion

    //region PUBLIC API
    /**
     * Shows the SMS icon and sets its click listener.
     *
     * @param onClickListener the click listener of the image.
     * @param color           the color to tint the image with.
     */
    public void enableSmsIcon(OnClickListener onClickListener, int color) {
        // Each call makes the icon visible and replaces its listener and tint, so it is safe to
        // call more than once.
        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        imageView.setVisibility(VISIBLE);
        imageView.setOnClickListener(onClickListener);
        imageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentSelector());
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void enableWhatsAppIcon(OnClickListener onClickListener, int color) {
        // Same steps as enableSmsIcon, applied to the WhatsApp icon.
        ImageView imageView = (ImageView) findViewById(R.id.whatsapp_image_view);
        imageView.setVisibility(VISIBLE);
        imageView.setOnClickListener(onClickListener);
        imageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentSelector());
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        // Goes to the title row, overwriting the copy-to-clipboard listener set in the
        // constructor.
        titleLayout.setOnLongClickListener(longClickListener);
    }

    /**
     * Shows the default value image view.
     *
     * @param color the color to tint the image with.
     */
    public void setPrimary(int color) {
        ImageView imageView = (ImageView) findViewById(R.id.default_value_image_view);
        imageView.setVisibility(VISIBLE);
        // The marker is only ever shown here; nothing in this class hides it again.
        imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the subtitle text of the view.
     *
     * @param name the subtitle name to display.
     */
    public void setSubtitle(String name) {
        TextView subtitleText = (TextView) findViewById(R.id.subtitle_text_view);
        subtitleText.setText(name);
        // The subtitle stays hidden until this is called.
        subtitleText.setVisibility(VISIBLE);
        subtitleText.setTextColor(getContext().getResources().getColor(ThemeUtils.getSubtitleColor()));
    }
    //endregion
}
