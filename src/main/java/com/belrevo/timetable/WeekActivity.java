/*
 * Shows the timetable as swipeable weeks, one page per TimeWeek, each page a grid of lessons by
 * weekday. onCreate loads a TimeTable into a static field, records today's day of year, and sets
 * up a ViewPager whose SectionsPagerAdapter creates one PlaceholderFragment per week. The
 * fragments read the static timeTable and mViewPager directly, so they depend on onCreate having
 * run first. onResume sends the user back to LaunchActivity when the data has become old or the
 * calendar day has changed since onCreate. The options menu opens the other screens or requests a
 * refresh.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

public class WeekActivity extends Activity implements SelectDialog.SelectDialogListener{

	/**
	 * Day of year at which timeTable was loaded; onResume compares it with today to decide whether
	 * to leave through LaunchActivity.
	 */
	private static int day;
	private static TimeTable timeTable;
	
	/**
	 * Cleared in onCreate when the data is already old at that point, so the old-data redirect in
	 * onResume only fires for data that aged after the screen opened.
	 */
	private static boolean isValid = true;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v13.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private static ViewPager mViewPager;

	/**
	 * Static flag that is true only while the activity is between onResume and onPause.
	 */
	public static boolean isVisible = false;

	@Override
	public void onResume(){
		isVisible = true;
		Save save = new Save(getApplicationContext());
		// Old data redirects only while isValid holds. Otherwise a change of calendar day since
		// onCreate, such as returning to the screen after midnight, also starts LaunchActivity and
		// finishes this one.
		if(save.isOld() && isValid){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_data), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, LaunchActivity.class);
			startActivity(intent);
			finish();
		}
		else if(day != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
			Intent intent = new Intent(this, LaunchActivity.class);
			startActivity(intent);
			finish();
		}
		super.onResume();
	}

	@Override
	public void onPause(){
		isVisible = false;
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_week);

		timeTable = new TimeTable(getApplicationContext());
		day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.week_container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The subtitle shows the calendar week of the selected page, read from the TimeWeek at the
		// same index.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				int kw = timeTable.getTimeWeeks().get(position).getKw();
				getActionBar().setSubtitle(getString(R.string.calendar_week) + ": " +  String.valueOf(kw));

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		//Actionbar
		getActionBar().setTitle(getResources().getString(R.string.week_view));
		// The Up arrow is shown only when the view_week preference is false or unset.
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("view_week", false))
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// Page 1 opens normally and page 2 on Saturday, matching getWeek, which labels page 2 as
		// the current week on Saturdays.
		if(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			mViewPager.setCurrentItem(2);
		else	
			mViewPager.setCurrentItem(1);

		Save save = new Save(getApplicationContext());
		// Data that is already old at creation only produces a toast and clears isValid; the
		// screen stays open.
		if(save.isOld()){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_data), Toast.LENGTH_LONG).show();
			isValid = false;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.week, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Handle item selection
		int id = item.getItemId();
		// The day view is opened with CLEAR_TOP and NEW_TASK, and this case still falls through to
		// the superclass handler, as vacation, grades and settings do. News, refresh and Up return
		// true directly.
		if(id == R.id.week_main){
			Intent intent = new Intent(this, DayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else if(id == R.id.week_news){
			Intent intent = new Intent(this, NewsActivity.class);
			startActivity(intent);
			return ret;
		}else if(id == R.id.week_refresh){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// Refresh stores 0 under sync_last and, only if fast_refresh is enabled, also sends
			// the alarm broadcast at once.
			editor.putLong("sync_last", 0);
			editor.apply();
			if(prefs.getBoolean("fast_refresh", false)){
				Intent intent = new Intent("com.example.timetable.alarm");
				sendBroadcast(intent);
			}
			return ret;
		}
		if(id == R.id.week_vacation){
			Intent intent = new Intent(this, VacationActivity.class);
			startActivity(intent);
		} else if (id == R.id.week_grades){
			Intent intent = new Intent(this, GradeNewActivity.class);
			startActivity(intent);
		}else if(id == R.id.week_settings){
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}else if(id == android.R.id.home){
			finish();
			return ret;
		}
		ret = super.onOptionsItemSelected(item);
		return ret;
	}

	@Override
	public void onChange(){
		// Callback of SelectDialog.SelectDialogListener; it hands the application context to
		// LaunchActivity.restart.
		LaunchActivity.restart(getApplicationContext());
	}

	/**
	 * Maps a page index to its tab title. On Saturday the index is shifted down by one, so page 2
	 * reads as the current week and page 0 becomes -1. Beyond the named cases the shown count is
	 * week - 1: on a weekday, page 5 gives the "in" text with 4.
	 */
	private String getWeek(int week){
		if(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			week -= 1;
		switch(week){
		case -1:
			return getResources().getString(R.string.lastLastWeek);
		case 0:
			return getResources().getString(R.string.lastWeek);
		case 1:
			return getResources().getString(R.string.currentWeek);
		case 2:
			return getResources().getString(R.string.nextWeek);
		case 3:
			return getResources().getString(R.string.nextNextWeek);
		default:
			if(week > 0)
				return getResources().getString(R.string.weeks_in).replace("%s", String.valueOf(week - 1));
			else
				return getResources().getString(R.string.weeks_ago).replace("%s", String.valueOf((week - 1) * -1));
		}
	}
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number goes into the arguments bundle rather than a field, so a fragment
			// recreated by the framework through the empty constructor still knows its week.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_week, container,
					false);
			rootView.setBackgroundColor(Color.WHITE);
			// Section numbers start at 1 (getItem passes position + 1), so the week index used
			// below is sectionNumber - 1.
			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

			// The array only sizes the grid at 55 cells (11 hours by 5 days). Its zeros never stay
			// visible, because every cell's subject text is then set from the TimeHour.
			Integer[] dummy = new Integer[WeekDay.countHours * WeekDay.countDays];
			Arrays.fill(dummy, 0);

			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity().getApplicationContext(), R.layout.item_week, R.id.week_subject1, dummy){
				@Override
				public View getView(int position, View convertView, ViewGroup parent){
					// The week is looked up on each call, so cells always read whatever the static
					// timeTable currently holds.
					TimeWeek week = timeTable.getTimeWeeks().get(sectionNumber - 1);
					final boolean hasStatus = week.isStatus();
					View view = super.getView(position, convertView, parent);
					TextView subject = (TextView) view.findViewById(R.id.week_subject1), 
							room = (TextView) view.findViewById(R.id.week_room1),
							ext = (TextView) view.findViewById(R.id.week_ext),
							status = (TextView) view.findViewById(R.id.week_status);

					ext.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
					view.setBackgroundColor(Color.WHITE);
					// Cells run row by row with countDays columns, so the day is position % 5 and
					// the hour is position / 5. For example, position 12 is day 2, hour 2.
					TimeHour hour = week.getTimeDays().get(position % WeekDay.countDays).getTimeHours().get(position / WeekDay.countDays);
					subject.setTextColor(hour.getColorSubject());
					subject.setText(hour.getSubject());
					room.setTextColor(hour.getColorRoom());
					room.setText(hour.getRoom());
					String st = hour.getStatus();
					ext.setTextColor(hour.getColorTeacher());
					ext.setText(hour.getTeacher());
					view.setBackgroundColor(hour.getColor());

					// Green cells that have a subject show the "free" label instead. Blue cells
					// always show the select prompt, which is set last so it overrides any subject
					// text.
					if(hour.getColor() == Color.GREEN){
						if(subject.length() != 0)
							subject.setText(getContext().getString(R.string.free));
					}
					// For weeks without status, the status view is removed from the cell layout
					// rather than left empty.
					if(hasStatus){
						status.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
						status.setTextColor(hour.getColorStatus());
						status.setText(st);
					}else{
						LinearLayout layout = (LinearLayout) view.findViewById(R.id.week_linearLayout);
						layout.removeView(status);
					}
					if(hour.getColor() == Color.BLUE)
						subject.setText(getString(R.string.select_subject));

					return view;
				}
			};

			GridView table = (GridView)rootView.findViewById(R.id.week_table);
			table.setAdapter(adapter);
			table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Uses the pager's current page rather than sectionNumber, which relies on
					// taps coming only from the visible page. Blue opens the selection dialog,
					// green toasts the subject, and any colour other than black toasts the hour's
					// time range.
					TimeHour hour = timeTable.getTimeWeeks().get(mViewPager.getCurrentItem()).getTimeDays().get(position % WeekDay.countDays).getTimeHours().get(position / WeekDay.countDays);
					if(hour.getColor() == Color.BLUE)
						TimeTable.showDialog(hour, getActivity().getFragmentManager());
					else if(hour.getColor() == Color.GREEN)
						Toast.makeText(getActivity().getApplicationContext(), hour.getSubject(), Toast.LENGTH_SHORT).show();
					else if(hour.getColor() != Color.BLACK){
						String hs = WeekDay.getTime(position / WeekDay.countDays), s = hs;
						try{
							// The teacher value is used as a string resource name. If no such
							// resource exists, the identifier is 0, getString throws, and the
							// toast shows only the time.
							int identifier = getActivity().getResources().getIdentifier(hour.getTeacher(), "string", getActivity().getPackageName());
							String name = getActivity().getString(identifier);
							s = hs + "\n" + name;
						}catch(Exception e){}
						Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
					}
				}
			});
			table.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					boolean ret = false;
					TimeHour hour = timeTable.getTimeWeeks().get(mViewPager.getCurrentItem()).getTimeDays().get(position % WeekDay.countDays).getTimeHours().get(position / WeekDay.countDays);
					// A long press is consumed only for hours that are not free; free hours return
					// false so the press gets normal handling.
					if(!hour.getFree()){
						TimeTable.showDialog(timeTable.getTimeWeeks().get(mViewPager.getCurrentItem()).getTimeDays().get(position % WeekDay.countDays).getTimeHours().get(position / WeekDay.countDays), getActivity().getFragmentManager());
						ret = true;
					}
					return ret;
				}
			});
			return rootView;
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Pages are numbered from 1 for PlaceholderFragment, and there is one page per TimeWeek.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return timeTable.getTimeWeeks().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getWeek(position);
		}
	}
}
