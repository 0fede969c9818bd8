package com.milavio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device's Google Play services (a host part, not rebuilt; Robolectric has none),
 * for the one request of the app's that reaches it: the push token that FirebaseMessaging.getToken()
 * asks for. Play services from version 12 take that request as a message to the service bound with
 * the c2dm REGISTER action, and answer it with the token of the app's Firebase installation ("appid")
 * for its sender, the same token each time it is asked again. Other requests are answered as
 * unsupported. The start's device has it, and so has the test of a first run's registration.
 */
public final class TestPlayServices extends Handler {
    private static final String PACKAGE = "com.google.android.gms";
    private final Map<String, String> tokens = new HashMap<>();

    private TestPlayServices() {
        super(Looper.getMainLooper());
    }

    public static void install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.versionCode = 12000000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = PACKAGE;
        Shadows.shadowOf(app.getPackageManager()).installPackage(gms);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE),
                new ComponentName(PACKAGE, TestPlayServices.class.getName()), new Messenger(new TestPlayServices()).getBinder());
    }

    @Override
    public void handleMessage(Message request) {
        Bundle asked = request.getData().getBundle("data");
        Bundle answer = new Bundle();
        if (request.what == 1 && asked != null && asked.getString("appid") != null && asked.getString("delete") == null) {
            Bundle token = new Bundle();
            token.putString("registration_id", tokens.computeIfAbsent(asked.getString("appid") + "/" + asked.getString("sender"),
                    installation -> asked.getString("appid") + ":" + UUID.randomUUID()));
            answer.putBundle("data", token);
        } else {
            answer.putBoolean("unsupported", true);
        }
        Message reply = Message.obtain();
        reply.arg1 = request.arg1;
        reply.setData(answer);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
