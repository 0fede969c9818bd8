/*
 * Groups the program's shared constant values into nested classes by area: string keys for
 * settings, bundle extras, counters and flags, plus int codes for app ids, login types,
 * background-thread messages and view modes. Nothing here holds state or runs logic, and the
 * classes never call one another. Every field is a compile-time constant, so Java copies its value
 * into each class that reads it, and changing a value means recompiling those callers. Most nested
 * classes are non-static inner classes. That is legal only because all their fields are constants;
 * a non-constant static field added to one of them would not compile before Java 16.
 */
package com.milavio.utils;

public class Consts {

    /**
     * Four app ids, 1 to 4, whose names match the four Simpler*Keys groups below: contacts,
     * dialer, merge and backup.
     */
    public class ApplicationsId {

        public static final int CONTACTS = 1;
        public static final int DIALER = 2;
        public static final int MERGE = 3;
        public static final int BACKUP = 4;
    }

    /**
     * Key names for a messaging token string and the time stamp stored with it.
     */
    public class FCM {

        public static final String TOKEN = "fcmToken";
        public static final String TIME = "timeStamp";
    }

    /**
     * Separator for values joined into one string; if such a string is later split on ';', any
     * item that itself contains ';' comes back as two items.
     */
    public static class FTS {

        public static final String DELIMITER = ";";
    }

    public static class JWT {

        public static final String TOKEN = "token";
    }

    public static class SearchTags {

        public static final String SEARCH_TAG_LOCAL_CONTACTS = "search_tag_local_contacts";
        public static final String SEARCH_TAG_ALL_CONTACTS = "search_tag_all_contacts";
        public static final String SEARCH_TAG_GROUP_PREFIX = "search_tag_group_prefix";
    }

    public class Settings {

        public static final String SCORE_TYPE = "scoreType";
        public static final String SCORE_SENT = "scoreSent";
    }

    /**
     * SimplerContactsKeys, SimplerBackupKeys, SimplerDialerKeys and SimplerMergeKeys declare the
     * same four field names, so code can switch from one group to another without changing any
     * field references; only the string values differ.
     */
    public class SimplerContactsKeys {

        public static final String ALGOLIA_KEY = "YOUR_CONTACTS_ALGOLIA_KEY";
        public static final String GOOGLE_PLAY_LICENSE_KEY = "YOUR_CONTACTS_GOOGLE_PLAY_LICENSE_KEY";
        public static final String FLURRY_KEY = "YOUR_CONTACTS_FLURRY_KEY";
        public static final String GOOGLE_ANALYTICS_KEY = "YOUR_CONTACTS_GOOGLE_ANALYTICS_KEY";
    }

    public class SimplerBackupKeys {

        public static final String ALGOLIA_KEY = "YOUR_BACKUP_ALGOLIA_KEY";
        public static final String GOOGLE_PLAY_LICENSE_KEY = "YOUR_BACKUP_GOOGLE_PLAY_LICENSE_KEY";
        public static final String FLURRY_KEY = "YOUR_BACKUP_FLURRY_KEY";
        public static final String GOOGLE_ANALYTICS_KEY = "YOUR_BACKUP_GOOGLE_ANALYTICS_KEY";
    }

    public class SimplerDialerKeys {

        public static final String ALGOLIA_KEY = "YOUR_DIALER_ALGOLIA_KEY";
        public static final String GOOGLE_PLAY_LICENSE_KEY = "YOUR_DIALER_GOOGLE_PLAY_LICENSE_KEY";
        public static final String FLURRY_KEY = "YOUR_DIALER_FLURRY_KEY";
        public static final String GOOGLE_ANALYTICS_KEY = "YOUR_DIALER_GOOGLE_ANALYTICS_KEY";
    }

    public class SimplerMergeKeys {

        public static final String ALGOLIA_KEY = "YOUR_MERGE_ALGOLIA_KEY";
        public static final String GOOGLE_PLAY_LICENSE_KEY = "YOUR_MERGE_GOOGLE_PLAY_LICENSE_KEY";
        public static final String FLURRY_KEY = "YOUR_MERGE_FLURRY_KEY";
        public static final String GOOGLE_ANALYTICS_KEY = "YOUR_MERGE_GOOGLE_ANALYTICS_KEY";
    }

    public class Storage {

        public static final String USER = "simplerUser";
    }

    /**
     * Several field names differ from their values: CONTACTS_LIST_MODE is "filter_type", and
     * MERGE__LIST_ITEM_ID keeps a double underscore in both name and value. A sender and a
     * receiver should both use the constant rather than retype the string.
     */
    public class Bundle {

