// Stand-in for the Android support library (support-v4) Fragment: a plain object whose lifecycle is
// run by a platform android.app.Fragment (Host) that the platform FragmentManager manages.
package android.support.v4.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Fragment {
    private static final String KEY_CLASS = "support:class";
    private static final String KEY_ARGS = "support:args";
    private static Host sAdopting;

    final Host mHost;

    public Fragment() {
        Host host = sAdopting;
        sAdopting = null;
        if (host == null) {
            host = new Host();
            Bundle b = new Bundle();
            b.putString(KEY_CLASS, getClass().getName());
            host.setArguments(b);
        }
        host.mOwner = this;
        mHost = host;
    }

    /**
     * The context is ignored here, and failures become a plain RuntimeException, where the library
     * throws Fragment.InstantiationException.
     */
    public static Fragment instantiate(Context context, String fname) {
        try {
            return (Fragment) Class.forName(fname, true, Fragment.class.getClassLoader())
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    static Fragment ownerOf(android.app.Fragment f) {
        return f instanceof Host ? ((Host) f).owner() : null;
    }

    /**
     * This stub never refuses new arguments; the library's support Fragment throws
     * IllegalStateException when arguments are set on a fragment that is already active.
     */
    public void setArguments(Bundle args) { mHost.getArguments().putBundle(KEY_ARGS, args); }
    public final Bundle getArguments() { return mHost.getArguments().getBundle(KEY_ARGS); }
    public final FragmentActivity getActivity() { return (FragmentActivity) mHost.getActivity(); }
    public Context getContext() { return mHost.getContext(); }
    public final Resources getResources() { return mHost.getResources(); }
    public final String getString(int resId) { return mHost.getString(resId); }
    public final String getTag() { return mHost.getTag(); }
    public View getView() { return mHost.getView(); }
    public final boolean isAdded() { return mHost.isAdded(); }
    public final boolean isResumed() { return mHost.isResumed(); }
    public void setHasOptionsMenu(boolean hasMenu) { mHost.setHasOptionsMenu(hasMenu); }
    public void startActivity(Intent intent) { mHost.startActivity(intent); }
    public final void requestPermissions(String[] permissions, int requestCode) {
        mHost.requestPermissions(permissions, requestCode);
    }

    /**
     * Each call wraps the platform manager in a new FragmentManager, so two calls never return the
     * same object, unlike the library, which returns the fragment's own manager every time.
     */
    public final FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = mHost.getFragmentManager();
        return fm == null ? null : new FragmentManager(fm);
    }

    public final FragmentManager getChildFragmentManager() {
        return new FragmentManager(mHost.getChildFragmentManager());
    }

    public void onAttach(Activity activity) {}
    public void onCreate(Bundle savedInstanceState) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroyView() {}
    public void onDestroy() {}
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
    public void onPrepareOptionsMenu(Menu menu) {}
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * The platform fragment that carries a support Fragment. It is a DialogFragment so that a support
     * DialogFragment can show its dialog; for any other fragment the dialog is switched off.
     */
    public static class Host extends android.app.DialogFragment {
        Fragment mOwner;

        Fragment owner() {
            if (mOwner == null) { // re-created by the platform from saved state
                sAdopting = this;
                try {
                    Fragment.instantiate(null, getArguments().getString(KEY_CLASS));
                } finally {
                    sAdopting = null;
                }
            }
            return mOwner;
        }

        Dialog platformCreateDialog(Bundle state) { return super.onCreateDialog(state); }
        void platformDismiss(DialogInterface dialog) { super.onDismiss(dialog); }

        @Override public void onAttach(Context context) { super.onAttach(context); owner().onAttach(getActivity()); }
        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            if (!(owner() instanceof DialogFragment)) setShowsDialog(false);
            mOwner.onCreate(state);
        }
        @Override public Dialog onCreateDialog(Bundle state) {
            return owner() instanceof DialogFragment ? ((DialogFragment) mOwner).onCreateDialog(state)
                    : super.onCreateDialog(state);
        }
        @Override public void onDismiss(DialogInterface dialog) {
            if (owner() instanceof DialogFragment) ((DialogFragment) mOwner).onDismiss(dialog);
            else super.onDismiss(dialog);
        }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return owner().onCreateView(inflater, container, state);
        }
        @Override public void onViewCreated(View view, Bundle state) { super.onViewCreated(view, state); owner().onViewCreated(view, state); }
        @Override public void onResume() { super.onResume(); owner().onResume(); }
        @Override public void onPause() { super.onPause(); owner().onPause(); }
        @Override public void onStop() { super.onStop(); owner().onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); owner().onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); owner().onDestroy(); }
        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { owner().onCreateOptionsMenu(menu, inflater); }
        @Override public void onPrepareOptionsMenu(Menu menu) { owner().onPrepareOptionsMenu(menu); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return owner().onOptionsItemSelected(item); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            owner().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Custom transaction animations are view animations (res/anim); the platform expects animators,
        // so the view animation is started here and a plain animator of the same length keeps the
        // platform waiting for it (an exiting view stays until it ends).
        @Override public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
            if (nextAnim == 0) return null;
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (getView() != null) getView().startAnimation(anim);
            return ValueAnimator.ofFloat(0f, 1f).setDuration(anim.getDuration());
        }
    }
}
