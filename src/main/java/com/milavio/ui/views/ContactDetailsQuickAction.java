/*
 * A quick-action button made of an icon, a tinted background image and a label, inflated from its
 * own layout. setType picks the icon and label, while enableView and disableView switch between
 * the primary colour with full opacity and a disabled colour at 75% opacity that is not clickable.
 * Clicks on the whole view go to the OnQuickActionClickListener if one is set. All three
 * constructors run init, so the view behaves the same whether it is built in code or from XML.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

public class ContactDetailsQuickAction extends LinearLayout {

    /**
     * Values accepted by setType; any other value leaves the current icon and label unchanged.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_CALL = 1;
    @SuppressWarnings("unused")
    public static final int TYPE_WHATSAPP = 2;
    @SuppressWarnings("unused")
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_ADD_CONTACT = 4;

    //region VARIABLES
    private ImageView imageView;
    private ImageView backgroundImageView;
    private TextView textView;
    /**
     * May be null; clicks are then ignored.
     */
    private OnQuickActionClickListener quickActionClickListener;
    //endregion

    //region CONSTRUCTORS
    public ContactDetailsQuickAction(Context context) {
        super(context);
        init();
    }

    public ContactDetailsQuickAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactDetailsQuickAction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //endregion

    //region PRIVATE API
    /**
     * Initializes the view.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.contact_details_quick_action_layout, this, true);

        imageView = (ImageView) findViewById(R.id.image);
        backgroundImageView = (ImageView) findViewById(R.id.image_background);
        textView = (TextView) findViewById(R.id.text);

        // The click handler sits on the root view, so a tap anywhere on the button triggers it
        // while the view is clickable.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quickActionClickListener != null){
                    quickActionClickListener.onQuickActionClick();
                }
            }
        });

        // Every instance starts enabled with the primary colour.
        enableView();
        
        setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Tints only the label and the background image; the icon drawable keeps its own colours.
     */
    private void setColors(int color) {
        textView.setTextColor(color);
        backgroundImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    //endregion

    //region PUBLIC API
    public void disableView() {
        // Not clickable and disabled, so taps reach neither the root listener nor the callback
        // until enableView runs.
        setColors(ContextCompat.getColor(getContext(), R.color.contact_details_quick_action_disabled));
        setAlpha(0.75f);
        setClickable(false);
        setEnabled(false);
    }

    public void enableView() {
        // The primary colour is read on each call, so re-enabling picks up a changed setting.
        setColors(SettingsLogic.getPrimaryColor());
        setAlpha(1.0f);
        setClickable(true);
        setEnabled(true);
    }

    public void setQuickActionClickListener(OnQuickActionClickListener listener) {
        quickActionClickListener = listener;
    }

    /**
     * Sets the quick action view according to the type.
     *
     * @param type one of the TYPE_ constants of this class.
     */
    public void setType(int type) {
        // Only the icon and label change; colours and enabled state remain as enableView or
        // disableView left them.
        switch (type) {
            case TYPE_CALL:
                imageView.setImageResource(R.drawable.contact_action_phone);
                textView.setText(R.string.call);
                break;

            case TYPE_TEXT:
                imageView.setImageResource(R.drawable.contact_action_text);
                textView.setText(R.string.Text);
                break;

            case TYPE_EMAIL:
                imageView.setImageResource(R.drawable.contact_action_email);
                textView.setText(R.string.Email);
                break;

            case TYPE_ADD_CONTACT:
                imageView.setImageResource(R.drawable.contact_action_add);
                textView.setText(R.string.Add);
                break;

            case TYPE_WHATSAPP:
                imageView.setImageResource(R.drawable.contact_action_whatsapp);
                textView.setText(R.string.WhatsApp);
                break;
        }
    }
    //endregion
    public interface OnQuickActionClickListener {
        /**
         * Called on each tap while the view is enabled and a listener is set.
         */
        void onQuickActionClick();
    }
}