        public static final String BUNDLE_CALL_LOG = "bundle_call_log";
        public static final String CONTACTS_LIST_MODE = "filter_type";
        public static final String CONTACT_LIST_TITLE = "contact_list_title";
        public static final String MERGE_ACTIVITY_CALLED_FROM = "merge_activity_called_from";
        public static final String MERGE_ENTITY_DATA = "merge_entity_data";
        public static final String MERGE__LIST_ITEM_ID = "merge__list_item_id";
        public static final String MERGE_ENTITY_TYPE = "merge_entity_type";
        public static final String BACKUP_ACTIVITY_SHOW_SUMMARY = "backup_activity_show_summary";
        public static final String BACKUP_SUMMARY_METADATA = "backup_summary_metadata";
    }

    /**
     * Here too the value, not the field name, is what any lookup matches: LAST_USED_HOME_TAB maps
     * to a string ending in _2, and CALLER_ID_BANNER_COUNT maps to a differently worded string.
     */
    public class Preferences {

        public static final String TERMS_VERSION = "terms_version";
        public static final String CONTACT_COLOR = "contact_color";
        public static final String LAST_USED_HOME_TAB = "last_used_home_tab_2";
        public static final String BLOCK_ANONYMOUS_CALLS = "block_anonymous_calls";
        public static final String RECREATE_OPTION_MENU = "recreate_option_menu";
        public static final String SHOW_TOOLS_TAB_BADGE = "show_tools_tab_badge";
        public static final String PRIMARY_T9_LANGUAGE = "primary_t9_language";
        public static final String SECONDARY_T9_LANGUAGE = "secondary_t9_language";
        public static final String NOTIFICATIONS_ACCESS_BANNER_COUNT = "notifications_access_banner_count";
        public static final String CALLER_ID_BANNER_COUNT = "caller_id_enable_dialog_count";
        public static final String DIRTY_BIT_CLEAN_TIME = "dirty_bit_clean_time";
        public static final String LAST_MERGE_CALC_VALUE = "last_merge_calc_value";
    }

    /**
     * IS_FIRST_RUN_CONTACTS maps to the bare "is_first_run", while the merge, dialer and backup
     * flags carry a suffix; FIRST_RUN_TIME maps to "is_first_run_time".
     */
    public class General {

        public static final String LAST_ANDROID_OS_VERSION_IN_SERVER = "last_android_os_version_in_server";
        public static final String APP_DOWNLOAD_TYPE = "app_promote_type";
        public static final String FIRST_RUN_TIME = "is_first_run_time";
        public static final String IS_FIRST_RUN_CONTACTS = "is_first_run";
        public static final String IS_FIRST_RUN_MERGE = "is_first_run_merge";
        public static final String IS_FIRST_RUN_DIALER = "is_first_run_dialer";
        public static final String IS_FIRST_RUN_BACKUP = "is_first_run_backup";
        public static final String LAST_VERSION_IN_SERVER = "last_version_in_server";
        public static final String ROUND_ON = "round_on";
        public static final String LAUNCHED_FROM_SIMPLER = "launched_from_simpler";
        public static final String DUPLICATES_FOUND_FIRST_TIME = "duplicates_found_first_time";
        public static final String FIRST_USE_DUPLICATE_COUNT = "first_use_duplicate_count";
        public static final String LAUNCHED_FROM_MERGED_CONTACT_DETAILS = "launched_from_merged_contact_details";
        public static final String SECURITY_ISSUE = "security_issue";
    }

    /**
     * A #RRGGBB hex string with no alpha part; it is a String, so it must be parsed into a color
     * int before any API that takes one can use it.
     */
    public class Colors {

        public static final String SEARCH_TEXT_HIGHLIGHT_COLOR =  "#37b1ff";
    }

    public class Rate {

        public static final String USER_ACTIONS = "users_actions";
        public static final String POPED_UP_COUNTER = "poped_up_counter";
        public static final String LOVE_DIALOG_POPED_UP_COUNTER = "love_dialog_poped_up_counter ";
        public static final String RATE_VIEW_MODE = "rate_view_mode";
        public static final String RATE_DIALOG_VERSION = "rate_dialog_version";
        public static final String SHOW_AUTO_BACKUP_SUBSCRIPTION_SCREEN_COUNT = "show_auto_backup_subscription_screen_count";
    }

    public class Notifications {

        public static final String MISSED_CALL_LAST_DATE = "missed_call_last_date";
        public static final String MISSED_CALL_LAST_POST = "missed_call_last_post";
        public static final String MISSED_CALL_LAST_ID = "missed_call_last_id";
        public static final String LAST_MERGE_SERVICE_EXECUTE_DATE = "last_merge_service_execute_date";
    }

