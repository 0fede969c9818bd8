package com.milavio.ui;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.utils.FilesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The duplicates screen as ToolsFragment opens it: the list, then a merge run with its backup. */
@RunWith(RobolectricTestRunner.class)
public class MergeScreenTest {

    @After
    public void tearDown() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    /** Idles the main looper until cond holds (background tasks run on their own threads). */
    public static void until(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300 && !cond.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(cond.call());
    }

    @Test
    public void duplicatesShowAndMergingAGroupLeavesOneContactAfterABackup() throws Exception {
        TestContacts contacts = TestContacts.install();
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        contacts.add("Dana Levi", "0541111111", "dana@x.com");
        contacts.add("Dana Levi", "0549999999", "levi@y.com");
        long other = contacts.add("Tal Shani", "0543333333", null);

        MergeActivity screen = Robolectric.buildActivity(MergeActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView group = list.getChildAt(0).findViewById(R.id.merge_title);
        assertEquals(screen.getString(R.string.Duplicate_Contacts), group.getText().toString());
        list.getChildAt(0).performClick(); // expands the group: its one entry, checked
        assertEquals(2, list.getAdapter().getItemCount());

        View button = screen.findViewById(R.id.button);
        assertTrue(button.isEnabled());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> contacts.ids().size() == 2 && !MergeLogic.getInstance().isFindingDuplicates()
                && screen.findViewById(R.id.summary_layout) != null && screen.findViewById(R.id.summary_layout).getVisibility() == View.VISIBLE);

        long merged = contacts.ids().get(1);
        assertEquals(other, (long) contacts.ids().get(0));
        assertEquals("dana@x.com,levi@y.com", contacts.values(merged, Email.CONTENT_ITEM_TYPE));
        StringBuilder backup = new StringBuilder();
        for (Path f : Files.walk(Paths.get(FilesUtils.getVcardsPath())).filter(Files::isRegularFile).toArray(Path[]::new)) backup.append(new String(Files.readAllBytes(f)));
        assertTrue(backup.toString(), backup.toString().contains("levi@y.com"));
    }
}
