package com.milavio.ui;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.logic.PackageLogic;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.EnrichOnboardingActivity;
import com.milavio.ui.activities.OnBoardingActivity;
import com.milavio.ui.activities.OnBoardingPermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** A new user's way from the launcher through onboarding and permissions to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ANSWER_PHONE_CALLS};

    /** The screen that the launcher's main screen sends the user to. */
    private Intent launch() {
        ContactsAppActivity main = Robolectric.buildActivity(ContactsAppActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /** Answers the screen's last permission request, granting or refusing all it asked. */
    private static void answer(androidx.fragment.app.FragmentActivity a, boolean grant) {
        ShadowActivity.PermissionsRequest r = Shadows.shadowOf(a).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void onboardingLeadsToTheMainScreenOnceAndNotAgain() {
        TestContacts.install();
        Shadows.shadowOf(app).denyPermissions(CONTACTS);
        Shadows.shadowOf(app).grantPermissions(PHONE);
        Intent next = launch();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<OnBoardingActivity> screen = Robolectric.buildActivity(OnBoardingActivity.class, next).setup();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // the intro fades in, then get started takes clicks
        screen.get().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        OnBoardingActivity onboarding = screen.recreate().get(); // the device turns: no empty explanation stays behind
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        onboarding.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        SettingsTest.click(onboarding, "Accept"); // the explanation of the permissions
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        answer(onboarding, true);

        // remote config's default turns enrichment on: its consent screen comes before the main screen
        assertTrue(onboarding.isFinishing());
        EnrichOnboardingActivity enrich = Robolectric.buildActivity(EnrichOnboardingActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        SettingsTest.click(enrich, "Decline");
        assertTrue(enrich.isFinishing());
        assertEquals(ContactsAppActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PackageLogic.getInstance().isFirstRun());
        // the next start opens the main screen itself
        assertFalse(Robolectric.buildActivity(ContactsAppActivity.class).setup().get().isFinishing());
    }

    @Test
    public void deniedPermissionKeepsTheAppOnThePermissionsStep() {
        TestContacts.install();
        Shadows.shadowOf(app).denyPermissions(CONTACTS);
        PackageLogic.getInstance().setFirstRun(false);
        Intent next = launch();
        assertEquals(OnBoardingPermissionsActivity.class.getName(), next.getComponent().getClassName());

        OnBoardingPermissionsActivity permissions = Robolectric.buildActivity(OnBoardingPermissionsActivity.class, next).setup().get();
        TextView title = permissions.findViewById(R.id.title);
        assertEquals("Contacts Permission", title.getText().toString());
        permissions.findViewById(R.id.continueButton).performClick();
        answer(permissions, false);
        assertFalse(permissions.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // offers the app's system settings
        assertEquals("Contacts Permission", title.getText().toString());

        permissions.findViewById(R.id.continueButton).performClick();
        answer(permissions, true);
        assertEquals("Phone Calls Permission", title.getText().toString());
        permissions.findViewById(R.id.continueButton).performClick();
        answer(permissions, true);
        assertTrue(permissions.isFinishing());
        assertEquals(EnrichOnboardingActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
