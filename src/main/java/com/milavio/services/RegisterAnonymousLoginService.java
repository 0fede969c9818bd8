/*
 * Registers the device anonymously with the backend when started with an intent that carries an
 * FCM token. On Android O and later, it first promotes itself to a foreground service with a
 * silent notification. It then collects device details and SHA-256 hashes of the device's account
 * names and, if the token is not blank, sends them in one asynchronous request. A zero result code
 * logs the user in with the returned JWT, stores the token, schedules the first app-log worker,
 * then accepts terms version 1 with the new bearer token; every other outcome is reported to
 * analytics.
 */
package com.milavio.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.milavio.R;
import com.milavio.domain.features.caller_log.CallerLogInteractor;
import com.milavio.domain.features.user.UserInteractor;
import com.milavio.domain.features.user.models.RegistrationType;
import com.milavio.domain.features.user.models.User;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.common.DeviceModel;
import com.milavio.model.remote.ApiController;
import com.milavio.model.remote.RemoteUserApi;
import com.milavio.model.requests.AcceptTermsRequest;
import com.milavio.model.requests.SendFcmTokenRequest;
import com.milavio.model.responds.FccRespond;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.utils.AccountUtils;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AppUtils;
import com.milavio.utils.DeviceUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.RetrofitUtils;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterAnonymousLoginService extends IntentService {

    /**
     * Resolved from Koin on the first getValue(), inside the success callback.
     */
    private final Lazy<CallerLogInteractor> callerLogInteractorLazy = KoinJavaComponent.inject(CallerLogInteractor.class);

    private Lazy<UserInteractor> userInteractorLazy = KoinJavaComponent.inject(UserInteractor.class);
    /**
     * Captured at construction for use inside the Retrofit callbacks, where this refers to the
     * anonymous Callback.
     */
    private Context serviceContext = this;

    public RegisterAnonymousLoginService() {
        // The string passed to super names the IntentService worker thread.
        super("RegisterNoLoginService");
    }

    /**
     * IMPORTANCE_NONE keeps the channel silent; creating a channel again with the same id does not
     * add a duplicate, so this runs on every intent.
     */
    private String createForegroundChannel(String channelId) {
        final String channelName = "My Background Service";

        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.createNotificationChannel(chan);
        }

        return channelId;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // A null intent does nothing, not even the foreground start.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String channelId = createForegroundChannel(getPackageName() + ".RegisterAnonymousLoginService");
                Intent notificationIntent = new Intent(this, BaseAppLauncherActivity.class);
                // Android 12 and later require an explicit mutability flag on a PendingIntent, so
                // FLAG_IMMUTABLE is added there.
                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getText(R.string.app_name))
                        .setSmallIcon(R.drawable.ic_launcher_merge)
                        .setContentIntent(pendingIntent)
                        .build();

                // From API 34, startForeground takes a service type; the short-service type limits
                // how long the service may run, after which onTimeout is called.
                int serviceType = Build.VERSION.SDK_INT >= 34 ?
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : 0;

                if (Build.VERSION.SDK_INT < 34) {
                    // The notification id passed to startForeground must be non-zero.
                    startForeground(1, notification);
                } else {
                    startForeground(1, notification, serviceType);
                }
            }


            final String fcmToken = intent.getStringExtra("fcmToken");

            String uniqueID = DeviceUtils.getDeviceUniqueID(this);
            String deviceManufacturer = DeviceUtils.getDeviceManufacturer();
            String deviceModel = DeviceUtils.getDeviceModel();
            final String osVersion = DeviceUtils.getOsVersion();

            String versionCode = AppUtils.Companion.getVersionName(this);

            ArrayList<String> accounts = AccountUtils.getAccounts(this);
            // An empty account list is only reported; registration continues with an empty hash
            // list.
            if (accounts.isEmpty()) {
                AnalyticsUtils.deviceWithoutAccounts(this);
            }

            ArrayList<String> accountsHashCodeList = new ArrayList<>(accounts.size());
            for (String account : accounts) {
                // Only the SHA-256 of each account name is sent, keeping the list the same size
                // and order as accounts.
                account = StringsUtils.toSha256(account);
                accountsHashCodeList.add(account);
            }

            String country = DeviceUtils.getCountryCode(this);
            String language = Locale.getDefault().getLanguage();

            final int applicationID = PackageLogic.getApplicationId();


            final DeviceModel device = new DeviceModel("Android", uniqueID, deviceManufacturer, deviceModel);

            // With a null or blank token, nothing is sent and the method ends after the foreground
            // start.
            if (fcmToken != null && !fcmToken.trim().isEmpty()) {
                RemoteUserApi service = ApiController.createService(RemoteUserApi.class);
                final SendFcmTokenRequest request = new SendFcmTokenRequest(versionCode, osVersion, fcmToken, applicationID, accountsHashCodeList, country, language, device);

                // enqueue returns at once and the callbacks run later on the main thread, so
                // onHandleIntent finishes before the response arrives.
                service.sendFcmToken(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d("RegisterNoLoginService", "onResponse");

                        if (response.isSuccessful()) {

                            // Only result code 0 with a body counts as success; e.g. a body with
                            // code 3 is reported as a failure with code 3, and a null body as code
                            // -1.
                            if (response.body() != null && ((FccRespond) response.body()).getResultCode() == 0) {
                                try {
                                    User user = new User(2, RegistrationType.ANONYMOUS, ((FccRespond) response.body()).getJwt(), null, null, null, null, null, null);
                                    // Login must complete before the terms call below, because
                                    // that call reads its bearer token from UserManager.
                                    UserManager.Companion.getInstance().onLoginCompleted(user, ((FccRespond) response.body()).getJwt(), false, serviceContext);
                                    AnalyticsUtils.anonymousLoginCompleted(RegisterAnonymousLoginService.this);

                                    BaseAppLauncherActivity.storeAndUpdateToken(fcmToken);
                                    // An exception anywhere in this block is reported with the
                                    // body's result code, which is 0 on this path, and the terms
                                    // call may not be sent.
                                    callerLogInteractorLazy.getValue().schedulerFirstAppLogWorker();

                                    final RemoteUserApi service = ApiController.createService(RemoteUserApi.class);

                                    String token = "bearer " + UserManager.Companion.getInstance().getToken();
                                    AcceptTermsRequest body = new AcceptTermsRequest(1);

                                    // onResponse stores terms version 1 for any HTTP response,
                                    // whatever its status; only transport failures reach
                                    // onFailure, which shows a toast.
                                    service.acceptTerms(token, body).enqueue(new Callback() {
                                        @Override
                                        public void onResponse(Call call, Response response) {
                                            FilesUtils.saveToPreferences("terms_version", 1);
                                        }

                                        @Override
                                        public void onFailure(Call call, Throwable t) {
                                            Toast.makeText(RegisterAnonymousLoginService.this, "Api error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("RegisterNoLoginService", "onResponse", e);
                                    AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this, ((FccRespond) response.body()).getResultCode(), "General Error: " + e.getMessage());
                                }

                            }
                            else {
                                int resultCode = -1;

                                if (response.body() != null) {
                                    resultCode = ((FccRespond) response.body()).getResultCode();
                                }

                                AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this, resultCode, "General Error");
                            }
                        }
                        else {
                            // HTTP error statuses are reported with code -1 and the message
                            // extracted by RetrofitUtils.
                            final String message = RetrofitUtils.handleErrorResponse(response);
                            Exception e = new Exception(message);

                            Log.e("RegisterNoLoginService", "onResponse", e);
                            AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this, -1, message);
                        }

                        // Reached after every response path but not after onFailure; on API 34 and
                        // later the service stops once a response arrives.
                        if (Build.VERSION.SDK_INT >= 34) {
                            stopSelf();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.e("RegisterNoLoginService", "onFailure ", t);
                        // -10 marks a transport failure, apart from the -1 used for HTTP errors
                        // and missing bodies.
                        AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this, -10, t.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Called by the system when the short foreground service's time limit runs out; stops the
     * service.
     */
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        stopSelf();
    }
}
