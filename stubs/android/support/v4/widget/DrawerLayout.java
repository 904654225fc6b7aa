// Stand-in for the Android support library (support-v4) DrawerLayout: a FrameLayout whose first child
// is the content and whose children with layout_gravity start/left or end/right are drawers. A drawer
// is hidden until opened (no slide animation); a touch outside an open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openDrawer(View drawerView) {
        // The drawer shows at once, where the real DrawerLayout slides it in.
        drawerView.setVisibility(VISIBLE);
    }

    public void closeDrawer(View drawerView) {
        drawerView.setVisibility(INVISIBLE);
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return false;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) closeDrawer(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (!isDrawer(child) || child.getVisibility() != VISIBLE) continue;
                Rect bounds = new Rect();
                child.getHitRect(bounds);
                if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
                    closeDrawer(child);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
