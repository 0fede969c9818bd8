package com.milavio.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.logic.LogicManager;
import com.milavio.logic.ObserversLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.ContactsAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The contacts app's main screen and contact screen, over contacts in the device's provider. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest {
    private TestContacts contacts;
    private ContactsAppActivity main;
    private org.robolectric.android.controller.ActivityController<ContactsAppActivity> screen;

    @Before
    public void openMainScreen() throws Exception {
        contacts = TestContacts.install();
        contacts.add("Zoe Young", "555-0101", "zoe@x.org");
        contacts.add("Adam Baker", "555-0202", "adam@x.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
        PackageLogic.getInstance().setFirstRun(false); // as onboarding leaves it
        main = (screen = Robolectric.buildActivity(ContactsAppActivity.class).setup()).get();
        idle();
    }

    @After
    public void reset() throws Exception {
        screen.pause().stop().destroy(); // its pages leave TasksLogic's listeners
        idle();
        LogicManager.getInstance().initLogics();
        LogicManager.getInstance().killLogicManager();
        ObserversLogic.getInstance().killLogic();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    // loaders and tasks run on background threads and deliver on the main looper
    private static void idle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    // the settings test's finger (dialogs first, lists, Compose), then the loaders' answers
    private static void click(Activity a, String text) throws Exception {
        SettingsTest.click(a, text);
        idle();
    }

    private static String texts(View v) {
        return String.join("|", SettingsTest.texts(v, new java.util.ArrayList<>()));
    }

    private View page(Class<?> type) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    private String shown() {
        return texts(main.getWindow().getDecorView());
    }

    @Test
    public void contactsListShowsTheDeviceContactsInSortOrder() throws Exception {
        click(main, "Contacts");
        String list = texts(page(com.milavio.ui.fragments.home.ContactsListFragment.class));
        assertTrue(list, list.indexOf("Adam Baker") >= 0 && list.indexOf("Adam Baker") < list.indexOf("Zoe Young"));
    }

    @Test
    public void searchFindsAContactByPartOfItsNameAndTheDialpadByDigits() throws Exception {
        EditText search = main.findViewById(R.id.search_edit_text);
        search.requestFocus();
        search.setText("ada");
        idle();
        assertTrue(shown(), shown().contains("Adam Baker") && !shown().contains("Zoe Young"));

        main.onBackPressed();
        idle();
        main.findViewById(R.id.dialpad_fab).performClick();
        idle();
        for (String key : new String[]{"9", "6", "3"}) click(main, key); // Z O E
        assertTrue(shown(), shown().contains("Zoe Young") && !shown().contains("Adam Baker"));
    }

    private ContactDetailsActivity openContact(String name) throws Exception {
        click(main, "Contacts");
        click(main, name);
        Intent open = shadowOf(main).getNextStartedActivity();
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
        idle();
        return details;
    }

    @Test
    public void contactScreenShowsPhonesAndEmailsAndItsDeleteRemovesTheContact() throws Exception {
        ContactDetailsActivity details = openContact("Zoe Young");
        String screen = texts(details.getWindow().getDecorView());
        assertTrue(screen, screen.contains("555-0101") && screen.contains("zoe@x.org"));

        shadowOf(details).clickMenuItem(R.id.menu_delete_contact);
        idle();
        click(details, "Delete");
        assertTrue(details.isFinishing());
        assertEquals(1, contacts.ids().size());
        assertFalse(shown(), shown().contains("Zoe Young"));
    }

    @Test
    public void starringAContactShowsItInFavorites() throws Exception {
        ContactDetailsActivity details = openContact("Zoe Young");
        shadowOf(details).clickMenuItem(R.id.menu_favorite_contact);
        idle();
        details.finish();
        click(main, "Favorites");
        String favorites = texts(page(com.milavio.ui.fragments.home.FavoritesFragment.class));
        assertTrue(favorites, favorites.contains("Zoe Young") && !favorites.contains("Adam Baker"));
    }

    @Test
    public void eachTabOpens() throws Exception {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.container);
        String[] tabs = {"Favorites", "Recents", "Contacts"};
        for (int i = 0; i < 3; i++) {
            click(main, tabs[i]);
            assertEquals(i, pager.getCurrentItem());
        }
        click(main, "Tools");
        assertTrue(page(com.milavio.ui.fragments.tools.ToolsFragment.class).isShown() && !pager.isShown());
        click(main, "More");
        assertTrue(page(com.milavio.ui.fragments.settings.MoreFragment.class).isShown());
        click(main, "Home");
        assertTrue(pager.isShown());
    }
}
