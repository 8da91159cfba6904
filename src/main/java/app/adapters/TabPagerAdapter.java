/*
 * Supplies the fragments for a tabbed pager. Position 0 creates FirstTabFragment and position 1
 * creates SecondTabFragment. The page count comes from the constructor, not from the switch, and
 * any other position yields null.
 */
package app.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentPagerAdapter;

import app.fragments.FirstTabFragment;
import app.fragments.SecondTabFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public int pageCount;

    public TabPagerAdapter(Context context, FragmentManager supportFragmentManager, int count) {
        super(supportFragmentManager);
        pageCount = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FirstTabFragment();
            case 1:
                return new SecondTabFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
