/*
 * Shows this year's and next year's school vacations as a read-only list. onCreate sets up the
 * action bar and calls createListView. createListView reads two yearly holiday texts through Save,
 * turns fixed line pairs into Vacation objects via getVacation and getDay, filters them and binds
 * them to a ListView with a custom ArrayAdapter. The static vacations array is shared by
 * createListView and the adapter's getView, so it must already hold the filtered list when the
 * adapter is built. Any exception while building the list shows a toast and closes the screen.
 */
package com.belrevo.timetable;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.joda.time.DateTime;

public class VacationActivity extends Activity {

	/**
	 * Static flag that is true only between onResume and onPause.
	 */
	public static boolean isVisible = false;

	private static Vacation[] vacations;

	@Override
	public void onResume(){
		isVisible = true;
		super.onResume();
	}

	@Override
	public void onPause(){
		isVisible = false;
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vacation);
		
		//Action Bar
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.vacation));
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ohg_blue)));
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ohg_blue)));
		bar.setDisplayHomeAsUpEnabled(true);

		// createListView throws if either year's holiday text could not be read or is too short
		// for the fixed indexes. The message is then shown and the activity finishes rather than
		// showing an empty list.
		try{
			createListView();
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vacation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = true;
		int id = item.getItemId();
		if(id == R.id.vacation_close)
			finish();
		else if(id == android.R.id.home)
			finish();
		else
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
	}

	private void createListView(){
		// A failed load is swallowed here and leaves the array null, so the failure surfaces at
		// the first index below and reaches the catch in onCreate.
		String[] holidays = null;
		try{
			Save save = new Save(getApplicationContext());
			holidays = save.getHolidays(DateTime.now().getYear()).split("\n");
		}catch(Exception e){}
		String[] holidaysNext = null;
		try{
			Save save = new Save(getApplicationContext());
			holidaysNext = save.getHolidays(DateTime.now().getYear() +1).split("\n");
		}catch(Exception e){}

		// Begin and end lines sit at fixed positions, with each season's pair twelve lines after
		// the previous one (9/10, 21/22, 33/34, 45/46). The same positions are read from next
		// year's text below.
		Vacation spring = getVacation(holidays[9], holidays[10], getString(R.string.spring));
		Vacation summer = getVacation(holidays[21], holidays[22], getString(R.string.summer));
		Vacation fall = getVacation(holidays[33], holidays[34], getString(R.string.fall));

		Vacation winter = getVacation(holidays[45], holidays[46], getString(R.string.winter));

		// Slots 0-3 hold this year's seasons and slots 4-7 next year's, in that order, which the
		// filtering below depends on.
		vacations = new Vacation[8];

		vacations[0] = spring;
		vacations[1] = summer;
		vacations[2] = fall;
		vacations[3] = winter;

		spring = getVacation(holidaysNext[9], holidaysNext[10], getString(R.string.spring));
		summer = getVacation(holidaysNext[21], holidaysNext[22], getString(R.string.summer));
		fall = getVacation(holidaysNext[33], holidaysNext[34], getString(R.string.fall));

		winter = getVacation(holidaysNext[45], holidaysNext[46], getString(R.string.winter));

		vacations[4] = spring;
		vacations[5] = summer;
		vacations[6] = fall;
		vacations[7] = winter;
		
		Vector<Vacation> v = new Vector<Vacation>();
		// Only entries with a positive getUntil() are kept; the same value is shown as the "in"
		// count in each row.
		for(Vacation vacation : vacations)
			if(vacation.getUntil() > 0)
				v.add(vacation);
		// Drop everything listed after the summer vacation
		for(int i = 0; i < v.size(); i++)
			if(v.elementAt(i).getName().contains(getString(R.string.summer))){
				// The first name containing the summer label keeps its place and every later
				// element is removed. For example, with all eight entries kept by the filter
				// above, the list shrinks to this year's spring and summer.
				int j = i + 1;
				while(j < v.size())
					v.removeElementAt(j);
			}
		// The static field is replaced by the filtered array before the adapter is created,
		// because getView indexes vacations by row position.
		vacations = new Vacation[v.size()];
		vacations = v.toArray(vacations);
		
		// The base adapter fills textVacationHead with each Vacation's toString(); getView then
		// overwrites it with the name and fills the other two text views itself.
		ArrayAdapter<Vacation> adapter = new ArrayAdapter<Vacation>(getApplicationContext(), R.layout.item_vacation, R.id.textVacationHead, vacations){

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override 
			public View getView(int position, View convertView, ViewGroup parent) {
				View view =super.getView(position, convertView, parent);
				ImageView image = (ImageView) view.findViewById(R.id.imageVacation);
				// Both branches pick the same icon by finding a season label inside the vacation
				// name. Newer platforms load it with Context.getDrawable and older ones through
				// Resources.getDrawable.
				if(Build.VERSION.SDK_INT > 21){
					if(vacations[position].getName().contains(getString(R.string.spring)))
						image.setImageDrawable(getDrawable(R.drawable.spring));
					else if(vacations[position].getName().contains(getString(R.string.summer)))
						image.setImageDrawable(getDrawable(R.drawable.summer));
					else if(vacations[position].getName().contains(getString(R.string.fall)))
						image.setImageDrawable(getDrawable(R.drawable.fall));
					else if(vacations[position].getName().contains(getString(R.string.winter)))
						image.setImageDrawable(getDrawable(R.drawable.winter));
				}else{
					if(vacations[position].getName().contains(getString(R.string.spring)))
						image.setImageDrawable(getResources().getDrawable(R.drawable.spring));
					else if(vacations[position].getName().contains(getString(R.string.summer)))
						image.setImageDrawable(getResources().getDrawable(R.drawable.summer));
					else if(vacations[position].getName().contains(getString(R.string.fall)))
						image.setImageDrawable(getResources().getDrawable(R.drawable.fall));
					else if(vacations[position].getName().contains(getString(R.string.winter)))
						image.setImageDrawable(getResources().getDrawable(R.drawable.winter));
				}
				
				TextView tv = (TextView) view.findViewById(R.id.textVacationHead);
				tv.setTextColor(Color.BLACK);
				tv.setText(vacations[position].getName());

				tv = (TextView) view.findViewById(R.id.textVacationDuration);
				tv.setTextColor(Color.BLACK);
				// Dates show only day and month, so the year is visible only through the name.
				tv.setText(vacations[position].getBeginning().toString("dd.MM") + " - " + vacations[position].getEnd().toString("dd.MM"));

				tv = (TextView) view.findViewById(R.id.textVacationRemaining);
				tv.setTextColor(Color.BLACK);
				// The "%s" in each string resource is replaced as plain text. With getUntil() 12
				// and getLength() 5, the row shows the "in" text with 12, a slash, then the "for"
				// text with 5.
				tv.setText(getString(R.string.vacation_in).replace("%s", String.valueOf(vacations[position].getUntil())) + " / "  + getString(R.string.vacation_for).replace("%s", String.valueOf(vacations[position].getLength())));
				
				// Rows are disabled in three places (the view itself, areAllItemsEnabled and
				// isEnabled) so the list treats every entry as non-clickable.
				view.setEnabled(false);
				view.setFocusable(false);

				return view;
			}
			@Override
			public boolean areAllItemsEnabled(){
				return false;
			}

			@Override
			public boolean isEnabled(int i){
				return false;
			}
		};


		ListView list = (ListView) findViewById(R.id.vacation_list);
		list.setDivider(new ColorDrawable(0xFFC0C0C0));
		list.setDividerHeight(Math.round(getResources().getDimension(R.dimen.divider_height)));
		list.setFooterDividersEnabled(true);
		list.setHeaderDividersEnabled(true);
		// The empty footer and header views are added as non-selectable, and before setAdapter.
		// Together with the enabled header and footer dividers, they put a divider line above the
		// first row and below the last.
		list.addFooterView(new View(getApplicationContext()), null, false);
		list.addHeaderView(new View(getApplicationContext()), null, false);
		list.setAdapter(adapter);
	}

	/**
	 * Reads the second colon-separated field, whose first eight characters are taken as a
	 * four-digit year, a two-digit month and a two-digit day. Text without a colon, or a shorter
	 * field, throws. The fields are set on the current date-time and then the clock fields are
	 * zeroed, so the result is midnight of that day.
	 */
	private DateTime getDay(String string){
		String[] buffer = string.split(":");
		String year = buffer[1].substring(0, 4);
		String month = buffer[1].substring(4, 6);
		String day = buffer[1].substring(6, 8);
		return DateTime.now().withYear(Integer.parseInt(year)).withMonthOfYear(Integer.parseInt(month)).withDayOfMonth(Integer.parseInt(day)).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}
	
	/**
	 * The label gets the beginning's year appended, so a vacation that runs across New Year is
	 * named for the year it starts. The stored end is one day before the date parsed from the end
	 * line.
	 */
	private Vacation getVacation(String beginning, String end, String name){
		DateTime begin = getDay(beginning);
		String vName = name + " " + String.valueOf(begin.getYear());
		return new Vacation(begin, getDay(end).minusDays(1), vName);
	}
}
