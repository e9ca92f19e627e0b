package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: starts the school stand-in, launches
 * LaunchActivity as the home screen would, brings up the activity started last and prints it.
 * Not part of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        startSchool();
        Activity top = launchApp();

        System.out.println("Screen: " + top.getClass().getName());
        System.out.println("Title: " + (top.getActionBar() != null ? top.getActionBar().getTitle() : top.getTitle()));
        print(top.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("  " + text.getText());
            else if (text.getHint() != null)
                System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
