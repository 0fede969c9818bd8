package com.milavio.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;


import com.milavio.logic.BlockLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.TestServer;
import com.milavio.logic.LoginLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogReceiverTest {
    @org.junit.After public void stopKoin() { org.koin.core.context.GlobalContext.INSTANCE.stopKoin(); }

    private final Application app = RuntimeEnvironment.getApplication();

    private void phoneState(String state, String number) {
        new CallLogReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void knownIncomingNumberShowsTheCallerPopupAndIsCached() throws Exception {
        CallerIdLogic.getInstance().killLogic(); // singletons outlive a test; take this device's settings
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.call("PUT", "/user/register", "{\"username\":\"dana@mail.test\",\"password\":\"p1\",\"registration_type\":0,"
                + "\"phone_number\":\"+972541112233\",\"full_name\":\"Dana Levi\"}");
        assertNull(LoginLogic.getInstance().signInUser(app, 0, "dana@mail.test", "p1", null));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+972541112233");
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (View v : wm.getViews()) texts(v, shown);
        }
        assertTrue(shown.toString(), shown.contains("Dana Levi"));
        assertEquals("Dana Levi", CallerIdLogic.getInstance().getCallerNameFromCache("+972541112233"));
    }

    @Test
    public void blockedNumberIsSilencedWithoutThePopupAndTheRingerComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS);
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        BlockLogic.getInstance().blockNumber("+15550002222");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }

    // The observers that this receiver and the main screen register, after the logic was let go and started again
    @Test
    public void observersAreRegisteredOnceWhenTheLogicStartsAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        com.milavio.logic.ObserversLogic.getInstance().init(app);
        com.milavio.logic.ObserversLogic.getInstance().killLogic();
        com.milavio.logic.ObserversLogic.getInstance().init(app);
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(android.provider.ContactsContract.Contacts.CONTENT_URI).size());
        com.milavio.logic.ObserversLogic.getInstance().killLogic();
    }
}
