package app.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import b.l.d.p;

import app.fragments.FirstTabFragment;
import app.fragments.SecondTabFragment;

/**
 * Pager with two tabs. pageCount comes from the caller.
 */
public class TabPagerAdapter extends p {

    public int pageCount;

    public TabPagerAdapter(Context context, FragmentManager supportFragmentManager, int count) {
        super(supportFragmentManager);
        pageCount = count;
    }

    @Override
    public Fragment u(int i) {
        switch (i) {
            case 0:
                return new FirstTabFragment();
            case 1:
                return new SecondTabFragment();
            default:
                return null;
        }
    }

    @Override
    public int e() {
        return pageCount;
    }
}
