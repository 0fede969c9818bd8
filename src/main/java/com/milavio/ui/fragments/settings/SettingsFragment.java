/*
 * Shows a settings screen as a RecyclerView of headline, section and setting rows, built once per
 * view from whichever app variant PackageLogic reports. The adapter picks a view holder from each
 * item's type number (0 headline, 1 section, 2 setting), and click handlers in the holders look
 * the clicked item up in the fragment's shared items list by adapter position. Setting rows open
 * radio dialogs that save through SettingsLogic, ask the host's OnSettingsInteractionListener to
 * swap in LocalizationFragment, or start ContactsToDisplayActivity. Section rows pass the clicked
 * item to the host in a Bundle. The fragment listens on EventBus from onCreate to onDestroy, so a
 * SettingsChangeEvent redraws the rows and sets the activity result.
 */
package com.milavio.ui.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.interfaces.OnSettingsInteractionListener;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment {

    //==============================================================================================
    // Fields
    //==============================================================================================

    private ArrayList items;
    private SettingsAdapter adapter;

    /**
     * Stays null when the host activity does not implement the interface, and every use checks for
     * null first.
     */
    private OnSettingsInteractionListener interactionListener;

    //==============================================================================================
    // Overridden Methods
    //==============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host of the wrong type is only logged, so the fragment still works; localization and
        // section clicks then do nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                interactionListener = (OnSettingsInteractionListener)activity;
            } catch (ClassCastException e) {
                Logger.e(activity.getClass().getSimpleName() + " must implement OnSettingsInteractionListener");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, which is longer than the view's life, so
        // an event can arrive before any adapter exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolCalcCompletedEvent(SettingsChangeEvent event) {
        // The null check covers events that arrive before onViewCreated has created the adapter; a
        // full refresh makes every row read its subtitle from SettingsLogic again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The result is set on each event, even when no adapter is there to refresh.
        setResultChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the toolbar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Without an action bar the title is simply not set.
        if (actionBar != null) {
            actionBar.setTitle(R.string.Settings);
        }

        // Items must be assigned before the adapter is attached, because the adapter reads this
        // field for its count and view types. The list is rebuilt each time the view is created.
        items = buildItems();
        adapter = new SettingsAdapter();

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    //==============================================================================================
    // Methods (Initialize items)
    //==============================================================================================

    private ArrayList buildItems() {
        // The checks run in order contacts, dialer, merge, backup, and the first match wins. When
        // none matches, the empty list gives a screen with no rows.
        if (PackageLogic.getInstance().isContactsApp()) {
            return buildContactsItems();
        } else if (PackageLogic.getInstance().isDialerApp()) {
            return buildDialerItems();
        } else if (PackageLogic.getInstance().isMergeApp()) {
            return buildMergeItems();
        } else if (PackageLogic.getInstance().isBackupApp()) {
            return buildBackupItems();
        }

        return new ArrayList<>();
    }

    private ArrayList buildContactsItems() {
        ArrayList items = new ArrayList();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(SettingsOption.LOCALIZATION));
        items.add(new RecyclerSettingsItem(SettingsOption.STARTUP_SCREEN));
        items.add(new RecyclerSettingsItem(SettingsOption.FAVORITE_CLICK));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        // Contacts lists sections 0 through 5, dialer leaves out 4, and merge and backup show only
        // 0, 4 and 5.
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(1));
        items.add(new RecyclerSectionItem(2));
        items.add(new RecyclerSectionItem(3));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }

    private ArrayList buildMergeItems() {
        ArrayList items = new ArrayList();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(SettingsOption.LOCALIZATION));
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACTS_TO_DISPLAY));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        // Same list as the backup variant.
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }

    private ArrayList buildBackupItems() {
        ArrayList items = new ArrayList();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(SettingsOption.LOCALIZATION));
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACTS_TO_DISPLAY));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }

    private ArrayList buildDialerItems() {
        ArrayList items = new ArrayList();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(SettingsOption.LOCALIZATION));
        items.add(new RecyclerSettingsItem(SettingsOption.STARTUP_SCREEN));
        items.add(new RecyclerSettingsItem(SettingsOption.FAVORITE_CLICK));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(1));
        items.add(new RecyclerSectionItem(2));
        items.add(new RecyclerSectionItem(3));
        items.add(new RecyclerSectionItem(5));

        return items;
    }

    //==============================================================================================
    // Methods (Helpers)
    //==============================================================================================

    private void setResultChanged() {
        // Code 680 replaces any result set before, so repeated events leave the same result.
        getActivity().setResult(680);
    }

    //==============================================================================================
    // Inner classes (RecyclerView)
    //==============================================================================================

    // Settings adapter
    private class SettingsAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public SettingsAdapter() {
            // Taken from the activity when the adapter is built in onViewCreated, while the
            // fragment is attached.
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getItemViewType(int position) {
            // getType must return 0, 1 or 2 to match the cases in onCreateViewHolder and
            // onBindViewHolder.
            return ((RecyclerItem)items.get(position)).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new HeadlineViewHolder(inflater.inflate(R.layout.list_view_headline, parent, false));

                case 1:
                    return new SectionViewHolder(inflater.inflate(R.layout.settings_section_item_layout, parent, false));

                case 2:
                    return new SettingsItemViewHolder(inflater.inflate(R.layout.advanced_settings_data_list_item, parent, false));

                default:
                    break;
            }

            // Reached only for an unknown type, where no holder is created.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The type is derived again from the same item, so each cast matches the holder that
            // onCreateViewHolder made for it.
            switch (getItemViewType(position)) {
                case 0:
                    bindHeadline((HeadlineViewHolder)viewHolder, (RecyclerHeadlineItem)items.get(position));
                    break;

                case 1:
                    bindSection((SectionViewHolder)viewHolder, (RecyclerSectionItem)items.get(position));
                    break;

                case 2:
                    bindSettings((SettingsItemViewHolder)viewHolder, (RecyclerSettingsItem)items.get(position));
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Gives zero rows while the list has not been built.
            return items != null ? items.size() : 0;
        }

        private void bindHeadline(HeadlineViewHolder holder, RecyclerHeadlineItem item) {
            holder.textView.setText(item.textResId);
        }

        private void bindSection(SectionViewHolder holder, RecyclerSectionItem item) {
            int titleResId = item.getTitleResId();
            int iconResId = item.getIconResId();
            // A non-positive id leaves the view unchanged, so a recycled holder keeps the text and
            // icon it showed before.
            if (titleResId > 0) {
                holder.titleView.setText(titleResId);
            }

            if (iconResId > 0) {
                holder.iconView.setImageResource(iconResId);
            }
        }

        private void bindSettings(SettingsItemViewHolder holder, RecyclerSettingsItem item) {
            int titleResId = item.getTitleResId();
            if (titleResId > 0) {
                holder.titleView.setText(titleResId);
            }

            SettingsLogic logic = SettingsLogic.getInstance();
            // Null hides the subtitle with GONE, so the row shows only its title. Both branches
            // set the visibility because recycled holders may carry the other state.
            String subtitle = logic.getAdvancedItemSubtitle(getContext(), item.settingsType);

            if (subtitle != null) {
                holder.subtitleView.setText(subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }
    }

    // Headline view holder
    private class HeadlineViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public HeadlineViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.text_view);
            // Colors are applied once when the holder is created, not on bind, so only new holders
            // pick up a changed theme.
            textView.setTextColor(SettingsLogic.getPrimaryColor());
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    // Settings view holder
    private class SettingsItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        AppCompatCheckBox checkBox;
        ImageView colorImageView;

        public SettingsItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView)itemView.findViewById(R.id.subtitle_text_view);
            checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.checkbox);
            colorImageView = (ImageView)itemView.findViewById(R.id.color_image_view);

            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));

            // Set background
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            CompoundButtonCompat.setButtonTintList(checkBox, UiUtils.getCheckboxColorStateList(getContext()));
            // The checkbox and color swatch stay hidden on this screen; the tint is still applied
            // to the checkbox.
            checkBox.setVisibility(View.GONE);
            colorImageView.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION appears when the row is gone or the layout is pending, and
                    // returning here avoids an index of -1 into the list.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    RecyclerItem item = (RecyclerItem)items.get(position);
                    // Guards against a position that now holds another kind of item after the list
                    // changed.
                    if (!(item instanceof RecyclerSettingsItem)) {
                        return;
                    }

                    RecyclerSettingsItem settingsItem = (RecyclerSettingsItem)item;
                    switch (settingsItem.settingsType) {
                        case STARTUP_SCREEN:
                            showStartupScreenDialog();
                            break;

                        case LOCALIZATION:
                            openLocalization();
                            break;

                        case FAVORITE_CLICK:
                            showFavoriteClickDialog();
                            break;

                        case CONTACTS_TO_DISPLAY:
                            openContactsToDisplay();
                            break;

                        default:
                            break;
                    }
                }

                private void showStartupScreenDialog() {
                    final SettingsLogic settingsLogic = SettingsLogic.getInstance();

                    String title = getString(R.string.Startup_screen);
                    // This local array shadows the fragment's items list inside this method and
                    // its dialog listener.
                    final String[] items = settingsLogic.getShowStartupScreenItems(getActivity());
                    final int selectedIndex;

                    int startupScreen = settingsLogic.getStartupScreen();
                    // A negative stored value means the last dialog entry. For example, with 4
                    // entries, a stored -1 checks index 3, and a stored 2 checks index 2.
                    if (startupScreen < 0) {
                        selectedIndex = items.length - 1;
                    } else {
                        selectedIndex = startupScreen;
                    }

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the entry that is already checked just closes the dialog,
                            // without saving or refreshing.
                            if (which == selectedIndex) {
                                dialog.dismiss();
                                return;
                            }

                            int visibleTabs;
                            // The reverse mapping: with 4 entries, picking index 3 saves -1, and
                            // picking index 1 saves 1.
                            if (which == items.length - 1) {
                                visibleTabs = -1;
                            } else {
                                visibleTabs = which;
                            }

                            settingsLogic.saveStartupScreen(visibleTabs);
                            // Refreshing lets the startup-screen row show the new value as its
                            // subtitle.
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    };

                    DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, selectedIndex, listener).show();
                }

                private void openLocalization() {
                    if (interactionListener != null) {
                        // Passes the display-language string as the title and no arguments.
                        interactionListener.onReplaceFragment(LocalizationFragment.class, getString(R.string.Display_language), null);
                    }
                }

                private void showFavoriteClickDialog() {
                    final SettingsLogic settingsLogic = SettingsLogic.getInstance();

                    String title = getString(R.string.Speed_dial_click_action);
                    String[] items = settingsLogic.getFavoriteClickItems(getActivity());
                    // Unlike the startup screen, the stored action is used directly as the checked
                    // index, and the chosen index is saved unchanged.
                    final int favoriteClickAction = settingsLogic.getFavoriteClickAction();

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == favoriteClickAction) {
                                dialog.dismiss();
                                return;
                            }

                            settingsLogic.saveFavoriteClickAction(which);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    };

                    DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, favoriteClickAction, listener).show();
                }

                private void openContactsToDisplay() {
                    Intent intent = new Intent(getActivity(), ContactsToDisplayActivity.class);
                    startActivity(intent);
                    // The new activity slides up while the current one uses no_animation, so it
                    // stays still.
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                }
            });
        }
    }

    // Section view holder
    private class SectionViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView)itemView.findViewById(R.id.icon);
            titleView = (TextView)itemView.findViewById(R.id.title);
            ImageView arrowView = (ImageView)itemView.findViewById(R.id.arrow_icon);

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            // SRC_IN keeps the icon's shape and alpha but paints it entirely in the primary color.
            iconView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            arrowView.setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor()), PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // The click is dropped when the row has no position or no host listener
                    // exists.
                    if (position == RecyclerView.NO_POSITION || interactionListener == null) {
                        return;
                    }

                    RecyclerItem item = (RecyclerItem) items.get(position);
                    if (item instanceof RecyclerSectionItem) {
                        RecyclerSectionItem sectionItem = (RecyclerSectionItem) item;

                        // Open section
                        Bundle bundle = new Bundle();
                        // The item itself travels as a Serializable under this key, so
                        // SettingsSectionFragment must read it with the same key.
                        bundle.putSerializable("arg_settings_section_type", sectionItem);

                        // Unlike the localization screen, no title is passed here.
                        interactionListener.onReplaceFragment(SettingsSectionFragment.class, null, bundle);
                    }
                }
            });
        }
    }
}
