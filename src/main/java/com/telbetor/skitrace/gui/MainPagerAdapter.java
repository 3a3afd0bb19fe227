package com.telbetor.skitrace.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's three pages: counters, the runs of a day, the lifts of a resort.
 */
class MainPagerAdapter extends FragmentPagerAdapter
{
    MainPagerAdapter(FragmentManager manager)
    {
        super(manager);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return new CountersFragment();
            case 1:
                return new SlopesFragment();
            // Every position other than 0 and 1 gives the lifts page; getCount must change along
            // with any added page.
            default:
                return new LiftsFragment();
        }
    }

    @Override
    public int getCount()
    {
        return 3;
    }
}
