package com.milavio.logic;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.utils.FilesUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the remote config features.
 *
 * Values are read from Firebase Remote Config, with defaults taken from
 * the remote_config_defaults xml file.
 */

public class RemoteConfigLogic {

    private FirebaseRemoteConfig remoteConfig;
    private static final RemoteConfigLogic instance = new RemoteConfigLogic();

    private RemoteConfigLogic() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Whether caller id is enabled for anonymous users.
     */
    public boolean anonymousUserCallerIdEnable() {
        return remoteConfig.getBoolean("anonymous_user_caller_id_enable");
    }


    /**
     * This will fetch the remote config data from the server and activate the features.
     */
    public void fetchRemoteConfig() {
        long cacheExpiration = TimeUnit.HOURS.toSeconds(12);

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();

        remoteConfig.setConfigSettingsAsync(settings);

        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(executor, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            Logger.d("remote config activated");
                            checkRateDialogVersion();
                        }
                    }
                });
    }

    /**
     * This will force the log in for the auto merge feature
     */
    public boolean forceLoginForAutoMerge() {
        return remoteConfig.getBoolean("force_login_for_auto_merge");
    }

    /**
     * This will force the log in for changing the theme
     */
    public boolean forceLoginForChangeTheme() {
        return remoteConfig.getBoolean("force_login_for_change_theme");
    }

    /**
     * This will force the log in for email backup.
     */
    public boolean forceLoginForEmailBackup() {
        return remoteConfig.getBoolean("force_login_for_email_backup");
    }

    /**
     * This will force the log in for exported contacts
     */
    public boolean forceLoginForExportBackup() {
        return remoteConfig.getBoolean("force_login_for_export_backup");
    }

    /**
     * This will force the log in for manual merging
     */
    public boolean forceLoginForManualMerge() {
        return remoteConfig.getBoolean("force_login_for_manual_merge");
    }

    /**
     * Get the caller ID cache lifetime
     */
    public double getCallerIdCacheLifetime() {
        return remoteConfig.getDouble("caller_id_cache_lifetime");
    }

    /**
     * Get the caller ID card text type
     */
    public String getCallerIdCardTextType() {
        return remoteConfig.getString("caller_id_card_text");
    }

    /**
     * Number of days back the call log statistics cover on the first run.
     */

    public long getCallerLogFirstRunDays() {
        return remoteConfig.getLong("Call_Logs_FirstRun");
    }

    /**
     * How frequently will we re-calculate the user call log data
     */

    public long getCallerLogPeriodicRunHours() {
        return remoteConfig.getLong("Call_Logs_Interval");
    }

    public long getCallerLogSpamDuration() {
        return remoteConfig.getLong("Call_Logs_Duration");
    }

    /**
     * Maximum number of times the love dialog is shown.
     */

    public double getLoveDialogShowLimit() {
        return remoteConfig.getDouble("love_dialog_show_limit");
    }

    public double getMailbookPromoMinimumPercentage() {
        return remoteConfig.getDouble("mailbook_promo_minimum_percentage");
    }

    public String getMailbookPromoTitle() {
        return remoteConfig.getString("mailbook_promo_message");
    }

    public double getMinimumContactsMergeForLoveDialog() {
        return remoteConfig.getDouble("minimum_contacts_merge_for_love_dialog");
    }

    public String getPlayStoreVersion() {
        return remoteConfig.getString("play_store_version");
    }

    public double getRateDialogResetVersion() {
        return remoteConfig.getDouble("rate_dialog_reset_version");
    }

    /**
     * Number of user actions after which the rate dialog is shown.
     */

    public double getRateDialogUserActionsTrigger() {
        return remoteConfig.getDouble("rate_dialog_user_actions_trigger");
    }

    public String getShareAppUrl() {
        return remoteConfig.getString("share_app_url");
    }

    public double getSilentBackupDaysInterval() {
        return remoteConfig.getDouble("silent_backup_days_interval");
    }

    public double getSilentBackupVersion() {
        return remoteConfig.getDouble("silent_backup_version");
    }

    public boolean isCallerLogEnabled() {
        return remoteConfig.getBoolean("Call_Logs_Enabled");
    }

    /**
     * check if contacts enrichment is enabled.
     */

    public boolean isEnrichEnabled() {
        return remoteConfig.getBoolean("Enrich_Contacts_Enabled");
    }

    private void checkRateDialogVersion() {
        int rateDialogVersion = (int) getRateDialogResetVersion();
        int currentVersion = FilesUtils.getIntFromPreferences("rate_dialog_version", 1);

        if (rateDialogVersion > currentVersion) {
            RateLogic.getInstance().resetUserActionCount();
            FilesUtils.saveToPreferences("rate_dialog_version", rateDialogVersion);
        }
    }

    public boolean showGdprPopupForEuropeUsers() {
        return remoteConfig.getBoolean("show_gdpr_popup_for_europe_users");
    }

    /**
     * This will show the login on the welcome screen
     */
    public boolean showLoginOnWelcome() {
        return remoteConfig.getBoolean("show_login_on_welcome");
    }

    public boolean showSkipLoginButton() {
        return remoteConfig.getBoolean("login_show_skip_button");
    }

    public boolean showLoginOptInCheckbox() {
        return remoteConfig.getBoolean("login_show_opt_in_checkbox");
    }

    /**
     * @return the singleton instance
     */
    public static RemoteConfigLogic getInstance() {
        return instance;
    }

    public boolean useAnonLogin() {
        return remoteConfig.getBoolean("use_anon_login");
    }

    public boolean useGdprPrivacyText() {
        return remoteConfig.getBoolean("use_gdpr_privacy_text");
    }
}
