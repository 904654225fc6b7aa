// Stand-in for the Android support library (support-v4) ViewPager: shows one page of a PagerAdapter
// at a time (pages side by side, scrolled to the current one), keeps the pages next to it made,
// switches on setCurrentItem or a horizontal drag, and tells its listeners. Switches are not animated.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    /**
     * Declares only onPageSelected; the support interface also has onPageScrolled and
     * onPageScrollStateChanged, which this pager never reports.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override public void onPageSelected(int position) {}
    }

    private static class Page {
        final Object object;
        int position;

        Page(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<Page> mPages = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override public void onChanged() {
            dataSetChanged();
        }
    };
    private final int mTouchSlop;
    private OnPageChangeListener mListener;
    private PagerAdapter mAdapter;
    private int mCurItem;
    // Pages are made from the first measure on, when the pager is in a window and fragment pages
    // can find it as their container.
    private boolean mMeasured;
    private float mDownX, mDownY;
    private boolean mDragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            for (Page p : mPages) mAdapter.destroyItem(this, p.position, p.object);
            mAdapter.finishUpdate(this);
            mPages.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        populate();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored and the pager jumps straight to the page, where the support
     * ViewPager animates the scroll when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item != mCurItem) {
            mCurItem = item;
            for (OnPageChangeListener l : listeners()) l.onPageSelected(item);
            populate();
        }
        scrollTo(mCurItem * pageWidth(), 0);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private List<OnPageChangeListener> listeners() {
        List<OnPageChangeListener> all = new ArrayList<>(mListeners);
        if (mListener != null) all.add(0, mListener);
        return all;
    }

    /** Makes the current page and its neighbours and drops the others. */
    private void populate() {
        if (mAdapter == null || !mMeasured) return;
        int count = mAdapter.getCount();
        for (Iterator<Page> it = mPages.iterator(); it.hasNext(); ) {
            Page p = it.next();
            // Pages more than one from the current item are dropped; the support pager keeps one
            // by default too, but setOffscreenPageLimit can raise it.
            if (Math.abs(p.position - mCurItem) > 1 || p.position >= count) {
                mAdapter.destroyItem(this, p.position, p.object);
                it.remove();
            }
        }
        for (int pos = Math.max(0, mCurItem - 1); pos <= Math.min(count - 1, mCurItem + 1); pos++) {
            if (pageAt(pos) == null) mPages.add(new Page(mAdapter.instantiateItem(this, pos), pos));
        }
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    /** Moves or drops pages as the adapter says; the current item follows its page. */
    private void dataSetChanged() {
        int newCur = mCurItem;
        boolean updating = false;
        for (Iterator<Page> it = mPages.iterator(); it.hasNext(); ) {
            Page p = it.next();
            int pos = mAdapter.getItemPosition(p.object);
            if (pos == PagerAdapter.POSITION_UNCHANGED) continue;
            if (pos == PagerAdapter.POSITION_NONE) {
                updating = true;
                mAdapter.destroyItem(this, p.position, p.object);
                it.remove();
            } else {
                if (p.position == mCurItem) newCur = pos;
                p.position = pos;
            }
        }
        if (updating) mAdapter.finishUpdate(this);
        newCur = Math.max(0, Math.min(newCur, mAdapter.getCount() - 1));
        if (newCur != mCurItem) {
            mCurItem = newCur;
            for (OnPageChangeListener l : listeners()) l.onPageSelected(newCur);
        }
        populate();
        scrollTo(mCurItem * pageWidth(), 0);
    }

    private Page pageAt(int position) {
        for (Page p : mPages) if (p.position == position) return p;
        return null;
    }

    private int pageWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (!mMeasured) {
            mMeasured = true;
            populate();
        }
        int w = MeasureSpec.makeMeasureSpec(pageWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only children that belong to a page are placed; the support pager also lays out decor
        // children such as a PagerTitleStrip, which get no position here.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Page p : mPages) {
                if (!mAdapter.isViewFromObject(child, p.object)) continue;
                int left = getPaddingLeft() + p.position * pageWidth();
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                break;
            }
        }
        scrollTo(mCurItem * pageWidth(), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        trackDrag(ev);
        int w = pageWidth();
        int dx = (int) (ev.getX() - mDownX);
        int action = ev.getActionMasked();
        if (mDragging && action == MotionEvent.ACTION_MOVE && w > 0) {
            int x = Math.max(0, Math.min(mCurItem * w - dx, (mAdapter.getCount() - 1) * w));
            scrollTo(x, 0);
        } else if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            mDragging = false;
            // A release more than a quarter page from the down point moves one page, and drag
            // speed is not counted (width 800: dx -250 goes forward, -150 stays); the support
            // pager also switches on a fast fling.
            int step = action == MotionEvent.ACTION_CANCEL ? 0 : dx < -w / 4 ? 1 : dx > w / 4 ? -1 : 0;
            setCurrentItem(mCurItem + step, true);
        }
        return true;
    }

    private void trackDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
            float dx = Math.abs(ev.getX() - mDownX);
            if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                mDragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
