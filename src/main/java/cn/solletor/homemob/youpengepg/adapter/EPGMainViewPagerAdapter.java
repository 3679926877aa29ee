/*
 * Gives the main pager its pages from two lists held by reference: getItem returns the fragment at
 * a position and getPageTitle returns the name of the class at the same position. The page count
 * comes from the fragment list alone, so the class list needs an entry for every fragment.
 */
package cn.solletor.homemob.youpengepg.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.solletor.homemob.youpengepg.fragment.ContentFragment;
import cn.solletor.homemob.youpengepg.model.TextItem;

import java.util.ArrayList;

/**
 * Pages of the EPG main screen: one ContentFragment per film class, titled with the class name.
 * Both lists are kept by reference and must be in the same order.
 */
public class EPGMainViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<TextItem> classes;
    private ArrayList<ContentFragment> fragments;

    /**
     * @param context not needed by the pager
     */
    public EPGMainViewPagerAdapter(FragmentManager fm, Context context, ArrayList<TextItem> classes,
                                   ArrayList<ContentFragment> fragments) {
        super(fm);
        this.classes = classes;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only the first time it needs a position; after that it
        // reattaches the fragment it already made, so replacing a list entry later does not change
        // that page.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions run up to fragments.size() - 1, so this index must also exist in classes.
        return classes.get(position).getName();
    }
}
