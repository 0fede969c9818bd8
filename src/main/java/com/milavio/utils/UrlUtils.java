package com.milavio.utils;

import android.net.Uri;

import com.milavio.features.environment_selector.Environment;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;

/**
 * Addresses of the app's server. The base URL comes from the system property milavio.server.url
 * when it is set (a run pointed at a local server), else from the environment picked in the
 * selector, else from the "use production server" switch. Paths are relative to the base URL;
 * the Retrofit interfaces use the same constants.
 */
public class UrlUtils {

    public static final String SERVER_URL_PROPERTY = "milavio.server.url";

    private static final String PRODUCTION_URL = "https://api.app-site.example";
    private static final String STAGE_URL = "https://stage-api.app-site.example";
    private static final String LUSHA_URL = "https://lusha-api.app-site.example";

    public static final String SIGN_IN = "user/signin";
    public static final String REGISTRATION = "user/register";
    public static final String LOGIN = "user/login";
    public static final String CONVERT_AUTHENTICATION = "user/convert";
    public static final String ANONYMOUS_REGISTRATION = "user/anonymous";
    public static final String FORGOT_PASSWORD = "user/forgot_password";
    public static final String UPDATE_USER_DATA = "user/data";
    public static final String UPDATE_USER_INFO = "user/authenticated/info";
    public static final String DELETE_USER = "user/authenticated";
    public static final String ACCEPT_TERMS = "user/authenticated/terms";
    public static final String INCREASE_SCORE = "user/authenticated/score";
    public static final String PREFERENCES = "user/authenticated/preferences";
    public static final String OPT_IN = "user/authenticated/opt_in";
    public static final String OPT_OUT = "user/authenticated/opt_out";
    public static final String CALLER_ID = "caller_id";
    public static final String ENRICH = "enrich";
    public static final String USER_BACKUPS = "backups";
    public static final String UPLOAD_BACKUPS = "backups/upload";
    public static final String DELETE_BACKUPS = "backups/delete";
    public static final String GROUPS_VERSIONS = "groups/versions";
    public static final String GROUPS_METADATA = "groups/metadata";
    public static final String GROUPS_PARTIAL_DATA = "groups/partial";
    public static final String UPDATE_GROUP = "groups/update";
    public static final String UPDATE_GROUP_STATUS = "groups/%s/status";
    public static final String DELETE_GROUP = "groups/delete";
    public static final String UNFOLLOW_GROUP = "groups/unfollow";

    /**
     * No trailing slash.
     */
    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            Environment environment = PackageLogic.getInstance().getEnvironment();
            if (environment == null) {
                environment = SettingsLogic.getInstance().getUseProductionServerPref() ? Environment.PRODUCTION : Environment.STAGE;
            }
            switch (environment) {
                case STAGE: url = STAGE_URL; break;
                case LUSHA: url = LUSHA_URL; break;
                default: url = PRODUCTION_URL;
            }
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String url(String path) {
        return getBaseUrl() + "/" + path;
    }

    public static String getSignInUrl() { return url(SIGN_IN); }

    public static String getRegistrationUrl() { return url(REGISTRATION); }

    public static String getForgotPasswordUrl(String email) { return url(FORGOT_PASSWORD) + "?email=" + Uri.encode(email); }

    public static String getUpdateUserDataUrl() { return url(UPDATE_USER_DATA); }

    public static String getUpdateUserInfoUrl() { return url(UPDATE_USER_INFO); }

    public static String getOptInUrl() { return url(OPT_IN); }

    public static String getOptOutUrl() { return url(OPT_OUT); }

    public static String getCallerIdUrl() { return url(CALLER_ID); }

    public static String getUserBackupsUrl() { return url(USER_BACKUPS); }

    public static String getUploadBackupsUrl() { return url(UPLOAD_BACKUPS); }

    public static String getDeleteBackupsUrl() { return url(DELETE_BACKUPS); }

    public static String getGroupsVersionsUrl() { return url(GROUPS_VERSIONS); }

    public static String getGroupsMetaDataUrl() { return url(GROUPS_METADATA); }

    public static String getGroupsPartialDataUrl() { return url(GROUPS_PARTIAL_DATA); }

    public static String getUpdateGroupUrl() { return url(UPDATE_GROUP); }

    public static String getUpdateGroupStatusUrl(String groupId) { return url(String.format(UPDATE_GROUP_STATUS, Uri.encode(groupId))); }

    public static String getDeleteGroupUrl() { return url(DELETE_GROUP); }

    public static String getUnFollowGroupUrl() { return url(UNFOLLOW_GROUP); }
}
