package com.milavio.calls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.TestCallLog;
import com.milavio.logic.PackageLogic;
import com.milavio.receivers.CallLogReceiver;
import com.milavio.receivers.MissedCallsNotificationClickReceiver;
import com.milavio.ui.activities.CallLogDetailsActivity;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.fragments.home.CallLogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Recents and their details, and the missed-call notification. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Before
    public void setUp() {
        TestCallLog.install();
    }

    @After
    public void tearDown() {
        GlobalContext.INSTANCE.stopKoin();
    }

    private static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void recentsGroupCallsByNumberAndDetailsListThem() throws Exception {
        long now = System.currentTimeMillis();
        TestCallLog.add("+15550001111", Calls.MISSED_TYPE, now - 1000, 0);
        TestCallLog.add("+15550001111", Calls.MISSED_TYPE, now - 2000, 0);
        TestCallLog.add("+15550002222", Calls.OUTGOING_TYPE, now - 3000, 60);
        TestCallLog.add("+15550001111", Calls.INCOMING_TYPE, now - 4000, 30);
        PackageLogic.getInstance().setFirstRun(false);

        ContactsAppActivity main = Robolectric.buildActivity(ContactsAppActivity.class).setup().get();
        settle(3000); // the recents load waits 2 s before it queries
        RecyclerView recents = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CallLogFragment) recents = f.requireView().findViewById(R.id.recyclerView);
        assertEquals(List.of("+15550001111", "+15550002222", "+15550001111"), texts(recents, android.R.id.text1));

        while (shadowOf(app).getNextStartedActivity() != null) ; // what the main screen opened on its own
        for (int i = 0; i < recents.getChildCount(); i++)
            if (recents.getChildAt(i).findViewById(android.R.id.text1) != null) { recents.getChildAt(i).performClick(); break; }
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(CallLogDetailsActivity.class.getName(), details.getComponent().getClassName());
        CallLogDetailsActivity screen = Robolectric.buildActivity(CallLogDetailsActivity.class, details).setup().get();
        settle(200);
        List<String> rows = texts(screen.findViewById(R.id.recyclerView), R.id.call_direction_text_view);
        assertEquals(List.of(app.getString(R.string.Missed_call), app.getString(R.string.Missed_call)), rows);
    }

    @Test
    public void missedCallPostsOneNotificationWhoseCallBackDials() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x");
        TestCallLog.add("+15550003333", Calls.MISSED_TYPE, System.currentTimeMillis(), 0);
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE})
            new CallLogReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550003333"));
        settle(1000);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification.Action callBack = posted.get(0).actions[0];
        Intent click = shadowOf(callBack.actionIntent).getSavedIntent();
        new MissedCallsNotificationClickReceiver().onReceive(app, click);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:%2B15550003333", dial.getDataString());
    }
}
