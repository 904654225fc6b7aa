/*
 * Builds the drawer as a plain ListView whose rows are resource titles with a left icon chosen by
 * position. A row click closes the drawer, then reports the position to the listener, so setUp and
 * setDrawerListener must both have been called before the first click. setUp also turns the
 * toolbar's navigation button into the drawer's opener.
 */
package com.aldedor.valterex.homeUi.drawer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.homeUi.HomeActivity;

/**
 * The navigation drawer: one row per screen, in the order HomeActivity.displayView expects.
 * Choosing a row closes the drawer and reports the row's position to the listener.
 */
public class FragmentDrawer extends Fragment {

    /**
     * The array order fixes the positions the listener and HomeActivity.getDrawerItemIcon receive;
     * reordering or inserting here shifts every later position.
     */
    private static final int[] TITLES = {R.string.MENU_PROGRESS, R.string.MENU_SETTINGS,
            R.string.FEEDBACK, R.string.MENU_HOW_TO, R.string.MENU_DEBUG};

    private DrawerLayout mDrawerLayout;
    private View mContainerView;
    private FragmentDrawerListener mDrawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        mDrawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Titles are resolved from resources each time the view is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1's root view is a TextView, which makes the cast hold.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(HomeActivity.getDrawerItemIcon(position), 0, 0, 0);
                // The gap between icon and title equals the row's left padding.
                row.setCompoundDrawablePadding(row.getPaddingLeft());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes first, then the chosen position is passed on.
                mDrawerLayout.closeDrawer(mContainerView);
                mDrawerListener.onDrawerItemSelected(view, position);
            }
        });
        return list;
    }

    /**
     * @param fragmentId id of this fragment's view in the activity layout, the drawer's content
     * @param toolbar    its navigation button opens the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Needs the fragment to be attached, as getActivity supplies the layout that holds the
        // drawer's content view.
        mContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer that holds this fragment's view.
                mDrawerLayout.openDrawer(mContainerView);
            }
        });
    }
}
