// Stand-in for the Android support library (support-v4) FragmentTransaction: hands on to the
// platform android.app.FragmentTransaction with each support Fragment's Host.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction mTx;

    FragmentTransaction(android.app.FragmentTransaction tx) {
        mTx = tx;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mTx.add(containerViewId, fragment.mHost, tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mTx.replace(containerViewId, fragment.mHost);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mTx.remove(fragment.mHost);
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mTx.attach(fragment.mHost);
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mTx.detach(fragment.mHost);
        return this;
    }

    /** Takes view animations (res/anim); Fragment.Host plays them. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        mTx.setCustomAnimations(enter, exit);
        return this;
    }

    public int commit() {
        return mTx.commit();
    }

    public int commitAllowingStateLoss() {
        return mTx.commitAllowingStateLoss();
    }
}
