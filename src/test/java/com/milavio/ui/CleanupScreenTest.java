package com.milavio.ui;

import static com.milavio.ui.MergeScreenTest.until;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.fragments.filters.FiltersFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        TestContacts contacts = TestContacts.install();
        FiltersLogic.getInstance().killLogic();
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        contacts.add("Ann Tal", null, null);
        contacts.add("Bob Ron", null, "bob@x.com");
        long nameless = contacts.add(null, "0541111111", "c@x.com"), full = contacts.add("Dan Li", "0542222222", "dan@x.com");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentParamActivity.class)
                .putExtra(FragmentParamActivity.FRAGMENT_EXTRA, FiltersFragment.class).putExtra(FragmentParamActivity.TITLE_EXTRA, "Cleanup");
        FragmentParamActivity screen = Robolectric.buildActivity(FragmentParamActivity.class, intent).setup().get();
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

    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.action_delete) != null) return (ActionMenuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
