package com.milavio.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.features.environment_selector.Environment;
import com.milavio.utils.Consts;
import com.milavio.utils.FilesUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which of the four apps this build is. The build writes the type (contacts, dialer, merge or
 * backup) into the manifest's com.milavio.APP_TYPE meta-data; anything else counts as contacts.
 */
public class PackageLogic {

    private static final String APP_TYPE_META_DATA = "com.milavio.APP_TYPE";
    // Placeholder like the other keys in Consts; the real OAuth server client id is set per release.
    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    // Store packages of the four apps, in ApplicationsId order
    private static final String[] APP_PACKAGES = {"com.milavio.contacts", "com.milavio.dialer", "com.milavio.merge", "com.milavio.backup"};

    private static PackageLogic instance;
    private final int appType;
    private Environment environment;

    private PackageLogic() {
        Context context = SimplerApplication.getContext();
        String type = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                type = metaData.getString(APP_TYPE_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if ("dialer".equals(type)) {
            appType = Consts.ApplicationsId.DIALER;
        } else if ("merge".equals(type)) {
            appType = Consts.ApplicationsId.MERGE;
        } else if ("backup".equals(type)) {
            appType = Consts.ApplicationsId.BACKUP;
        } else {
            appType = Consts.ApplicationsId.CONTACTS;
        }
    }

    public static PackageLogic getInstance() {
        if (instance == null) {
            instance = new PackageLogic();
        }
        return instance;
    }

    // The app's id for the server ("app_id"): its Consts.ApplicationsId value
    public static int getApplicationId() {
        return getInstance().getAppType();
    }

    public int getAppType() {
        return appType;
    }

    public boolean isContactsApp() {
        return appType == Consts.ApplicationsId.CONTACTS;
    }

    public boolean isDialerApp() {
        return appType == Consts.ApplicationsId.DIALER;
    }

    public boolean isMergeApp() {
        return appType == Consts.ApplicationsId.MERGE;
    }

    public boolean isBackupApp() {
        return appType == Consts.ApplicationsId.BACKUP;
    }

    public String getAppName(Context context) {
        switch (appType) {
            case Consts.ApplicationsId.DIALER:
                return context.getString(R.string.Simpler_dialer);
            case Consts.ApplicationsId.MERGE:
                return context.getString(R.string.Cleaner_app_name);
            case Consts.ApplicationsId.BACKUP:
                return context.getString(R.string.Easy_backup);
            default:
                return context.getString(R.string.Simpler);
        }
    }

    public String getGoogleClientId(Context context) {
        return GOOGLE_CLIENT_ID;
    }

    public int getAppAboutIconResId() {
        switch (appType) {
            case Consts.ApplicationsId.DIALER:
                return R.drawable.about_dialer;
            case Consts.ApplicationsId.MERGE:
                return R.drawable.about_logo_merge;
            case Consts.ApplicationsId.BACKUP:
                return R.drawable.ic_launcher_backup;
            default:
                return R.drawable.ic_launcher_contacts;
        }
    }

    // Launcher icon of one of the four apps by its store package; any other package gets this app's icon.
    public int getAppIconResId(String packageName) {
        int type = Arrays.asList(APP_PACKAGES).indexOf(packageName) + 1;
        switch (type > 0 ? type : appType) {
            case Consts.ApplicationsId.DIALER:
                return R.drawable.about_dialer;
            case Consts.ApplicationsId.MERGE:
                return R.drawable.ic_launcher_merge;
            case Consts.ApplicationsId.BACKUP:
                return R.drawable.ic_launcher_backup;
            default:
                return R.drawable.ic_launcher_contacts;
        }
    }

    // Store packages of the three other apps, at most three as AppsPromoView expects
    public ArrayList<String> getMoreAppsList() {
        ArrayList<String> apps = new ArrayList<>(Arrays.asList(APP_PACKAGES));
        apps.remove(appType - 1);
        return apps;
    }

    /**
     * The duplicates notification is shown by one app only: the merge app when it is installed,
     * otherwise this one.
     */
    public boolean shouldShowNotificationService(Context context) {
        if (isMergeApp()) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(APP_PACKAGES[Consts.ApplicationsId.MERGE - 1], 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    // Each app keeps its own first-run flag (Consts.General.IS_FIRST_RUN_*).
    private String getFirstRunKey() {
        switch (appType) {
            case Consts.ApplicationsId.DIALER:
                return Consts.General.IS_FIRST_RUN_DIALER;
            case Consts.ApplicationsId.MERGE:
                return Consts.General.IS_FIRST_RUN_MERGE;
            case Consts.ApplicationsId.BACKUP:
                return Consts.General.IS_FIRST_RUN_BACKUP;
            default:
                return Consts.General.IS_FIRST_RUN_CONTACTS;
        }
    }

    public boolean isFirstRun() {
        return FilesUtils.getBooleanFromPreferences(getFirstRunKey(), true);
    }

    public void setFirstRun(boolean firstRun) {
        FilesUtils.saveToPreferences(getFirstRunKey(), firstRun);
    }
}
