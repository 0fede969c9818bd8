package com.milavio.logic;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.milavio.TestContacts;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.utils.FilesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MergeLogicTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestContacts contacts;
    private MergeLogic merge;

    @Before
    public void setUp() {
        contacts = TestContacts.install();
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        merge = MergeLogic.getInstance();
    }

    @After
    public void tearDown() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    private static List<Long> ids(Object filterResult) {
        return ((com.milavio.data.filterresult.FilterResult) filterResult).getContactsIds();
    }

    @Test
    public void findsSameNamePhoneEmailAndSimilarNames() {
        long n1 = contacts.add("Dana Levi", "0541111111", null), n2 = contacts.add("Dana Levi", null, null);
        long p1 = contacts.add("Avi Cohen", "054-222 2222", null), p2 = contacts.add("Ruth Gal", "+972542222222", null);
        long e1 = contacts.add("Moshe Dor", null, "m@x.com"), e2 = contacts.add("Noa Bar", null, "M@X.com");
        long s1 = contacts.add("Yossi Mizrahi", null, null), s2 = contacts.add("Yosi Mizrahi", null, null);
        contacts.add("Tal Shani", "0543333333", "t@x.com");
        merge.findDuplicates(context);
        assertEquals(Arrays.asList(n1, n2), ids(single(merge.getDupContactsMap().values())));
        assertEquals(Arrays.asList(p1, p2), ids(single(merge.getDupPhonesMap().values())));
        assertEquals(Arrays.asList(e1, e2), ids(single(merge.getDupEmailsMap().values())));
        assertEquals(Arrays.asList(s1, s2), ids(single(merge.getSimilarNamesMap().values())));
        assertEquals(4, merge.getTotalDuplicatesCount());
    }

    @Test
    public void apartFromOtherAccountsANameInAnyCaseAndAPhoneMakeOneGroupEach() {
        SettingsLogic.getInstance().saveBetweenAccounts(false);
        try {
            long n1 = contacts.add("Dana Levi", null, null), n2 = contacts.add("dana levi", null, null), n3 = contacts.add("DANA LEVI", null, null);
            long p1 = contacts.add("Avi Cohen", "0542222222", null), p2 = contacts.add("Ruth Gal", "0542222222", null);
            contacts.add("com.work", "office", "Tal Shani", "0542222222", null);
            merge.findDuplicates(context);
            assertEquals(Arrays.asList(n1, n2, n3), ids(single(merge.getDupContactsMap().values())));
            assertEquals(Arrays.asList(p1, p2), ids(single(merge.getDupPhonesMap().values())));
        } finally {
            SettingsLogic.getInstance().saveBetweenAccounts(true);
        }
    }

    private static Object single(java.util.Collection<?> values) {
        assertEquals(1, values.size());
        return values.iterator().next();
    }

    @Test
    public void notADuplicateKeepsThemApartOnTheNextSearch() {
        contacts.add("Avi Cohen", "0542222222", null);
        contacts.add("Ruth Gal", "0542222222", null);
        merge.findDuplicates(context);
        MergeEntity entity = merge.getDupPhonesEntities().get(0);
        merge.addToIgnoreMap(entity.getContacts());
        MergeLogic.getInstance().killLogic();
        MergeLogic.getInstance().findDuplicates(context);
        assertEquals(0, MergeLogic.getInstance().getTotalDuplicatesCount());
    }

    @Test
    public void mergeBacksUpThenLeavesOneContactWithBothsData() throws Exception {
        long a = contacts.add("Avi Cohen", "0542222222", "avi@x.com");
        long b = contacts.add("Avi C", "0542222222", "cohen@y.com");
        contacts.add("Tal Shani", "0543333333", null);
        int left = ConfigurationLogic.getInstance().getFreeMergeLeftCount();
        merge.createManualMergeEntity(context, Arrays.asList(a, b));
        merge.backThreadManualMergeContacts(context);
        List<Long> ids = contacts.ids();
        assertEquals(2, ids.size());
        long merged = ids.get(1);
        assertFalse(merged == a || merged == b);
        assertEquals("0542222222", contacts.values(merged, Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("avi@x.com", "cohen@y.com"), sorted(contacts.values(merged, Email.CONTENT_ITEM_TYPE)));
        StringBuilder backup = new StringBuilder();
        for (Path p : Files.walk(Paths.get(FilesUtils.getVcardsPath())).filter(p -> p.toString().endsWith(".vcf")).toArray(Path[]::new)) backup.append(new String(Files.readAllBytes(p)));
        assertTrue(backup.toString(), backup.toString().contains("avi@x.com") && backup.toString().contains("cohen@y.com"));
        assertEquals(left - 1, ConfigurationLogic.getInstance().getFreeMergeLeftCount());
    }

    private static List<String> sorted(String csv) {
        List<String> list = new ArrayList<>(Arrays.asList(csv.split(",")));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void freeMergeLimitCountsMergesAndStops() {
        ConfigurationLogic limit = ConfigurationLogic.getInstance();
        int left = limit.getFreeMergeLeftCount();
        assertTrue(left > 1);
        assertTrue(limit.canFreeMerge(left));
        assertFalse(limit.canFreeMerge(left + 1));
        limit.addMerges(left - 1);
        assertTrue(limit.canFreeMerge(1));
        assertFalse(limit.canFreeMerge(2));
        limit.addMerges(1);
        assertEquals(0, limit.getFreeMergeLeftCount());
        assertFalse(limit.canFreeMerge(1));
    }
}
