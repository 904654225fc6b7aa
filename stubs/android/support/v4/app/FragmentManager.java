// Stand-in for the Android support library (support-v4) FragmentManager: hands on to the platform
// android.app.FragmentManager, whose fragments are the Hosts of support Fragments.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager mFm;

    FragmentManager(android.app.FragmentManager fm) {
        mFm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mFm.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return Fragment.ownerOf(mFm.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.ownerOf(mFm.findFragmentByTag(tag));
    }

    public boolean executePendingTransactions() {
        return mFm.executePendingTransactions();
    }
}
