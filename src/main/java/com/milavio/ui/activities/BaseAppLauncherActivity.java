package com.milavio.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.TermsLogic;
import com.milavio.services.RegisterAnonymousLoginService;
import com.milavio.ui.views.NewTermsView;
import com.milavio.utils.AnalyticsUtils;

import com.milavio.utils.Consts;
import com.milavio.utils.DebugDrawerManager;
import com.milavio.utils.FilesUtils;

import org.koin.java.KoinJavaComponent;

import java.util.Random;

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
     * Sends a new user through onboarding, which ends on the main screen, and registers the device
     * anonymously with its FCM token when remote config uses anonymous login. The merge app first
     * thanks the user and offers the contacts app.
     */
    protected void startBoardingFlow() {
        startActivity(new Intent(this, OnBoardingActivity.class));
        if (PackageLogic.getInstance().isMergeApp()) {
            startActivity(new Intent(this, DownloadSimplerContactsActivity.class));
        }
        if (RemoteConfigLogic.getInstance().useAnonLogin()) {
            // The caller finishes this activity, so the service starts from the application context.
            Context appContext = getApplicationContext();
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fcmToken -> {
                AnalyticsUtils.anonymousLoginStarted(appContext);
                ContextCompat.startForegroundService(appContext, new Intent(appContext, RegisterAnonymousLoginService.class).putExtra("fcmToken", fcmToken));
            });
        }
    }

    /**
     * Offers the caller-ID app once, to the share of installs that remote config sets, while the
     * promo has a message and that app is not installed.
     */
    protected void checkAndShowMailBookPromo() {
        RemoteConfigLogic remoteConfig = RemoteConfigLogic.getInstance();
        String message = remoteConfig.getMailbookPromoTitle();
        if (message == null || message.isEmpty() || FilesUtils.getBooleanFromPreferences("mailbook_promo_shown", false)
                || getPackageManager().getLaunchIntentForPackage(Consts.B2B.MAILBOOK_PACKAGE_NAME) != null) {
            return;
        }
        int bucket = FilesUtils.getIntFromPreferences("mailbook_promo_bucket", -1);
        if (bucket < 0) {
            bucket = new Random().nextInt(100);
            FilesUtils.saveToPreferences("mailbook_promo_bucket", bucket);
        }
        if (bucket >= remoteConfig.getMailbookPromoMinimumPercentage()) {
            return;
        }
        FilesUtils.saveToPreferences("mailbook_promo_shown", true);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.Try_now, (dialog, which) -> {
                    AnalyticsUtils.mailbookPromoTryNowClicked(this);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Consts.B2B.MAILBOOK_PACKAGE_NAME)));
                })
                .setNegativeButton(R.string.No_thanks, (dialog, which) -> AnalyticsUtils.mailBookPromoNoThanksClicked(this))
                .show();
    }

    /**
     * Installs from before the terms changed get the new terms to accept once.
     */
    protected void checkTerms() {
        if (!TermsLogic.INSTANCE.isNeedNewTermsPopup(this)) {
            return;
        }
        NewTermsView termsView = new NewTermsView(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(termsView).setCancelable(false).create();
        termsView.setOnAcceptListener(new NewTermsView.OnAcceptListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
