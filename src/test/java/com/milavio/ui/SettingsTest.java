package com.milavio.ui;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.TestServer;
import com.milavio.TestUser;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Settings screens as the main screen opens them (request 679), and what their changes do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TestContacts contacts;

    @Before
    public void returningUser() {
        RuntimeEnvironment.setQualifiers("h1200dp"); // every settings row on screen
        ReflectionHelpers.setStaticField(SettingsLogic.class, "instance", null);
        contacts = TestContacts.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ANSWER_PHONE_CALLS);
        PackageLogic.getInstance().setFirstRun(false);
    }

    @org.junit.After
    public void deviceLanguage() { // the chosen language is kept by the settings singleton and the JVM's locale
        ReflectionHelpers.setStaticField(SettingsLogic.class, "instance", null);
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    /** Texts of the visible views (dialogs first), in tree order. */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Clicks the view showing text (in the open dialog, else the screen) through its clickable parent or list. */
    static void click(Activity a, String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        if (compose(root, text)) { ShadowLooper.idleMainLooper(); return; }
        View v = find(root, text);
        assertNotNull(text + " in " + texts(root, new ArrayList<>()), v);
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                break;
            }
            if (v.isClickable()) { v.performClick(); break; }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the Compose node that shows text, if the view holds Compose content. */
    static boolean compose(View v, String text) {
        SemanticsNode n = v instanceof ViewRootForTest ? node(((ViewRootForTest) v).getSemanticsOwner().getRootSemanticsNode(), text) : null;
        if (n != null) ((kotlin.jvm.functions.Function0<?>) n.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
        if (n == null && v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (compose(((ViewGroup) v).getChildAt(i), text)) return true;
        return n != null;
    }

    static SemanticsNode node(SemanticsNode n, String text) {
        SemanticsConfiguration c = n.getConfig();
        if (c.contains(SemanticsActions.INSTANCE.getOnClick()) && c.contains(SemanticsProperties.INSTANCE.getText())
                && c.get(SemanticsProperties.INSTANCE.getText()).toString().equals("[" + text + "]")) return n;
        SemanticsNode f = null;
        for (SemanticsNode k : n.getChildren()) if (f == null) f = node(k, text);
        return f;
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The More tab's row, from the main screen; returns the controller of the activity it opens. */
    private static <T extends Activity> ActivityController<T> openFromMore(ContactsAppActivity main, String row, Class<T> type) {
        click(main, main.getString(R.string.More));
        click(main, row);
        return Robolectric.buildActivity(type, Shadows.shadowOf(main).peekNextStartedActivity()).setup();
    }

    /** Hands the settings screen's result to the main screen (request 679); returns the screen then shown. */
    private static ContactsAppActivity back(ActivityController<ContactsAppActivity> main, Activity settings) {
        Shadows.shadowOf(main.get()).receiveResult(Shadows.shadowOf(main.get()).getNextStartedActivityForResult().intent, Shadows.shadowOf(settings).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private static List<String> names(Activity a) {
        List<String> t = texts(a.getWindow().getDecorView(), new ArrayList<>());
        t.retainAll(java.util.Arrays.asList("Ann Zed", "Bob Young", "Zed, Ann", "Young, Bob"));
        return t;
    }

    @Test
    public void sortAndDisplayOrderChangeTheContactsList() {
        contacts.add("Ann Zed", "111", null);
        contacts.add("Bob Young", "222", null);
        ActivityController<ContactsAppActivity> main = Robolectric.buildActivity(ContactsAppActivity.class).setup();
        assertEquals(java.util.Arrays.asList("Ann Zed", "Bob Young"), names(main.get()));

        ContactsAppActivity first = main.get();
        SettingsActivity settings = openFromMore(first, "Settings", SettingsActivity.class).get();
        click(settings, settings.getString(R.string.Contact_List));
        click(settings, "Sort order");
        click(settings, "Last name");
        click(settings, "Display order");
        click(settings, "Last name first");
        ContactsAppActivity shown = back(main, settings);
        assertEquals(java.util.Arrays.asList("Young, Bob", "Zed, Ann"), names(shown));
    }

    @Test
    public void darkModeIsAppliedWhenTheMainScreenGetsResult680() {
        ActivityController<ContactsAppActivity> main = Robolectric.buildActivity(ContactsAppActivity.class).setup();
        ContactsAppActivity first = main.get();
        SettingsActivity settings = openFromMore(first, "Settings", SettingsActivity.class).get();
        click(settings, settings.getString(R.string.Style));
        click(settings, "Dark mode");
        click(settings, "Dark");
        assertTrue(settings.isFinishing());
        assertEquals(680, Shadows.shadowOf(settings).getResultCode());
        ContactsAppActivity shown = back(main, settings);
        assertEquals(R.style.AppDarkTheme, (int) ReflectionHelpers.callInstanceMethod(shown, "getThemeResId"));
    }

    @Test
    public void theMenusGeneralSettingsListOpensTheSettingsInTheSameScreen() {
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class,
                new android.content.Intent().putExtra("arg_show_general_settings", true)).setup().get();
        assertTrue(texts(general.getWindow().getDecorView(), new ArrayList<>()).containsAll(java.util.Arrays.asList("Support", "Share this app", "About")));
        android.widget.ListView rows = general.findViewById(R.id.list_view);
        rows.performItemClick(rows.getChildAt(0), 0, 0); // the Settings row (the title shows the same word)
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(general).peekNextStartedActivity());
        assertTrue(texts(general.getWindow().getDecorView(), new ArrayList<>()).contains("Display language"));
    }

    @Test
    public void chosenLanguageChangesTheStringsAndStaysAfterARestart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "Display language");
        click(settings, "Deutsch");
        assertEquals("Einstellungen", settings.getString(R.string.Settings));
        assertEquals(680, Shadows.shadowOf(settings).getResultCode());

        RuntimeEnvironment.setQualifiers("en"); // the device's language is unchanged
        ReflectionHelpers.setStaticField(SettingsLogic.class, "instance", null);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Einstellungen", settings.getSupportActionBar().getTitle());
    }

    @Test
    public void deleteMyDataDeletesTheUserAtTheServerAndSignsOut() throws Exception {
        TestServer.start();
        TestUser.login();
        String token = UserManager.Companion.getInstance().getToken();
        ContactsAppActivity main = Robolectric.buildActivity(ContactsAppActivity.class).setup().get();
        ActivityController<FragmentParamActivity> screen = openFromMore(main, "Account", FragmentParamActivity.class);
        click(screen.get(), "Delete my data");
        Activity account = screen.recreate().get(); // the device turns while the question shows
        ShadowLooper.idleMainLooper();
        click(account, "Delete");
        for (int i = 0; i < 400 && !account.isFinishing(); i++) { // the answer's last step closes the screens
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(UserManager.Companion.getInstance().hasToken());
        assertTrue(PackageLogic.getInstance().isFirstRun());
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("milavio.server.url") + "/user/authenticated").openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "bearer " + token);
        assertEquals(401, c.getResponseCode());
    }
}
