// Stand-in for the Android support library (design) Snackbar: a bar with the text and an action
// button, added at the bottom of the nearest content FrameLayout and removed after the long time
// (2.75 s) or when its action is tapped.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_LONG = 0;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final Button mAction;

    private Snackbar(ViewGroup parent, CharSequence text) {
        mParent = parent;
        mView = new LinearLayout(parent.getContext());
        mView.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        mView.setPadding(pad, pad, pad, pad);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        mView.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mAction = new Button(parent.getContext());
        mAction.setBackgroundColor(Color.TRANSPARENT);
        mAction.setTextColor(Color.WHITE);
        mAction.setVisibility(View.GONE);
        mView.addView(mAction);
    }

    /**
     * The library also takes a CoordinatorLayout as parent; this stub only looks for FrameLayouts.
     */
    public static Snackbar make(View view, int resId, int duration) {
        ViewGroup parent = null;
        for (ViewParent v = view instanceof ViewGroup ? (ViewGroup) view : view.getParent();
             v instanceof ViewGroup; v = v.getParent()) {
            if (v instanceof FrameLayout) parent = (ViewGroup) v;
            if (parent != null && ((View) v).getId() == android.R.id.content) break;
        }
        if (parent == null) throw new IllegalArgumentException("No suitable parent found for the snackbar");
        return new Snackbar(parent, view.getResources().getText(resId));
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        mAction.setText(resId);
        mAction.setVisibility(View.VISIBLE);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public void show() {
        mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The delay is 2750 ms whatever duration make was given; the library honours the duration,
        // so LENGTH_SHORT shows for a shorter time there.
        mView.postDelayed(new Runnable() {
            @Override public void run() {
                dismiss();
            }
        }, 2750);
    }

    private void dismiss() {
        mParent.removeView(mView);
    }
}
