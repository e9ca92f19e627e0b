/*
 * Error screen with the settings theme and a version-error title; buttonClick opens the Google
 * Play store listing for a fixed package id in whatever app handles that link.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class VersionFailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it.
		setTheme(R.style.SettingsTheme);
		setTitle(getString(R.string.version_error));
		setContentView(R.layout.activity_version_fail);
	}
	
	public void buttonClick(View view){
		final String appName = "com.example.timetable";
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
	}

}
