/*
 * Shows one week of the timetable as five swipeable day pages, with the selected week kept in the
 * static currentWeek so it survives the restarts used for navigation. onCreate loads the TimeTable
 * into a static field, picks the starting page and sets the action bar labels. Each page's
 * PlaceholderFragment reads that shared timetable and currentWeek to fill its list. Week changes,
 * stale data and a new calendar day are all handled by starting a fresh DayActivity and finishing
 * this one, so onCreate reruns with the updated statics.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class DayActivity extends Activity implements SelectDialog.SelectDialogListener
{
	DownloadReceiver downloadReceiver;
	/**
	 * Static, so it stays true across activity restarts within the process and the Saturday
	 * advance happens only once.
	 */
	private static boolean started = false;
	/**
	 * Index into timetable.getTimeWeeks(), where index 1 is labelled as the current week and 0 as
	 * last week; the menu keeps it within 0 to size minus one.
	 */
	static int currentWeek = 1;
	/**
	 * Cleared for good in onCreate when data is already old at creation, so onResume does not keep
	 * restarting the activity over the same stale data.
	 */
	private static boolean isValid = true;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	private static TimeTable timetable;
	/**
	 * Day of the year at the last onCreate, compared in onResume to notice that the date has
	 * changed.
	 */
	private static int day;

	/**
	 * Public and static so other code can ask whether this screen is in the foreground; set in
	 * onResume and cleared in onPause.
	 */
	public static boolean isVisible = false;

	@Override
	public void onResume() {
		isVisible = true;

		// Reload the activity if the data is outdated or the day has changed
		Save save = new Save(getApplicationContext());
		// Restarting re-runs onCreate, which sees the old data, clears isValid and shows the
		// toast, so a further resume does not restart again.
		if (save.isOld() && isValid) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_data), Toast.LENGTH_LONG).show();

			Intent intent = new Intent(DayActivity.this, DayActivity.class);
			startActivity(intent);
			finish();
		} else if (day != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			Intent intent = new Intent(DayActivity.this, DayActivity.class);
			startActivity(intent);
			finish();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		isVisible = false;
		super.onPause();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		timetable = new TimeTable(getApplicationContext());
		day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

		setContentView(R.layout.activity_day);

		// Create the adapter that will return a fragment for each of the five
		// weekdays.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

        // With this setting the up arrow is shown; pressing it reaches the android.R.id.home
        // branch, which only finishes this activity.
        if (settings.getBoolean("view_week", false))
            getActionBar().setDisplayHomeAsUpEnabled(true);

		Save save = new Save(getApplicationContext());
		if (save.isOld()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_data), Toast.LENGTH_LONG).show();
			isValid = false;
		}

		// This local day is the day of the week and hides the static day-of-year field for the
		// rest of onCreate.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// On the first creation in a process on a Saturday the view moves on to the next week, if
		// one is stored. The started flag keeps later restarts from advancing again.
		if (day == Calendar.SATURDAY && !started && timetable.getTimeWeeks().size() > currentWeek + 1)
			currentWeek++;

		// Only the current week opens on today's page; Monday to Friday map to pages 0 to 4,
		// weekends fall back to Monday, and any other week starts on Monday.
		if (currentWeek == 1) {
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			switch (dayOfWeek) {
				case Calendar.MONDAY :
					mViewPager.setCurrentItem(0);
				break;
				case Calendar.TUESDAY :
					mViewPager.setCurrentItem(1);
				break;
				case Calendar.WEDNESDAY :
					mViewPager.setCurrentItem(2);
				break;
				case Calendar.THURSDAY :
					mViewPager.setCurrentItem(3);
				break;
				case Calendar.FRIDAY :
					mViewPager.setCurrentItem(4);
				break;
				default:
					mViewPager.setCurrentItem(0);
			}
		} else
			mViewPager.setCurrentItem(0);

		// getWeek may lower currentWeek by one on a Saturday but always restores it before
		// returning.
		getActionBar().setTitle(getWeek());
		// Throws if currentWeek is not a valid index into the stored weeks.
		getActionBar().setSubtitle(getString(R.string.calendar_week) + ": " + String.valueOf(timetable.getTimeWeeks().get(currentWeek).getKw()));
		
		started = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.day, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_news) {
			Intent intent = new Intent(DayActivity.this, NewsActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_refresh) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor=settings.edit();
			// Zeroing the stored last-sync time marks the data as due for a sync; the broadcast is
			// sent immediately only when fast refresh is enabled.
			editor.putLong("sync_last", 0);
			editor.apply();
			if (settings.getBoolean("fast_refresh", false))
				sendBroadcast(new Intent("com.example.timetable.alarm"));
		} else if (id == R.id.action_last_week) {
			// The lower bound keeps the index at 0 or more; after changing currentWeek the
			// activity restarts so every page reloads from the new week.
			if (currentWeek != 0 && currentWeek < timetable.getTimeWeeks().size()) {
				currentWeek--;
				Intent intent = new Intent(DayActivity.this, DayActivity.class);
				startActivity(intent);
				finish();
			}
		} else if (id == R.id.action_next_week) {
			// Moves forward only while a later week is stored, e.g. with 4 weeks the index can
			// reach at most 3.
			if (currentWeek + 1 < timetable.getTimeWeeks().size()) {
				currentWeek++;
			    Intent intent = new Intent(DayActivity.this, DayActivity.class);
				startActivity(intent);
				finish();
			}
		} else if (id == R.id.action_week) {
			Intent intent = new Intent(DayActivity.this, WeekActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(DayActivity.this, SettingsActivity.class);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		} else if (id == android.R.id.home) {
			finish();
		} else if(id == R.id.action_vacation) {
			Intent intent = new Intent(DayActivity.this, VacationActivity.class);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		} else if(id == R.id.action_grades) {
			Intent intent = new Intent(DayActivity.this, GradeNewActivity.class);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Builds the action bar title relative to the current week. On Saturday the index is first
	 * lowered by one, undoing onCreate's Saturday advance for the label: index 2 on a Saturday
	 * reads as currentWeek. Beyond the named cases, index 5 gives weeks_in with 4, and index -2
	 * gives weeks_ago with 3.
	 */
	private String getWeek() {
		int c = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		if (c == Calendar.SATURDAY)
			currentWeek--;
		
		String weekText;
		switch (currentWeek) {
		case -1:
			weekText = getResources().getString(R.string.lastLastWeek);
			break;
		case 0:
			weekText = getResources().getString(R.string.lastWeek);
			break;
		case 1:
			weekText = getResources().getString(R.string.currentWeek);
			break;
		case 2:
			weekText = getResources().getString(R.string.nextWeek);
			break;
		case 3:
			weekText = getResources().getString(R.string.nextNextWeek);
			break;
		default:
			if (currentWeek > 0) {
				weekText = getResources().getString(R.string.weeks_in).replace("%s", String.valueOf(currentWeek - 1));
			} else {
				weekText = getResources().getString(R.string.weeks_ago).replace("%s", String.valueOf((currentWeek - 1) * -1));
			}
			break;
		}
		
		if (c == Calendar.SATURDAY)
			currentWeek++;
		return weekText;
	}

	public static class PlaceholderFragment extends Fragment
	{
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber)
		{
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment()
		{
		}

        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			final View rootView = inflater.inflate(R.layout.fragment_day, container, false);
			rootView.setBackgroundColor(Color.WHITE);
			Bundle b = getArguments();
			final int sectionNumber = b.getInt(ARG_SECTION_NUMBER);
			// The section number is 1-based, so sectionNumber - 1 selects the day; the list holds
			// that day's TimeHour entries in hour order.
			ArrayAdapter<TimeHour> adapter = new ArrayAdapter<TimeHour>(getActivity().getApplicationContext(), R.layout.item_timetable, R.id.time_subject, timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours()){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					
					// Each row refetches its TimeHour from the static timetable by position and
					// overrides the default text with subject, teacher, room and status in their
					// own colours.
					TimeHour timeHour = timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position);
					
					TextView tvSubject = (TextView) view.findViewById(R.id.time_subject);
				    tvSubject.setTextColor(timeHour.getColorSubject());
				    tvSubject.setText(timeHour.getSubject());
					TextView tvTeacher = (TextView) view.findViewById(R.id.time_teacher);
				    tvTeacher.setTextColor(timeHour.getColorTeacher());
				    tvTeacher.setText(timeHour.getTeacher());
				    TextView tvRoom = (TextView) view.findViewById(R.id.time_room);
				    tvRoom.setTextColor(timeHour.getColorRoom());
				    tvRoom.setText(timeHour.getRoom());
				    TextView tvStatus = (TextView) view.findViewById(R.id.time_status);
					tvStatus.setTextColor(timeHour.getColorStatus());
				    // A status containing '#' or a null status leaves the field empty; the code
				    // "eu" in any case is shown as a fixed label.
				    if(timeHour.getStatus() != null && !timeHour.getStatus().contains("#"))
				    {
				    	if(!timeHour.getStatus().equalsIgnoreCase("eu"))
				    		tvStatus.setText(timeHour.getStatus());
				    	else
							tvStatus.setText("Eigenv. Unter.");
				    }
				    else
				        tvStatus.setText("");

					TextView tvTime = (TextView) view.findViewById(R.id.time_time);
					// Rows are numbered from 1, so position 0 shows hour 1.
					tvTime.setText(Integer.toString(position + 1));
					
					view.setBackgroundColor(timeHour.getColor());
					return view;
				}
			};
			
			ListView listView = (ListView) rootView.findViewById(R.id.listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// Cyan entries ignore taps, blue entries open the detail dialog, and any other
					// colour shows a short toast.
					if(timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position).getColor() != Color.CYAN) {
						if (timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position).getColor() == Color.BLUE) {
							TimeTable.showDialog(timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position), getActivity().getFragmentManager());
						} else {
							// The position is the lesson's hour, so the toast shows that lesson's time.
							String message = WeekDay.getTime(position);
							try {
						        // The teacher value is used as the name of a string resource; when
						        // none exists getIdentifier returns 0 and getString throws, which
						        // the catch below absorbs.
						        String teacher = getActivity().getString(getActivity().getResources().getIdentifier(timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position).getTeacher(), "string", getActivity().getPackageName()));
						        message = message + "\n" + teacher;
							} catch (Exception e) {
								// No teacher name resource, show the time only
							}
							Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
					TimeHour buffer = timetable.getTimeWeeks().get(currentWeek).getTimeDays().get(sectionNumber - 1).getTimeHours().get(position);
					// Returning true consumes the long press only for non-free hours after showing
					// their dialog; free hours return false.
					if (!buffer.getFree()) {
						TimeTable.showDialog(buffer, getActivity().getFragmentManager());
						return true;
					}
					return false;
				}
			});
			listView.setBackgroundColor(Color.WHITE);
			listView.setDivider(new ColorDrawable(0xFFC0C0C0));
			listView.setDividerHeight(1);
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

		@Override
		public Fragment getItem(int position)
		{
			// Pages are 0-based but fragments get 1-based section numbers, so page 0 builds
			// section 1, the first day.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount()
		{
			// One page per weekday.
			return WeekDay.countDays;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Locale l = Locale.getDefault();
			switch (position) {
				case 0:
					return getString(R.string.monday).toUpperCase (l);
				case 1:
					return getString(R.string.tuesday).toUpperCase(l);
				case 2:
					return getString(R.string.wednesday).toUpperCase(l);
				case 3:
					return getString(R.string.thursday).toUpperCase(l);
				case 4:
					return getString(R.string.friday).toUpperCase(l);
			}
			// Only positions 0–4 exist because getCount returns countDays.
			return null;
		}
	}

	@Override
	public void onChange() {
		// Callback from SelectDialog; instead of refreshing views here it hands off to
		// LaunchActivity.restart with the application context.
		LaunchActivity.restart(this.getApplicationContext());
	}
}
