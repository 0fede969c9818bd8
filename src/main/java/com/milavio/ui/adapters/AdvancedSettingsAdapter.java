/*
 * Renders the advanced settings list as two kinds of rows: headline rows for sections, and setting
 * rows with a title, an optional subtitle and a check box. Theme colors are resolved once in the
 * constructor. Subtitles and check box states are read from the shared SettingsLogic each time a
 * row is bound. getView picks the layout by view type and fills a fresh holder. It hands that
 * holder to a bind method through the viewHolder field, so the bind methods and setToggleState
 * must run right after the holder is built. isEnabled makes only some setting rows selectable.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.milavio.data.AdvancedSettingsListItem;
import com.milavio.logic.LogicManager;
import com.milavio.logic.SettingsLogic;
import com.milavio.merge.R;
import com.milavio.ui.fragments.settings.SettingsOption;
import com.milavio.utils.ThemeUtils;

import java.util.List;

public class AdvancedSettingsAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Listener supplied by the caller; it is package-private, so classes in this package can read
     * it.
     */
    OnCheckBoxClickListener checkBoxClickListener;
    private SettingsLogic settingsLogic;
    /**
     * Holder of the row currently being bound; it is shared between getView and the bind methods
     * rather than passed as a parameter.
     */
    private AdvancedSettingsViewHolder viewHolder;
    /**
     * Resolved color values, not resource ids, used directly with setTextColor.
     */
    private int titleColor;
    private int subtitleColor;
    /**
     * This field and dividerColor are drawable resource ids applied with setBackgroundResource,
     * not color values.
     */
    private int clickableBackground;
    private int headlineTextColor;
    private int dividerColor;

    public AdvancedSettingsAdapter(Context context, List objects, OnCheckBoxClickListener checkBoxClickListener) {
        super(context, 0, objects);
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
        this.checkBoxClickListener = checkBoxClickListener;
        settingsLogic = LogicManager.getInstance().getSettingsLogic();
        Resources res = getContext().getResources();
        // Colors are looked up once here, so only adapters created after a theme change pick up
        // the new values.
        titleColor = res.getColor(ThemeUtils.getTitleColor());
        subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
        headlineTextColor = res.getColor(ThemeUtils.getHeadlineTextColor());
        dividerColor = ThemeUtils.getDividerColor();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each call inflates a new row instead of reusing the view passed in, so a headline layout
        // is never bound as a setting row or the reverse.
        boolean isSection = isSection(position);

        if (isSection) {
            view = layoutInflater.inflate(R.layout.list_view_headline, parent, false);
            viewHolder = new AdvancedSettingsViewHolder();
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.text_view);
        } else {
            view = layoutInflater.inflate(R.layout.advanced_settings_data_list_item, parent, false);
            viewHolder = new AdvancedSettingsViewHolder();
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.toggle);
        }

        // The adapter is raw, so getItem returns Object; the list must hold only
        // AdvancedSettingsListItem values or this cast throws.
        AdvancedSettingsListItem item = (AdvancedSettingsListItem) getItem(position);

        if (isSection) {
            bindSectionItem(item, view);
        } else {
            bindSettingsItem(item, position, view);
        }

        return view;
    }

    private void bindSettingsItem(AdvancedSettingsListItem item, int position, View view) {

        // set title
        viewHolder.titleTextView.setText(item.getTitle());

        // set subtitle
        String subtitle = settingsLogic.getAdvancedItemSubtitle(context, item.getSettingsOption());
        // A null subtitle from SettingsLogic hides the line entirely rather than leaving an empty
        // gap under the title.
        if (subtitle != null) {
            viewHolder.subtitleTextView.setText(subtitle);
            viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitleTextView.setVisibility(View.GONE);
        }

        // set listener
        viewHolder.checkBox.setOnClickListener(new AdvancedCheckBoxClickHandler(this, item));

        // set check box state
        setToggleState(item.getSettingsOption());

        // Colors and background are applied on every bind because every row is freshly inflated.
        viewHolder.titleTextView.setTextColor(titleColor);
        viewHolder.subtitleTextView.setTextColor(subtitleColor);
        view.setBackgroundResource(clickableBackground);

    }

    private void setToggleState(SettingsOption settingsOption) {
        // Only five options show a check box, and every other option hides it. Each case reads the
        // stored value from SettingsLogic, so the box reflects saved state, not the last click.
        switch (settingsOption) {
            case TONE_ON_KEYPRESS:
                viewHolder.checkBox.setChecked(settingsLogic.getToneOnKeyPress());
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case VIBRATE_ON_KEYPRESS:
                viewHolder.checkBox.setChecked(settingsLogic.getVibrateOnKeyPress());
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case BETWEEN_ACCOUNTS:
                viewHolder.checkBox.setChecked(settingsLogic.getBetweenAccounts());
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case SHOW_ONLY_WITH_PHONES:
                viewHolder.checkBox.setChecked(settingsLogic.getShowOnlyContactsWithPhones());
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case FREQUENTLY_USED:
                viewHolder.checkBox.setChecked(settingsLogic.getShowFrequentlyUsed());
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.checkBox.setVisibility(View.GONE);
                break;
        }
    }

    private void bindSectionItem(AdvancedSettingsListItem item, View view) {
        viewHolder.titleTextView.setText(item.getTitle());
        viewHolder.titleTextView.setTextColor(headlineTextColor);
        View divider = view.findViewById(R.id.divider);
        divider.setBackgroundResource(dividerColor);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type value drives both the layout choice and section detection; it has to
        // be 0 or 1 to fit getViewTypeCount.
        return ((AdvancedSettingsListItem) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public boolean isSection(int position) {
        // Type 0 means a headline row; any other type is bound as a setting row.
        return getItemViewType(position) == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is selectable only if it is not a headline and not one of the two keypress
        // options. For example, a TONE_ON_KEYPRESS row shows its check box yet is disabled, while
        // a BETWEEN_ACCOUNTS row is enabled.
        boolean isSection = isSection(position);
        boolean checkBoxEnabled = isToggleable(position);
        return (!isSection && checkBoxEnabled);
    }

    private boolean isToggleable(int position) {
        AdvancedSettingsListItem item = (AdvancedSettingsListItem) getItem(position);
        return item.getSettingsOption() != SettingsOption.TONE_ON_KEYPRESS &&
                item.getSettingsOption() != SettingsOption.VIBRATE_ON_KEYPRESS;
    }

    public interface OnCheckBoxClickListener {
        /**
         * will be called on checkBox click.
         *
         * @param settingsOption the settings option whose check box was clicked.
         */
        public void onCheckBoxClick(SettingsOption settingsOption);
    }

}
