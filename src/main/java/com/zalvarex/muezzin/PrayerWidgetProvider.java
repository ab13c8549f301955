/*
 * Builds a single RemoteViews home-screen widget. It shows the next prayer with its time, a live
 * countdown to it, all six of today's times and the saved place, and tapping it opens
 * MainActivity. Both onUpdate and updateAll get their views from build. updateAll pushes one
 * shared view set to every placed instance and swallows any exception.
 */
package com.zalvarex.muezzin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Calendar;

/** واجهة مدمجة: أقرب صلاة + العداد التنازلي + المواقيت. تفتح التطبيق عند اللمس. */
public class PrayerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    @Override
    public void onEnabled(Context c) { updateAll(c); }

    @Override
    public void onDisabled(Context c) { }

    /** يحدّث كل نسخ الواجهة المضافة فوراً. */
    public static void updateAll(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, PrayerWidgetProvider.class));
            // Returns early when no instance is placed, so the views are not built for nothing.
            if (ids == null || ids.length == 0) return;
            // The views are built once and the same object is applied to every instance.
            RemoteViews rv = build(c);
            for (int id : ids) m.updateAppWidget(id, rv);
        } catch (Exception ignored) { }
    }

    static RemoteViews build(Context c) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_prayer);
        Calendar now = Calendar.getInstance();
        double[] t = AdhanScheduler.timesFor(c, now);

        int next = -1; long when = 0; double wt = 0;
        // Scans the six times in order and picks the first whose clock time today is still ahead
        // of now. The array t must hold at least six entries.
        for (int k = 0; k < 6; k++) {
            long ms = PrayerCalc.atTime(now, t[k]).getTimeInMillis();
            if (ms > now.getTimeInMillis()) { next = k; wt = t[k]; when = ms; break; }
        }
        if (next == -1) { // كل الصلوات فاتت → أول صلاة غداً
            Calendar tom = (Calendar) now.clone(); tom.add(Calendar.DAY_OF_YEAR, 1);
            double[] tt = AdhanScheduler.timesFor(c, tom);
            // Index 0 is taken from tomorrow's own times and converted on tomorrow's date, so
            // `when` lands on the next day.
            next = 0; wt = tt[0]; when = PrayerCalc.atTime(tom, wt).getTimeInMillis();
        }
        rv.setTextViewText(R.id.widget_next,
                PrayerCalc.ICONS[next] + " " + PrayerCalc.NAMES[next] + "  •  " + AdhanScheduler.fmtTime(c, wt));

        // The chronometer counts against elapsedRealtime, so the wall-clock gap is added to it.
        // For example, 90 seconds to go gives base = elapsed + 90000 ms. The gap is clamped at
        // zero so a passed time cannot put the base behind the clock.
        long base = SystemClock.elapsedRealtime() + Math.max(0, when - System.currentTimeMillis());
        rv.setChronometer(R.id.widget_countdown, base, "%s", true);
        // Counting down makes the view show the time remaining until base rather than the time
        // elapsed since it.
        rv.setChronometerCountDown(R.id.widget_countdown, true);

        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 6; k++) {
            if (k > 0) sb.append("  •  ");
            sb.append(PrayerCalc.NAMES[k]).append(" ").append(AdhanScheduler.fmtTime(c, t[k]));
        }
        rv.setTextViewText(R.id.widget_times, sb.toString());
        // Falls back to a fixed place string when no "place" preference is stored.
        String place = AdhanScheduler.prefs(c).getString("place", "القاهرة، مصر");
        rv.setTextViewText(R.id.widget_place, "📍 " + place + "  •  دوس لفتح المؤذن");

        Intent launch = new Intent(c, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 900 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every
        // build. FLAG_IMMUTABLE keeps the launch intent unchanged.
        PendingIntent pi = PendingIntent.getActivity(c, 900, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_root, pi);
        return rv;
    }
}
