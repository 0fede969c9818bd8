/*
 * Supplies the home screen's pages to a ViewPager: three fragments built in the order favorites,
 * contacts, recents, with tab titles chosen by position. GROUPS_POSITION has a title but no
 * fragment, and getCount reports only the three built pages.
 */
package com.milavio.ui.adapters;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.home.CallLogFragment;
import com.milavio.ui.fragments.home.ContactsListFragment;
import com.milavio.ui.fragments.home.FavoritesFragment;

import java.util.ArrayList;
import java.util.Locale;

public class PagerAdapter extends FragmentPagerAdapter
{
    public final static int FAVORITES_POSITION = 0;
    public final static int CONTACTS_LIST_POSITION = 1;
    public final static int RECENTS_POSITION = 2;
    public final static int GROUPS_POSITION = 3;
    /**
     * The index of each fragment in this list must match the position constants used by
     * getPageTitle.
     */
    ArrayList fragments;

    public PagerAdapter(FragmentManager fm)
    {
        super(fm);
        initFragments();
    }

    private void initFragments()
    {
        fragments = new ArrayList();
        fragments.add(new FavoritesFragment());
        fragments.add(new ContactsListFragment());
        fragments.add(new CallLogFragment());
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        String title = "";
        Context context = SimplerApplication.getContext();
        // A position without a case returns an empty title; titles are uppercased with the default
        // locale, and strings are looked up through the application context rather than an
        // activity.
        switch (position)
        {
            case FAVORITES_POSITION:
                title = context.getString(R.string.Speed_Dial);
                break;
            case CONTACTS_LIST_POSITION:
                title = context.getString(R.string.Contacts);
                break;
            case RECENTS_POSITION:
                title = context.getString(R.string.Recents);
                break;
            case GROUPS_POSITION:
                title = context.getString(R.string.Groups);
                break;
        }
        return title.toUpperCase(Locale.getDefault());
    }

    @Override
    public BaseFragment getItem(int position)
    {
        // The constructor already fills the list; this rebuilds it only if it is null.
        if (fragments == null)
        {
            initFragments();
        }

        return (BaseFragment) fragments.get(position);
    }
}
