/*
 * Shows the support settings list of headlines and clickable items built by SettingsLogic; tapping
 * an item opens the suggestion forum, the knowledge base or the contact form through
 * SettingsLogic. onCreate builds the list and adapter before any view exists, and onViewCreated
 * attaches them to the ListView and sets the action bar title and back arrow. The inner adapter
 * picks one of two row layouts for each item from the item's list view type, where type 0 is a
 * headline that cannot be tapped.
 */
package com.milavio.ui.fragments.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.milavio.data.SettingsListItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SettingsAdapter adapter;
    private SettingsLogic settingsLogic;

    private void launchContactUs() {
        settingsLogic.launchUserVoiceContactUs(getActivity());
    }


    private void launchKnowledgeBase() {
        settingsLogic.launchUserVoiceKnowledgeBase(getActivity());
    }

    /**
     * Draws each SettingsListItem as either a headline row or an icon-and-title row; the theme
     * colors are looked up once in the constructor and reused for every row.
     */
    private class SettingsAdapter extends ArrayAdapter<SettingsListItem> {

        private LayoutInflater inflater;
        private int textColor;
        private int clickBackground;
        private int dividerColor;

        public SettingsAdapter(Context context, int textViewResourceId, List<SettingsListItem> objects) {
            super(context, textViewResourceId, objects);

            this.inflater = LayoutInflater.from(context);
            this.textColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());
            clickBackground = ThemeUtils.getClickableBackgroundSelector();
            dividerColor = ThemeUtils.getDividerColor();
        }

        /**
         * Type 0 marks a headline, and every other type is drawn as a regular row.
         */
        public boolean isHeadline(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's own type must stay within 0 and 1 to match getViewTypeCount, which
            // ListView relies on when it sorts rows by type.
            return ((SettingsListItem) getItem(position)).getListViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Headline rows get the drawer text color and a divider; other rows get the cached
            // title color and a clickable background.
            SettingsListItem currentSettingsItem = getItem(position);

            View v;
            if (isHeadline(position)) {
                v = inflater.inflate(R.layout.list_view_headline, parent, false);

                TextView textView = (TextView) v.findViewById(R.id.text_view);
                View dividerView = v.findViewById(R.id.divider);
                textView.setText(currentSettingsItem.getTitle());
                textView.setTextColor(getContext().getResources().getColor(ThemeUtils.getNavigationDrawerTextColor()));
                dividerView.setBackgroundResource(dividerColor);
            } else {
                v = inflater.inflate(R.layout.settings_data_list_item, parent, false);

                TextView titleTextView = (TextView) v.findViewById(R.id.title_text_view);
                ImageView icon = (ImageView) v.findViewById(R.id.icon_image_view);


                titleTextView.setText(currentSettingsItem.getTitle());

                int iconRes = currentSettingsItem.getIcon();
                // An icon value of -1 means no icon, so the view is removed from the layout;
                // otherwise the icon is tinted with the primary color.
                if(iconRes == -1){
                    icon.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(iconRes);
                    icon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                }

                titleTextView.setTextColor(textColor);
                v.setBackgroundResource(clickBackground);
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeadline(position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settingsLogic must be set here, before onItemClick or the launch helpers use it.
        this.settingsLogic = SettingsLogic.getInstance();

        ArrayList<SettingsListItem> listItems = settingsLogic.createSupportSettingsListItems(getActivity());
        // The resource id 0 is passed because getView is overridden and never uses the adapter's
        // own layout.
        adapter = new SettingsAdapter(getActivity(), 0, listItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support_layout, container, false);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsListItem currentItem = adapter.getItem(position);

        // Options other than these three are ignored.
        switch (currentItem.getSettingsOption()){
            case SUGGEST_FEATURE:
                settingsLogic.launchUserVoiceForum(getActivity());
                break;

            case FAQ:
                launchKnowledgeBase();
                break;

            case CONTACT_US:
                launchContactUs();
                break;

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is assumed to be an AppCompatActivity; the title and back arrow are set only
        // when it has an action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.Support);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // The adapter built in onCreate is attached here, once the layout's ListView exists.
        listView.setAdapter(adapter);

        setThemeValues(view);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
