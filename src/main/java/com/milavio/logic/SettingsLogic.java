/*
 * Central store for the app's user settings, kept as a lazily created singleton that reads and
 * writes values through FilesUtils preferences, a Paper book and an enabled-accounts file. Many
 * getters load a value once into a nullable field and serve it from there. The matching save
 * method writes the preference and then updates that field, so reads after a save see the new
 * value without another lookup. The class also turns stored indexes and enum names into localized
 * titles and subtitles for the settings screens, and builds the list items and choice arrays those
 * screens show. It opens outside screens too: the theme color picker dialog, the notification
 * access settings, the store page and the help desk screens.
 */
package com.milavio.logic;

import android.app.Activity;
import com.milavio.utils.SupportUtils;
import zendesk.configurations.Configuration;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.LocalizationItem;
import com.milavio.data.SettingsListItem;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.ui.fragments.settings.SettingsOption;
import com.milavio.utils.DialerUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.T9Utils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsLogic extends BaseLogic {

    /**
     * The single shared instance; null until the first getInstance call, and null again after
     * killLogic.
     */
    private static SettingsLogic instance;
    /**
     * Parsed theme color shared by every instance; filled on the first getPrimaryColor call and
     * replaced by setThemeColor, and killLogic does not clear it.
     */
    private static Integer primaryColorCache;

    /**
     * Account key to enabled flag; null until loadEnabledAccounts or saveEnabledAccounts runs, and
     * loaded on demand by getSearchInAccountsName and isAccountEnabled.
     */
    private HashMap<String, Boolean> enabledAccounts;
    /**
     * Each of these caches is null until its getter first reads the preference; the matching save
     * or set method writes the preference and then stores the value here.
     */
    private Boolean vibrateOnKeypress = null;
    private Boolean toneOnKeypress = null;
    private String darkThemePref = null;
    private String localizationPref = null;
    private Integer displayOrder = null;
    private Integer sortOrder = null;
    private Boolean showFrequentlyUsed = null;
    private Boolean showOnlyContactsWithPhones = null;
    private String contactsToDisplay = null;

    private SettingsLogic() {

    }

    /**
     * Creates the instance on first use and returns that same object until killLogic clears the
     * reference.
     */
    public static SettingsLogic getInstance() {
        if (instance == null){
            instance = new SettingsLogic();
        }
        return instance;
    }

    /**
     * Clears only the static instance reference; the next getInstance builds a fresh object whose
     * caches reload from preferences, while primaryColorCache keeps its value.
     */
    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * Stored by name under "contact_color"; getContactColorsItems and contactColorsAnalyticsItems
     * list their titles in this declaration order, and getCheckedContactColorIndex returns a
     * position in values().
     */
    public enum ContactColorEnum {
        THEME_COLOR,
        GRAY,
        MIX
    }

    /**
     * Names are stored as strings under the primary and secondary T9 keys; NONE is offered only
     * for the secondary language, and getT9Letters returns null for it.
     */
    public enum T9Letters {
        NONE,
        ENGLISH,
        HEBREW,
        RUSSIAN,
        TURKISH,
        GREEK
    }

    /**
     * Used as the identifier inside each LocalizationItem; the stored preference itself is the
     * item's code string, not this enum.
     */
    public enum LocalizationEnum {
        ARABIC,
        CHINESE_SIMPLIFIED,
        CHINESE_TRADITIONAL,
        GERMAN,
        DUTCH,
        ENGLISH,
        FRENCH,
        HEBREW,
        ITALIAN,
        JAPANESE,
        KOREAN,
        PORTUGUESE,
        RUSSIAN,
        SPANISH,
        TURKISH
    }

    /**
     * Builds a new list on each call. The Chinese codes use the "zh-rCN" and "zh-rTW" form and
     * Hebrew uses "iw". getLocalizationPref, getLocalization and getLocalizationName compare
     * against these exact strings, so a new language needs matching entries there as well.
     */
    public ArrayList<LocalizationItem> generateLocalizationListItems() {
        ArrayList<LocalizationItem> result = new ArrayList<>();
        result.add(new LocalizationItem("English", LocalizationEnum.ENGLISH, "en", R.drawable.ic_flag_us));
        result.add(new LocalizationItem("Español", LocalizationEnum.SPANISH, "es", R.drawable.ic_flag_es));
        result.add(new LocalizationItem("Deutsch", LocalizationEnum.GERMAN, "de", R.drawable.ic_flag_de));
        result.add(new LocalizationItem("Français", LocalizationEnum.FRENCH,"fr", R.drawable.ic_flag_fr));
        result.add(new LocalizationItem("Italiano", LocalizationEnum.ITALIAN, "it", R.drawable.ic_flag_it));
        result.add(new LocalizationItem("Nederlands", LocalizationEnum.DUTCH, "nl", R.drawable.ic_flag_nl));
        result.add(new LocalizationItem("Русский", LocalizationEnum.RUSSIAN, "ru", R.drawable.ic_flag_ru));
        result.add(new LocalizationItem("Português", LocalizationEnum.PORTUGUESE, "pt", R.drawable.ic_flag_br));
        result.add(new LocalizationItem("中文 (Simplified)", LocalizationEnum.CHINESE_SIMPLIFIED, "zh-rCN", R.drawable.ic_flag_cn));
        result.add(new LocalizationItem("中文 (Traditional)", LocalizationEnum.CHINESE_TRADITIONAL, "zh-rTW", R.drawable.ic_flag_tw));
        result.add(new LocalizationItem("日本語", LocalizationEnum.JAPANESE, "ja", R.drawable.ic_flag_jp));
        result.add(new LocalizationItem("한국어", LocalizationEnum.KOREAN, "ko", R.drawable.ic_flag_kr));
        result.add(new LocalizationItem("Türkçe", LocalizationEnum.TURKISH, "tr", R.drawable.ic_flag_tr));
        result.add(new LocalizationItem("עברית", LocalizationEnum.HEBREW, "iw", R.drawable.ic_flag_il));
        result.add(new LocalizationItem("العربية", LocalizationEnum.ARABIC, "ar", R.drawable.ic_flag_sa));
        return result;
    }

    /**
     * Builds the main settings list. The Settings, Support, Share, Rate, About, privacy policy,
     * terms of use and CCPA entries are always present, while three more entries depend on runtime
     * state checked on each call.
     */
    public ArrayList<SettingsListItem> createGeneralSettingsListItems(Context context) {
        ArrayList<SettingsListItem> result = new ArrayList<>();
        result.add(new SettingsListItem(
                context.getString(R.string.Settings), R.drawable.ic_settings_icon, SettingsOption.SETTINGS));
        // The account entry appears only when the user manager holds a non-empty token.
        if (!StringsUtils.isNullOrEmpty(UserManager.Companion.getInstance().getToken())){
            result.add(new SettingsListItem(
                    context.getString(R.string.account), R.drawable.ic_filter_accounts, SettingsOption.ACCOUNT));
        }

        // Offers to become the default dialer only for a dialer build that is not already the
        // device's default dialer for this package.
        if(PackageLogic.getInstance().isDialerApp()
                && !DialerUtils.INSTANCE.isDefaultDialer(context, context.getPackageName())){
            String appName = PackageLogic.getInstance().getAppName(context);
            result.add(new SettingsListItem(
                    context.getString(R.string.SetAsDefaultDialer, appName), R.drawable.ic_baseline_dialpad_24,
                    SettingsOption.SET_AS_DEFAULT_DIALER));
        }

        result.add(new SettingsListItem(context.getString(R.string.Support),
                R.drawable.ic_action_support, SettingsOption.SUPPORT));
        result.add(new SettingsListItem(context.getString(R.string.Share_this_app),
                R.drawable.ic_action_share, SettingsOption.SHARE));
        result.add(new SettingsListItem(context.getString(R.string.Rate_us),
                R.drawable.ic_action_rate, SettingsOption.RATE));
        result.add(new SettingsListItem(context.getString(R.string.About), R.drawable.ic_action_about,
                SettingsOption.ABOUT));
        result.add(new SettingsListItem(context.getString(R.string.privacy_policy), R.drawable.ic_privacy_policy,
                SettingsOption.PRIVACY_POLICY));
        result.add(new SettingsListItem(context.getString(R.string.Terms_of_use), R.drawable.ic_terms_of_use,
                SettingsOption.TERMS_OF_USE));
        result.add(new SettingsListItem("CCPA", R.drawable.ic_description, SettingsOption.CCPA));
        // A title-only item for recommended apps is added only when the more-apps list is non-null
        // and non-empty.
        ArrayList<String> apps = PackageLogic.getInstance().getMoreAppsList();
        if (apps != null && !apps.isEmpty()){
            result.add(new SettingsListItem(context.getString(R.string.recommended_apps)));
        }
        return result;
    }

    /**
     * Single-argument items carry only a title, with no icon or option; here each sits just before
     * the options that follow it.
     */
    public ArrayList<SettingsListItem> createSupportSettingsListItems(Context context) {
        ArrayList<SettingsListItem> result = new ArrayList<>();
        result.add(new SettingsListItem(context.getString(R.string.Support)));
        result.add(new SettingsListItem(context.getString(R.string.Suggest_a_feature),
                R.drawable.ic_action_suggest_feature, SettingsOption.SUGGEST_FEATURE));
        result.add(new SettingsListItem(context.getString(R.string.FAQ),
                R.drawable.ic_action_faq, SettingsOption.FAQ));
        result.add(new SettingsListItem(context.getString(R.string.Contact_Us)));
        result.add(new SettingsListItem(context.getString(R.string.Contact_Us),
                R.drawable.ic_action_contact_us, SettingsOption.CONTACT_US));
        return result;
    }

    /**
     * Maps an advanced settings option to its subtitle text. Options without a case here give
     * null, and so do some of the name helpers, so callers must accept a null subtitle.
     */
    public String getAdvancedItemSubtitle(Context context, SettingsOption option){
        String subtitle = null;
        switch (option){
            case DEFAULT_ACCOUNT:
                subtitle = getDefaultAccountName(context);
                break;
            case SEARCH_IN_ACCOUNTS:
                subtitle = getSearchInAccountsName(context);
                break;
            case BETWEEN_ACCOUNTS:
                subtitle = context.getString(R.string.Search_for_duplicates_between_accounts_);
                break;
            case SIMILAR_NAMES_ACCURACY:
                subtitle = getSimilarNamesAccuracyName();
                break;
            case STARTUP_SCREEN:
                subtitle = getStartupScreenName();
                break;
            case FAVORITE_CLICK:
                subtitle = getFavoriteClickName();
                break;
            case PRIMARY_T9_LETTERS:
                subtitle = getPrimaryT9Name();
                break;
            case SECONDARY_T9_LETTERS:
                subtitle = getSecondaryT9Name();
                break;
            case DARK_MODE:
                subtitle = getDarkModeName(context);
                break;
            case SORT_ORDER:
                subtitle = getSortOrderName();
                break;
            case DISPLAY_ORDER:
                subtitle = getDisplayOrderName();
                break;
            case CONTACT_COLOR:
                subtitle = getContactColorName(context);
                break;
            case LOCALIZATION:
                subtitle = getLocalizationName();
                break;
            case NOTIFICATIONS_ACCESS:
                subtitle = context.getString(R.string.Let_Simpler_handle_missed_calls);
                break;
            case CONTACTS_TO_DISPLAY:
                // Any stored value other than "all_contacts" is shown as Custom.
                subtitle = getInstance().shouldDisplayAllContacts() ?
                        context.getString(R.string.All_Contacts) : context.getString(R.string.Custom);
                break;
        }
        return subtitle;
    }

    /**
     * Looks up the stored code among the supported items and returns that item's name, e.g. "de"
     * gives "Deutsch". A code missing from the list falls back to the system language's display
     * name. getLocalizationPref always yields a code, so the null check does not fail through it.
     */
    private String getLocalizationName() {
        String localizationPref = getLocalizationPref();
        if (localizationPref != null) {
            ArrayList<LocalizationItem> supportedLocalization = generateLocalizationListItems();
            for (LocalizationItem localizationItem : supportedLocalization) {
                if (localizationPref.equals(localizationItem.getCode())) {
                    return localizationItem.getName();
                }
            }
        }

        return Locale.getDefault().getDisplayLanguage();
    }

    /**
     * Turns the current contact color enum into its localized title; MIX is shown with the palette
     * string.
     */
    private String getContactColorName(Context context) {
        String result = "";
        ContactColorEnum contactColor = getContactColorEnum();
        switch (contactColor) {
            case THEME_COLOR:
                result = context.getString(R.string.Theme_color);
                break;
            case GRAY:
                result = context.getString(R.string.Gray);
                break;
            case MIX:
                result = context.getString(R.string.Android_l_palette);
                break;
        }
        return result;
    }

    /**
     * Only the stored values 0 and 1 have titles, and any other index returns null; the
     * application context is used rather than a passed one.
     */
    private String getDisplayOrderName() {
        Context context = SimplerApplication.getContext();
        String displayOrderValue = null;
        switch (getDisplayOrder()) {
            case 0:
                displayOrderValue = context.getString(R.string.First_name_first);
                break;
            case 1:
                displayOrderValue = context.getString(R.string.Last_name_first);
                break;
        }
        return displayOrderValue;
    }

    /**
     * Same mapping as getDisplayOrderName: 0 is first name, 1 is last name, and anything else
     * gives null.
     */
    private String getSortOrderName() {
        Context context = SimplerApplication.getContext();
        String sortByValue = null;
        switch (getSortOrder()) {
            case 0:
                sortByValue = context.getString(R.string.First_name);
                break;
            case 1:
                sortByValue = context.getString(R.string.Last_name);
                break;
        }
        return sortByValue;
    }

    /**
     * The stored string must be a DarkModeEnum name, since valueOf is applied to it directly;
     * constants without a case here are shown as Light.
     */
    private String getDarkModeName(Context context) {
        ThemeUtils.DarkModeEnum darkMode = ThemeUtils.DarkModeEnum.valueOf(getDarkThemePref());
        String result = "";
        switch (darkMode){
            case LIGHT:
                result = context.getString(R.string.Light);
                break;
            case DARK:
                result = context.getString(R.string.Dark);
                break;
            case BLACK:
                result = context.getString(R.string.Black);
                break;
            default:
                result = context.getString(R.string.Light);
                break;
        }
        return result;
    }

    /**
     * The stored enum name, such as the default "ENGLISH", is passed through
     * StringsUtils.capitalizeString for display.
     */
    private String getPrimaryT9Name(){
        return StringsUtils.capitalizeString(getPrimaryT9Pref());
    }

    private String getSecondaryT9Name() {
        return StringsUtils.capitalizeString(getFromPrefsSecondaryT9Language());
    }

    /**
     * 0 calls the contact and 1 opens its details; other values give null.
     */
    @Nullable
    private String getFavoriteClickName() {
        Context context = SimplerApplication.getContext();
        String favoriteClickValue = null;
        switch (getFavoriteClickAction()) {
            case 0:
                favoriteClickValue = context.getString(R.string.Call_contact);
                break;
            case 1:
                favoriteClickValue = context.getString(R.string.Show_contact_details);
                break;
        }
        return favoriteClickValue;
    }

    /**
     * Indexes follow getShowStartupScreenItems: 0, 1 and 2 name fixed screens. Every other value,
     * including the -1 that getStartupScreen saves when no preference was ever stored, shows the
     * last-used-screen title.
     */
    @Nullable
    private String getStartupScreenName() {
        Context context = SimplerApplication.getContext();
        String startupScreenValue = null;
        switch (getStartupScreen()) {
            case 0:
                startupScreenValue = context.getString(R.string.Speed_Dial);
                break;
            case 1:
                startupScreenValue = context.getString(R.string.Recents);
                break;
            case 2:
                startupScreenValue = context.getString(R.string.Contacts);
                break;
            default:
                startupScreenValue = context.getString(R.string.Last_used_screen);
                break;
        }

        return startupScreenValue;
    }

    /**
     * 0 is High, 1 Low and 2 Ignore; getSimilarNamesAccuracy turns a missing value into a saved 0,
     * and any other stored number gives null.
     */
    @Nullable
    private String getSimilarNamesAccuracyName() {
        Context context = SimplerApplication.getContext();
        String similarNamesAccuracyValue = null;
        switch (getSimilarNamesAccuracy()) {
            case 0:
                similarNamesAccuracyValue = context.getString(R.string.High);
                break;
            case 1:
                similarNamesAccuracyValue = context.getString(R.string.Low);
                break;
            case 2:
                similarNamesAccuracyValue = context.getString(R.string.Ignore);
                break;
        }
        return similarNamesAccuracyValue;
    }

    /**
     * Without contacts permission this returns an empty string rather than null, which differs
     * from the null returned when no account is enabled.
     */
    private String getSearchInAccountsName(Context context) {
        String result = "";
        if (!PermissionUtils.hasContactsPermissions(SimplerApplication.getContext())){
            return result;
        }

        // Loads and prunes the account map on first use, so the loop below never sees a null map.
        if (enabledAccounts == null){
            loadEnabledAccounts(context);
        }

        // Keys the accounts logic cannot resolve are skipped, and names appear in HashMap
        // iteration order, not in any sorted order.
        for (Map.Entry<String, Boolean> account : enabledAccounts.entrySet()){
            String key = account.getKey();
            ContactAccount currentAccount = AccountsLogic.getInstance().getAccountByKey(context, key);
            if (currentAccount == null){
                continue;
            }
            String accountName = currentAccount.getName();
            if (account.getValue()){
                result += accountName + ", ";
            }
        }
        // Strips the trailing ", " left by the loop, e.g. "Work, Personal, " becomes "Work,
        // Personal"; if nothing was appended the result becomes null.
        if (!result.isEmpty()) {
            result = result.substring(0, result.length()-2);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns "" when permission is missing or the key does not resolve to an account;
     * getDefaultAccountKey may save a fallback key as a side effect.
     */
    private String getDefaultAccountName(Context context){
        String result = "";
        if (!PermissionUtils.hasContactsPermissions(SimplerApplication.getContext())){
            return result;
        }
        String key = getDefaultAccountKey(context);
        ContactAccount currentAccount = AccountsLogic.getInstance().getAccountByKey(context, key);
        if (currentAccount == null){
            return result;
        }
        result = currentAccount.getName();
        return result;
    }

    /**
     * Returns only the language part of the default locale, with no country.
     */
    private String getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    // builds the enabled-accounts map from the saved file, enabling valid accounts that were never saved
    private void loadEnabledAccounts(Context context) {
        // A missing file is treated as an empty map, so every valid account starts enabled.
        HashMap savedAccounts = (HashMap) FilesUtils.loadEnabledAccountsFromFile();
        if (savedAccounts == null) {
            savedAccounts = new HashMap<>();
        }
        enabledAccounts = new HashMap<>();
        ArrayList<String> validAccountsKeys = AccountsLogic.getInstance().getValidAccountsKeys(context);
        // Only keys reported valid now are copied, so saved entries for accounts that no longer
        // exist are dropped; e.g. saved {A:false, C:true} with valid keys A and B gives {A:false,
        // B:true}.
        for (String key : validAccountsKeys) {
            if (savedAccounts.containsKey(key)) {
                enabledAccounts.put(key, (Boolean) savedAccounts.get(key));
            } else {
                enabledAccounts.put(key, Boolean.TRUE);
            }
        }
        // Writes the pruned map back to the file, and through saveEnabledAccounts it also becomes
        // the cached field.
        saveEnabledAccounts(enabledAccounts);
    }

    /**
     * Upper-cases the SIM country code, e.g. "us" becomes "US"; a null result stays null, and the
     * caller below treats it as no country.
     */
    public String getCurrentCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = manager.getSimCountryIso();
        if (countryIso != null) {
            countryIso = countryIso.toUpperCase();
        }
        return countryIso;
    }

    /**
     * Stored in the Paper default book rather than in FilesUtils preferences; reads true when
     * nothing was written.
     */
    public boolean getUseProductionServerPref() {
        return Paper.book().read("pref_use_prod_server", Boolean.TRUE);
    }

    public void setUseProductionServerPref(boolean enabled) {
        Paper.book().write("pref_use_prod_server", enabled);
    }

    /**
     * Caches the stored value on the first call; only the exact string "all_contacts", which is
     * also the default, counts as showing everything.
     */
    public boolean shouldDisplayAllContacts() {
        if (contactsToDisplay == null) {
            contactsToDisplay = FilesUtils.getStringFromPreferences(
                    SettingsOption.CONTACTS_TO_DISPLAY.toString(), "all_contacts");
        }
        return "all_contacts".equals(contactsToDisplay);
    }

    /**
     * Writes the preference first and then updates the cache, so shouldDisplayAllContacts returns
     * the new value at once.
     */
    public void saveContactsToDisplay(String contactsToDisplayValue) {
        FilesUtils.saveToPreferences(SettingsOption.CONTACTS_TO_DISPLAY.toString(), contactsToDisplayValue);
        contactsToDisplay = contactsToDisplayValue;
    }

    @NonNull
    public ContactColorEnum getContactColorEnum() {
        String color = getContactColorPref();

        // map legacy stored values to the current enum names
        if ("PALETTE".equals(color)) {
            color = "MIX";
        } else if ("BLUE".equals(color)) {
            color = "THEME_COLOR";
        }

        // valueOf throws IllegalArgumentException for any stored string that is neither a current
        // constant nor one of the two legacy names mapped above.
        return ContactColorEnum.valueOf(color);
    }

    /**
     * Defaults to GRAY's name when nothing is stored.
     */
    @NonNull
    private String getContactColorPref() {
        return FilesUtils.getStringFromPreferences("contact_color", ContactColorEnum.GRAY.toString());
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the color resource on every call, unlike getPrimaryColor, which caches its result.
     */
    public static int getDefaultPrimaryColor(){
        return ContextCompat.getColor(SimplerApplication.getContext(), R.color.color_primary);
    }

    /**
     * Uses the stored hex string when present, otherwise the color resource, and keeps the parsed
     * int in the static cache; Color.parseColor throws IllegalArgumentException on a string it
     * cannot parse.
     */
    public static int getPrimaryColor(){
        if (primaryColorCache == null){
            String color = FilesUtils.getStringFromPreferences("theme_color_pref", null);
            if (color != null){
                primaryColorCache = Color.parseColor(color);
            } else {
                primaryColorCache = ContextCompat.getColor(SimplerApplication.getContext(), R.color.color_primary);
            }
        }
        return primaryColorCache;
    }

    /**
     * Returns the stored hex string; the default literal applies only when nothing is stored and
     * is not written back.
     */
    public String getThemeColor() {
        return FilesUtils.getStringFromPreferences("theme_color_pref", "#2D9FF7");
    }

    /**
     * Returns the position of the stored name within ContactColorEnum.values(), which matches the
     * order of getContactColorsItems; an unmatched string gives 0.
     */
    public int getCheckedContactColorIndex() {
        String colorPref = getContactColorPref();
        for (int i = 0; i < ContactColorEnum.values().length; i++) {
            if (ContactColorEnum.values()[i].toString().equals(colorPref)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Indexes follow getDarkModeList and themesAnalyticsItems: Light 0, Dark 1, Black 2; other
     * constants give 0.
     */
    public int getCheckedThemeIndex() {
        ThemeUtils.DarkModeEnum darkMode = ThemeUtils.DarkModeEnum.valueOf(getDarkThemePref());
        switch (darkMode){
            case LIGHT:
                return 0;
            case DARK:
                return 1;
            case BLACK:
                return 2;
        }
        return 0;
    }

    /**
     * Read on every call with no cache; 0 (call contact) when nothing is stored.
     */
    public int getFavoriteClickAction() {
        return FilesUtils.getIntFromPreferences(SettingsOption.FAVORITE_CLICK.toString(), 0);
    }

    /**
     * -1 marks a missing preference; it is replaced by 0 and saved, so later reads find a stored
     * value.
     */
    public int getSimilarNamesAccuracy() {
        int result = FilesUtils.getIntFromPreferences(SettingsOption.SIMILAR_NAMES_ACCURACY.toString(), -1);
        if (result == -1){
            result = 0;
            saveSimilarNamesAccuracy(result);
        }
        return result;
    }

    /**
     * -7 only marks that the new key was never written.
     */
    public int getStartupScreen() {
        int result = -7;
        result = FilesUtils.getIntFromPreferences("STARTUP_SCREEN_2", result);
        if (result == -7){
            // migrate from the old key, swapping the Recents and Contacts indexes
            result = FilesUtils.getIntFromPreferences(SettingsOption.STARTUP_SCREEN.toString(), -1);
            // e.g. an old stored 1 is saved under the new key as 2, and 2 becomes 1; 0 and a
            // missing old value (-1) pass through unchanged and are saved as they are.
            if (result == 1){
                result = 2;
            } else if (result == 2){
                result = 1;
            }
            // Saving under the new key means the migration runs only once.
            saveStartupScreen(result);
        }
        return result;
    }

    /**
     * Cached after the first read. -1 means nothing is stored; in that case 0 is saved, which also
     * sets the cache.
     */
    public int getDisplayOrder() {
        if (displayOrder != null){
            return displayOrder;
        }

        displayOrder = FilesUtils.getIntFromPreferences(SettingsOption.DISPLAY_ORDER.toString(), -1);
        if (displayOrder == -1) {
            displayOrder = 0;
            saveDisplayOrder(displayOrder);
        }
        return displayOrder;
    }

    /**
     * Same as getDisplayOrder: cached, with a missing value saved as 0.
     */
    public int getSortOrder() {
        if (sortOrder != null){
            return sortOrder;
        }

        sortOrder = FilesUtils.getIntFromPreferences(SettingsOption.SORT_ORDER.toString(), -1);
        if (sortOrder == -1) {
            sortOrder = 0;
            saveSortOrder(sortOrder);
        }
        return sortOrder;
    }

    /**
     * Converts the stored code into a Locale. The Chinese codes need explicit mapping, and "pt"
     * maps to Portuguese with country BR. Any other code, such as "es" or "iw", becomes a
     * language-only Locale, and a null pref returns the system default.
     */
    public Locale getLocalization() {
        String localization = getLocalizationPref();
        if (localization == null) {
            return Locale.getDefault();
        }
        if (Locale.GERMAN.getLanguage().equals(localization)) {
            return Locale.GERMAN;
        }
        if (Locale.FRENCH.getLanguage().equals(localization)) {
            return Locale.FRENCH;
        }
        if (Locale.ITALIAN.getLanguage().equals(localization)) {
            return Locale.ITALIAN;
        }
        if (Locale.JAPANESE.getLanguage().equals(localization)) {
            return Locale.JAPANESE;
        }
        if (Locale.KOREAN.getLanguage().equals(localization)){
            return Locale.KOREAN;
        }
        if ("zh-rCN".equals(localization)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        if ("zh-rTW".equals(localization)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        if ("pt".equals(localization)){
            return new Locale("pt", "BR");
        }
        return new Locale(localization);
    }

    /**
     * Returns the cached code, or else the stored one. With neither, it derives a code from the
     * system locale, saves it and caches it, so the result is never null.
     */
    public String getLocalizationPref() {
        if (localizationPref != null){
            return localizationPref;
        }

        localizationPref = FilesUtils.getStringFromPreferences("localization_pref", null);
        if (localizationPref == null) {
            // check for next supported languages
            String currentSystemLocalization = Locale.getDefault().getLanguage();
            if (currentSystemLocalization.equals(Locale.GERMAN.getLanguage())) {
                localizationPref = "de";
            } else if (currentSystemLocalization.equals(Locale.FRENCH.getLanguage())) {
                localizationPref = "fr";
            } else if (currentSystemLocalization.equals(Locale.ITALIAN.getLanguage())) {
                localizationPref = "it";
            } else if (currentSystemLocalization.equals(Locale.JAPANESE.getLanguage())) {
                localizationPref = "ja";
            } else if (currentSystemLocalization.equals(Locale.KOREAN.getLanguage())){
                localizationPref = "ko";
            } else if (currentSystemLocalization.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                    && (Locale.TRADITIONAL_CHINESE.getCountry().equals(Locale.getDefault().getCountry())
                    || "Hant".equals(Locale.getDefault().getScript()))) {
                // Traditional Chinese needs language zh plus either country TW or script Hant;
                // e.g. zh with country HK and script Hant gives "zh-rTW", while zh with country HK
                // and no script falls through to "zh-rCN".
                localizationPref = "zh-rTW";
            } else if (currentSystemLocalization.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
                localizationPref = "zh-rCN";
            } else if (currentSystemLocalization.equals("es")) {
                localizationPref = "es";
            } else if (currentSystemLocalization.equals("nl")) {
                localizationPref = "nl";
            } else if (currentSystemLocalization.equals("ru")) {
                localizationPref = "ru";
            } else if (currentSystemLocalization.equals("tr")) {
                localizationPref = "tr";
            } else if (currentSystemLocalization.equals("iw")) {
                localizationPref = "iw";
            } else if (currentSystemLocalization.equals("ar")) {
                localizationPref = "ar";
            } else if (currentSystemLocalization.equals("pt")){
                localizationPref = "pt";
            } else {
                localizationPref = "en"; //for any other language
            }

            // Persisting the derived code fixes the choice, so a later change of system language
            // does not change it.
            FilesUtils.saveToPreferences("localization_pref", localizationPref);
        }

        return localizationPref;
    }

    /**
     * Cached on first read; defaults to true.
     */
    public boolean getShowFrequentlyUsed() {
        if (showFrequentlyUsed == null) {
            showFrequentlyUsed = FilesUtils.getBooleanFromPreferences(SettingsOption.FREQUENTLY_USED.toString(),
                    true);
        }
        return showFrequentlyUsed;
    }

    /**
     * Cached on first read; defaults to false.
     */
    public boolean getShowOnlyContactsWithPhones() {
        if (showOnlyContactsWithPhones == null) {
            showOnlyContactsWithPhones = FilesUtils.getBooleanFromPreferences(SettingsOption.SHOW_ONLY_WITH_PHONES.toString(),
                    false);
        }
        return showOnlyContactsWithPhones;
    }

    /**
     * The key is the option name with a "_2" suffix, matching saveBetweenAccounts; there is no
     * cache, and it defaults to true.
     */
    public boolean getBetweenAccounts() {
        return FilesUtils.getBooleanFromPreferences(SettingsOption.BETWEEN_ACCOUNTS.toString() + "_2", true);
    }

    /**
     * Stored as an enum name; defaults to ENGLISH.
     */
    private String getPrimaryT9Pref() {
        return FilesUtils.getStringFromPreferences("primary_t9_language", T9Letters.ENGLISH.toString());
    }

    /**
     * This getter and the next three read the preference on every call with no cache, and each
     * defaults to true.
     */
    public boolean getShowUnknownCallers() {
        return FilesUtils.getBooleanFromPreferences(SettingsOption.SHOW_UNKNOWN_CALLERS.toString(), true);
    }

    public boolean getNotifyDuplicates() {
        return FilesUtils.getBooleanFromPreferences(SettingsOption.NOTIFY_DUPLICATES.toString(), true);
    }

    public boolean getCallerIdCopyClipboard() {
        return FilesUtils.getBooleanFromPreferences(SettingsOption.CALLER_ID_COPY_CLIPBOARD.toString(), true);
    }

    public boolean getShowCallerDetailsWhenFinish() {
        return FilesUtils.getBooleanFromPreferences(SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH.toString(), true);
    }

    /**
     * Defaults to the NONE name, so until a language is saved there are no secondary letters.
     */
    @NonNull
    public String getFromPrefsSecondaryT9Language() {
        return FilesUtils.getStringFromPreferences("secondary_t9_language", T9Letters.NONE.toString());
    }

    /**
     * Cached on first read and defaults to LIGHT's name; the string feeds DarkModeEnum.valueOf in
     * several methods.
     */
    public String getDarkThemePref(){
        if (darkThemePref == null) {
            darkThemePref = FilesUtils.getStringFromPreferences("themes", ThemeUtils.DarkModeEnum.LIGHT.toString());
        }
        return darkThemePref;
    }

    /**
     * Index 0 is first-name-first and 1 is last-name-first, matching the values
     * getDisplayOrderName decodes; displayOrderAnalyticsItems follows the same order.
     */
    public String[] getDisplayOrderItems(Context context) {
        return new String[]{context.getString(R.string.First_name_first), context.getString(R.string.Last_name_first)};
    }

    /**
     * Index 0 is first name and 1 is last name, as decoded by getSortOrderName and mirrored by
     * sortOrderAnalyticsItems.
     */
    public String[] getSortOrderItems(Context context) {
        return new String[]{context.getString(R.string.First_name), context.getString(R.string.Last_name)};
    }

    /**
     * The order Light, Dark, Black matches the indexes from getCheckedThemeIndex.
     */
    public String[] getDarkModeList(Context context) {
        ArrayList<String> result = new ArrayList<>();
        result.add(context.getString(R.string.Light));
        result.add(context.getString(R.string.Dark));
        result.add(context.getString(R.string.Black));

        return result.toArray(new String[result.size()]);
    }

    public String[] getContactColorsItems(Context context) {
        ArrayList<String> result = new ArrayList<>();
        result.add(context.getString(R.string.Theme_color));
        result.add(context.getString(R.string.Gray));
        result.add(context.getString(R.string.Android_l_palette));

        return result.toArray(new String[result.size()]);
    }

    /**
     * The order matches the 0 and 1 values decoded by getFavoriteClickName.
     */
    public String[] getFavoriteClickItems(Context context) {
        return new String[]{context.getString(R.string.Call_contact), context.getString(R.string.Show_contact_details)};
    }

    /**
     * Returns the letter table for the stored primary language.
     */
    public String[] getPrimaryT9Letters() {
        String language = getPrimaryT9Pref();
        return getT9Letters(language);
    }

    /**
     * With the default NONE this returns null.
     */
    public String[] getSecondaryT9Letters() {
        String language = getFromPrefsSecondaryT9Language();
        return getT9Letters(language);
    }

    /**
     * Stored names are upper-cased with the English locale before valueOf, so they match the enum
     * constants under any device locale; NONE has no case and returns null.
     */
    private String[] getT9Letters(String language) {
        T9Letters t9 = T9Letters.valueOf(language.toUpperCase(Locale.ENGLISH));
        switch (t9) {
            case ENGLISH:
                return T9Utils.createEnglishT9();
            case HEBREW:
                return T9Utils.createHebrewT9();
            case RUSSIAN:
                return T9Utils.createRussianT9();
            case TURKISH:
                return T9Utils.createTurkishT9();
            case GREEK:
                return T9Utils.createGreekT9();
        }

        return null;
    }

    /**
     * Fixed English labels for analytics, kept index-aligned with the localized arrays; this one
     * matches getShowStartupScreenItems.
     */
    public String[] showStartupScreenAnalyticsItems() {
        return new String[]{"Favorite screen", "Recents screen", "All contacts screen", "Last used screen"};
    }

    public String[] displayOrderAnalyticsItems() {
        return new String[]{"First name first", "Last name first"};
    }

    public String[] sortOrderAnalyticsItems() {
        return new String[]{"First name", "Last name"};
    }

    public String[] themesAnalyticsItems() {
        return new String[]{"Light", "Dark", "Black"};
    }

    /**
     * Position 0 is labeled "Blue" for THEME_COLOR, keeping the index order of
     * getContactColorsItems.
     */
    public String[] contactColorsAnalyticsItems() {
        return new String[]{
                "Blue",
                "Gray",
                "Android L Palette"
        };
    }

    public String[] favoriteClickAnalyticsItems() {
        return new String[]{"Call contact", "Show contact details"};
    }

    /**
     * Built from T9Letters in declaration order with NONE skipped, so index 0 is English.
     */
    public String[] getPrimaryT9LanguagesList() {
        // remove NONE entry
        ArrayList<String> result = new ArrayList<>();
        for (T9Letters t9 : T9Letters.values()) {
            if (t9 != T9Letters.NONE) {
                result.add(StringsUtils.capitalizeString(t9.toString()));
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Keeps NONE and drops the stored primary, compared by raw enum name; e.g. with primary
     * ENGLISH the result holds the capitalized forms of NONE, HEBREW, RUSSIAN, TURKISH and GREEK.
     */
    public String[] getSecondaryT9LanguagesList() {
        //remove the chosen language in the primary language spinner
        String primaryLanguage = getPrimaryT9Pref();
        ArrayList<String> result = new ArrayList<>();
        for (T9Letters t9 : T9Letters.values()) {
            String t9Name = t9.toString();
            if (!t9Name.equals(primaryLanguage)) {
                result.add(StringsUtils.capitalizeString(t9Name));
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Items are display names, and each is upper-cased with the English locale, so "Turkish"
     * becomes "TURKISH" even on a Turkish-locale device, where default casing would produce a
     * dotted capital I; no match gives 0.
     */
    public int getPrimaryT9CheckedItemIndex(String[] t9Items) {
        String primaryT9 = getPrimaryT9Pref();
        for (int i = 0; i < t9Items.length; i++) {
            if (primaryT9.equals(t9Items[i].toUpperCase(Locale.ENGLISH))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same matching as getPrimaryT9CheckedItemIndex, against the stored secondary name.
     */
    public int getSecondaryT9CheckedItemIndex(String[] t9Items) {
        String secondaryT9 = getFromPrefsSecondaryT9Language();
        for (int i = 0; i < t9Items.length; i++) {
            if (secondaryT9.equals(t9Items[i].toUpperCase(Locale.ENGLISH))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the live map, which is null before any load or save.
     */
    public HashMap<String, Boolean> getEnabledAccounts() {
        return enabledAccounts;
    }

    /**
     * Write-only: getFavoriteClickAction reads the preference directly, so there is no cache to
     * update.
     */
    public void saveFavoriteClickAction(int action) {
        FilesUtils.saveToPreferences(SettingsOption.FAVORITE_CLICK.toString(), action);
    }
    public void saveSimilarNamesAccuracy(int similarNamesAccuracy) {
        FilesUtils.saveToPreferences(SettingsOption.SIMILAR_NAMES_ACCURACY.toString(), similarNamesAccuracy);
    }

    /**
     * Writes only the new key, never the old one read during migration.
     */
    public void saveStartupScreen(int value) {
        FilesUtils.saveToPreferences("STARTUP_SCREEN_2", value);
    }

    /**
     * Writes the preference, then updates the cache that getDisplayOrder returns.
     */
    public void saveDisplayOrder(int value) {
        FilesUtils.saveToPreferences(SettingsOption.DISPLAY_ORDER.toString(), value);
        displayOrder = value;
    }

    public void saveSortOrder(int value) {
        FilesUtils.saveToPreferences(SettingsOption.SORT_ORDER.toString(), value);
        sortOrder = value;
    }

    public void saveToneOnKeypress(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.TONE_ON_KEYPRESS.toString(), value);
        toneOnKeypress = value;
    }

    /**
     * picks the secondary T9 language from the SIM country or the system language on first run
     */
    public void setDialerSecondaryT9LanguageOnFirstRun(Context context) {
        // Checks in a fixed order (Turkish, Greek, Russian, Hebrew), and either the SIM country or
        // the system language can trigger a match; both "HE" and "IW" count as Hebrew. When
        // nothing matches, nothing is saved. No earlier choice is checked, so callers decide when
        // this runs.
        String language = null;
        String countryIso = getCurrentCountryIso(context);
        String currentLanguage = getCurrentLanguage().toUpperCase(Locale.getDefault());
        if (countryIso == null) {
            countryIso = "";
        } else {
            countryIso = countryIso.toUpperCase(Locale.getDefault());
        }
        if(countryIso.equals("TR") || currentLanguage.equals("TR")) {
            language = "TURKISH";
        } else if(countryIso.equals("GR") || currentLanguage.equals("EL")) {
            language = "GREEK";
        } else if(countryIso.equals("RU") || currentLanguage.equals("RU")) {
            language = "RUSSIAN";
        } else if(countryIso.equals("IL") || currentLanguage.equals("HE") || currentLanguage.equals("IW")) {
            language = "HEBREW";
        }

        if(language != null) {
            saveToPrefsSecondaryT9Language(T9Letters.valueOf(language));
        }
    }

    /**
     * Writes the preference, then updates the cache read by getShowOnlyContactsWithPhones.
     */
    public void saveShowOnlyContactsWithPhoneNumber(boolean showOnlyContactsWithPhoneNumber) {
        FilesUtils.saveToPreferences(SettingsOption.SHOW_ONLY_WITH_PHONES.toString(), showOnlyContactsWithPhoneNumber);
        showOnlyContactsWithPhones = showOnlyContactsWithPhoneNumber;
    }

    public void saveBetweenAccounts(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.BETWEEN_ACCOUNTS.toString() + "_2", value);
    }

    /**
     * A null key is stored as "", which getDefaultAccountKey treats as no choice and replaces with
     * the most common account.
     */
    public void saveDefaultAccount(String key) {
        if (key == null){
            key = "";
        }
        FilesUtils.saveToPreferences(SettingsOption.DEFAULT_ACCOUNT.toString(), key);
    }

    /**
     * Stores the enum name that getFromPrefsSecondaryT9Language and getT9Letters read back.
     */
    public void saveToPrefsSecondaryT9Language(T9Letters language) {
        FilesUtils.saveToPreferences("secondary_t9_language", language.toString());
    }

    public void saveToPrefsPrimaryT9Language(T9Letters language) {
        FilesUtils.saveToPreferences("primary_t9_language", language.toString());
    }

    public void saveShowUnknownCallers(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.SHOW_UNKNOWN_CALLERS.toString(), value);
    }

    public void saveNotifyDuplicates(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.NOTIFY_DUPLICATES.toString(), value);
    }

    /**
     * Besides saving, passes the flag to CallerIdLogic so the running instance uses it at once.
     */
    public void saveCallerIdCopyClipboard(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.CALLER_ID_COPY_CLIPBOARD.toString(), value);
        CallerIdLogic.getInstance().setCallerIdOnCopyEnabled(value);
    }

    /**
     * Besides saving, passes the flag to CallerIdLogic so the running instance uses it at once.
     */
    public void saveShowCallerDetailsWhenFinish(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH.toString(), value);
        CallerIdLogic.getInstance().setCallSummaryViewEnabled(value);
    }

    public void saveVibrateOnKeypress(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.VIBRATE_ON_KEYPRESS.toString(), value);
        vibrateOnKeypress = value;
    }

    /**
     * Stores the current enum name; the legacy names are only ever read, never written.
     */
    public void saveToPrefsContactColor(ContactColorEnum color) {
        FilesUtils.saveToPreferences("contact_color", color.toString());
    }

    public void saveShowFrequentlyUsed(boolean value) {
        FilesUtils.saveToPreferences(SettingsOption.FREQUENTLY_USED.toString(), value);
        showFrequentlyUsed = value;
    }

    /**
     * The given map object itself becomes the cache and is written to file; later changes a caller
     * makes to it show through the cache but reach the file only on the next save.
     */
    public void saveEnabledAccounts(HashMap<String, Boolean> accounts){
        enabledAccounts = accounts;
        FilesUtils.saveEnabledAccountsToFile(enabledAccounts);
    }

    /**
     * The cache is set before the write; both hold the same enum name.
     */
    public void setDarkThemePref(ThemeUtils.DarkModeEnum mode){
        darkThemePref = mode.toString();
        FilesUtils.saveToPreferences("themes", mode.toString());
    }

    /**
     * Saves the hex string, then updates the static color cache and rebuilds the checkbox color
     * state list, so later UI uses the new color.
     */
    public void setThemeColor(String color) {
        FilesUtils.saveToPreferences("theme_color_pref", color);
        primaryColorCache = Color.parseColor(color);
        UiUtils.initCheckboxColorStateList();
    }

    /**
     * Writes the preference, then updates the cache; the other locale methods recognise only codes
     * listed in generateLocalizationListItems.
     */
    public void setLocalizationPref(String localization) {
        FilesUtils.saveToPreferences("localization_pref", localization);
        localizationPref = localization;
    }

    /**
     * Returns the stored key if it is still valid; otherwise it picks the most common account,
     * saves its key and returns it, or returns "" when there is none. A removed default account is
     * therefore replaced on the next call.
     */
    public String getDefaultAccountKey(Context context){
        AccountsLogic accountsLogic = AccountsLogic.getInstance();
        String result = FilesUtils.getStringFromPreferences(SettingsOption.DEFAULT_ACCOUNT.toString(), "");
        if (!result.isEmpty()){
            if (accountsLogic.isAccountKeyValid(context, result)){
                return result;
            }
        }

        // use most common account as fallback for default account
        ContactAccount mostCommonAccount = accountsLogic.getMostCommonAccount(context);
        if (mostCommonAccount == null){
            return "";
        }
        result = mostCommonAccount.getKey();
        saveDefaultAccount(result);

        return result;
    }

    /**
     * Loads the map on first use; a key missing from it, such as an account added after the map
     * was loaded, counts as disabled.
     */
    boolean isAccountEnabled(Context context, String key){
        if (enabledAccounts == null){
            loadEnabledAccounts(context);
        }

        if (!enabledAccounts.containsKey(key)){
            return false;
        }

        // Unboxes the stored Boolean for a key known to be present.
        return enabledAccounts.get(key);
    }

    /**
     * Builds the theme color picker: a four-column grid of swatches inside a dialog, with the
     * stored theme color preselected. Tapping a swatch only moves the checkmark; the choice
     * reaches the listener when the accept button is pressed.
     */
    public void showColorsDialog(Context context, final OnColorDialogChangeListener listener) {
        // Integer.toHexString of an opaque color int gives eight lower-case hex digits including
        // the alpha byte, so this entry's format differs from the six-digit upper-case literals
        // below.
        String primaryHex = "#" + Integer.toHexString(ContextCompat.getColor(SimplerApplication.getContext(),
                R.color.color_primary));
        GridView grid = new GridView(context);
        List<String> colors = new ArrayList<>();
        colors.add(primaryHex); // add primary color as default
        colors.add("#4CAF50");
        colors.add("#CD0000"); colors.add("#FF4445"); colors.add("#D32F2F"); colors.add("#C81E02"); colors.add("#8A4E39"); colors.add("#CC4200"); colors.add("#FF8A00");
        colors.add("#EF6C00"); colors.add("#CC770A"); colors.add("#FFB933"); colors.add("#C89D2C"); colors.add("#C9B74C"); colors.add("#99CC00"); colors.add("#669900");
        colors.add("#86B23B"); colors.add("#50A718"); colors.add("#0FAB64"); colors.add("#008849"); colors.add("#63B492"); colors.add("#0097A7");
        colors.add("#6DB3B9"); colors.add("#0099CC"); colors.add("#0288D1"); colors.add("#2989DD"); colors.add("#4285F4");
        colors.add("#33B5E6"); colors.add("#6E98B9"); colors.add("#1454B9"); colors.add("#3F51B5"); colors.add("#6565CC");
        colors.add("#8263CC"); colors.add("#7648B5"); colors.add("#9933CD"); colors.add("#AA66CC"); colors.add("#9E3FB8");
        colors.add("#673AB7"); colors.add("#E91E63"); colors.add("#C55D7E"); colors.add("#A29497"); colors.add("#A47C82"); colors.add("#333333");

        String requestedColor = getThemeColor();

        // Matching is an exact, case-sensitive string comparison; a stored color not in the list
        // leaves index 0, the primary entry, checked.
        int checkedIndex = 0;
        for (int i = 0; i < colors.size(); i++) {
            String color = colors.get(i);
            if (requestedColor.equals(color)){
                checkedIndex = i;
                break;
            }
        }

        final SettingsLogic.ColorAdapter adapter;
        adapter = new ColorAdapter(context, colors, checkedIndex);

        grid.setAdapter(adapter);
        grid.setNumColumns(4);
        grid.setPadding(30,0,30,0);
        grid.setSelector(android.R.color.transparent);
        grid.setVerticalScrollBarEnabled(false);
        // A tap updates the adapter's checked position and redraws the grid; nothing is saved
        // here.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setCheckedIndex(position);
                adapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(grid);
        builder.setTitle(context.getString(R.string.Theme_color));
        // Button labels are upper-cased with the app's chosen locale rather than the device
        // default.
        builder.setPositiveButton(context.getString(R.string.Accept).toUpperCase(getLocalization()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the click is handled after show() so the dialog is not dismissed on accept
            }
        });
        builder.setNegativeButton(context.getString(R.string.Cancel).toUpperCase(getLocalization()), null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog buttons exist only once the dialog is shown, so their colors and listener are
        // set after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getPrimaryColor());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getPrimaryColor());
        // With a null listener, pressing accept has no effect; otherwise the listener gets the
        // open dialog, the checked index and its hex string, and dismissing is up to it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    int index = adapter.getCheckedIndex();
                    String hexColor = colors.get(index);
                    listener.onColorDialogAcceptClick(dialog, index, hexColor);
                }
            }
        });
    }

    /**
     * Grid adapter showing one tinted swatch per hex string, with a checkmark on the single
     * checked position that the dialog's click listener moves.
     */
    private class ColorAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private Drawable checkedBackground;
        private int checkedIndex;

        /**
         * The checked background drawable gets a light or dark tint depending on the current
         * theme.
         */
        ColorAdapter(Context context, List<String> colors, int checkedIndex) {
            super(context, 0, colors);
            this.inflater = LayoutInflater.from(context);
            this.checkedIndex = checkedIndex;
            checkedBackground = getContext().getResources().getDrawable(R.drawable.ic_pro_color_pick_bg);
            checkedBackground.setColorFilter(ThemeUtils.isCurrentThemeLight() ? Color.parseColor("#F5F5F5") : Color.parseColor("#282828"), PorterDuff.Mode.SRC_IN);
        }

        int getCheckedIndex() {
            return checkedIndex;
        }

        void setCheckedIndex(int index) {
            this.checkedIndex = index;
        }

        /**
         * Reuses a recycled cell and its ViewHolder tag when one is passed and inflates a new cell
         * only when none is; the white tint on the checkmark is applied once, at inflation.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View cell = view;
            ViewHolder holder = null;

            if (cell == null) {
                cell = inflater.inflate(R.layout.colors_dialog_item, null);
                holder = new ViewHolder();
                holder.colorView = (ImageView) cell.findViewById(R.id.image_view);
                holder.selectedView = (ImageView) cell.findViewById(R.id.selected_image_view);
                holder.selectedView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }

            // Each item is a hex string parsed here for the tint; visibility is set in both
            // branches because a recycled cell keeps its previous state.
            String hexColor = getItem(position);
            int color = Color.parseColor(hexColor);
            holder.colorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (position == checkedIndex){
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }

            return cell;
        }

        class ViewHolder {
            ImageView colorView;
            ImageView selectedView;
        }
    }

    /**
     * Cached on first read; defaults to true.
     */
    public boolean getVibrateOnKeyPress() {
        if (vibrateOnKeypress == null) {
            vibrateOnKeypress = FilesUtils.getBooleanFromPreferences(SettingsOption.VIBRATE_ON_KEYPRESS.toString(),
                    true);
        }
        return vibrateOnKeypress;
    }

    /**
     * Cached on first read; defaults to false.
     */
    public boolean getToneOnKeyPress() {
        if (toneOnKeypress == null) {
            toneOnKeypress = FilesUtils.getBooleanFromPreferences(SettingsOption.TONE_ON_KEYPRESS.toString(),
                    false);
        }
        return toneOnKeypress;
    }

    /**
     * Returns the installed package's version name, or "" when the package lookup fails.
     */
    public String getSimplerVersion(Context c){
        String result = "";
        try {
            result = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Indexes 0 to 3 match getStartupScreenName, where index 3, like any other unmatched value,
     * shows the last-used title.
     */
    public String[] getShowStartupScreenItems(Context context) {
        return new String[] { context.getString(R.string.Favorites), context.getString(R.string.Recents),
                context.getString(R.string.Contacts), context.getString(R.string.Last_used_screen)};
    }

    /**
     * True only when the device's ANDROID_ID equals one of the fixed strings listed here.
     */
    public boolean isDevPhone(){
        String deviceId = Settings.System.getString(
                SimplerApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return "c1130c9e0a46f491".equals(deviceId)
                || "7b7f03a839961fee".equals(deviceId)
                || "2f31bf10be4a958a".equals(deviceId)
                || "42a6b87311bdf1db".equals(deviceId)
                || "839ef0f75b1abfb3".equals(deviceId)
                || "5a40571073722be5".equals(deviceId)
                || "4c9863cdccce364a".equals(deviceId);
    }

    /**
     * Callback for the accept button of showColorsDialog, given the still-open dialog, the chosen
     * position and its hex string.
     */
    public interface OnColorDialogChangeListener {
        void onColorDialogAcceptClick(AlertDialog dialog, int index, String hexColor);
    }

    /**
     * If starting the settings screen throws, a long toast tells the user how to reach the setting
     * by hand; on success a delayed hint toast follows.
     */
    public void startDeviceNotificationAccessSettings(Context context){
        try {
            context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            showNotificationAccessHint(context);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.Open_Device_settings_Notification_access_Enable_Simpler,
                    PackageLogic.getInstance().getAppName(context)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, such as the main thread; the hint appears half a second after the settings activity was
     * launched.
     */
    private void showNotificationAccessHint(final Context context) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = String.format(context.getString(R.string.Check_the_box_next_to_s),
                        PackageLogic.getInstance().getAppName(context));
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }, 500L);
    }

    /**
     * Opens the Google Play listing through its app URI. If no activity handles that, it falls
     * back to a browser URI for the app, and a failure there is recorded to Crashlytics instead of
     * being thrown.
     */
    public void openAppInGooglePlay(Context context, String packageName) {
        try {
            Uri marketUri = Uri.parse(StringsUtils.getGooglePlayAppUri(packageName));
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // NEW_TASK lets the activity start from a context that is not an activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) { //if Google Play app isn't installed in the device
            try {
                Uri appBrowserUri = Uri.parse(StringsUtils.getAppBrowserUri(context));
                Intent appBrowserIntent = new Intent(Intent.ACTION_VIEW, appBrowserUri);
                appBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appBrowserIntent);
            } catch (Exception ex){
                // Only the message is kept; the new Throwable carries its own stack trace, not the
                // original one.
                FirebaseCrashlytics.getInstance().recordException(new Throwable(ex.getLocalizedMessage()));
            }
        }
    }

    /**
     * Contact us: the help desk's request form, tagged with the app and the device.
     */
    public void launchUserVoiceContactUs(Activity activity) {
        // Passes the shared tag list unchanged.
        launchSupportRequest(activity, SupportUtils.getZendeskTags(activity));
    }

    /**
     * Suggest a feature: a request to the help desk tagged as a suggestion.
     */
    public void launchUserVoiceForum(Activity activity) {
        // Copies the tags into a new list before adding, so the list from SupportUtils is not
        // modified.
        List<String> tags = new ArrayList<>(SupportUtils.getZendeskTags(activity));
        tags.add("feature_request");
        launchSupportRequest(activity, tags);
    }

    /**
     * FAQ: the help desk's articles.
     */
    public void launchUserVoiceKnowledgeBase(Activity activity) {
        // Opens the help center without a request configuration.
        HelpCenterActivity.builder().show(activity);
    }

    /**
     * Builds a request configuration carrying the given tags and opens the help center with it.
     */
    private void launchSupportRequest(Activity activity, List<String> tags) {
        Configuration config = RequestActivity.builder().withTags(tags).config();
        HelpCenterActivity.builder().show(activity, config);
    }
}
