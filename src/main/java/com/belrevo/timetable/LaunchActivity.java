package com.belrevo.timetable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/***
 * Launch activity
 * Opens the day or week view depending on the user preference
 */
public class LaunchActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Any exception here, including an outdated app, ends the activity at once, so no alarm is
        // set and no other screen opens.
        try {
            checkVersion();
        }
        catch (Exception ex){
            finish();
            return;
        }

		// Check if the repeating alarm is already set
		boolean alarmUp=(PendingIntent.getBroadcast(getApplicationContext(), 0, 
		        new Intent("com.example.timetable.alarm"), 
		        PendingIntent.FLAG_NO_CREATE) != null);
			
		// If alarm is not up, set an alarm
		if (!alarmUp){
			
			AlarmManager alarmMgr = (AlarmManager)getApplicationContext().
					getSystemService(Context.ALARM_SERVICE);
			
			Intent alarmIntent = new Intent("com.example.timetable.alarm");
			// Same action and request code 0 as the FLAG_NO_CREATE lookup above, so later launches
			// find this alarm and do not set it again.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
					alarmIntent, 0);
			// First broadcast fires immediately, then every 60000 ms (one minute), waking the
			// device if asleep.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime(), 
					60000L, pendingIntent);
			Log.v("Timetable", "Alarm started");
		}
		
		// Load shared preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Retrieve preferred start view
		boolean showWeek = settings.getBoolean("view_week", false);

		// Starting Activity depending on user preference
		if (!showWeek){
			Intent intent = new Intent(this, DayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else{
			Intent intent = new Intent(this, WeekActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
		}

		// Update the widget or start the news activity, depending on the launch action
		if (getIntent().getAction() != null){
			// Runs after the day or week view is started, so NewsActivity opens on top of it.
			if (getIntent().getAction().equals("go_to_activity")){
                DayWidgetProvider.updateWidget(getApplicationContext());
           }
			else if (getIntent().getAction().equals("news")){
				Intent intent = new Intent(this, NewsActivity.class);
                startActivity(intent);
			}
		}

		// On first start or after a wrong password, user is asked to login
		boolean firstRun = settings.getBoolean("firstRun", true);
		boolean wrongPassword = settings.getBoolean("wrongPassword", false);

		// Started last, so the login screen is on top; with NEW_TASK, CLEAR_TASK clears the task
		// holding the day or week view started above.
		if (firstRun || wrongPassword){
			Intent intent = new Intent(this, LoginActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		
		// This activity only routes to other screens and never stays on the back stack.
		finish();
	}

    /**
     * Check version of the timetable to the version of the installed app.
     * When timetable version is higher, this indicates that the app is outdated and
     * the app cannot be used anymore.
     *
     * @throws Exception if check fails, activity will not be started
     */
    private void checkVersion() throws Exception{
        int versionApp = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        int versionXml = Version.getVersionCode(getApplicationContext());

        // Only a timetable version higher than the installed app's blocks use; equal versions
        // pass.
        if (versionApp < versionXml){

            // Start activity
            Intent myIntent = new Intent(this, VersionFailActivity.class);
            startActivity(myIntent);

            // The repeating alarm's own pending intent; cancelling it too lets a later launch set
            // the alarm again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.example.timetable.alarm"), 0);
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            // The caller catches this and finishes without starting any other screen.
            throw new Exception("Version fail");
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Starts activity DayActivity **/
	public void onClickButtonDay(View view) {
		Intent intent = new Intent(this, DayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/** Starts activity WeekActivity **/
	public void onClickButtonWeek(View view) {
		
		Intent intent = new Intent(this, WeekActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
		finish();
	}

    /** This method restarts the LaunchActivity */
    public static void restart(Context context) {

        Intent intent = new Intent(context, LaunchActivity.class);

        // Clears the existing task so onCreate runs fresh and repeats the version check and
        // routing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
