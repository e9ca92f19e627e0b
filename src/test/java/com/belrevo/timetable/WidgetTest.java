/*
 * Drives the day widget through Robolectric's AppWidgetManager shadow. addWidget writes
 * show_widget_menu, creates a DayWidgetProvider widget and returns the view the shadow holds for
 * it. factory builds a DayWidgetService and the RemoteViewsFactory that supplies the widget's
 * rows. Before each test Joda's clock is fixed to a Wednesday morning and the provider's day set
 * to 3; tearDown restores system time. Tests send provider broadcasts such as forward, back and
 * refresh, then read the updated view.
 */
package com.belrevo.timetable;

import static com.belrevo.timetable.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetManager.class)
public class WidgetTest {

    /** Robolectric's AppWidgetManager, which fails on the null views that clear a widget first. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManager extends ShadowAppWidgetManager {
        /**
         * Null views are dropped, and only real views reach Robolectric's implementation.
         */
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (views != null)
                super.updateAppWidget(appWidgetId, views);
        }
    }

    @Before
    public void setUp() {
        // a Wednesday before the first lesson
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, 7, 0).getMillis());
        // Day 3 is the Wednesday the fixed clock is on, shown as "Mittwoch".
        DayWidgetProvider.setCurDay(3);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    static View addWidget(boolean menu) {
        // The setting is written before the widget is created so the first update reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_widget_menu", menu).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Creating the widget runs the provider's update, and idling lets posted work finish
        // before the view is read.
        int id = ((WidgetManager) Shadow.extract(manager)).createWidget(DayWidgetProvider.class, R.layout.widget_day_view);
        shadowOf(Looper.getMainLooper()).idle();
        return ((WidgetManager) Shadow.extract(manager)).getViewFor(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The day the widget added last shows in its menu. */
    private static String shownDay() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // The first id is used, so the helper assumes the widget of interest is the only one or
        // the first.
        int id = manager.getAppWidgetIds(new android.content.ComponentName(app(), DayWidgetProvider.class))[0];
        return text(((WidgetManager) Shadow.extract(manager)).getViewFor(id), R.id.widget_curDay);
    }

    private static void send(String action) {
        app().sendBroadcast(new Intent(app(), DayWidgetProvider.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headOrMenuAsTheSettingSaysAndATapOpensTheApp() throws Exception {
        sync("schueler", "geheim");
        View widget = addWidget(false);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_head).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_menu).getVisibility());

        // A tap on the background must start LaunchActivity with the TOACTIVITY action.
        widget.findViewById(R.id.widget_background).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(DayWidgetProvider.TOACTIVITY, open.getAction());
    }

    @Test
    public void menuStepsThroughTheDaysAndRefreshes() throws Exception {
        sync("schueler", "geheim");
        View widget = addWidget(true);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_head).getVisibility());
        assertEquals("Mittwoch", text(widget, R.id.widget_curDay));

        // Three steps forward from Wednesday end on Friday, not beyond it, and one step back gives
        // Thursday.
        send("forward");
        send("forward");
        send("forward");
        assertEquals("Freitag", shownDay());
        send("back");
        assertEquals("Donnerstag", shownDay());

        // refresh must queue exactly one DownloadService start.
        send("refresh");
        assertEquals(1, runDownloads());
    }

    @Test
    public void rowsShowTheRemainingLessonsOfTheDay() throws Exception {
        sync("schueler", "geheim");
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // The service's day is set after the factory is built, and the count below is read after
        // that.
        DayWidgetService.setCurDay(3);

        // Wednesday of this week: lessons 1 to 8, the last one Mu
        assertEquals(8, factory.getCount());
        View first = apply(factory.getViewAt(0));
        assertEquals("D", text(first, R.id.time_subject));
        assertEquals("B204", text(first, R.id.time_room));
        // The status field of a row carries the lesson's time range.
        assertEquals("07:55-08:40", text(first, R.id.time_status));
        // lessons of the plain white colour (-1) show on dark grey
        assertEquals(app().getResources().getColor(R.color.dark_gray), ((ColorDrawable) first.findViewById(R.id.widget_row).getBackground()).getColor());

        // Row 3 is an absence (yellow), and row 4 is a subject choice (blue) whose time column
        // reads "5", its lesson number.
        View absent = apply(factory.getViewAt(3));
        assertEquals(app().getString(R.string.tt_absence), text(absent, R.id.time_subject));
        assertEquals(Color.YELLOW, ((ColorDrawable) absent.findViewById(R.id.widget_row).getBackground()).getColor());

        View choice = apply(factory.getViewAt(4));
        assertEquals(app().getString(R.string.select_subject), text(choice, R.id.time_subject));
        assertEquals(Color.BLUE, ((ColorDrawable) choice.findViewById(R.id.widget_row).getBackground()).getColor());
        assertEquals("5", text(choice, R.id.time_time));
    }

    private static RemoteViewsService.RemoteViewsFactory factory() {
        RemoteViewsService service = Robolectric.buildService(DayWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        return factory;
    }

    @Test
    public void aDayWithoutLessonsHasNoRows() throws Exception {
        // No sync runs here: the two stored weeks give Wednesday no lessons, and the factory is
        // expected to return no rows.
        storeWeeks(new int[]{6, 6, 0, 6, 6}, new int[]{6, 6, 0, 6, 6});
        assertEquals(0, factory().getCount());
    }

    @Test
    public void theFirstFactoryOnAFridayDuringLessonsShowsTheRestOfFriday() throws Exception {
        // This moves the clock to the Friday of the same week, at 10:00.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 18, 10, 0).getMillis());
        // next week's Friday has only its first lesson, which has begun by then
        storeWeeks(new int[]{6, 6, 6, 6, 6}, new int[]{6, 6, 6, 6, 6}, new int[]{6, 6, 6, 6, 1});
        // The static timeWeek field is cleared so this factory is the first to load the table.
        Field table = DayWidgetService.class.getDeclaredField("timeWeek");
        table.setAccessible(true);
        table.set(null, null);
        // lessons 4 to 6 of this Friday
        assertEquals(3, factory().getCount());
    }

    @Test
    public void anUnlockRightAfterTheScreenWentOffRedrawsFiveSecondsLaterWithoutBlocking() throws Exception {
        sync("schueler", "geheim");
        addWidget(true);
        send("forward");
        DayWidgetProvider provider = new DayWidgetProvider();
        // An unlock straight after screen-off must return within one second, so the redraw is
        // scheduled rather than done inside onReceive.
        provider.onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
        long start = System.currentTimeMillis();
        provider.onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(System.currentTimeMillis() - start < 1000);

        // After five seconds of looper time the redraw has run. It shows Wednesday again, although
        // forward had moved the widget on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Mittwoch", shownDay());
    }

    private static View apply(RemoteViews views) {
        // Applying the remote views inflates them into a real view tree that can be searched by
        // id.
        return views.apply(app(), new FrameLayout(app()));
    }

    @Test
    public void oldDataAsksForTheLogin() {
        // Without a sync the widget shows the login prompt in its head and hides the menu, even
        // with the menu setting on.
        View widget = addWidget(true);
        assertEquals(app().getString(R.string.login_required), text(widget, R.id.widget_head));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_menu).getVisibility());
    }
}
