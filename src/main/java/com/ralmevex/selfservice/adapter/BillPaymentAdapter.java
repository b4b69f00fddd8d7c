package com.ralmevex.selfservice.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of titled fragments, in the order they are added. getItem returns the very fragment that
 * was added, so callers can update it in place.
 */
public class BillPaymentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private final FragmentManager mFragmentManager;

    public BillPaymentAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentManager = fm;
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * After the activity is recreated, the fragment manager holds the page fragments it restored,
     * and the pager would show those under the page's tag instead of the ones added here (which the
     * caller updates). A restored one is removed so the added one is shown.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment restored = mFragmentManager.findFragmentByTag("android:switcher:" + container.getId() + ":" + getItemId(position));
        if (restored != null && restored != mFragments.get(position)) {
            mFragmentManager.beginTransaction().remove(restored).commitNowAllowingStateLoss();
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
