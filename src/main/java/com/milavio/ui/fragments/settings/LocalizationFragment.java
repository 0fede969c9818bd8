/*
 * Lists the display languages from SettingsLogic and marks the one saved in preferences. The
 * adapter and selected index are built in onCreate and attached to the list in onViewCreated.
 * Tapping a different row saves its code, moves the check mark, switches the activity's resource
 * locale and sets the activity result.
 */
package com.milavio.ui.fragments.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.milavio.R;
import com.milavio.data.LocalizationItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class LocalizationFragment extends BaseFragment {

    private LocalizationAdapter adapter;

    /**
     * Draws each LocalizationItem as a row with its name and flag; only the row at
     * selectedPosition shows the check icon and bold text.
     */
    private class LocalizationAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private int selectedPosition;
        private int titleColor;
        private int backgroundSelector;

        /**
         * The title color and background selector are resolved once here and applied to every row
         * in getView.
         */
        public LocalizationAdapter(Context context, ArrayList localizationListItems, int selectedPosition) {
            super(context, R.layout.localization_list_item_layout, localizationListItems);

            inflater = LayoutInflater.from(context);
            this.selectedPosition = selectedPosition;
            titleColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());
            backgroundSelector = ThemeUtils.getClickableBackgroundSelector();
        }

        public int getSelectedPosition() {

            return selectedPosition;
        }

        /**
         * notifyDataSetChanged redraws the rows so the check mark moves to the new position.
         */
        public void setSelectedPosition(int selectedPosition) {

            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is given. The check tint and divider
            // color are the same for every row, so they are set once at inflation, and the holder
            // is stored as the view's tag.
            if (v == null) {
                v = inflater.inflate(R.layout.localization_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.nameTextView = v.findViewById(R.id.name_text_view);
                viewHolder.flagImageView = v.findViewById(R.id.flag_imageView);
                viewHolder.checkImageView = v.findViewById(R.id.check_image_view);
                viewHolder.checkImageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                View divider = v.findViewById(R.id.divider);
                divider.setBackgroundResource(ThemeUtils.getDividerColor());
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            LocalizationItem localizationItem = (LocalizationItem) getItem(position);

            viewHolder.nameTextView.setText(localizationItem.getName());
            viewHolder.flagImageView.setImageResource(localizationItem.getFlagResId());

            // Both branches set the icon visibility and typeface, because a recycled row may still
            // show the previous row's state.
            if(position == selectedPosition) {
                viewHolder.checkImageView.setVisibility(View.VISIBLE);
                viewHolder.nameTextView.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.checkImageView.setVisibility(View.GONE);
                viewHolder.nameTextView.setTypeface(null, Typeface.NORMAL);
            }

            v.setBackgroundResource(backgroundSelector);
            viewHolder.nameTextView.setTextColor(titleColor);

            return v;
        }

        /**
         * Caches a row's views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {

            private TextView nameTextView;
            private ImageView flagImageView;
            private ImageView checkImageView;
        }

    }

    /**
     * Returns the index of the item whose code equals the saved localization preference; for
     * example, a saved code matching the third item gives 2. With no preference or no match it
     * falls back to 0, the first item.
     */
    private int findSelectedIndex(ArrayList<LocalizationItem> localizationItems) {

        String localizationCode = SettingsLogic.getInstance().getLocalizationPref();
        if(localizationCode == null) {
            return 0;
        }
        for(int i = 0; i < localizationItems.size(); i++) {
            if(localizationCode.equals(localizationItems.get(i).getCode())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<LocalizationItem> items = SettingsLogic.getInstance().generateLocalizationListItems();
        int selectedIndex = findSelectedIndex(items);
        adapter = new LocalizationAdapter(getActivity(), items, selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_localization, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.Display_language);
        }

        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        // Scrolls so that the selected language is visible when the screen opens.
        listView.setSelection(adapter.getSelectedPosition());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // Tapping the row that is already selected does nothing.
                if(position != adapter.getSelectedPosition()) {
                    LocalizationItem localizationItem = (LocalizationItem) adapter.getItem(position);
                    String code = localizationItem.getCode();

                    SettingsLogic.getInstance().setLocalizationPref(code);
                    adapter.setSelectedPosition(position);

                    // Updating the activity's resource configuration makes later resource lookups
                    // through it use the newly chosen locale.
                    Resources resources = getActivity().getResources();
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    Configuration configuration = resources.getConfiguration();
                    configuration.locale = SettingsLogic.getInstance().getLocalization();
                    resources.updateConfiguration(configuration, displayMetrics);

                    // Sets the result so that the activity that started this one receives it when
                    // this screen returns.
                    getActivity().setResult(680);
                }
            }
        });

        setThemeValues(view);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
