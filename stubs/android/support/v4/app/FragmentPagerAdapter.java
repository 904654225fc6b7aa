// Stand-in for the Android support library (support-v4) FragmentPagerAdapter: each page is a
// Fragment added to the pager (its container) through the fragment manager; pages that leave the
// pager are detached and re-attached when they come back.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) mTransaction = mFragmentManager.beginTransaction();
        return mTransaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This tag is not support-v4's "android:switcher:<viewId>:<itemId>" form, so code that
        // looks pages up by that tag finds none.
        String tag = "pager:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction == null) return;
        mTransaction.commitAllowingStateLoss();
        mTransaction = null;
        mFragmentManager.executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
