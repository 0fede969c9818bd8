package com.milavio.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.milavio.TestContacts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FiltersLogicTest {

    @After
    public void tearDown() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void filtersListContactsLackingNamePhoneOrEmailAndDeleteThem() {
        Context context = RuntimeEnvironment.getApplication();
        TestContacts contacts = TestContacts.install();
        FiltersLogic.getInstance().killLogic();
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        long bare = contacts.add("Ann Tal", null, null), mailOnly = contacts.add("Bob Ron", null, "bob@x.com");
        long nameless = contacts.add(null, "0541111111", "c@x.com"), full = contacts.add("Dan Li", "0542222222", "dan@x.com");
        FiltersLogic filters = FiltersLogic.getInstance();
        filters.createFilters(context, null);
        // 7 no name, 8 no phone, 9 no email (contacts with neither an email nor a phone)
        assertEquals(Arrays.asList(nameless), filters.getFilteredContactsListIds(7));
        assertEquals(Arrays.asList(bare, mailOnly), filters.getFilteredContactsListIds(8));
        assertEquals(Arrays.asList(bare), filters.getFilteredContactsListIds(9));
        assertEquals(1, filters.getFilterResultsCount(7));
        assertEquals(2, filters.getFilterResultsCount(8));
        assertEquals(1, filters.getFilterResultsCount(9));
        ContactsLogic.getInstance().deleteContacts(context, filters.getFilteredContactsListIds(8));
        assertEquals(Arrays.asList(nameless, full), contacts.ids());
    }
}
