/*
 * Shows the parsed grades one subject per page. The navigation drawer reports a position, a
 * PlaceholderFragment for section position+1 replaces the container, and that fragment lists the
 * subject's year, cert and exam rows. Grades live in a static list loaded in onCreate and read by
 * the static fragment class. isVisible is true only between onResume and onPause.
 */
package com.belrevo.timetable;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class GradeNewActivity extends Activity implements GradeNavigationDrawerFragment.NavigationDrawerCallbacks {

    private GradeNavigationDrawerFragment mGradeNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Static so that the static nested fragment can reach it; sections are 1-based, so section n
     * reads grades.get(n-1).
     */
    public static List<Grade> grades;
    public static boolean isVisible = false;

    @Override
    public void onResume() {

        isVisible = true;

        super.onResume();
    }

    @Override
    public void onPause() {

        isVisible = false;

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, which attaches restored fragments, and before the layout
        // is set, because onSectionAttached and onCreateView both index into grades.
        grades = Grade.parseGrades(getApplicationContext());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grade_new);

        mGradeNavigationDrawerFragment = (GradeNavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getString(R.string.title_activity_grade_new);

        mGradeNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        // Sections are numbered from 1 while drawer positions start at 0.
        fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
    }

    /**
     * Takes the title from the subject's name. Example: with an empty grades list, section 1 calls
     * get(0), which throws, and the activity finishes.
     */
    public void onSectionAttached(int number) {

        try {
            mTitle = grades.get(number - 1).getName();

        } catch (Exception e) {

            finish();
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue;

        if (!mGradeNavigationDrawerFragment.isDrawerOpen()) {

            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.grade_new, menu);
            restoreActionBar();

            returnValue = true;

        } else
            returnValue = super.onCreateOptionsMenu(menu);

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;

        // The grade_close item closes the screen; all other items go to the default handling.
        if (item.getItemId() == R.id.grade_close) {

            finish();

            returnValue = true;
        } else
            returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }

    public static class PlaceholderFragment extends Fragment {

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Wrapping the activity in SettingsTheme makes the cloned inflater style the inflated
            // views with that theme.
            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingsTheme);
            inflater = inflater.cloneInContext(contextThemeWrapper);
            View rootView = inflater.inflate(R.layout.fragment_grade_new, container, false);
            rootView.setBackgroundColor(Color.WHITE);

            ArrayAdapter<String> adapter = null;

            try {
                // The adapter is backed by the subject's year list, so there is one row per entry
                // including the header at index 0, e.g. 3 rows for two terms. getView then sets
                // all three text views from the parallel lists at the same position.
                adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.item_grades, R.id.grade_cert, grades.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).year) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);

                        TextView year = (TextView) view.findViewById(R.id.grade_year);
                        TextView cert = (TextView) view.findViewById(R.id.grade_cert);
                        TextView exam = (TextView) view.findViewById(R.id.grade_exam);

                        year.setText(grades.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).getYear(position));
                        cert.setText(grades.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).getCert(position));
                        exam.setText(grades.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).getExam(position));

                        return view;
                    }
                };

            } catch (Exception e) {

                // A missing grade for this section shows a toast and finishes the activity; the
                // adapter stays null and is still set on the list below.
                Toast.makeText(getActivity(), getString(R.string.grade_fail), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }

            ListView listView = (ListView) rootView.findViewById(R.id.grade_list);

            listView.setAdapter(adapter);
            listView.setFooterDividersEnabled(false);
            // The footer is an empty view, and footer dividers are turned off so that no divider
            // line shows above it.
            listView.addFooterView(new View(getActivity()));

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((GradeNewActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }
}
