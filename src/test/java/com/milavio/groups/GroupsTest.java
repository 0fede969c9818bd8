package com.milavio.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.TestServer;
import com.milavio.TestUser;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.domain.features.user.models.RegistrationType;
import com.milavio.domain.features.user.models.User;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.GroupsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Groups as GroupsActivity and its fragments make, share and message them. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private TestContacts contacts;
    private long ann, bob;

    @Before
    public void setUp() throws Exception {
        contacts = TestContacts.install();
        TestServer.start();
        TestUser.login();
        // groups are shared by social users only
        UserManager.Companion.getInstance().saveUser(new User(2, RegistrationType.GOOGLE, UserManager.Companion.getInstance().getToken(), null, "Tess", null, null, null, null));
        GroupsLogic.getInstance().killLogic();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bob = contacts.add("Bob Ray", "0502222222", null); // ids out of name order
        ann = contacts.add("Ann Lee", "0501111111", null);
    }

    @After
    public void tearDown() {
        GlobalContext.INSTANCE.stopKoin();
    }

    // loaders run on their own threads
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    private static TreeMap<String, Long> members(GroupMetaData g) {
        TreeMap<String, Long> m = new TreeMap<>();
        for (Contact contact : g.getContacts()) m.put(contact.getDisplayName(), contact.getId());
        return m;
    }

    @Test
    public void groupOfChosenContactsIsSavedAndListedWithMembers() throws Exception {
        contacts.add("Cy Day", "0503333333", null);
        GroupsActivity a = Robolectric.buildActivity(GroupsActivity.class, new Intent(c, GroupsActivity.class)
                .putExtra(GroupsActivity.ARG_FIRST_FRAGMENT, GroupsActivity.GROUP_EDIT_FRAGMENT)).setup().get();
        ((EditText) a.findViewById(R.id.edit_text)).setText("Team");
        shadowOf(a).clickMenuItem(R.id.menu_next);
        idle();
        ListView list = a.findViewById(R.id.list_view);
        for (int i = 0; i < 2; i++) list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        shadowOf(a).clickMenuItem(R.id.menu_save);
        idle();
        ArrayList<GroupMetaData> groups = GroupsLogic.getInstance().getGroupsList();
        assertEquals(1, groups.size());
        assertEquals("Team", groups.get(0).getGroupName());
        assertEquals("{Ann Lee=" + ann + ", Bob Ray=" + bob + "}", members(groups.get(0)).toString());
        assertEquals(GroupsActivity.RESULT_GROUP_CREATED, shadowOf(a).getResultCode());
    }

    @Test
    public void sharedGroupEditedThenFetchedOnAFreshDeviceLinkedByPhone() {
        GroupMetaData g = GroupsLogic.getInstance().createGroupFromContactsIds(c, new ArrayList<>(Arrays.asList(ann, bob, contacts.add("Cy Day", "0503333333", null))));
        g.setGroupName("Team");
        assertNull(UploadLogic.getInstance().updateGroupInServer(c, g));
        g.addContactToDelete(g.getContacts().remove(1)); // Bob, as GroupEditFragment removes a member
        assertNull(UploadLogic.getInstance().updateGroupInServer(c, g));
        // a fresh device of the same user: no groups, the same numbers under other names and ids
        GroupsLogic.getInstance().deleteAllGroupsFromMap();
        GroupsLogic.getInstance().killLogic();
        c.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        contacts.add("Bobby", "0502222222", null);
        long ann2 = contacts.add("Annie", "0501111111", null);
        assertNull(DownloadLogic.getInstance().getGroupsFromServer(c, null));
        ArrayList<GroupMetaData> groups = GroupsLogic.getInstance().getGroupsList();
        assertEquals(1, groups.size());
        assertEquals("Team", groups.get(0).getGroupName());
        assertEquals("{Ann Lee=" + ann2 + ", Cy Day=0}", members(groups.get(0)).toString());
    }

    @Test
    public void messageToGroupHandsEveryMembersNumberToTheSmsIntent() {
        GroupMetaData g = GroupsLogic.getInstance().createGroupFromContactsIds(c, new ArrayList<>(Arrays.asList(ann, bob)));
        GroupsActivity a = Robolectric.buildActivity(GroupsActivity.class, new Intent(c, GroupsActivity.class)
                .putExtra(GroupsActivity.ARG_FIRST_FRAGMENT, GroupsActivity.GROUP_MESSAGE_FRAGMENT)
                .putExtra("arg_group", g).putExtra("arg_mode", 201)).setup().get();
        shadowOf(a).clickMenuItem(R.id.menu_select_all); // home numbers are not picked by default
        shadowOf(a).clickMenuItem(R.id.menu_send);
        assertEquals("smsto:0501111111, 0502222222, ", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
