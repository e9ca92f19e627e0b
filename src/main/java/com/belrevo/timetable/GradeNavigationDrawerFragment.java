/*
 * Keeps a drawer list of subjects in step with a host activity that must implement
 * NavigationDrawerCallbacks. onAttach stores the activity as the callback, onCreate reports
 * position 0 before any view exists, onCreateView builds the list and checks the stored position,
 * and setUp, which the host calls with its layout, links the DrawerLayout. selectItem is the one
 * path for a choice: it records the position, checks the row, closes the drawer and notifies the
 * activity, skipping each step whose object is still null.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Drawer listing the subjects of GradeNewActivity.grades. It selects the first subject when it
 * starts, and a tapped subject afterwards, and tells the activity.
 */
public class GradeNavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Null outside the span between onAttach and onDetach, so selectItem reports nothing while the
     * fragment is detached.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Index into GradeNewActivity.grades; it starts at 0, so the first subject is the one chosen
     * when the fragment is created.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so the activity hears position 0 now, while mDrawerListView
        // and mDrawerLayout are still null and their steps are skipped.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_grade_new, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // ArrayAdapter shows each Grade by its toString, so the row text is whatever Grade returns
        // there, such as a subject name.
        mDrawerListView.setAdapter(new ArrayAdapter<Grade>(getActivity(), R.layout.item_grade_navigation, GradeNewActivity.grades));
        // Checks the position chosen so far, which onCreate set to 0 for a new fragment.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * @param fragmentId id of this fragment in the activity's layout
     * @param drawerLayout the drawer holding it
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The activity's menu and title depend on whether the drawer is open.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * Choosing the position already chosen still notifies the activity again.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
