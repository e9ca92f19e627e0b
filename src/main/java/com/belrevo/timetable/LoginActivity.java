/*
 * Validates the two fields, stores the credentials through Save, and registers a DownloadReceiver
 * on the local "com.example.timetable.download" broadcast whose FinishListener decides the
 * outcome. While it waits, showProgress swaps the form for the status view; a refused login or a
 * connection error swaps it back and shows a toast, and a finish without wrongPassword set
 * restarts through LaunchActivity and closes this screen. The receiver is held in a field so that
 * every outcome can unregister it.
 */
package com.belrevo.timetable;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the user name and password of the school server, stores them and runs a first
 * download. A successful one opens the app through LaunchActivity.
 */
public class LoginActivity extends Activity {

    /**
     * Replaced on each attempt; the listener and showFailure unregister whichever instance is held
     * here.
     */
    DownloadReceiver downloadReceiver;
    private EditText mName;
    private EditText mPassword;
    private View mLoginForm;
    private View mLoginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mName = (EditText) findViewById(R.id.loginName);
        mPassword = (EditText) findViewById(R.id.loginPassword);
        mLoginForm = findViewById(R.id.login_form);
        mLoginStatus = findViewById(R.id.login_status);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * An empty field gets an error and nothing is sent. Otherwise the credentials are stored,
     * wrongPassword is cleared so that DownloadService runs, and the download starts.
     */
    private void attemptLogin() {
        // Clears errors from an earlier attempt, so only fields that are empty now get marked.
        mName.setError(null);
        mPassword.setError(null);
        String name = mName.getText().toString();
        String password = mPassword.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_field_required));
            focusView = mPassword;
        }
        // Checked after the password, so when both fields are empty the focus lands on the name
        // field.
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
            focusView = mName;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        try {
            Save save = new Save(getApplicationContext());
            save.setUser(name);
            save.setPassword(password);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.connect_error), Toast.LENGTH_LONG).show();
            return;
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("wrongPassword", false);
        // Stamping sync_last with now means AlarmReceiver finds no download due until
        // sync_frequency minutes have passed, so it does not start a second one beside this first
        // download.
        editor.putLong("sync_last", System.currentTimeMillis());
        editor.apply();

        showProgress(true);

        DownloadReceiver.FinishListener onFinish = new DownloadReceiver.FinishListener() {

            @Override
            public void onFinish() {
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
                // wrongPassword is set when the server refused the login; the screen then stays
                // open and onFail brings the form back.
                if (!settings.getBoolean("wrongPassword", false)) {
                    LaunchActivity.restart(getApplicationContext());
                    finish();
                }
            }

            @Override
            public void onSucceed() {

            }

            @Override
            public void onFail() {
                showFailure(R.string.login_failed);
            }

            @Override
            public void onError() {
                showFailure(R.string.connect_error);
            }
        };

        downloadReceiver = new DownloadReceiver(onFinish, getApplicationContext());
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadReceiver,
                new IntentFilter("com.example.timetable.download"));
    }

    private void showFailure(int message) {
        // Unregistering here means the next tap of the sign-in button registers a fresh receiver
        // without the old one still listening.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
        showProgress(false);
        Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
    }

    private void showProgress(boolean show) {
        // The two views are always opposite: exactly one of the form and the status view is
        // visible.
        mLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.login_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
