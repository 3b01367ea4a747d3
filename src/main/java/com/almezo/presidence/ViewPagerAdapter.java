package com.almezo.presidence;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

//this will have two fragments
public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }

    //This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 gets a new FeedbackHistoryTab, so a count above two repeats
        // that tab.
        if(position == 0) // if the position is 0 we are returning the First tab
            return new MyFeedback();
        else             // any other position returns the second tab
            return new FeedbackHistoryTab();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must have at least NumbOfTabs entries, or this index runs past the end of the
        // array.
        return Titles[position];
    }


    @Override
    public int getCount() {
        // The pager trusts this count as given. It is not checked against Titles.length.
        return NumbOfTabs;
    }
}
