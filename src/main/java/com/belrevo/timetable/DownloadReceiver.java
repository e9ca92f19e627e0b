/*
 * Starts the timetable download and reports its outcome to a FinishListener. The constructor reads
 * how many weeks to load from the view_load_weeks preference (default "3") and starts
 * DownloadService with that value as the intent's data URI. onReceive then maps each status
 * broadcast to one listener callback.
 */
package com.belrevo.timetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DownloadReceiver extends BroadcastReceiver {

    private FinishListener finishListener;

    public DownloadReceiver(FinishListener finishListener, Context context) {
        this.finishListener = finishListener;

        String weeks = PreferenceManager.getDefaultSharedPreferences(context).getString("view_load_weeks", "3");

        context.startService(new Intent(context, DownloadService.class).setData(Uri.parse(weeks)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // The status extra must be present, since a switch on a null String throws
        // NullPointerException; unknown statuses are ignored.
        String status = extras.getString("com.example.timetable.download.status");

        switch (status) {
            case "com.example.timetable.download.failed":
                finishListener.onFail();
                break;
            case "com.example.timetable.download.finished":
                finishListener.onFinish();
                break;
            case "com.example.timetable.download.succeeded":
                finishListener.onSucceed();
                break;
            case "com.example.timetable.download.error":
                finishListener.onError();
                break;
        }
    }

    public interface FinishListener {
        void onFinish();
        void onSucceed();
        void onFail();
        void onError();
    }
}
