/*
 * Shows one section of the app settings as a list of tappable rows, and writes each change
 * straight to the SettingsLogic singleton. onViewCreated reads a RecyclerSectionItem from the
 * arguments, builds that section's rows into the shared items list and attaches a SettingsAdapter
 * that draws every row from current SettingsLogic values. A row tap goes through
 * handleSettingOption to a toggle, a dialog or another screen. Each of these saves through
 * SettingsLogic, then calls notifyDataSetChanged so the rows re-read the stored values, and many
 * also call setResultOk to mark the host activity's result. The fragment stays registered on the
 * default EventBus from onCreate to onDestroy, so a SettingsChangeEvent also refreshes the rows.
 */
package com.milavio.ui.fragments.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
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

import com.milavio.R;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.events.CallerIdEvent;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.SettingsLogic.ContactColorEnum;
import com.milavio.logic.SettingsLogic.T9Letters;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A BaseFragment subclass whose rows hold no state of their own: the checkbox, subtitle and swatch
 * of a row are always rebuilt from SettingsLogic when it is bound.
 */
public class SettingsSectionFragment extends BaseFragment {
    /**
     * The argument value stored under this key must be a RecyclerSectionItem, because
     * onViewCreated casts to that type. Without the key the screen shows no rows.
     */
    public static final String ARG_SETTINGS_SECTION_TYPE = "arg_settings_section_type";

    /**
     * A raw list whose elements are all RecyclerSettingsItem; bindItem and the row click listener
     * cast to that type. It stays null until onViewCreated builds it, and getItemCount reads null
     * as zero rows.
     */
    private ArrayList items;
    /**
     * Set in onViewCreated. The toggles and dialog listeners use it without a null check, which
     * holds only because they start from row taps and rows exist only once the adapter is
     * attached.
     */
    private SettingsAdapter adapter;

