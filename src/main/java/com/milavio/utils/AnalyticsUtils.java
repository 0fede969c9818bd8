/*
 * Turns app events into Firebase Analytics events. Each public static method builds a HashMap of
 * named parameters, or passes none, and hands an event name and that map to the private
 * logEventWithParams. That method copies String and Integer values into a Bundle and logs it
 * through FirebaseAnalytics.getInstance. The backup-upload and score-increase error reporters also
 * attach device details from SettingsLogic and the active network kind from ConnectivityManager.
 * Optional text fields are checked with StringsUtils.isNullOrEmpty and are left out when it
 * reports them. Most methods take the caller's Context, while dial, contactDetailsScreenFieldClick
 * and stateAnalytics use SimplerApplication.getContext().
 */
package com.milavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.SettingsLogic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract and holding only static members, so callers use it without an instance, and no state is
 * kept between calls.
 */
public abstract class AnalyticsUtils {


    /**
     * Shared body of both errorUploadBackupFail overloads. It builds one error_upload_backup_fail
     * event that combines the error details, the device details from SettingsLogic and the network
     * kind.
     */
    private static void reportErrorWithDeviceInfo(Context context, int errorCode, String errorMessage, String failStage, String exception, boolean isAnonymous, boolean isInitialBackup, String transactionId) {

        SettingsLogic settingsLogic = SettingsLogic.getInstance();

        // The network kind is read at report time. With no active network, networkType stays null
        // and the network key is omitted. Wi-Fi gives "wifi", and every other active type, such as
        // mobile or Ethernet, is reported as "3G".
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType = null;
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "wifi";
                } else {
                    networkType = "3G";
                }
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        // -1 is the no-code value passed by the overload without an error code. Only that exact
        // value is skipped, so a code of -5 is still sent as resultCode.
        if (errorCode != -1)
            params.put("resultCode", errorCode);

        // With a fail stage, the stage is also prefixed onto the message: failStage "upload" and
        // errorMessage "timeout" give errorMessage "upload: timeout", and a null message becomes
        // "upload: null". Without a stage, the message is sent as given, and a null one is then
        // dropped.
        if (!StringsUtils.isNullOrEmpty(failStage)) {
            params.put("failStage", failStage);
            params.put("errorMessage", failStage + ": " + errorMessage);
        } else {
            params.put("errorMessage", errorMessage);
        }

        if (!StringsUtils.isNullOrEmpty(exception))
            params.put("exceptionMessage", exception);

        if (!StringsUtils.isNullOrEmpty(transactionId))
            params.put("transaction-id", transactionId);

        // Device values are added unconditionally; any that is not a String or Integer, including
        // null, is dropped later when the Bundle is built.
        params.put("deviceManufacturer", settingsLogic.getDeviceManufacturer());
        params.put("deviceModel", settingsLogic.getDeviceModel());
        params.put("androidVersion", settingsLogic.getDeviceAndroidVersion());
        params.put("countryIso", settingsLogic.getCurrentCountryIso(context));
        // The booleans are stored as strings such as "true", because Boolean values would not
        // reach the Bundle.
        params.put("isInitial", String.valueOf(isInitialBackup));
        params.put("isAnonymous", String.valueOf(isAnonymous));

        if (networkType != null)
            params.put("network", networkType);

