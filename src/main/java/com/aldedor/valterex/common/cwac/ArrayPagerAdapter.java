package com.aldedor.valterex.common.cwac;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.aldedor.valterex.model.Parking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A pager adapter over a changeable list of page descriptors. Each page is a fragment added to
 * the pager's container under its descriptor's tag; pages scrolled away are detached and found
 * again by tag, and pages whose entry is gone are removed.
 */
public abstract class ArrayPagerAdapter<T extends Fragment> extends PagerAdapter {

    /**
     * add expects the last entry to be the RIGHT corner page. sortAllCards expects a corner page
     * at each end and at least two entries.
     */
    public final ArrayList<PageEntry> entries = new ArrayList<>();
    private final FragmentManager fm;
    private FragmentTransaction currTransaction;

    public ArrayPagerAdapter(FragmentManager fm, List<PageDescriptor> descriptors) {
        this.fm = fm;
        for (PageDescriptor desc : descriptors) {
            entries.add(new PageEntry(desc));
        }
    }

    /**
     * Called only when no fragment with the descriptor's tag exists.
     */
    protected abstract T createFragment(PageDescriptor desc);

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // All attaches, adds, detaches and removes of one pager update share this transaction
        // until finishUpdate.
        if (currTransaction == null) {
            currTransaction = fm.beginTransaction();
        }
        PageDescriptor desc = entries.get(position).getDescriptor();
        // A page seen before is found by its tag and reattached with its state kept.
        Fragment fragment = fm.findFragmentByTag(desc.getFragmentTag());
        if (fragment != null) {
            currTransaction.attach(fragment);
        } else {
            fragment = createFragment(desc);
            currTransaction.add(container.getId(), fragment, desc.getFragmentTag());
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currTransaction == null) {
            currTransaction = fm.beginTransaction();
        }
        Fragment fragment = (Fragment) object;
        // Entries that are gone lose their fragment. Others are only detached, so coming back to
        // them is cheap.
        if (getItemPosition(fragment) == POSITION_NONE) {
            currTransaction.remove(fragment);
        } else {
            currTransaction.detach(fragment);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currTransaction != null) {
            // Not run at once: the pager may change while the fragment manager is moving its
            // fragments through their lifecycle, e.g. a card removed from a resuming map.
            currTransaction.commitAllowingStateLoss();
            currTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Pages are matched to entries by tag, so a page keeps its fragment when entries move.
     */
    @Override
    public int getItemPosition(Object object) {
        String tag = ((Fragment) object).getTag();
        for (int i = 0; i < entries.size(); i++) {
            // Tags must be unique among entries: the first match wins, and the returned index
            // moves a page to its entry's new place.
            if (entries.get(i).getDescriptor().getFragmentTag().equals(tag)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public void remove(int position) {
        // A page out of the pager's reach is only detached; it goes too, so that a later page with
        // the same tag is made afresh.
        Fragment fragment = fm.findFragmentByTag(entries.get(position).getDescriptor().getFragmentTag());
        if (fragment != null && fragment.getView() == null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Removed after the lookup above, which needs the entry's tag.
        entries.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Adds a card page for each parking, after the cards already there and before the RIGHT
     * corner page, which stays last.
     */
    public void add(ArrayList<Parking> parkings) {
        for (Parking parking : parkings) {
            // Inserting at size - 1 keeps the last entry last, in the same order as the list.
            entries.add(entries.size() - 1, new PageEntry(
                    new ParkingDescriptor(parking.getParking_id(), parking.getParking_id(), parking)));
        }
        notifyDataSetChanged();
    }

    /**
     * Orders the card pages between the two corner pages by distance, nearest first.
     */
    public void sortAllCards() {
        // Sorts the sublist view in place, so the first and last entries never move.
        Collections.sort(entries.subList(1, entries.size() - 1), new Comparator<PageEntry>() {
            @Override
            public int compare(PageEntry lhs, PageEntry rhs) {
                // Every entry between the corners must hold a ParkingDescriptor, or the cast
                // fails.
                return Parking.ParkingDistanceComparator.compare(
                        ((ParkingDescriptor) lhs.getDescriptor()).getParking(),
                        ((ParkingDescriptor) rhs.getDescriptor()).getParking());
            }
        });
        notifyDataSetChanged();
    }

    public static class PageEntry {
        private final PageDescriptor descriptor;

        PageEntry(PageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        public PageDescriptor getDescriptor() {
            return descriptor;
        }
    }
}