    /**
     * The login types run from 0 to 2 for the three kinds of sign-in, and LOGIN_TYPE_NONE is -1,
     * outside that range. A test such as type >= 0 therefore separates any sign-in from none. The
     * two String fields are keys, not login types.
     */
    public class User {

        public static final int LOGIN_TYPE_ANONYMOUS = 0;
        public static final int LOGIN_TYPE_FACEBOOK = 1;
        public static final int LOGIN_TYPE_GOOGLE = 2;
        public static final int LOGIN_TYPE_NONE = -1;
        public static final String CURRENT_INITIAL_BACKUP_VERSION = "current_initial_backup_version";
        public static final String CURRENT_INITIAL_FAILS_COUNT = "current_initial_fails_count";
    }

    public class CallLog {

        public static final String NEWEST_CALL_PREFS_KEY = "newest_call_prefs_key";
        public static final String NOTIFICATION_ACCESS_IGNORE_FIRST_LAUNCH = "notification_access_ignore_first_launch";
        public static final String NOTIFICATION_ACCESS_DISMISS_COUNT = "notification_access_dismiss_count";
    }

    public class CallerId {

        public static final String ADDRESS_BOOK_COUNTRY_KEY = "address_book_country_key";
        public static final String Y_POSITION = "y_position";
        public static final String CALLER_ID_RATE_COUNTER = "caller_id_rate_counter";
    }

    public class FileNames {

        public static final String COMPANY_MAP = "company_map";
        public static final String JOBS_MAP = "jobs_map";
    }

    public class Contacts {

        public static final String SECTIONS_ALPHABET = "sections_alphabet";
    }

    public class Clicks {

        public static final String CONTAINS_SIMPLER_NOTIF_CLICK = "contains_simpler_notif_click";
        public static final String CALLER_ID_TAP_TO_REVEAL= "caller_id_tap_to_reveal";
    }

    /**
     * The int message codes here, in Backup and in ProgressBar (202, 204, 704, 1000 and 20000000)
     * are all distinct, so one handler can tell them apart by value. Any new code must avoid these
     * numbers.
     */
    public class Merge {

        public static final String SEARCH_DUPS_ON_STARTUP = "search_dups_on_startup";
        public static final int BACK_THREAD_MERGE_COMPLETE = 202;
        public static final int BACK_THREAD_CREATE_MANUAL_MERGE_ENTITY_COMPLETE = 204;
        public static final int MERGE_OPERATION_CANCELED = 20000000;
    }

    /**
     * LAST_BACKUP_DATE is a string key, while SEMI_BACKUP_BACK_THREAD_COMPLETE is an int message
     * code in the same range as the Merge codes.
     */
    public class Backup {

        public static final String LAST_BACKUP_DATE= "last_backup_date";
        public static final int SEMI_BACKUP_BACK_THREAD_COMPLETE= 704;
    }

    /**
     * Mixes one int message code with string keys that name the values carried by a progress
     * update, such as the totals, the merged counts and the current contact's id and name.
     */
    public class ProgressBar {

        public static final int BACK_THREAD_PROGRESS_BAR_UPDATE = 1000;
        public static final String PROGRESS_BAR_VALUE = "progress_bar_value";
        public static final String TOTAL_PROCESS_VALUE = "total_process_value";
        public static final String COMPLETED_PROCESS_VALUE = "completed_process_value";
        public static final String MERGED_NEW_CONTACTS_VALUE = "new_contacts_value";
        public static final String MERGED_REMOVED_CONTACTS_VALUE = "merged_removed_contacts_value";
        public static final String CURRENT_CONTACT_ID = "current_contact_id";
        public static final String CURRENT_CONTACT_NAME = "current_contact_name";
        public static final String IS_UPLOAD = "progrees_bar_is_upload";
        public static final String FIRST_PROGRESS_UPDATE = "first_progress_update";
    }

    /**
     * The view modes are 301, 302, 306 and 307. The gap between 302 and 306 means code must
     * compare against these constants rather than assume a contiguous range.
     */
    public class ContactDetails {

        public static final int VIEW_MODE_PHONES = 301;
        public static final int VIEW_MODE_EMAILS = 302;
        public static final int VIEW_MODE_ADDRESS = 306;
        public static final int VIEW_MODE_WEBSITE = 307;
    }

    /**
     * Holds an Android package name, which only works if it matches the target app's package
     * exactly, character for character.
     */
    public static class B2B {
        public static final String MAILBOOK_PACKAGE_NAME = "io.lobsterapps.mailbook";
    }
}
