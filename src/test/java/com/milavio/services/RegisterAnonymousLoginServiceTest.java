package com.milavio.services;

import static org.junit.Assert.*;
import static com.milavio.ui.MergeScreenTest.until;

import android.content.Intent;

import com.milavio.TestServer;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.UserManager;
import com.milavio.utils.Consts;
import com.milavio.utils.FilesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegisterAnonymousLoginServiceTest {
    @org.junit.After public void stopKoin() { org.koin.core.context.GlobalContext.INSTANCE.stopKoin(); }

    @Test
    public void anonymousRegistrationStoresATokenThatLaterCallsSend() throws Exception {
        // as on any run after the first: remote config's defaults, applied in the background, are
        // in place before the caller-ID logic reads its cache lifetime (0 would cache nothing)
        until(() -> RemoteConfigLogic.getInstance().getCallerIdCacheLifetime() > 0);
        TestServer.start();
        RegisterAnonymousLoginService service = Robolectric.buildService(RegisterAnonymousLoginService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("fcmToken", "fcm-1"));
        until(() -> FilesUtils.getIntFromPreferences("terms_version", 0) == 1);

        assertTrue(UserManager.Companion.getInstance().hasToken());
        assertEquals("fcm-1", FilesUtils.getStringFromPreferences(Consts.FCM.TOKEN, null));
        // The caller-ID lookup sends the stored token; the stand-in answers only a valid one, and
        // only an answer is cached (as a caller with no name).
        boolean[] completed = {false};
        CallerIdLogic.getInstance().runCallerIdOnNumbers(service, new ArrayList<>(Collections.singletonList("+15550001111")), 0, () -> completed[0] = true);
        until(() -> completed[0]);
        assertNotNull(CallerIdLogic.getInstance().getCallerFromCache("+15550001111", System.currentTimeMillis()));
    }
}
