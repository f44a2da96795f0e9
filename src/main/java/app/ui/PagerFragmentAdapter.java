/*
 * Feeds a ViewPager from a list of fragments supplied through setFragments, reporting the list's
 * size as the page count.
 */
package app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PagerFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public PagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Only the first four pages are backed by the list; others get an empty fragment
        switch (position) {
            case 0: return fragments.get(0);
            case 1: return fragments.get(1);
            case 2: return fragments.get(2);
            case 3: return fragments.get(3);
            // Reached only when the list holds more than four fragments, since getCount limits
            // positions to its size.
            default: return new Fragment();
        }
    }

    /**
     * The new list takes effect only when the pager next asks for its count and items.
     */
    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments;
    }
}
