// Stand-in for the Android support library (support-v4) FragmentActivity: a platform Activity whose
// support fragment manager wraps the platform one, and which places support fragments named by
// <fragment> tags in its layouts.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FragmentActivity extends Activity {
    private static final int[] FRAGMENT_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }

    /** Layout fragments are added while inflating; they are in place once the layout is set. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getFragmentManager().executePendingTransactions();
    }

    /**
     * A <fragment> tag naming a support Fragment becomes a FrameLayout with the tag's id, into which
     * the fragment is added (a fragment restored from saved state is reused).
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        try {
            if (!Fragment.class.isAssignableFrom(Class.forName(className, false, Fragment.class.getClassLoader()))) {
                return super.onCreateView(parent, name, context, attrs);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No fragment class " + className, e);
        }
        if (id == View.NO_ID) id = View.generateViewId();
        // Unlike support-v4, which returns the fragment's own view under this id, the view here is
        // a FrameLayout that holds it.
        FrameLayout container = new FrameLayout(context);
        container.setId(id);
        FragmentManager fm = getSupportFragmentManager();
        Fragment restored = tag != null ? fm.findFragmentByTag(tag) : fm.findFragmentById(id);
        if (restored == null) {
            fm.beginTransaction().add(id, Fragment.instantiate(context, className), tag).commit();
        }
        return container;
    }
}
