package com.milavio.ui.activities;

import android.content.Intent;

import com.milavio.utils.Consts;
import com.milavio.utils.DebugDrawerManager;
import com.milavio.utils.FilesUtils;

import org.koin.java.KoinJavaComponent;

/**
 * Superclass of the apps' main screens: the first-run flow, the debug drawer, and the FCM token that
 * the anonymous registration stores. Also the target of the registration's notification.
 */
public class BaseAppLauncherActivity extends BaseActivity {

    /**
     * Keeps the FCM token that the server registered, with the time it was stored.
     */
    public static void storeAndUpdateToken(String fcmToken) {
        FilesUtils.saveToPreferences(Consts.FCM.TOKEN, fcmToken);
        FilesUtils.saveToPreferences(Consts.FCM.TIME, System.currentTimeMillis());
    }

    protected void initDebugDrawer() {
        DebugDrawerManager debugDrawerManager = KoinJavaComponent.get(DebugDrawerManager.class);
        debugDrawerManager.initDebugDrawer(this);
    }

    /**
     * Sends a new user through onboarding, which ends on the main screen.
     */
    protected void startBoardingFlow() {
        startActivity(new Intent(this, OnBoardingActivity.class));
    }

    protected void checkAndShowMailBookPromo() {
    }

    protected void checkTerms() {
    }
}
