package com.milavio.ui;

import static com.milavio.ui.MergeScreenTest.until;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.fragments.filters.FiltersFragment;
import com.milavio.utils.FilesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Clean-up as ToolsFragment opens it: the filter counters, one filter's contacts, deleting them. */
@RunWith(RobolectricTestRunner.class)
public class CleanupScreenTest {

    @After
    public void tearDown() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void countsShowAFilterOpensItsContactsAndDeletingRemovesThem() throws Exception {
        TestContacts contacts = device();
        contacts.add("Ann Tal", null, null);
        contacts.add("Bob Ron", null, "bob@x.com");
        long nameless = contacts.add(null, "0541111111", "c@x.com"), full = contacts.add("Dan Li", "0542222222", "dan@x.com");

        FragmentParamActivity screen = Robolectric.buildActivity(FragmentParamActivity.class, cleanup()).setup().get();
        ListView filters = screen.findViewById(R.id.list_view);
        Map<String, String> counts = new HashMap<>();
        until(() -> {
            for (int i = 0; i < filters.getCount(); i++) {
                View row = filters.getAdapter().getView(i, null, filters);
                TextView counter = row.findViewById(R.id.filter_counter);
                if (counter != null) counts.put(((TextView) row.findViewById(R.id.filter_title)).getText().toString(), counter.getText().toString());
            }
            return "2".equals(counts.get(screen.getString(R.string.No_Phone)));
        });
        assertEquals("1", counts.get(screen.getString(R.string.No_Name)));
        assertEquals("1", counts.get(screen.getString(R.string.No_phone_and_email)));

        int noPhone = 0;
        while (!screen.getString(R.string.No_Phone).equals(((com.milavio.data.FilterListItem) filters.getItemAtPosition(noPhone)).getTitle())) noPhone++;
        filters.performItemClick(null, noPhone, 0);
        until(() -> screen.findViewById(R.id.list_view) != filters && ((ListView) screen.findViewById(R.id.list_view)).getCount() == 2);
        ListView results = screen.findViewById(R.id.list_view);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.getOnItemLongClickListener().onItemLongClick(results, results.getChildAt(0), 0, 0);
        ActionMenuView actions = find(screen.getWindow().getDecorView());
        actions.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        actions.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> contacts.ids().size() == 2);
        assertEquals(Arrays.asList(nameless, full), contacts.ids());
    }

    // The list of one filter's results (its groups), shown again after the contacts changed
    @Test
    public void companiesShowTheContactsAsTheyAreWhenTheScreenComesBack() throws Exception {
        TestContacts contacts = device();
        company(contacts.add("Ann Tal", null, null), "Acme");
        ActivityController<FragmentParamActivity> controller = Robolectric.buildActivity(FragmentParamActivity.class, cleanup()).setup();
        RecyclerView results = open(controller.get(), R.string.Company);
        until(() -> results.getAdapter().getItemCount() == 1);

        company(contacts.add("Bob Ron", null, null), "Globex");
        FilesUtils.setContactsDirtyBitTime(System.currentTimeMillis() + 1); // as a merge marks the contacts changed
        controller.pause().resume();
        until(() -> results.getAdapter().getItemCount() == 2);
    }

    // The merge and backup apps' duplicates: the last group set as not duplicate, and the screen closed at once
    @Test
    public void closingTheDuplicatesJustAfterTheirLastGroupWasHandled() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("com.milavio.APP_TYPE", "merge");
        ReflectionHelpers.setStaticField(PackageLogic.class, "instance", null);
        TestContacts contacts = device();
        contacts.add("Dana Levi", "0541111111", null);
        contacts.add("Dana Levi", "0549999999", null);
        ActivityController<FragmentParamActivity> controller = Robolectric.buildActivity(FragmentParamActivity.class, cleanup()).setup();
        FragmentParamActivity screen = controller.get();
        RecyclerView results = open(screen, R.string.Duplicate_Contacts);
        until(() -> results.getAdapter().getItemCount() == 1);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.getChildAt(0).performClick(); // the group's merge screen
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_ignore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.onBackPressed(); // to the duplicates, which drop the group in a moment
        controller.pause().stop().destroy(); // the screen closes before that
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isDestroyed());
    }

    /** The device's contacts, empty, and the logic singletons that an earlier test filled, let go. */
    private static TestContacts device() {
        TestContacts contacts = TestContacts.install();
        FiltersLogic.getInstance().killLogic();
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        return contacts;
    }

    private static Intent cleanup() {
        return new Intent(RuntimeEnvironment.getApplication(), FragmentParamActivity.class)
                .putExtra(FragmentParamActivity.FRAGMENT_EXTRA, FiltersFragment.class).putExtra(FragmentParamActivity.TITLE_EXTRA, "Cleanup");
    }

    /** Clicks the filter's row once its count shows; returns the results list that it opens. */
    private static RecyclerView open(FragmentParamActivity screen, int title) throws Exception {
        ListView filters = screen.findViewById(R.id.list_view);
        int[] row = {-1};
        until(() -> {
            for (int i = 0; i < filters.getCount(); i++) {
                View v = filters.getAdapter().getView(i, null, filters);
                TextView counter = v.findViewById(R.id.filter_counter);
                if (counter != null && screen.getString(title).equals(((TextView) v.findViewById(R.id.filter_title)).getText().toString())
                        && counter.getText().toString().matches("[1-9]\\d*")) row[0] = i;
            }
            return row[0] >= 0;
        });
        filters.performItemClick(null, row[0], 0);
        until(() -> screen.findViewById(R.id.recyclerView) != null);
        return screen.findViewById(R.id.recyclerView);
    }

    private static void company(long contact, String name) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Organization.COMPANY, name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.action_delete) != null) return (ActionMenuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
