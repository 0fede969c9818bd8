package com.milavio.services;

import static org.junit.Assert.*;
import static com.milavio.ui.MergeScreenTest.until;

import android.app.Application;
import android.content.Intent;

import com.milavio.TestPlayServices;
import com.milavio.TestServer;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.utils.Consts;
import com.milavio.utils.FilesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegisterAnonymousLoginServiceTest {
    @org.junit.After public void stopKoin() { org.koin.core.context.GlobalContext.INSTANCE.stopKoin(); }

    @Test
    public void firstRunRegistersAnonymouslyWithThePushTokenThatLaterCallsSend() throws Exception {
        // remote config's defaults (anonymous login on), applied in the background, are in place
        // before the first screen and the caller-ID logic read them (a cache lifetime of 0 caches nothing)
        until(() -> RemoteConfigLogic.getInstance().getCallerIdCacheLifetime() > 0);
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestPlayServices.install(app);
        Robolectric.buildActivity(ContactsAppActivity.class).setup(); // a new user's first start
        Intent[] registration = {null};
        until(() -> {
            for (Intent started; registration[0] == null && (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(RegisterAnonymousLoginService.class.getName())) {
                    registration[0] = started;
                }
            }
            return registration[0] != null;
        });
        String fcmToken = registration[0].getStringExtra("fcmToken");
        assertNotNull(fcmToken);
        RegisterAnonymousLoginService service = Robolectric.buildService(RegisterAnonymousLoginService.class, registration[0]).create().get();
        service.onHandleIntent(registration[0]);
        until(() -> FilesUtils.getIntFromPreferences("terms_version", 0) == 1);

        assertTrue(UserManager.Companion.getInstance().hasToken());
        assertEquals(fcmToken, FilesUtils.getStringFromPreferences(Consts.FCM.TOKEN, null));
        // The caller-ID lookup sends the stored token; the stand-in answers only a valid one, and
        // only an answer is cached (as a caller with no name).
        boolean[] completed = {false};
        CallerIdLogic.getInstance().runCallerIdOnNumbers(service, new ArrayList<>(Collections.singletonList("+15550001111")), 0, () -> completed[0] = true);
        until(() -> completed[0]);
        assertNotNull(CallerIdLogic.getInstance().getCallerFromCache("+15550001111", System.currentTimeMillis()));
    }
}