        logEventWithParams(context, "error_upload_backup_fail", params);
    }

    /**
     * Variant with a numeric result code, which is sent unless it equals -1.
     */
    public static void errorUploadBackupFail(Context context, int errorCode, String errorMessage,
                                             String failStage, boolean isAnonymous, boolean isInitialBackup, String transactionId) {

        reportErrorWithDeviceInfo(context, errorCode, errorMessage, failStage, null, isAnonymous, isInitialBackup, transactionId);
    }

    /**
     * Variant without a result code, which passes -1 so resultCode is left out. The argument order
     * differs from the other overload: failStage comes before errorMessage.
     */
    public static void errorUploadBackupFail(Context context, String failStage, String errorMessage,
                                             boolean isAnonymous, boolean isInitialBackup, String transactionId) {

        reportErrorWithDeviceInfo(context, -1, errorMessage, failStage, null, isAnonymous, isInitialBackup, transactionId);
    }

    /**
     * Reports a failed score increase with the same device and network details as the backup error
     * event, but without the anonymous, initial and transaction fields.
     */
    public static void increaseScoreFailed(Context context, int errorCode, int errorStringResId, String errorString) {

        SettingsLogic settingsLogic = SettingsLogic.getInstance();

        // Same network classification as the backup error path: null when nothing is active,
        // otherwise "wifi" or "3G".
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType = null;
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "wifi";
                } else {
                    networkType = "3G";
                }
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        // Here any negative value counts as absent, so -1 and -5 are both skipped while 0 is sent.
        // errorStringResId follows the same rule and is sent under the key "code".
        if (errorCode > -1)
            params.put("resultCode", errorCode);

        if (!StringsUtils.isNullOrEmpty(errorString))
            params.put("errorMessage", errorString);

        if (errorStringResId > -1)
            params.put("code", errorStringResId);

        params.put("deviceManufacturer", settingsLogic.getDeviceManufacturer());
        params.put("deviceModel", settingsLogic.getDeviceModel());
        params.put("androidVersion", settingsLogic.getDeviceAndroidVersion());
        params.put("countryIso", settingsLogic.getCurrentCountryIso(context));

        if (networkType != null)
            params.put("network", networkType);

        logEventWithParams(context, "error_increase_score_fail", params);
    }


    public static void faceDialogClick(Context context, String event) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_action", event);
        logEventWithParams(context, "face_dialog_click", params);
    }


    public static void fullBackupClick(Context context) {
        logEventWithParams(context, "full_backup_click", null);
    }

    public static void uploadBackupSuccess(Context context) {
        logEventWithParams(context, "backup_uploaded_successfully", null);
    }


    public static void contactDetailsScreenUserAction(Context context, String userAction) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_action", userAction);
        logEventWithParams(context, "contact_details_user_action", params);
    }

    public static void callDetailsScreenUserAction(Context context, String userAction) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_action", userAction);
        logEventWithParams(context, "call_details_user_action", params);
    }

    public static void themeColorChanged(Context context, String color) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("color", color);
        logEventWithParams(context, "theme_color_changed", params);
    }

    public static void favoriteScreenClick(Context context, boolean isFavoriteContact) {
        // true gives contact_type "favorite" and false gives "frequently_used".
        String favoriteOrFrequentlyUsed = isFavoriteContact ? "favorite" : "frequently_used";

        HashMap<String, Object> params = new HashMap<>();
        params.put("contact_type", favoriteOrFrequentlyUsed);
        logEventWithParams(context, "favorite_screen_click", params);
    }

    public static void moreAppsClick(Context context, String promotionAppPackageName) {
        // Maps each known promoted package to a short label. Any other package, or null, leaves
        // app null, so that value is dropped and the event is logged with an empty bundle.
        String app = null;
        if ("com.milavio.contacts".equals(promotionAppPackageName)) {
            app = "contacts";
        } else if ("com.milavio.dialer".equals(promotionAppPackageName)) {
            app = "dialer";
        } else if ("com.milavio.merge".equals(promotionAppPackageName)) {
            app = "merge";
        } else if ("com.milavio.backup".equals(promotionAppPackageName)) {
            app = "backup";
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("app", app);
        logEventWithParams(context, "more_apps_click", params);
    }

    public static void onToolClick(Context context, String toolName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("tool", toolName);
        logEventWithParams(context, "tools_screen_click", params);
    }

    public static void onToolTriggered(Context context, String toolName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("tool", toolName);
        logEventWithParams(context, "tool_triggered", params);
    }

    public static void onFilterClick(Context context, String filterTypeName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filter", filterTypeName);
        logEventWithParams(context, "filter_click", params);
    }

    public static void dialingEvent(Context context, String dialingContext) {

        // A null dialing context logs nothing at all, rather than an event without its parameter.
        if (dialingContext == null)
            return;

        HashMap<String, Object> params = new HashMap<>();
        params.put("dialing_context", dialingContext);
        logEventWithParams(context, "dialing_event", params);
    }

    public static void loveDialogClick(Context context, String event, String toolCompleted) {
        // The combined value carries both fields in one parameter: event "rate" with toolCompleted
        // "merge" gives "rate__merge", and a null argument is formatted as the text null.
        String actionPerTool = String.format("%s__%s", event, toolCompleted);

        HashMap<String, Object> params = new HashMap<>();
        params.put("action", event);
        params.put("tool_completed", toolCompleted);
        params.put("action_per tool", actionPerTool);
        logEventWithParams(context, "love_dialog_click", params);
    }

    public static void groupActionClick(Context context, String groupActionClick, String groupActionContext) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("group_action_click", groupActionClick);
        params.put("group_action_context", groupActionContext);
        logEventWithParams(context, "group_action_click", params);
    }

    // ================================================================
    //
    // Registration / Login
    //
    // ================================================================

    public static void login(Context context, String loginContext, String loginType, String screenType) {
        // Writes a line to the Logger log, at error level, on every login.
        Logger.e("AnalyticsUtils Login");

        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("login_type", loginType);
        params.put("screen_type", screenType);
        logEventWithParams(context, "login", params);

        // A login from this context also logs a second, parameterless caller_id_card_login event.
        // Calling equalsIgnoreCase on the literal means a null loginContext simply does not match.
        if ("call_log_turn_on_caller_id_card".equalsIgnoreCase(loginContext))
            logEventWithParams(context, "caller_id_card_login", null);
    }

    public static void loginError(Context context, int errorCode, String error, int currentLoginRegisterType, String transactionId) {
        HashMap<String, Object> params = new HashMap<>();
        // errorCode and currentLoginRegisterType are always sent, even when the latter is the -1
        // supplied by the short overload.
        params.put("error_code_login", errorCode);
        params.put("login_registration_type", currentLoginRegisterType);
        if (error != null && !error.isEmpty())
            params.put("error_message_login", error);

        if (!StringsUtils.isNullOrEmpty(transactionId))
            params.put("transaction-id", transactionId);

        logEventWithParams(context, "login_error", params);
    }

    public static void loginError(Context context, int errorCode, String error) {
        // Short form for callers without a registration type or transaction id; it passes -1 and
        // null.
        loginError(context, errorCode, error, -1, null);
    }

    public static void registerError(Context context, int errorCode, String error) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("error_code_register", errorCode);
        if (error != null && !error.isEmpty())
            params.put("error_message_register", error);
        logEventWithParams(context, "register_error", params);
    }

    public static void loginRevealed(Context context, String loginContext, String screenType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("screen_type", screenType);
        logEventWithParams(context, "login_revealed", params);
    }

    public static void onboardingStarted(Context context){
        logEventWithParams(context, "onboarding_started", null);
    }

    public static void onboardingUserAction(Context context, String userAction) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_action", userAction);
        logEventWithParams(context, "onboarding_user_action", params);
    }

    /**
     * dial sends each constant lowercased, so T9_RESULTS becomes "t9_results".
     */
    public enum AnalyticsDialType {DIALPAD_DIGITS, T9_RESULTS, CONTACT_DETAILS}

    public static void dial(AnalyticsDialType dialType) {
        HashMap<String, Object> params = new HashMap<>();
        // dialType must not be null, because toString() is called on it.
        params.put("dial_type", dialType.toString().toLowerCase());
        // Takes the context from SimplerApplication.getContext(), so callers need not pass one.
        logEventWithParams(SimplerApplication.getContext(), "dial", params);
    }

    public static void contactDetailsScreenFieldClick(String field) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("field", field);
        logEventWithParams(SimplerApplication.getContext(), "contact_details_field_click", params);
    }

    public static void googleAnalyticsEnterScreen(String screenName, Context context) {
        HashMap<String, Object> params = new HashMap<>();
        // Uses Firebase's predefined screen_view event and screen_name parameter constants rather
        // than custom names.
        params.put(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        logEventWithParams(context, FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * A setting's state: selectedIndex picks its value from valueNames, the other index the value
     * it no longer has. ("Show only contacts with phones", 0, 1, {"True", "False"}) sends True.
     */
    public static void stateAnalytics(String state, int selectedIndex, int otherIndex, String[] valueNames) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("state", state);
        // Both indices must be valid for valueNames, or an ArrayIndexOutOfBoundsException is
        // thrown before anything is logged.
        params.put("value", valueNames[selectedIndex]);
        params.put("previous_value", valueNames[otherIndex]);
        logEventWithParams(SimplerApplication.getContext(), "state_analytics", params);
    }

//    ================================================================
//
//    Caller ID - "Caller ID"
//
//    ================================================================

    public static void callerIdLoginToRevealNotifPosted(Context context){
        logEventWithParams(context, "caller_id_login_notification_posted", null);
    }

    public static void callerIdLoginToRevealNotifClicked(Context context){
        logEventWithParams(context, "caller_id_login_notification_click", null);
    }

    public static void callerIdSummaryClick(Context context, int type, String action){
        String eventName = null;
        // Type codes: 1 missed call, 0 call end, 2 copy number, 3 turn on. For example, type 2
        // with action "copy" logs caller_id_view_copy_number_action with user_action "copy".
        switch (type){
            case 1:
                eventName = "caller_id_view_missed_call_action";
                break;
            case 0:
                eventName = "caller_id_view_call_end_action";
                break;
            case 2:
                eventName = "caller_id_view_copy_number_action";
                break;
            case 3:
                eventName = "caller_id_view_turn_on_action";
                break;
        }

        // Any other type code logs nothing.
        if (eventName == null)
            return;

        HashMap<String, Object> params = new HashMap<>();
        params.put("user_action", action);
        logEventWithParams(context, eventName, params);
    }

    public static void callerIdShouldAppearIncomingCall(Context context, String shouldAppear){
        HashMap<String, Object> params = new HashMap<>();
        params.put("should_appear", shouldAppear);
        logEventWithParams(context, "caller_id_should_appear", params);
    }

    public static void callerIdAppeared(Context context){
        logEventWithParams(context, "caller_id_appeared", null);
    }

    public static void callerIdCallLogCardClicked(Context context){
        logEventWithParams(context, "caller_id_call_log_card_clicked", null);
    }

//    ================================================================
//
//    Caller ID - "MailBook"
//
//    ================================================================

    public static void mailbookPromoTryNowClicked(Context context){
        logEventWithParams(context, "mailbook_dialog_try_now_clicked", null);
    }

    public static void mailBookPromoNoThanksClicked(Context context){
        logEventWithParams(context, "mailbook_dialog_no_thanks_clicked", null);
    }

    public static void anonymousLoginFailed(Context context, int errorCode, String errorMessage){
        HashMap<String, Object> params = new HashMap<>();
        // errorCode is always sent, while a null errorMessage is dropped when the Bundle is built.
        params.put("errorCode", errorCode);
        params.put("errorMessage", errorMessage);
        logEventWithParams(context, "anonymous_login_failed", params);
    }

    public static void anonymousLoginStarted(Context context){
        logEventWithParams(context, "anonymous_login_started", null);
    }

    public static void anonymousLoginCompleted(Context context){
        logEventWithParams(context, "anonymous_login_completed", null);
    }

    public static void anonymousBackupStarted(Context context){
        logEventWithParams(context, "anonymous_backup_started", null);
    }

    public static void anonymousBackupCompleted(Context context){
        logEventWithParams(context, "anonymous_backup_completed", null);
    }

    public static void accountScreenRevealedWithOptIn(Context context){
        logEventWithParams(context, "account_screen_revealed_with_opt_in", null);
    }

    public static void accountScreenOptOutClick(Context context){
        logEventWithParams(context, "account_screen_opt_out_click", null);
    }

    public static void accountScreenOptOutCompleted(Context context){
        logEventWithParams(context, "account_screen_opt_out_completed", null);
    }

    public static void deviceWithoutAccounts(Context context) {
        logEventWithParams(context, "device_without_accounts", null);
    }

    public static void deviceIsRooted(Context context) {
        logEventWithParams(context, "device_is_rooted", null);
    }

    public static void deviceIsEmulator(Context context) {
        logEventWithParams(context, "device_is_emulator", null);
    }

    public static void backupSummaryUserAction(Context context, String stringFromResource) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", stringFromResource);
        logEventWithParams(context, "backup_summary_action", params);
    }

    // Only String and Integer values are forwarded to the event bundle
    private static void logEventWithParams(Context context, String eventName, HashMap<String, Object> eventParams) {
        // A null or empty map logs the event with no bundle at all.
        if (eventParams == null || eventParams.isEmpty()) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
            return;
        }

        // Each entry is copied by its runtime type. Boolean, Long, null and other values are
        // skipped without error, so a map whose values are all skipped still logs the event, with
        // an empty bundle.
        Bundle bundle = new Bundle();
        Map<String, String> map = new HashMap<>();
        Iterator<Map.Entry<String, Object>> iterator = eventParams.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> param = iterator.next();
            String key = param.getKey();

            if (param.getValue() instanceof String) {
                String value = (String) param.getValue();
                bundle.putString(key, value);
                map.put(key, value);
            } else if (param.getValue() instanceof Integer) {
                Integer value = (Integer) param.getValue();
                bundle.putInt(key, value);
                map.put(key, String.valueOf(value));

            }

        }

        // The FirebaseAnalytics instance is fetched on each call rather than held in a field.
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);

    }
}