    /**
     * Text naming which caller id option changed last. Only the three caller id toggles write it.
     */
    private String lastChangeDescription;
    /**
     * The new value of that last caller id change. It is boxed and stays null until one of the
     * caller id toggles runs.
     */
    private Boolean lastChangeValue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. The layout must contain the
        // view with id recyclerView, which onViewCreated looks up.
        View rootView = inflater.inflate(R.layout.fragment_settings_section, container, false);
        return rootView;
    }

    @Override
    protected void setThemeValues(View rootView) {
        // Applies the current theme's screen background resource to the root view.
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    private void showThemeColorDialog() {
        // SettingsLogic builds the color picker itself, and this fragment only supplies what
        // happens when a color is accepted.
        SettingsLogic.getInstance().showColorsDialog(getActivity(),
                new SettingsLogic.OnColorDialogChangeListener() {
            @Override
            public void onColorDialogAcceptClick(AlertDialog currentDialog, int position, String color) {
                String previousThemeColor = SettingsLogic.getInstance().getThemeColor();
                Activity activity = getActivity();

                // Accepting the color already in use only closes the dialog. No result is set and
                // the activity stays open.
                if (previousThemeColor.equals(color)) {
                    currentDialog.dismiss();
                    return;
                }

                UserManager userManager = UserManager.Companion.getInstance();
                RemoteConfigLogic remoteConfigLogic = RemoteConfigLogic.getInstance();

                // Changing the theme can require a social login, decided by remote config. In that
                // case the login sheet opens and the method returns early, so the color is not
                // saved, no result is set and the dialog stays on screen.
                if (!userManager.isSocialUser() && remoteConfigLogic.forceLoginForChangeTheme()) {
                    openLoginForThemeChange();
                    return;
                }

                // The color is saved before the result is set and the activity is finished, so
                // whatever resumes next sees the new theme color. setResultOk runs before finish
                // so the result code goes back with the finishing activity.
                SettingsLogic.getInstance().setThemeColor(color);
                currentDialog.dismiss();
                AnalyticsUtils.themeColorChanged(getContext(), color);
                setResultOk();

                // This finishes the whole host activity, not just the dialog. It uses the activity
                // captured when the callback started.
                activity.finish();
            }
        });
    }

    private void openLoginForThemeChange() {
        // The extras are keyed by plain string literals, so these keys must match the ones
        // LoginBottomSheetActivity reads.
        Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);

        intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_change_theme);
        intent.putExtra("extra_came_from", "change_theme_color");

        startActivity(intent);
    }

    private void showDarkModeDialog() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        String title = getString(R.string.Dark_mode);
        String[] darkModeList = settingsLogic.getDarkModeList(getActivity());
        // Read once when the dialog is built. The listener compares the tapped index against this
        // fixed value.
        int checkedItem = settingsLogic.getCheckedThemeIndex();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    Locale locale = settingsLogic.getLocalization();
                    String selectedMode = darkModeList[which];
                    // The option label and both resource strings are upper-cased with the same
                    // locale, so the match ignores case. For example, a label "Dark" and
                    // R.string.Dark "Dark" both become "DARK", which selects DarkModeEnum.DARK.
                    selectedMode = selectedMode.toUpperCase(locale);

                    ThemeUtils.DarkModeEnum selectedModeEnum;

                    if (selectedMode.equals(getString(R.string.Light).toUpperCase(locale))) {
                        selectedModeEnum = ThemeUtils.DarkModeEnum.LIGHT;
                    } else if (selectedMode.equals(getString(R.string.Dark).toUpperCase(locale))) {
                        selectedModeEnum = ThemeUtils.DarkModeEnum.DARK;
                    } else {
                        // Any label that matches neither the Light nor the Dark string maps to
                        // BLACK. The mapping depends on label text, not on the label's position in
                        // darkModeList.
                        selectedModeEnum = ThemeUtils.DarkModeEnum.BLACK;
                    }

                    // The preference is saved first. Only then are the rows refreshed, the dialog
                    // closed and the result set, before the activity is finished just as after a
                    // theme color change.
                    settingsLogic.setDarkThemePref(selectedModeEnum);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                    setResultOk();

                    getActivity().finish();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, darkModeList,
                checkedItem, listener);

        dialog.show();
    }

    private void showContactColorDialog() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        String title = getString(R.string.Contact_color);
        String[] colors = settingsLogic.getContactColorsItems(getActivity());
        // The index of the saved contact color within the colors array. Tapping that same row only
        // closes the dialog.
        int checkedItem = settingsLogic.getCheckedContactColorIndex();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    Locale locale = settingsLogic.getLocalization();
                    String selectedColor = colors[which];
                    selectedColor = selectedColor.toUpperCase(locale);

                    ContactColorEnum selectedColorEnum;

                    // Same label matching as the dark mode dialog: both sides are upper-cased with
                    // the settings locale. A label that matches neither the palette string nor the
                    // theme color string falls back to GRAY.
                    if (selectedColor.equals(getString(R.string.Android_l_palette).toUpperCase(locale))) {
                        selectedColorEnum = ContactColorEnum.MIX;
                    } else if (selectedColor.equals(getString(R.string.Theme_color).toUpperCase(locale))) {
                        selectedColorEnum = ContactColorEnum.THEME_COLOR;
                    } else {
                        selectedColorEnum = ContactColorEnum.GRAY;
                    }

                    settingsLogic.saveToPrefsContactColor(selectedColorEnum);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();

                    // Runs after the new choice is saved. Unlike the dark mode and theme color
                    // changes, the activity stays open here.
                    UiUtils.initContactColor();

                    setResultOk();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, colors,
                checkedItem, listener);

        dialog.show();
    }

    private void toggleShowFrequentlyUsed() {
        SettingsLogic logic = SettingsLogic.getInstance();
        // Reads the current flag and saves its negation. The rows are then refreshed so the
        // checkbox shows the stored value.
        logic.saveShowFrequentlyUsed(!logic.getShowFrequentlyUsed());

        setResultOk();
        adapter.notifyDataSetChanged();
    }

    private void toggleShowOnlyContactsWithPhones() {
        SettingsLogic logic = SettingsLogic.getInstance();
        // Same read-negate-save pattern as above. Like the frequently used toggle, it marks the
        // activity result.
        logic.saveShowOnlyContactsWithPhoneNumber(!logic.getShowOnlyContactsWithPhones());

        setResultOk();
        adapter.notifyDataSetChanged();
    }

    private void toggleToneOnKeypress() {
        SettingsLogic logic = SettingsLogic.getInstance();
        // The keypress tone and vibrate toggles never call setResultOk, so on their own they do
        // not set result 680.
        logic.saveToneOnKeypress(!logic.getToneOnKeyPress());

        adapter.notifyDataSetChanged();
    }

    private void toggleVibrateOnKeypress() {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveVibrateOnKeypress(!logic.getVibrateOnKeyPress());

        adapter.notifyDataSetChanged();
    }

    private void showPrimaryT9Dialog() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        String title = getString(R.string.T9_language);
        String[] t9LanguagesList = settingsLogic.getPrimaryT9LanguagesList();
        // The index of the saved primary language within t9LanguagesList, used both to pre-check a
        // row and to detect a re-tap of it.
        int checkedItem = settingsLogic.getPrimaryT9CheckedItemIndex(t9LanguagesList);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    String selectedLanguage = t9LanguagesList[which];
                    Locale locale = Locale.ENGLISH;
                    // Locale.ENGLISH is fixed so that upper-casing does not follow the device
                    // locale. The label must equal a T9Letters constant name apart from case,
                    // otherwise valueOf throws IllegalArgumentException. For example, a label
                    // "abc" becomes "ABC" and needs a constant named ABC.
                    selectedLanguage = selectedLanguage.toUpperCase(locale);

                    T9Letters selectedLanguageEnum = T9Letters.valueOf(selectedLanguage);
                    settingsLogic.saveToPrefsPrimaryT9Language(selectedLanguageEnum);

                    // The comparison below uses the upper-cased constant name. The secondary
                    // language is reset only when the stored secondary string matches that name
                    // exactly.
                    String secondaryLanguage = settingsLogic.getFromPrefsSecondaryT9Language();

                    if (selectedLanguage.equals(secondaryLanguage)) {
                        // The primary language now equals the secondary one, so the secondary
                        // language is reset to NONE.
                        settingsLogic.saveToPrefsSecondaryT9Language(T9Letters.NONE);
                    }

                    adapter.notifyDataSetChanged();
                    dialog.dismiss();

                    setResultOk();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, t9LanguagesList,
                checkedItem, listener);

        dialog.show();
    }

    private void showSecondaryT9Dialog() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        String title = getString(R.string.Additional_t9_language);
        String[] t9LanguagesList = settingsLogic.getSecondaryT9LanguagesList();
        // The index of the saved secondary language within its own list, used the same way as in
        // the primary dialog.
        int checkedItem = settingsLogic.getSecondaryT9CheckedItemIndex(t9LanguagesList);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    Locale locale = Locale.ENGLISH;
                    String selectedLanguage = t9LanguagesList[which];
                    selectedLanguage = selectedLanguage.toUpperCase(locale);

                    // Same name-to-enum conversion as the primary dialog, with the same need for
                    // labels to match constant names. No check against the primary language is
                    // made here.
                    T9Letters selectedLanguageEnum = T9Letters.valueOf(selectedLanguage);
                    settingsLogic.saveToPrefsSecondaryT9Language(selectedLanguageEnum);

                    adapter.notifyDataSetChanged();
                    dialog.dismiss();

                    setResultOk();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, t9LanguagesList,
                checkedItem, listener);

        dialog.show();
    }

    private void openNotificationAccessSettings() {
        // Only hands off to SettingsLogic to open the device's notification access settings.
        // Nothing is saved and the rows are not refreshed.
        SettingsLogic.getInstance().startDeviceNotificationAccessSettings(getContext());
    }

    private void showDefaultAccountDialog(Context context) {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        String title = getString(R.string.Choose_default_account);
        // accountKeys and accountNames are filled in step, so a tapped index maps back to the key
        // at the same position. Their order follows the HashMap's iteration order.
        final List<String> accountKeys = new ArrayList<>();
        List<String> accountNames = new ArrayList<>();

        // Iterates every key in the map, whether its flag is true or false, so every account in
        // the map is offered, not only the checked ones.
        for (String accountKey : settingsLogic.getEnabledAccounts().keySet()) {
            accountKeys.add(accountKey);

            ContactAccount contactAccount =
                    AccountsLogic.getInstance().getAccountByKey(context, accountKey);

            // If any account key cannot be resolved, the method returns before showing the dialog,
            // so a single missing account hides the whole picker.
            if (contactAccount == null) return;

            String name = contactAccount.getName();
            String appName = contactAccount.getAppName();
            // Each row has two lines, the account name and then its app name in parentheses.
            String text = String.format("%s\n(%s)", name, appName);

            accountNames.add(text);
        }

        String[] items = accountNames.toArray(new String[accountNames.size()]);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both logic singletons are reset on every tap, even when the already-default
                // account is chosen again, since this dialog has no "same item" shortcut.
                MergeLogic.getInstance().resetLogic();
                BackThreadLogic.getInstance().resetLogic();

                String accountKey = accountKeys.get(which);

                settingsLogic.saveDefaultAccount(accountKey);
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
        };

        String defaultAccountKey = settingsLogic.getDefaultAccountKey(context);
        // Falls back to the first row when the saved default key is not found. A null default key
        // never equals any key, so that case also pre-checks row 0.
        int checkedItem = 0;

        for (int i = 0; i < accountKeys.size(); i++) {
            if (accountKeys.get(i).equals(defaultAccountKey)) {
                checkedItem = i;
                break;
            }
        }

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items,
                checkedItem, listener);

        dialog.show();
    }

    private void showSearchInAccountsDialog() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        final String title = getString(R.string.Search_in_accounts);
        final HashMap<String, Boolean> enabledAccounts = settingsLogic.getEnabledAccounts();

        // With no accounts in the map, the method returns without showing a dialog.
        if (enabledAccounts.size() == 0) return;

        // items, keys and checkedItems are parallel arrays filled by the same index i, so index k
        // of each describes the same account.
        final String[] items = new String[enabledAccounts.size()];
        final String[] keys = new String[enabledAccounts.size()];
        final boolean[] checkedItems = new boolean[enabledAccounts.size()];
        Set<Map.Entry<String, Boolean>> entrySet = enabledAccounts.entrySet();
        int i = 0;

        for (Map.Entry<String, Boolean> entry : entrySet) {
            String accountKey = entry.getKey();

            ContactAccount contactAccount =
                    AccountsLogic.getInstance().getAccountByKey(getContext(), accountKey);

            // As in the default account dialog, one unresolvable key aborts the whole dialog.
            if (contactAccount == null) return;

            String name = contactAccount.getName();
            String appName = contactAccount.getAppName();
            String text = String.format("%s\n(%s)", name, appName);

            items[i] = text;
            keys[i] = accountKey;
            // Unboxes the stored flag, so this is where each account's saved enabled state becomes
            // the dialog's initial check state.
            checkedItems[i] = entry.getValue();
            i++;
        }

        // An empty list handed to createMultipleChoiceDialog.
        ArrayList<Integer> selectedItemsArrayList = new ArrayList<>();

        // The listener reads checkedItems, the same array instance given to
        // createMultipleChoiceDialog, so it saves whatever check states that array holds when the
        // button is clicked. It rebuilds the whole map from all accounts, not just the changed
        // ones.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MergeLogic.getInstance().resetLogic();

                HashMap<String, Boolean> selectedAccounts = new HashMap<>();

                for (int i = 0; i < items.length; i++) {
                    String key = keys[i];
                    boolean isChecked = checkedItems[i];
                    selectedAccounts.put(key, isChecked);
                }

                // An empty result map is passed to saveEnabledAccounts as null.
                if (selectedAccounts.isEmpty()) {
                    selectedAccounts = null;
                }

                settingsLogic.saveEnabledAccounts(selectedAccounts);
                adapter.notifyDataSetChanged();
            }
        };

        Dialog dialog = DialogUtils.createMultipleChoiceDialog(getActivity(), title, items, checkedItems,
                selectedItemsArrayList, listener);

        dialog.show();
    }

    private void showSimilarNamesAccuracyDialog() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        final String title = getString(R.string.Similar_names_accuracy);

        final String strHigh = getString(R.string.High);
        final String strLow = getString(R.string.Low);
        final String strIgnore = getString(R.string.Ignore);

        // Index order matters: 0 is High, 1 is Low and 2 is Ignore. getSimilarNamesAccuracy must
        // return an index into this array, and the tapped index is saved as-is, so choosing Low
        // stores 1.
        final String[] items = {strHigh, strLow, strIgnore};
        final int checkedItem = settingsLogic.getSimilarNamesAccuracy();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    // Merge state is reset only when the accuracy actually changes. Re-tapping the
                    // current choice just closes the dialog.
                    MergeLogic.getInstance().resetLogic();

                    settingsLogic.saveSimilarNamesAccuracy(which);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items,
                checkedItem, listener);

        dialog.show();
    }

    private void toggleShowUnknownCallers() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        // The master caller id flag also drives its two sub-options: all three are saved to
        // newValue. Enabling caller id turns the view after a call and the clipboard copy back on,
        // and disabling clears both.
        boolean newValue = !settingsLogic.getShowUnknownCallers();

        settingsLogic.saveShowUnknownCallers(newValue);
        settingsLogic.saveShowCallerDetailsWhenFinish(newValue);
        settingsLogic.saveCallerIdCopyClipboard(newValue);
        // The refresh also re-evaluates bindItem's rule that greys out the two sub-option rows
        // while caller id is off.
        adapter.notifyDataSetChanged();

        // Posted after the three values are saved, so subscribers to CallerIdEvent read the new
        // settings.
        EventBus.getDefault().post(new CallerIdEvent());

        lastChangeDescription = "Caller id settings changed - enable caller id";
        lastChangeValue = newValue;
    }

    private void toggleShowCallerDetailsWhenFinish() {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        // Changes only this sub-option. Its row is clickable only while caller id is on, because
        // bindItem disables it otherwise.
        boolean newValue = !settingsLogic.getShowCallerDetailsWhenFinish();

        settingsLogic.saveShowCallerDetailsWhenFinish(newValue);
        adapter.notifyDataSetChanged();

        lastChangeDescription = "Caller id settings changed - show view after call";
        lastChangeValue = newValue;
    }

    // Section types: 0 appearance, 1 caller id, 2 display, 3 T9, 4 accounts, 5 duplicates.
    private ArrayList buildItemsForSection(int sectionType) {
        // Any number outside 0 to 5 gives an empty list and a blank screen. Within each builder,
        // the order of the add calls is the order of the rows.
        switch (sectionType) {
            case 0:
                return buildAppearanceItems();
            case 1:
                return buildCallerIdItems();
            case 2:
                return buildDisplayItems();
            case 3:
                return buildT9Items();
            case 4:
                return buildAccountItems();
            case 5:
                return buildDuplicateItems();
            default:
                return new ArrayList();
        }
    }

    /**
     * Every option added by these builders needs a case in handleSettingOption, or tapping its row
     * does nothing.
     */
    private ArrayList buildAppearanceItems() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.THEME_COLOR));
        items.add(new RecyclerSettingsItem(SettingsOption.DARK_MODE));
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACT_COLOR));

        return items;
    }

    /**
     * The master caller id row comes first. bindItem disables the two rows after it while this
     * master option is off.
     */
    private ArrayList buildCallerIdItems() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_UNKNOWN_CALLERS));
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH));
        items.add(new RecyclerSettingsItem(SettingsOption.CALLER_ID_COPY_CLIPBOARD));

        return items;
    }

    private ArrayList buildDisplayItems() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACTS_TO_DISPLAY));
        items.add(new RecyclerSettingsItem(SettingsOption.SORT_ORDER));
        items.add(new RecyclerSettingsItem(SettingsOption.DISPLAY_ORDER));
        items.add(new RecyclerSettingsItem(SettingsOption.FREQUENTLY_USED));
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_ONLY_WITH_PHONES));

        return items;
    }

    /**
     * Besides the two language pickers, this section holds the keypress feedback toggles and the
     * notification access shortcut.
     */
    private ArrayList buildT9Items() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.TONE_ON_KEYPRESS));
        items.add(new RecyclerSettingsItem(SettingsOption.VIBRATE_ON_KEYPRESS));
        items.add(new RecyclerSettingsItem(SettingsOption.PRIMARY_T9_LETTERS));
        items.add(new RecyclerSettingsItem(SettingsOption.SECONDARY_T9_LETTERS));
        items.add(new RecyclerSettingsItem(SettingsOption.NOTIFICATIONS_ACCESS));

        return items;
    }

    /**
     * The two account pickers here show dialogs only when contacts permissions are granted;
     * handleSettingOption makes that check.
     */
    private ArrayList buildAccountItems() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.DEFAULT_ACCOUNT));
        items.add(new RecyclerSettingsItem(SettingsOption.SEARCH_IN_ACCOUNTS));
        items.add(new RecyclerSettingsItem(SettingsOption.BETWEEN_ACCOUNTS));
        items.add(new RecyclerSettingsItem(SettingsOption.SIMILAR_NAMES_ACCURACY));
        items.add(new RecyclerSettingsItem(SettingsOption.RESET_IGNORED_DUPLICATES));

        return items;
    }

    /**
     * A section with a single checkbox row, backed by the notify duplicates flag.
     */
    private ArrayList buildDuplicateItems() {
        ArrayList items = new ArrayList();
        items.add(new RecyclerSettingsItem(SettingsOption.NOTIFY_DUPLICATES));

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment registers here and unregisters in onDestroy, which spans the whole fragment
        // and not just its view. Events can therefore arrive while no view or adapter exists yet.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolCalcCompletedEvent(SettingsChangeEvent event) {
        // The adapter is null before onViewCreated, and this check allows for that. The result is
        // still marked, so a change made elsewhere is still reported to the caller.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        setResultOk();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        RecyclerSectionItem sectionItem = null;

        if (args != null && args.containsKey(ARG_SETTINGS_SECTION_TYPE)) {
            // Taken from the arguments as the RecyclerSectionItem for this screen, or left null.
            sectionItem = (RecyclerSectionItem) args.get(ARG_SETTINGS_SECTION_TYPE);
        }

        // Without a section, items stays null and the RecyclerView gets no adapter, so the screen
        // stays empty.
        if (sectionItem == null) return;

        Activity activity = getActivity();
        // The host must be an AppCompatActivity, because the cast would fail otherwise. Its action
        // bar, if present, shows the section title.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setTitle(sectionItem.getTitleResId());
        }

        // items is built before the adapter is created and attached, so the first bind already
        // sees the full list.
        items = buildItemsForSection(sectionItem.sectionType);
        adapter = new SettingsAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void openContactsToDisplay() {
        Intent intent = new Intent(getActivity(), ContactsToDisplayActivity.class);

        startActivity(intent);
        // Called right after startActivity, so the slide-up animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    private void handleSettingOption(SettingsOption settingsOption) {
        // Maps each row option to its action. Options with no case fall to default and do nothing.
        switch (settingsOption) {
            case THEME_COLOR:
                showThemeColorDialog();
                break;
            case DARK_MODE:
                showDarkModeDialog();
                break;
            case CONTACT_COLOR:
                showContactColorDialog();
                break;
            case CONTACTS_TO_DISPLAY:
                openContactsToDisplay();
                break;
            case SORT_ORDER:
                showSortOrderDialog();
                break;
            case DISPLAY_ORDER:
                showDisplayOrderDialog();
                break;
            case FREQUENTLY_USED:
                toggleShowFrequentlyUsed();
                break;
            case SHOW_ONLY_WITH_PHONES:
                toggleShowOnlyContactsWithPhones();
                break;
            case TONE_ON_KEYPRESS:
                toggleToneOnKeypress();
                break;
            case VIBRATE_ON_KEYPRESS:
                toggleVibrateOnKeypress();
                break;
            case PRIMARY_T9_LETTERS:
                showPrimaryT9Dialog();
                break;
            case SECONDARY_T9_LETTERS:
                showSecondaryT9Dialog();
                break;
            case NOTIFICATIONS_ACCESS:
                openNotificationAccessSettings();
                break;
            case DEFAULT_ACCOUNT:
                // Without contacts permissions the tap is ignored silently: no dialog and no
                // message.
                if (PermissionUtils.hasContactsPermissions(getActivity())) {
                    showDefaultAccountDialog(getContext());
                }
                break;
            case SEARCH_IN_ACCOUNTS:
                if (PermissionUtils.hasContactsPermissions(getActivity())) {
                    showSearchInAccountsDialog();
                }
                break;
            case BETWEEN_ACCOUNTS:
                toggleBetweenAccounts();
                break;
            case SIMILAR_NAMES_ACCURACY:
                showSimilarNamesAccuracyDialog();
                break;
            case RESET_IGNORED_DUPLICATES:
                showResetIgnoredDuplicatesDialog();
                break;
            case NOTIFY_DUPLICATES:
                toggleNotifyDuplicates();
                break;
            case SHOW_UNKNOWN_CALLERS:
                toggleShowUnknownCallers();
                break;
            case SHOW_CALLER_DETAILS_WHEN_FINISH:
                toggleShowCallerDetailsWhenFinish();
                break;
            case CALLER_ID_COPY_CLIPBOARD:
                toggleCallerIdCopyClipboard();
                break;
            default:
                break;
        }
    }

    private void toggleBetweenAccounts() {
        // Flips the flag and refreshes the rows. Unlike the other account options it does not
        // reset MergeLogic or set a result.
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveBetweenAccounts(!logic.getBetweenAccounts());

        adapter.notifyDataSetChanged();
    }

    private void showResetIgnoredDuplicatesDialog() {
        // The title comes from the activity and the button texts from the fragment. Both resolve
        // against the same resources.
        final String title = getActivity().getString(R.string.Reset_ignored_duplicates_question);
        final String positiveText = getString(R.string.OK);
        final String negativeText = getString(R.string.Cancel);

        // Initialize the listener.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button acts. The ignore map file is overwritten with null
                // first, and then MergeLogic is reset. The negative button changes nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FilesUtils.saveMergeIgnoreMapToFile(null);
                    MergeLogic.getInstance().resetLogic();
                }
            }
        };

        Dialog dialog = DialogUtils.createTwoButtonsDialog(getActivity(), title,
                positiveText, negativeText, listener);

        dialog.show();
    }

    private void toggleNotifyDuplicates() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        boolean currentValue = settingsLogic.getNotifyDuplicates();

        // The toggle is asymmetric. Turning notifications off needs confirmation in a dialog,
        // while turning them on is saved at once.
        if (currentValue) {
            String title = getActivity().getString(R.string.By_switching_off_you_will_not_be_notified_on_new_duplications);
            String positiveText = getString(R.string.OK);
            String negativeText = getString(R.string.Cancel);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a positive confirmation saves false and refreshes. Until then the
                    // checkbox still shows the stored true value.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        settingsLogic.saveNotifyDuplicates(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            Dialog dialog = DialogUtils.createTwoButtonsDialog(getActivity(), title,
                    positiveText, negativeText, listener);

            dialog.show();
        } else {
            settingsLogic.saveNotifyDuplicates(true);
            adapter.notifyDataSetChanged();
        }
    }

    private void toggleCallerIdCopyClipboard() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        boolean newValue = !settingsLogic.getCallerIdCopyClipboard();

        // Changes only the clipboard option. Its row is disabled whenever the master caller id
        // option is off.
        settingsLogic.saveCallerIdCopyClipboard(newValue);

        adapter.notifyDataSetChanged();

        lastChangeDescription = "Caller id settings changed - enable clipboard";
        lastChangeValue = newValue;
    }

    private void showSortOrderDialog() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        final String title = getString(R.string.Sort_Order);
        final String[] sortOrderItems = settingsLogic.getSortOrderItems(getActivity());
        // The saved sort order is used as an index into sortOrderItems, and the tapped index is
        // saved straight back, so the items must be in the order the stored values use.
        final int checkedItem = settingsLogic.getSortOrder();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    // Saved only when a different index is chosen. Then the rows are refreshed and
                    // the result is marked.
                    settingsLogic.saveSortOrder(which);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();

                    setResultOk();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, sortOrderItems,
                checkedItem, listener);

        dialog.show();
    }

    private void showDisplayOrderDialog() {
        final SettingsLogic settingsLogic = SettingsLogic.getInstance();
        final String title = getString(R.string.Display_Order);
        final String[] displayOrderItems = settingsLogic.getDisplayOrderItems(getActivity());
        // Same index contract as the sort order dialog, applied to the display order items.
        final int checkedItem = settingsLogic.getDisplayOrder();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == checkedItem) {
                    dialog.dismiss();
                } else {
                    settingsLogic.saveDisplayOrder(which);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();

                    setResultOk();
                }
            }
        };

        Dialog dialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, displayOrderItems,
                checkedItem, listener);

        dialog.show();
    }

    private void setResultOk() {
        // Sets the literal result code 680 with no data Intent. The activity's caller receives
        // this code once the activity finishes. It is called from many handlers, and calling it
        // twice has the same effect as once.
        getActivity().setResult(680);
    }

    /**
     * A raw adapter with a single view type. It has no list of its own and reads the fragment's
     * items field.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public SettingsAdapter() {
            Activity currentActivity = getActivity();
            // Uses the host activity at construction, so the adapter must be created while the
            // fragment is attached, as it is in onViewCreated.
            inflater = LayoutInflater.from(currentActivity);
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row, including rows without a checkbox, uses this one layout. bindItem shows
            // and hides parts of it per option.
            View itemView = inflater.inflate(R.layout.advanced_settings_data_list_item, parent, false);
            SettingsViewHolder holder = new SettingsViewHolder(itemView);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingsViewHolder viewHolder = ((SettingsViewHolder)holder);
            bindItem(viewHolder, position);
        }

        @Override
        public int getItemCount() {
            int itemCount = 0;

            // Reports zero rows while items is still null.
            if (items != null) {
                itemCount = items.size();
            }

            return itemCount;
        }

        public void bindItem(SettingsViewHolder holder, int position) {
            RecyclerSettingsItem item = (RecyclerSettingsItem) items.get(position);
            SettingsOption currentSettingOption = item.settingsType;

            int titleResId = item.getTitleResId();

            // Only positive resource ids are set as the title.
            if (titleResId > 0) {
                holder.titleView.setText(titleResId);
            }

            String subtitle = SettingsLogic.getInstance().getAdvancedItemSubtitle(getContext(), currentSettingOption);

            // A null subtitle collapses the subtitle view with GONE. A non-null one sets its text
            // and makes it visible again, which matters when holders are recycled.
            if (subtitle != null) {
                holder.subtitleView.setText(subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            updateCheckbox(holder, currentSettingOption);
            updateColorIndicator(holder, currentSettingOption);

            boolean isDisabled = false;

            // Evaluated on every bind, so turning the master caller id option back on and
            // refreshing re-enables both sub-rows. Both clickable and enabled are reset on each
            // bind, which also clears the state a recycled holder carries from another row.
            if ((currentSettingOption == SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH ||
                    currentSettingOption == SettingsOption.CALLER_ID_COPY_CLIPBOARD) &&
                    !SettingsLogic.getInstance().getShowUnknownCallers()) {
                isDisabled = true;
            }

            // Caller id sub-options are disabled while caller id is off.
            holder.itemView.setClickable(!isDisabled);
            holder.checkBox.setEnabled(!isDisabled);
        }

        private void updateColorIndicator(SettingsViewHolder holder, SettingsOption currentSettingOption) {
            // Show the theme color indication.
            if (currentSettingOption == SettingsOption.THEME_COLOR) {
                // Only the theme color row shows a swatch. Its image is tinted with SRC_IN, so it
                // takes the primary color from SettingsLogic. Other rows hide it so a recycled
                // holder drops a stale swatch.
                int color = SettingsLogic.getPrimaryColor();
                holder.colorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                holder.colorImageView.setVisibility(View.VISIBLE);
            } else {
                holder.colorImageView.setVisibility(View.GONE);
            }
        }

        private void updateCheckbox(SettingsViewHolder holder, SettingsOption currentSettingOption) {
            // Only the options listed in the switch get a visible checkbox, and its checked state
            // is read from the same getter their toggle flips. Any other option hides the checkbox
            // and returns before setChecked.
            boolean isCheckboxVisible = true;
            boolean isChecked = false;
            SettingsLogic settingsLogic = SettingsLogic.getInstance();

            // Update checkbox values for all sub items.
            switch (currentSettingOption) {
                case FREQUENTLY_USED:
                    isChecked = settingsLogic.getShowFrequentlyUsed();
                    break;
                case SHOW_ONLY_WITH_PHONES:
                    isChecked = settingsLogic.getShowOnlyContactsWithPhones();
                    break;
                case TONE_ON_KEYPRESS:
                    isChecked = settingsLogic.getToneOnKeyPress();
                    break;
                case VIBRATE_ON_KEYPRESS:
                    isChecked = settingsLogic.getVibrateOnKeyPress();
                    break;
                case BETWEEN_ACCOUNTS:
                    isChecked = settingsLogic.getBetweenAccounts();
                    break;
                case NOTIFY_DUPLICATES:
                    isChecked = settingsLogic.getNotifyDuplicates();
                    break;
                case SHOW_UNKNOWN_CALLERS:
                    isChecked = settingsLogic.getShowUnknownCallers();
                    break;
                case SHOW_CALLER_DETAILS_WHEN_FINISH:
                    isChecked = settingsLogic.getShowCallerDetailsWhenFinish();
                    break;
                case CALLER_ID_COPY_CLIPBOARD:
                    isChecked = settingsLogic.getCallerIdCopyClipboard();
                    break;
                default:
                    isCheckboxVisible = false;
                    break;
            }

            // Set visibility.
            if (isCheckboxVisible) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                return;
            }

            // Set checked state.
            holder.checkBox.setChecked(isChecked);
        }
    }

    /**
     * Finds the row's views once, applies the theme text colors, background and checkbox tint, and
     * attaches the row click listener. Styling happens per holder at creation, not on each bind.
     */
    private class SettingsViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        AppCompatCheckBox checkBox;
        ImageView colorImageView;

        @SuppressLint("RestrictedApi")
        public SettingsViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            subtitleView = itemView.findViewById(R.id.subtitle_text_view);
            colorImageView = itemView.findViewById(R.id.color_image_view);
            checkBox = itemView.findViewById(R.id.checkbox);

            titleView.setTextColor(ContextCompat.getColor(getContext(),
                    ThemeUtils.getTitleColor()));

            subtitleView.setTextColor(ContextCompat.getColor(getContext(),
                    ThemeUtils.getSubtitleColor()));

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            ColorStateList colorStateList = UiUtils.getCheckboxColorStateList(getContext());
            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

            // Hidden at creation. updateColorIndicator decides per bind whether the swatch shows.
            colorImageView.setVisibility(View.GONE);

            // Initialize the onClickListener.
            View.OnClickListener onRowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position can be NO_POSITION while the list is being laid out, and a tap
                    // at that moment is ignored.
                    int viewPosition = getAdapterPosition();

                    if (viewPosition == RecyclerView.NO_POSITION) return;

                    // The item is looked up by the current adapter position at tap time, not by
                    // the position at bind time, so the action matches the row as it stands now.
                    RecyclerSettingsItem settingsItem = (RecyclerSettingsItem) items.get(viewPosition);
                    SettingsOption settingsOption = settingsItem.settingsType;

                    handleSettingOption(settingsOption);
                }
            };

            // Apply the onClickListener on the main layout.
            itemView.setOnClickListener(onRowClickListener);
        }
    }
}
