/*
 * Builds a themed upgrade prompt from automatic_merge_upgrade_dialog_layout with an upgrade action
 * and a later action. initViews paints the view with the theme's screen background. The headline
 * and upgrade action use the user's primary color, the later action uses the subtitle color and
 * the two body texts use the title color. Each action calls the matching method of the optional
 * DialogClickListener; with no listener, taps do nothing.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

public class AutomaticMergeUpgradeDialog extends LinearLayout
{
    private DialogClickListener clickListener;


    /**
     * Each tap on an action calls exactly one of these two methods.
     */
    public interface DialogClickListener
    {
        void onUpgradeClick();
        void onLaterClick();
    }


    /**
     * Each constructor passes its arguments to the matching LinearLayout constructor, stores the
     * listener and then builds the views.
     */
    public AutomaticMergeUpgradeDialog(Context context,DialogClickListener clickListener)
    {
        super(context);
        this.clickListener = clickListener;
        initViews();
    }

    public AutomaticMergeUpgradeDialog(Context context,AttributeSet attrs,DialogClickListener clickListener)
    {
        super(context, attrs);
        this.clickListener = clickListener;
        initViews();
    }

    public AutomaticMergeUpgradeDialog(Context context,AttributeSet attrs,int defStyleAttr,DialogClickListener clickListener)
    {
        super(context, attrs, defStyleAttr);
        this.clickListener = clickListener;
        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.automatic_merge_upgrade_dialog_layout,this,true);

        TextView headlineTextView = (TextView) findViewById(R.id.headline);
        TextView upgradeTextView = (TextView) findViewById(R.id.upgrade);
        TextView laterTextView = (TextView) findViewById(R.id.later);

        TextView text1TextView = (TextView) findViewById(R.id.text1);
        TextView text2TextView = (TextView) findViewById(R.id.text2);

        //Set theme
        setBackgroundColor(ContextCompat.getColor(getContext(),ThemeUtils.getScreenBackgroundColor()));
        // The headline and upgrade action share the primary color, while the later action uses the
        // subtitle color from the theme.
        headlineTextView.setTextColor(SettingsLogic.getPrimaryColor());
        upgradeTextView.setTextColor(SettingsLogic.getPrimaryColor());
        // Both actions get the theme's clickable background, which supplies their touch feedback.
        upgradeTextView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

        laterTextView.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getSubtitleColor()));
        laterTextView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

        text1TextView.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getTitleColor()));
        text2TextView.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getTitleColor()));

        //Set listeners
        upgradeTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener field is read when the tap happens, not when the click listener is
                // attached.
                if (clickListener != null)
                {
                    clickListener.onUpgradeClick();
                }
            }
        });

        laterTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (clickListener != null)
                {
                    clickListener.onLaterClick();
                }
            }
        });
    }
}
