package com.milavio.ui.fragments.home;

import android.view.MenuItem;

/**
 * Opening the search action shows the contacts tab and hands the search to the contacts list.
 */
class SearchExpandListener implements MenuItem.OnActionExpandListener {
    private final HomeFragment fragment;
    private final ContactsListFragment contactsListFragment;

    SearchExpandListener(HomeFragment fragment, ContactsListFragment contactsListFragment) {
        this.fragment = fragment;
        this.contactsListFragment = contactsListFragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        fragment.selectContactsTab();
        return contactsListFragment.onMenuItemActionExpandDelegate(item);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return contactsListFragment.onMenuItemActionCollapseDelegate();
    }
}
