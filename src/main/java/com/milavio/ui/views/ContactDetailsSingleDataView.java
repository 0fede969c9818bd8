/*
 * Shows one contact value as a row, with the title, an optional subtitle and action icons, and
 * sends taps to an IContactDetailsListener according to the numeric type. Both constructors store
 * their fields before calling initViews, because every setup step reads type, value, subtitle and
 * showWhatsApp. initViews inflates the layout, tints the icons with the primary color, wires the
 * handlers and applies the theme last. Taps go through onClick, which dispatches by view id; long
 * presses go through onLongClick, which dispatches by type.
 */
package com.milavio.ui.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milavio.R;
import com.milavio.interfaces.IContactDetailsListener;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

public class ContactDetailsSingleDataView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the click callbacks and may be null: onClick then does nothing, but long presses on
     * types 302, 307 and 306 still copy to the clipboard.
     */
    private IContactDetailsListener listener;
    /**
     * Type code supplied by the caller; it decides whether the row is tappable, whether the SMS
     * icon shows and which callback a tap or long press reaches.
     */
    private int                     type;
    private boolean                 showWhatsApp;

    private LinearLayout            contentLayout;
    private RelativeLayout          mainLayout;
    private ImageView               smsImageView;
    private TextView                titleTextView;
    private TextView                subtitleTextView;
    private ImageView               whatsAppImageView;
    private ImageView               defaultValueImageView;

    private String                  value;
    private String                  subtitle;

    public ContactDetailsSingleDataView(Context context, String value, String subtitle, int type, IContactDetailsListener listener) {
        super(context);
        this.type = type;
        this.value = value;
        this.subtitle = subtitle;
        // The five-argument form never shows the WhatsApp icon.
        showWhatsApp = false;
        this.listener = listener;
        initViews();
    }

    public ContactDetailsSingleDataView(Context context, String value, String subtitle, int type,boolean showWhatsApp, IContactDetailsListener listener) {
        super(context);
        this.type = type;
        this.value = value;
        this.subtitle = subtitle;
        this.listener = listener;
        this.showWhatsApp = showWhatsApp;
        initViews();
    }

    /**
     * Copies the value to the system clipboard as plain text and confirms with a short toast;
     * R.string.S_copied is a format string whose placeholder receives the value.
     */
    private void copyToClipboard(String value) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Simpler", value);
        clipboard.setPrimaryClip(clip);

        String textCopied = String.format(getContext().getString(R.string.S_copied), value);
        Toast.makeText(getContext(), textCopied, Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_contact_details_single_data, this, true);

        // The inflated layout must define all of these ids, since the calls below use each field
        // without a null check.
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        smsImageView = (ImageView)findViewById(R.id.image_view);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        titleTextView = (TextView)findViewById(R.id.title_text_view);
        subtitleTextView = (TextView)findViewById(R.id.subtitle_text_view);
        whatsAppImageView = (ImageView)findViewById(R.id.whatsapp_image_view);
        defaultValueImageView = (ImageView)findViewById(R.id.default_value_image_view);

        titleTextView.setText(value);

        // A null subtitle removes the subtitle view with GONE rather than hiding it, so it takes
        // no space.
        if (subtitle != null) {
            subtitleTextView.setText(subtitle);
        } else {
            subtitleTextView.setVisibility(GONE);
        }

        // SRC_IN keeps each icon's shape but paints it entirely in the primary color.
        smsImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        whatsAppImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        defaultValueImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // Order matters: applyTheme runs after setupContentClick, so its background replaces the
        // transparent one set there for types that are not tappable.
        setupContentClick();

        setupSmsButton();

        setupWhatsAppButton();

        applyTheme();
    }

    // 301 phone number, 302 email, 306 address, 307 website
    private boolean isClickableType() {
        return type == 301
                || type == 302
                || type == 307
                || type == 306;
    }

    /**
     * Only the four tappable types reach a callback; any other type falls through silently.
     * onClick has already checked the listener for null before calling this.
     */
    private void handleContentClick() {
        switch (type) {
            case 301:
                listener.onPhoneNumberClick(value);
                break;
            case 302:
                listener.onSendEmailClick(value);
                break;
            case 307:
                listener.onWebsiteClick(value);
                break;
            case 306:
                listener.onAddressClick(value);
                break;
            default:
                break;
        }
    }

    /**
     * For other types the click listener is removed; the transparent background set here is then
     * overwritten by applyTheme.
     */
    private void setupContentClick() {
        if (isClickableType()) {
            contentLayout.setOnClickListener(this);
            contentLayout.setOnLongClickListener(this);
        } else {
            contentLayout.setBackgroundResource(android.R.color.transparent);
            contentLayout.setOnClickListener(null);
        }
    }

    /**
     * Tappable rows get the pressed-state selector and the rest get the plain screen background,
     * so only rows that react to touch give touch feedback.
     */
    private void applyTheme() {
        Resources resources = getContext().getResources();
        titleTextView.setTextColor(resources.getColor(ThemeUtils.getTitleColor()));
        subtitleTextView.setTextColor(resources.getColor(ThemeUtils.getSubtitleColor()));
        int clickableBackgroundSelector = ThemeUtils.getClickableBackgroundSelector();
        smsImageView.setBackgroundResource(clickableBackgroundSelector);
        whatsAppImageView.setBackgroundResource(clickableBackgroundSelector);
        if (isClickableType()) {
            contentLayout.setBackgroundResource(clickableBackgroundSelector);
        } else {
            contentLayout.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        }
    }

    /**
     * The icon gets a listener only when it is shown; otherwise it stays GONE with no listener.
     */
    private void setupWhatsAppButton() {
        int visibility = View.GONE;
        if (showWhatsApp ) {
            visibility = View.VISIBLE;
            whatsAppImageView.setOnClickListener(this);
        }

        whatsAppImageView.setVisibility(visibility);
    }

    /**
     * A type 301 row gets a visible SMS icon that reports onSmsClick; for example, a type 302 row
     * hides the icon and drops its listener.
     */
    private void setupSmsButton() {
        if (type == 301) {
            smsImageView.setVisibility(VISIBLE);
            smsImageView.setOnClickListener(this);
        } else {
            smsImageView.setVisibility(GONE);
            smsImageView.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        if(listener == null)
            return;

        // Dispatch is by view id, so this one listener serves the content row, the SMS icon
        // (R.id.image_view) and the WhatsApp icon.
        switch (v.getId()) {
            case R.id.content_layout:
                handleContentClick();
                break;
            case R.id.image_view:
                listener.onSmsClick(value);
                break;
            case R.id.whatsapp_image_view:
                listener.onWhatsAppClick(value);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the press so no click follows it. For example, a type 302 row
        // copies its value and returns true, type 301 returns true even when there is no listener,
        // and any other type returns false.
        switch (type) {
            case 301:
                if (listener != null)
                    listener.onPhoneNumberLongClick(value, this);
                return true;
            case 302:
            case 307:
            case 306:
                copyToClipboard(value);
                return true;
            default:
                return false;
        }
    }

    public void setDefaultCheckMarkVisibility(boolean visible) {
        if (visible) {
            defaultValueImageView.setVisibility(VISIBLE);
        } else {
            defaultValueImageView.setVisibility(GONE);
        }
    }

    /**
     * Replaces mainLayout's params with a copy whose height is WRAP_CONTENT, so the row resizes to
     * fit the title after the wrapping mode changes.
     */
    public void setTitleSingleLine(boolean singleLine) {
        titleTextView.setSingleLine(singleLine);
        RelativeLayout.LayoutParams params = new LayoutParams(mainLayout.getLayoutParams());
        params.height = LayoutParams.WRAP_CONTENT;
        mainLayout.setLayoutParams(params);
    }
}
