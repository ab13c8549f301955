/*
 * Posts the app's reminder notifications and keeps their alarms armed. scheduleAll works out the
 * next time for each enabled reminder from stored preferences and prayer times. arm registers a
 * one-shot AlarmManager broadcast back to this receiver, tagged with a kind, a prayer index and a
 * fixed request code. onReceive turns the kind into a notification, a silent-mode switch or a
 * time-zone check, then calls scheduleAll again so the next occurrence gets armed. The preferences
 * from AdhanScheduler.prefs are the shared state: the user's switches, the saved ringer or filter
 * mode, and the last seen time-zone id.
 */
package com.zalvarex.muezzin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.IslamicCalendar;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Channel id shared by ensureChannel and the Notification.Builder in notify, so every reminder
     * posts to the same channel.
     */
    public static final String CHANNEL = "reminders";

    // ---- Channels ----
    static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; below that, notify sets the priority on the
        // notification itself instead.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and do nothing, so its
            // settings stay as they were when first created.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "تذكيرات المؤذن",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("السحور والإفطار والكهف والأذكار والختمة والإقامة والسفر");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
        }
    }

    public static void notify(Context ctx, int id, String title, String body) {
        ensureChannel(ctx);
        // Tapping the notification opens MainActivity; CLEAR_TOP reuses an existing instance
        // instead of stacking another.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        // The PendingIntent request code is the notification id, so each notification kind keeps
        // its own content intent. The vibration pattern is 0 ms delay, 300 ms on, 150 ms off, 300
        // ms on.
        b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 300, 150, 300})
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    }

    // ---- DND ----
    public static boolean hasDndAccess(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // False when the service is unavailable or the user has not granted notification-policy
        // access.
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    static void setSilent(Context ctx, boolean on) {
        SharedPreferences p = AdhanScheduler.prefs(ctx);
        // Switching on does nothing unless the user turned on autoSilent. Switching off restores
        // only a mode that an on call saved, then forgets it, so a period cut short by turning
        // autoSilent off still ends, and a stray off call leaves the user's own mode alone.
        if (on && !p.getBoolean("autoSilent", false)) return;
        if (!on && !p.contains("dndPrevFilter") && !p.contains("dndPrevRinger")) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (nm.isNotificationPolicyAccessGranted()) {
                if (on) {
                    // The current filter is stored before switching to priority-only, so the
                    // matching off call restores the user's own mode. If only a ringer mode was
                    // stored, it falls back to INTERRUPTION_FILTER_ALL.
                    p.edit().putInt("dndPrevFilter", nm.getCurrentInterruptionFilter()).apply();
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                } else {
                    int f = p.getInt("dndPrevFilter", NotificationManager.INTERRUPTION_FILTER_ALL);
                    nm.setInterruptionFilter(f);
                }
            } else if (am != null) {
                if (on) {
                    p.edit().putInt("dndPrevRinger", am.getRingerMode()).apply();
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {
                    am.setRingerMode(p.getInt("dndPrevRinger", AudioManager.RINGER_MODE_NORMAL));
                }
            }
            // Both saved modes are forgotten, whichever was restored, so a key saved under the
            // other branch (access granted or revoked mid-period) cannot make later off calls
            // override the user's mode again.
            if (!on) p.edit().remove("dndPrevFilter").remove("dndPrevRinger").apply();
        } catch (Exception ignored) {}
    }

    // ---- Travel: detect timezone change ----
    public static void checkTravel(Context ctx, boolean force) {
        SharedPreferences p = AdhanScheduler.prefs(ctx);
        String cur = TimeZone.getDefault().getID();
        String saved = p.getString("tzId", "");
        // On the first run it only records the zone, so the very first call never reschedules or
        // alerts.
        if (saved.isEmpty()) { p.edit().putString("tzId", cur).apply(); return; }
        if (!saved.equals(cur)) {
            p.edit().putString("tzId", cur).apply();
            // A new zone shifts every local prayer time, so all adhan alarms and widgets are
            // rebuilt. force only decides whether the user also gets the travel notification.
            AdhanScheduler.scheduleAll(ctx);
            PrayerWidgetProvider.updateAll(ctx);
            if (force && p.getBoolean("travelAlert", true)) {
                notify(ctx, 6130, "✈️ المنطقة الزمنية اتغيّرت",
                        "يبدو إنك سافرت (" + saved + " ← " + cur + "). المواقيت اتعاد جدولتها، وافتح المؤذن وحدّد موقعك الجديد بالـGPS عشان المواقيت والقبلة يبقوا على مكانك.");
            }
        }
    }

    // ---- Alarm scheduling helpers ----
    static PendingIntent pending(Context ctx, String kind, int prayer, int reqCode) {
        // An alarm is matched by this receiver and reqCode; the extras do not take part in
        // matching. FLAG_UPDATE_CURRENT replaces the extras of an existing match, so cancel only
        // needs the same reqCode.
        Intent it = new Intent(ctx, ReminderReceiver.class);
        it.putExtra("kind", kind);
        it.putExtra("prayer", prayer);
        return PendingIntent.getBroadcast(ctx, reqCode, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void arm(Context ctx, String kind, int prayer, int reqCode, long atMillis) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(ctx, kind, prayer, reqCode);
        // A time in the past, including the -1 from nextPrayerDelta, cancels any pending alarm
        // with this code instead of firing at once.
        if (atMillis <= System.currentTimeMillis()) { am.cancel(pi); return; }
        try {
            // From API 31, exact alarms need a permission. Without it, or if the exact call throws
            // SecurityException, an inexact alarm that may fire later is used.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
        }
    }

    static void cancel(Context ctx, String kind, int prayer, int reqCode) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending(ctx, kind, prayer, reqCode));
    }

    // Next occurrence of "prayer time + offset minutes" within the next three days, or -1.
    static long nextPrayerDelta(Context ctx, int prayer, int offsetMins) {
        long now = System.currentTimeMillis();
        // Checks today, tomorrow and the day after, and returns the first moment still in the
        // future. Example: Fajr at 04:30 with offset -45 gives 03:45. If it is 04:00 now, today's
        // 03:45 has passed, so tomorrow's value is returned.
        for (int d = 0; d < 3; d++) {
            Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_YEAR, d);
            double[] t = AdhanScheduler.timesFor(ctx, day);
            Calendar pc = PrayerCalc.atTime(day, t[prayer]);
            long when = pc.getTimeInMillis() + offsetMins * 60_000L;
            if (when > now) return when;
        }
        return -1;
    }

    static boolean isRamadanNow(Context ctx) {
        SharedPreferences p = AdhanScheduler.prefs(ctx);
        if (p.getBoolean("ramadanForce", false)) return true;
        try {
            // ICU IslamicCalendar months are zero-based, so adding 1 makes Ramadan month 9. The
            // ramadanForce preference skips this check entirely.
            int m = new IslamicCalendar().get(IslamicCalendar.MONTH) + 1;
            return m == 9;
        } catch (Exception e) { return false; }
    }

    // ---- Master (re)schedule for all reminders ----
    public static void scheduleAll(Context ctx) {
        ensureChannel(ctx);
        SharedPreferences p = AdhanScheduler.prefs(ctx);

        boolean ramadan = isRamadanNow(ctx);

        // Suhoor: in Ramadan, minutes before Fajr
        int suhoorMins = p.getInt("suhoorMins", 45);
        // Request codes 5001–5006 are fixed, one per reminder kind, so each kind has at most one
        // pending alarm. Re-arming replaces it, and disabling cancels it.
        if (ramadan && suhoorMins > 0) arm(ctx, "suhoor", 0, 5001, nextPrayerDelta(ctx, 0, -suhoorMins));
        else cancel(ctx, "suhoor", 0, 5001);

        // Iftar: at Maghrib, in Ramadan
        if (ramadan && p.getBoolean("iftarAlert", true)) arm(ctx, "iftar", 4, 5002, nextPrayerDelta(ctx, 4, 0));
        else cancel(ctx, "iftar", 4, 5002);

        // Surah Al-Kahf: Friday 9:00 AM
        if (p.getBoolean("kahfReminder", true)) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            // Starts at today 9:00 and steps a day at a time until it reaches a Friday that is
            // still ahead. Example: on a Friday at 10:00, today fails, so it runs seven steps to
            // next Friday.
            while (!(c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && c.getTimeInMillis() > System.currentTimeMillis())) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
            arm(ctx, "kahf", -1, 5003, c.getTimeInMillis());
        } else cancel(ctx, "kahf", -1, 5003);

        // Daily adhkar: 20 min after Fajr & 30 min before Maghrib
        if (p.getBoolean("adhkarReminders", true)) {
            arm(ctx, "adhkar_morning", -1, 5004, nextPrayerDelta(ctx, 0, 20));
            // Evening adhkar is 30 minutes before Maghrib, the same prayer index 4 that iftar
            // uses.
            arm(ctx, "adhkar_evening", -1, 5005, nextPrayerDelta(ctx, 4, -30));
        } else { cancel(ctx, "adhkar_morning", -1, 5004); cancel(ctx, "adhkar_evening", -1, 5005); }

        // Khatma daily reading
        int khDays = p.getInt("khatmaDays", 0);
        if (khDays > 0 && p.getBoolean("khatmaReminder", true)) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, p.getInt("khatmaHour", 20));
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            // The reading hour comes from khatmaHour (default 20). If that hour has passed today,
            // the alarm moves to tomorrow.
            if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
            arm(ctx, "khatma", -1, 5006, c.getTimeInMillis());
        } else cancel(ctx, "khatma", -1, 5006);

        // Iqama-due alert: manual time-of-day overrides win, else offset after adhan
        boolean iqamaOn = p.getBoolean("iqamaAlert", false);
        for (int idx : AdhanScheduler.ADHAN_IDX) {
            // Iqama codes are 5100 plus the prayer index, one alarm per adhan prayer.
            int req = 5100 + idx;
            // A manual value counts minutes after midnight, e.g. 810 becomes 13:30. It is armed
            // even when iqamaAlert is off; -1 means no manual time.
            int manual = p.getInt("iqamaManual_" + idx, -1);
            if (manual >= 0) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, manual / 60);
                c.set(Calendar.MINUTE, manual % 60);
                c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
                arm(ctx, "iqama", idx, req, c.getTimeInMillis());
            } else if (iqamaOn) {
                // Otherwise the alert comes iqama minutes (default 15) after that prayer's next
                // adhan.
                arm(ctx, "iqama", idx, req, nextPrayerDelta(ctx, idx, p.getInt("iqama", 15)));
            } else {
                cancel(ctx, "iqama", idx, req);
            }
        }

        // Auto-silent for today + tomorrow (missed events are skipped by arm())
        boolean autoSilent = p.getBoolean("autoSilent", false);
        // With autoSilent off the end alarms are cancelled below, so a silent period in progress
        // is ended here; setSilent does nothing when no period is under way.
        if (!autoSilent) setSilent(ctx, false);
        int silentMins = p.getInt("silentMins", 20);
        for (int d = 0; d < 2; d++) {
            Calendar day = Calendar.getInstance(); day.add(Calendar.DAY_OF_YEAR, d);
            double[] t = AdhanScheduler.timesFor(ctx, day);
            for (int idx : AdhanScheduler.ADHAN_IDX) {
                long at = PrayerCalc.atTime(day, t[idx]).getTimeInMillis();
                // Codes encode day and prayer, e.g. tomorrow (d=1) with index 2 gives 5212 on and
                // 5312 off; they stay distinct while the index is below 10. Off fires silentMins
                // (default 20) after the adhan.
                int on  = 5200 + d * 10 + idx;
                int off = 5300 + d * 10 + idx;
                if (autoSilent) {
                    arm(ctx, "dnd_on", idx, on, at);
                    arm(ctx, "dnd_off", idx, off, at + silentMins * 60_000L);
                } else { cancel(ctx, "dnd_on", idx, on); cancel(ctx, "dnd_off", idx, off); }
            }
        }
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        String kind = intent.getStringExtra("kind");
        // A time-zone change arrives without a kind; any other intent without one falls to the default case.
        if (kind == null) kind = Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ? "travel" : "";
        int prayer = intent.getIntExtra("prayer", -1);

        switch (kind) {
            case "suhoor":
                notify(ctx, 6101, "🌙 وقت السحور",
                        "قوم اتسحّر، فإن في السحور بركة. الإمساك مع أذان الفجر " + AdhanScheduler.fmtTime(ctx,
                                AdhanScheduler.timesFor(ctx, Calendar.getInstance())[0]));
                break;
            case "iftar":
                notify(ctx, 6102, "🌇 وقت الإفطار — تقبل الله صيامك",
                        "ذهب الظمأ وابتلت العروق وثبت الأجر إن شاء الله. إفطارًا شهيًا 🌙");
                break;
            case "kahf":
                notify(ctx, 6103, "📖 جمعة مباركة — سورة الكهف",
                        "اقرأ سورة الكهف النهاردة، نورٌ لك ما بين الجمعتين ✨ دوس وافتحها من قسم التلاوة.");
                break;
            case "adhkar_morning":
                notify(ctx, 6104, "🌅 أذكار الصباح", "ابدأ يومك بأذكار الصباح وحصّن نفسك 🌿");
                break;
            case "adhkar_evening":
                notify(ctx, 6105, "🌇 أذكار المساء", "وقت أذكار المساء، حصّن نفسك قبل الليل 🌙");
                break;
            case "khatma":
                notify(ctx, 6106, "📚 ورد الختمة اليومي",
                        "معاد وردك اليومي في خطة الختمة، كمّل من حيث وقفت في المصحف 🌿");
                break;
            case "iqama":
                // Each prayer gets its own id, 6120 plus index, so iqama alerts for different
                // prayers don't replace each other. A missing index uses 6120 and an empty name.
                notify(ctx, 6120 + Math.max(0, prayer), "🕌 إقامة صلاة " + (prayer >= 0 ? PrayerCalc.NAMES[prayer] : ""),
                        "حان وقت إقامة الصلاة في مسجدك، تقبل الله منك 🌿");
                break;
            case "dnd_on":
                setSilent(ctx, true); break;
            case "dnd_off":
                setSilent(ctx, false); break;
            case "travel":
                checkTravel(ctx, true); break;
            default:
                // Other broadcasts show the generic notification, using whatever body extra the
                // sender supplied.
                notify(ctx, 6100, "🕌 المؤذن", intent.getStringExtra("body"));
        }
        PrayerWidgetProvider.updateAll(ctx);
        // Every alarm is one-shot, so rescheduling after each delivery arms the next occurrence of
        // all reminders.
        scheduleAll(ctx); // keep the chain alive
    }
}
