/*
 * Backs a tabbed ViewPager with two parallel lists, one of fragments and one of titles.
 * addFragment appends to both, so getItem and getPageTitle read matching entries for the same
 * position, and getCount comes from the fragment list alone.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager with tabs: each page is a fragment with its tab title.
 */
public class ClientTabsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public ClientTabsAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    /**
     * Only replaces an existing title, so the list size never changes. A position at or beyond the
     * number of added pages throws IndexOutOfBoundsException.
     */
    public void setPageTitle(int position, String title) {
        titleList.set(position, title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
