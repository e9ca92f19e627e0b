/*
 * Robolectric tests of the news screen and the news notification. They check the rows built from a
 * synced timetable, the empty list for a timetable without news, and that a sync whose first
 * headline differs from the stored one posts a notification whose intent, with the action news,
 * opens the day view and the news, while a second sync with the same first headline posts none.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Reads one text field of a row as a plain string for assertEquals.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void newsScreenListsTheStoredNews() throws Exception {
        sync("schueler", "geheim");
        DayActivity.currentWeek = currentWeek();
        NewsActivity activity = openFromMenu(launchApp(), R.id.action_news);
        ListView list = (ListView) activity.findViewById(R.id.news_listView);
        assertEquals(3, list.getAdapter().getCount());
        // Asking the adapter for row 0 runs NewsActivity's getView, so the fields hold the title,
        // the written line and the content rather than toString.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Weihnachtskonzert", text(first, R.id.news_caption));
        assertEquals("Geschrieben von Fachschaft Musik am 15 December 2026 10:30", text(first, R.id.news_date));
        assertTrue(text(first, R.id.news_content).startsWith("Am Freitag"));

        shadowOf(activity).clickMenuItem(R.id.news_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNewsGivesAnEmptyList() throws Exception {
        storeTimetable("<plan><timetable/></plan>");
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.news_listView)).getAdapter().getCount());
    }

    @Test
    public void syncWithANewFirstHeadlineNotifiesAndOpensTheNews() throws Exception {
        SettingsTest.tap("notifications_show_news");
        // The stored first headline is Alt, so the synced first headline Weihnachtskonzert differs
        // and is announced.
        storeTimetable("<plan><news><item headline='Alt' name='S' date='2026-11-01T08:00:00'>alt</item></news></plan>");
        sync("schueler", "geheim");

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(537205143);
        assertEquals("Weihnachtskonzert", shadowOf(notification).getContentText());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("news", intent.getAction());

        open(intent);
        assertEquals(Arrays.asList(".DayActivity", ".NewsActivity"), names(startedActivities()));

        // the same headline again posts nothing
        manager.cancelAll();
        sync("schueler", "geheim");
        assertNull(shadowOf(manager).getNotification(537205143));
    }
}
