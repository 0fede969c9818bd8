/*
 * Supplies the welcome pager's two pages: position 0 yields a WelcomeFragment and position 1 a
 * WelcomeMergeFragment.
 */
package com.milavio.ui.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.welcome.WelcomeFragment;
import com.milavio.ui.fragments.welcome.WelcomeMergeFragment;

public class WelcomePagerAdapter extends FragmentPagerAdapter {

    public WelcomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new WelcomeFragment();
            case 1:
                return new WelcomeMergeFragment();
        }

        // getCount returns 2, so the pager does not request other positions, which would receive
        // null.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
