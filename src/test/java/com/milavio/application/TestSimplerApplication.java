package com.milavio.application;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.sessions.SessionLifecycleService;
import com.milavio.TestGoogleAccount;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts this in place of SimplerApplication (its "Test" + name rule), in the tests and
 * in the start: where the JVM host answers otherwise than a device, it answers as the device does,
 * then the app starts as usual.
 */
public class TestSimplerApplication extends SimplerApplication {
    @Override
    public void onCreate() {
        // Retrofit hands its answers to the main thread only where java.vm.name is Dalvik (read once)
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // Robolectric binds services with no binder; Firebase sessions talks to its own service
        Intent intent = new Intent(this, SessionLifecycleService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(SessionLifecycleService.class, intent).create().get().onBind(intent));
        // the device's Google account answers Credential Manager in place of Play services; the
        // framework's credential service, which would route to Play services, is left out
        ShadowServiceManager.setServiceAvailability(CREDENTIAL_SERVICE, false);
        ServiceInfo account = new ServiceInfo();
        account.packageName = getPackageName();
        account.name = TestGoogleAccount.class.getName();
        account.applicationInfo = getApplicationInfo();
        account.metaData = new Bundle();
        account.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", TestGoogleAccount.class.getName());
        Shadows.shadowOf(getPackageManager()).addOrUpdateService(account);
        // a new process holds none of the singletons that the app of the test before made
        for (String logic : ("OptOut Server Tasks Contacts Rate Filters Settings Backup Configuration Index Query BackThread Merge Block"
                + " CallLog Login Notifications Download CallerId Package Accounts Favorites Observers").split(" ")) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.milavio.logic." + logic + "Logic"), "instance", null);
        }
        ReflectionHelpers.setStaticField(com.milavio.logic.LogicManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.milavio.model.helpers.fts.DBHelper.class, "instance", null);
        // Facebook's init provider does not start it under Robolectric; it starts as the provider would
        com.facebook.FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }

    /**
     * Robolectric ends each test's app here and then drops what waits on the main looper. A server
     * call still under way would hand its answer to the main looper later, where the next test's
     * app would run it: the app ends once none is under way (OkHttp names a call's thread after its
     * URL while the call runs, and its answer is handed on before the name goes back).
     */
    @Override
    public void onTerminate() {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            boolean running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                running |= thread.getName().startsWith("OkHttp http");
            }
            quiet = running ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        super.onTerminate();
    }
}
