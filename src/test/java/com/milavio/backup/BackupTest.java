package com.milavio.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.milavio.R;
import com.milavio.TestContacts;
import com.milavio.TestServer;
import com.milavio.TestUser;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.MyRemoteBackups;
import com.milavio.data.backup.VcardMetaData;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.services.SilentBackupCoroutineWorker;
import com.milavio.utils.FilesUtils;
import com.milavio.ui.activities.BackupsActivity;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Backups as BackupFragment, BackupPreviewFragment and RestoreBackupsFragment run them. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final BackupLogic logic = BackupLogic.getInstance();
    private long ann, bob;

    @Before
    public void setUp() {
        TestContacts contacts = TestContacts.install();
        AccountsLogic.getInstance().resetLogic();
        ann = contacts.add("com.example", "a@x.com", "Ann Lee", "111", null);
        bob = contacts.add("org.other", "b@y.com", "Bob Ray", "222", null);
    }

    @After
    public void tearDown() {
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void backupWritesOneVcardFilePerAccountAndListsIt() throws Exception {
        BackupMetaData m = logic.backupAllContacts(c, 0, null);
        assertEquals(2, m.getVcards().size());
        for (VcardMetaData v : m.getVcards()) {
            List<VCard> cards = Ezvcard.parse(new File(v.getPath())).all();
            assertEquals(1, cards.size());
            assertEquals(v.getAccount().getName().startsWith("a") ? "Ann Lee" : "Bob Ray", cards.get(0).getFormattedName().getValue());
        }
        assertEquals(m.getBackupDateMillis(), logic.loadLocalBackupsUiList(c).get(0).getBackupDateMillis());
    }

    @Test
    public void restoreIntoEmptyProviderPutsContactsBackInTheirAccounts() {
        BackupMetaData m = logic.backupAllContacts(c, 0, null);
        AccountsLogic.getInstance().getAccountsMap(c); // the device's accounts, as the app read them at start
        c.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        assertTrue(logic.backThreadRestoreVcards(c, logic.getBackupContactsFromMetaData(m)));
        HashMap<String, String> accounts = new HashMap<>();
        try (Cursor cur = c.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"display_name", "account_name"}, null, null, null)) {
            while (cur.moveToNext()) accounts.put(cur.getString(0), cur.getString(1));
        }
        assertEquals("a@x.com", accounts.get("Ann Lee"));
        assertEquals("b@y.com", accounts.get("Bob Ray"));
        assertEquals(2, accounts.size());
    }

    // The backup taken before a merge or delete of chosen contacts
    @Test
    public void backupOfChosenContactsCountsEachAccountsOwn() {
        logic.backThreadBackupContacts(c, 1, new ArrayList<>(Arrays.asList(ann, bob)));
        for (VcardMetaData v : logic.loadLocalBackupsUiList(c).get(0).getVcards()) assertEquals(1, v.getNumOfContacts());
    }

    // The screens' restore path: My backups' local row, the backup, its preview, restore
    @Test
    public void localBackupOpensFromMyBackupsAndRestoresADeletedContact() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        logic.backupAllContacts(c, 0, null);
        c.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[]{"" + ann});
        BackupsActivity a = Robolectric.buildActivity(BackupsActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        list.getChildAt(0).findViewById(R.id.card).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, ((ListView) a.findViewById(R.id.list_view)).getCount());
        a.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        try (Cursor cur = c.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, "display_name = ?", new String[]{"Ann Lee"}, null)) {
            assertEquals(1, cur.getCount());
        }
    }

    @Test
    public void uploadAppearsInCloudListAndIsDeletedFromIt() throws Exception {
        TestServer.start();
        TestUser.login();
        BackupMetaData m = logic.backupAllContacts(c, 0, null);
        assertTrue(logic.uploadBackup(c, m, null, false));
        MyRemoteBackups cloud = DownloadLogic.getInstance().getMyRemoteBackups();
        assertEquals(1, cloud.backups.size());
        assertEquals(2, cloud.backups.get(0).getNumOfContacts());
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(cloud.backups.get(0).getBackupId());
        assertTrue(logic.deleteBackupsFromCloud(ids));
        assertTrue(DownloadLogic.getInstance().getMyRemoteBackups().backups.isEmpty());
    }

    // A cloud backup's download, as BackupPreviewFragment starts it, when the network fails
    @Test
    public void aFailedDownloadIsNotKeptAsSaved() {
        BackupMetaData m = new BackupMetaData();
        m.setBackupDateMillis(1234L);
        VcardMetaData v = new VcardMetaData();
        v.setFileName("a.vcf");
        v.setDownloadUrl("http://localhost:1/a.vcf"); // nothing answers there
        m.setVcards(new ArrayList<>(Collections.singletonList(v)));
        assertFalse(DownloadLogic.getInstance().downloadBackup(m, null));
        assertNotEquals(DownloadLogic.ON_DEVICE_STATE_SAVED, m.getOnDeviceState());
        assertFalse(new File(FilesUtils.getVcardsPath(), "1234").exists());
    }

    // The silent backup that sign-in schedules, run as WorkManager runs it
    @Test
    public void silentBackupUploadsOnlyForAUserWhoDidNotOptOut() throws Exception {
        TestServer.start();
        TestUser.login();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.GET_ACCOUNTS);
        OptOutLogic.getInstance().writeOptInPref(false);
        assertEquals(ListenableWorker.Result.success(), runSilentBackup());
        assertTrue(DownloadLogic.getInstance().getMyRemoteBackups().backups.isEmpty());
        OptOutLogic.getInstance().writeOptInPref(true);
        assertEquals(ListenableWorker.Result.success(), runSilentBackup());
        assertEquals(1, DownloadLogic.getInstance().getMyRemoteBackups().backups.size());
    }

    private ListenableWorker.Result runSilentBackup() throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, new WorkManagerTaskExecutor(Runnable::run), WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new SilentBackupCoroutineWorker(c, params).startWork().get(30, TimeUnit.SECONDS);
    }
}
