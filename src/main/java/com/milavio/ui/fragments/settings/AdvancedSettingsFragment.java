/*
 * Shows the advanced settings as a list whose rows are built by SettingsLogic, and turns each tap
 * into a dialog, a checkbox toggle or a move to the display settings screen. Row taps arrive in
 * onItemClick, which picks a show...Dialog method by the row's SettingsOption. Each of those
 * methods reads the current value from SettingsLogic, preselects it and hands a listener to
 * DialogUtils. Checkbox taps come from the adapter through onCheckBoxClick, which flips the stored
 * boolean and then refreshes the adapter. settingsLogic is assigned only in registerToLogic, so
 * onCreateView depends on that call having run first.
 */
package com.milavio.ui.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milavio.data.AdvancedSettingsListItem;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.logic.LogicManager;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.SettingsLogic.SettingsOption;
import com.milavio.merge.R;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.adapters.AdvancedSettingsAdapter;
import com.milavio.ui.adapters.AdvancedSettingsAdapter.OnCheckBoxClickListener;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as both the list's row click listener and the adapter's checkbox callback, so all user
 * input on this screen passes through this class.
 */
public class AdvancedSettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnCheckBoxClickListener {

    /**
     * Built in onCreateView; onItemClick reads rows from it by position and onCheckBoxClick
     * refreshes it, so both depend on the view having been created.
     */
    AdvancedSettingsAdapter adapter;
    /**
     * Shared SettingsLogic taken from LogicManager in registerToLogic; every read and save on this
     * screen goes through it.
     */
    SettingsLogic settingsLogic;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_settings_simpler, container, false);
        listView = (ListView) layout.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Rows are rebuilt from SettingsLogic each time the view is created, and the adapter gets
        // this fragment as its checkbox callback.
        ArrayList<AdvancedSettingsListItem> listItems = settingsLogic.createAdvancedSettingsListItems(getActivity());
        adapter = new AdvancedSettingsAdapter(getActivity(), listItems, this);
        listView.setAdapter(adapter);
        setThemeValues(layout);

        return layout;
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    @Override
    protected void registerToLogic() {
        settingsLogic = LogicManager.getInstance().getSettingsLogic();
        // Registering the fragment's handler lets SettingsLogic send results back to this
        // fragment; unRegisterFromLogic removes the same handler.
        settingsLogic.registerUiHandler(getHandler());
    }

    @Override
    protected void unRegisterFromLogic() {
        settingsLogic.unRegisterUiHandler(getHandler());
    }

    @Override
    public void onGetDataDone(Object data, int id) {
    }

    @Override
    public void onGetDataError(String error, int id) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the adapter's items, and the row's SettingsOption chooses the
        // action; options handled by onCheckBoxClick match no case here and do nothing.
        AdvancedSettingsListItem item = (AdvancedSettingsListItem) adapter.getItem(i);
        switch (item.getSettingsOption()) {
            case SORT_ORDER:
                showSortOrderDialog();
                break;
            case DISPLAY_ORDER:
                showDisplayOrderDialog();
                break;
            case DEFAULT_ACCOUNT:
                showDefaultAccountDialog();
                break;
            case SEARCH_IN_ACCOUNTS:
                showEnabledAccountsDialog();
                break;
            case SIMILAR_NAMES_ACCURACY:
                showSimilarNamesAccuracyDialog();
                break;
            case STARTUP_SCREEN:
                showStartupScreenDialog();
                break;
            case FAVORITE_CLICK:
                showFavoriteClickDialog();
                break;
            case PRIMARY_T9_LETTERS:
                showPrimaryT9Dialog();
                break;
            case SECONDARY_T9_LETTERS:
                showSecondaryT9Dialog();
                break;
            case THEME:
                showThemeDialog();
                break;
            case CONTACT_COLOR:
                showContactColorDialog();
                break;
            case CONTACTS_TO_DISPLAY:
                openDisplaySettings();
                break;
        }
    }

    /**
     * Every show...Dialog method follows the same steps: a title from resources, labels from
     * SettingsLogic, the current value as the preselected index, then a listener built with that
     * index; nothing is saved here, only in the listener.
     */
    private void showContactColorDialog() {
        String dialogTitle = getString(R.string.choose_contact_color);
        String[] dialogItems = settingsLogic.getContactColorsItems(getActivity());
        int checkedItem = settingsLogic.getCheckedContactColorIndex();

        ContactColorListener listener = new ContactColorListener(this, checkedItem, dialogItems);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void openDisplaySettings() {
        // Exceptions from creating the fragment or building the transaction are printed and
        // swallowed, so the current screen stays in place.
        try {
            DisplaySettingsFragment f = DisplaySettingsFragment.class.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_from_right, 0, 0, R.anim.fragment_slide_to_right);
            // Replaces whatever occupies settings_fragment_container, and the back stack entry
            // lets Back restore this screen; the new screen slides in from the right and slides
            // out to the right when popped.
            ft.replace(R.id.settings_fragment_container, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFavoriteClickDialog() {
        String[] dialogItems = settingsLogic.getFavoriteClickItems(getActivity());
        int checkedItem = settingsLogic.getFavoriteClickAction();
        FavoriteClickListener listener = new FavoriteClickListener(this, checkedItem);
        DialogUtils.createRadioButtonsListDialog(getActivity(), "Set action on favorite click", dialogItems, checkedItem, listener).show();
    }

    private void showStartupScreenDialog() {
        String dialogTitle = getString(R.string.choose_startup_screen);
        String[] dialogItems = settingsLogic.getShowStartupScreenItems(getActivity());
        int checkedItem = settingsLogic.getStartupScreen();
        StartupScreenListener listener = new StartupScreenListener(this, checkedItem);

        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showDisplayOrderDialog() {
        String dialogTitle = getString(R.string.display_contacts_order);
        String[] dialogItems = settingsLogic.getDisplayOrderItems(getActivity());
        int checkedItem = settingsLogic.getDisplayOrder();

        DisplayOrderListener listener = new DisplayOrderListener(this, checkedItem);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showSortOrderDialog() {
        String dialogTitle = getString(R.string.sort_contacts_by);
        String[] dialogItems = settingsLogic.getSortOrderItems(getActivity());
        int checkedItem = settingsLogic.getSortOrder();

        SortOrderListener listener = new SortOrderListener(this, checkedItem);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showSimilarNamesAccuracyDialog() {
        String dialogTitle = getString(R.string.choose_similar_names_accuracy);
        // Labels are fixed here in the order high, low, ignore, so the stored accuracy value is
        // used directly as the index into this order.
        String[] dialogItems = {getString(R.string.high), getString(R.string.low), getString(R.string.ignore)};
        int checkedItem = settingsLogic.getSimilarNamesAccuracy();

        SimilarNamesAccuracyListener listener = new SimilarNamesAccuracyListener(this, checkedItem);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showPrimaryT9Dialog() {
        String dialogTitle = getString(R.string.choose_t9_language);
        String[] dialogItems = settingsLogic.getPrimaryT9LanguagesList();
        // The checked index is looked up in the same array the dialog shows, so the preselection
        // lines up with the displayed languages.
        int checkedItem = settingsLogic.getPrimaryT9CheckedItemIndex(dialogItems);

        PrimaryT9LanguageListener listener = new PrimaryT9LanguageListener(this, checkedItem, dialogItems);

        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showSecondaryT9Dialog() {
        String dialogTitle = getString(R.string.choose_additional_t9_language);
        String[] dialogItems = settingsLogic.getSecondaryT9LanguagesList();
        int checkedItem = settingsLogic.getSecondaryT9CheckedItemIndex(dialogItems);
        SecondaryT9LanguageListener listener = new SecondaryT9LanguageListener(this, checkedItem, dialogItems);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showThemeDialog() {
        String dialogTitle = getString(R.string.choose_theme);
        String[] dialogItems = settingsLogic.getThemesList();
        int checkedItem = settingsLogic.getCheckedThemeIndex();
        ThemeListener listener = new ThemeListener(this, checkedItem, dialogItems);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, dialogItems, checkedItem, listener).show();
    }

    private void showDefaultAccountDialog() {
        String dialogTitle = getString(R.string.choose_default_account);
        ArrayList<String> keysList = new ArrayList<String>();
        // getDisplayNamesList fills keysList in the same loop that builds the labels, so dialog
        // position i corresponds to keysList.get(i).
        String[] displayNamesList = getDisplayNamesList(keysList);
        // an enabled account could not be resolved
        if (displayNamesList == null) {
            // No dialog is shown in that case, and the partly filled keysList is dropped.
            return;
        }
        DefaultAccountListener listener = new DefaultAccountListener(this, keysList);
        int checkedItemIndex = getCheckedItemIndex(keysList);
        DialogUtils.createRadioButtonsListDialog(getActivity(), dialogTitle, displayNamesList, checkedItemIndex, listener).show();
    }

    /**
     * Falls back to 0 when the default key is not in the list, is null, or the list is empty; for
     * example keys [a, b] with default b give 1, and with default c give 0.
     */
    private int getCheckedItemIndex(ArrayList<String> keysList) {
        String defKey = settingsLogic.getDefaultAccountKey(getActivity());
        for (int i = 0; i < keysList.size(); i++) {
            if (keysList.get(i).equals(defKey)) return i;
        }

        return 0;
    }

    private String[] getDisplayNamesList(ArrayList<String> keysList) {
        ArrayList<String> displayNamesList = new ArrayList<String>();
        // The HashMap's iteration order sets the dialog order.
        HashMap<String, Boolean> enabledAccounts = settingsLogic.getEnabledAccounts();
        for (String key : enabledAccounts.keySet()) {
            keysList.add(key);
            ContactAccount account = LogicManager.getInstance().getAccountsLogic().getAccountByKey(key);
            // One unknown key aborts the whole list with null instead of skipping that account,
            // after its key has already been appended.
            if (account == null) {
                return null;
            }
            String name = account.getName();
            String appName = account.getAppName();
            // Each label is the account name, a line break, then the app name in parentheses.
            displayNamesList.add(String.format("%s\n(%s)", name, appName));
        }
        return displayNamesList.toArray(new String[displayNamesList.size()]);
    }

    private void showEnabledAccountsDialog() {
        String dialogTitle = getString(R.string.choose_enabled_accounts);
        HashMap<String, Boolean> accountsMap = settingsLogic.getEnabledAccounts();

        // An empty map means no dialog is shown.
        if (accountsMap.size() == 0) return;

        String[] displayNames = new String[accountsMap.size()];
        String[] keys = new String[accountsMap.size()];
        boolean[] checkedItems = new boolean[accountsMap.size()];

        int i = 0;
        // One pass fills three parallel arrays at index i, so an account's label, key and checked
        // state share an index; an unresolvable account ends the method with no dialog.
        for (Map.Entry<String, Boolean> entry : accountsMap.entrySet()) {
            String key = entry.getKey();
            ContactAccount account = LogicManager.getInstance().getAccountsLogic().getAccountByKey(key);
            if (account == null) return;

            String name = account.getName();
            String appName = account.getAppName();
            displayNames[i] = String.format("%s\n(%s)", name, appName);
            keys[i] = key;
            checkedItems[i] = entry.getValue();
            i++;
        }

        ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        EnabledAccountsListener listener = new EnabledAccountsListener(this, displayNames, keys, checkedItems);
        DialogUtils.createMultipleChoiceDialog(getActivity(), dialogTitle, displayNames, checkedItems, selectedItems, listener).show();
    }

    @Override
    public void onCheckBoxClick(SettingsOption settingsOption) {
        // Five options are handled; any other option changes nothing but still reaches the refresh
        // below.
        switch (settingsOption) {
            case TONE_ON_KEYPRESS:
                toggleToneOnKeypress();
                break;
            case VIBRATE_ON_KEYPRESS:
                toggleVibrateOnKeypress();
                break;
            case BETWEEN_ACCOUNTS:
                toggleBetweenAccounts();
                break;
            case SHOW_ONLY_WITH_PHONES:
                toggleShowOnlyWithPhones();
                break;
            case FREQUENTLY_USED:
                toggleShowFrequentlyUsed();
                break;
        }
        // Refreshes the list after every checkbox callback, whichever option was matched.
        adapter.notifyDataSetChanged();
    }
    private void toggleShowFrequentlyUsed() {
        // Reads, negates and saves, so each call flips the stored value; this toggle and the
        // phones-only one also set the activity result, the other three do not.
        boolean showFU = !settingsLogic.getShowFrequentlyUsed();
        settingsLogic.saveShowFrequentlyUsed(showFU);
        notifySettingsChanged();
        // trueIndex + falseIndex - value gives the other index: enabling yields 0 and 1, disabling
        // yields 1 and 0.
        int trueIndex = 0, falseIndex = 1, value = showFU ? trueIndex : falseIndex;
        AnalyticsUtils.stateAnalytics("State show frequently usesd contacts", value, trueIndex + falseIndex - value, new String[]{"True", "False"});
    }

    /**
     * A plain flip with no activity result and no analytics, like the two keypress toggles.
     */
    private void toggleBetweenAccounts() {
        boolean betweenAccounts = settingsLogic.getBetweenAccounts();
        settingsLogic.saveBetweenAccounts(!betweenAccounts);
    }

    private void toggleVibrateOnKeypress() {
        boolean vibrateOnKeypress = settingsLogic.getVibrateOnKeyPress();
        settingsLogic.saveVibrateOnKeypress(!vibrateOnKeypress);
    }

    private void toggleToneOnKeypress() {
        boolean toneOnKeypress = settingsLogic.getToneOnKeyPress();
        settingsLogic.saveToneOnKeypress(!toneOnKeypress);
    }

    private void toggleShowOnlyWithPhones() {
        boolean showOnlyWithPhones = !settingsLogic.getShowOnlyContactsWithPhones();
        settingsLogic.saveShowOnlyContactsWithPhoneNumber(showOnlyWithPhones);
        notifySettingsChanged();

        int trueIndex = 0;
        int falseIndex = 1;
        int selectedIndex = showOnlyWithPhones ? trueIndex : falseIndex;
        AnalyticsUtils.stateAnalytics("State show only contacts with phones", selectedIndex, trueIndex + falseIndex - selectedIndex, new String[]{"True", "False"});
    }

    /**
     * The cast requires the host activity to be a SettingsActivity; any other host throws
     * ClassCastException.
     */
    final void notifySettingsChanged() {
        ((SettingsActivity) getActivity()).setResult(680);
    }
}
