/*
 * Works out prayer times from the saved settings and arms the athan and reminder alarms that
 * AdhanReceiver handles. Each setting is read from the "muezzin" SharedPreferences on every call,
 * so changes apply on the next scheduleAll. scheduleAll computes times for today and tomorrow
 * through timesFor and arms an alarm for each enabled prayer whose time is still ahead, plus an
 * optional reminder before it. It then hands off to ReminderReceiver and refreshes the widget.
 * Request codes keep alarms apart: 1000s for athans, 2000s for reminders, 3000s for snoozes.
 */
package com.zalvarex.muezzin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Schedules an exact alarm for each of the 5 prayers (fires even in Doze),
 * plus an optional pre-athan reminder. The AdhanReceiver re-arms the alarms
 * after each fire, so a prayer time that has passed rolls over to the next day.
 */
public class AdhanScheduler {
  public static final String CHANNEL = "adhan";
  // the 5 prayers that get an athan alarm
  public static final int[] ADHAN_IDX = { 0, 2, 3, 4, 5 };

  public static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("muezzin", Context.MODE_PRIVATE); }
  /**
   * Coordinates are stored as the raw long bits of a double, so the exact value survives a round
   * trip through a preference that only holds longs.
   */
  public static double lat(Context c) { return Double.longBitsToDouble(prefs(c).getLong("lat", Double.doubleToLongBits(30.0444))); }
  public static double lng(Context c) { return Double.longBitsToDouble(prefs(c).getLong("lng", Double.doubleToLongBits(31.2357))); }
  public static int asrFactor(Context c) { return prefs(c).getInt("asr", 1); }
  public static boolean adhanOn(Context c, int prayer) { return prefs(c).getBoolean("adhan_" + prayer, true); }

  public static int methodIdx(Context c) { return prefs(c).getInt("method", 0); }
  public static int offsetMin(Context c, int prayer) { return prefs(c).getInt("offset_" + prayer, 0); }
  public static int highLatRule(Context c) { return prefs(c).getInt("highLat", 0); }
  /** DST / manual-timezone override for the calculation timezone.
   *  0 = follow device automatically, 1 = force summer (+1h),
   *  2 = force winter (STD), 3 = manual UTC offset. */
  public static double tzOverride(Context c, Calendar cal) {
    int mode = prefs(c).getInt("dstMode", 0);
    // Callers get NaN to mean "no override"; any other result is an offset in hours.
    if (mode == 0) return Double.NaN;                       // NaN = auto by the device
    // Stored in half-hours so half-hour zones fit in an int: the default 4 gives +2.0, and -7
    // gives -3.5.
    if (mode == 3) return prefs(c).getInt("manualTz2", 4) / 2.0; // manual offset, units of 0.5h → signed
    // 1 = force DST (STD+1), 2 = force standard (STD) — based on the current device offset
    double std = TimeZone.getDefault().getRawOffset() / 3600000.0;
    return (mode == 1) ? std + 1.0 : std;
  }

  /** The DST mode label shown to the user. */
  public static String dstLabel(Context c) {
    int mode = prefs(c).getInt("dstMode", 0);
    switch (mode) {
      case 1: return "صيفي (+ساعة)";
      case 2: return "شتوي (بدون ساعة)";
      case 3: { double tz = prefs(c).getInt("manualTz2", 4) / 2.0; return "يدوي UTC" + (tz >= 0 ? "+" : "") + tz; }
      default: return "تلقائي حسب الجهاز";
    }
  }

  /** Prayer times (decimal hours) for the given day, using the saved method/location/offsets. */
  public static double[] timesFor(Context ctx, Calendar day) {
    // An out-of-range saved index is clamped to the last method instead of throwing.
    String[] m = ExtraData.METHODS[Math.min(methodIdx(ctx), ExtraData.METHODS.length - 1)];
    // Method rows hold numbers as strings at positions 1 and 2; a fourth entry is optional and
    // treated as 0 when absent.
    double[] t = PrayerCalc.times(day, lat(ctx), lng(ctx), asrFactor(ctx),
      Double.parseDouble(m[1]), Double.parseDouble(m[2]),
      m.length > 3 ? Double.parseDouble(m[3]) : 0, highLatRule(ctx), tzOverride(ctx, day));
    // Applies per-prayer minute offsets to all six times, including index 1, which has no athan.
    // One wrap keeps the result within [0, 24): for example, 23.9 plus 15 minutes gives 24.15,
    // which becomes 0.15.
    for (int i = 0; i < 6; i++) {
      int off = offsetMin(ctx, i);
      if (off != 0) { t[i] += off / 60.0; if (t[i] >= 24) t[i] -= 24; if (t[i] < 0) t[i] += 24; }
    }
    return t;
  }

  /** Format a decimal-hour time using the user's 12/24h + Arabic-digit preference. */
  public static String fmtTime(Context ctx, double h) {
    return PrayerCalc.fmt(h, prefs(ctx).getBoolean("use24", false), prefs(ctx).getBoolean("arabicDigits", false));
  }

  /** Convert an already-formatted numeric string to Arabic digits (if enabled). */
  public static String num(Context ctx, String s) {
    return prefs(ctx).getBoolean("arabicDigits", false) ? PrayerCalc.toArabicDigits(s) : s;
  }

  /** Snooze a prayer's athan: re-fire it `minutes` from now (one-shot). */
  public static void snooze(Context ctx, int prayer, int minutes) {
    // A negative index means there is nothing to snooze.
    if (prayer < 0) return;
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    long trigger = System.currentTimeMillis() + minutes * 60000L;
    // The 3000 + prayer request code keeps the snooze separate from scheduled alarms, so it
    // neither replaces nor cancels them.
    PendingIntent pi = pending(ctx, prayer, 3000 + prayer);
    try {
      // From API 31, exact alarms need permission; without it the alarm still fires while idle,
      // but at an inexact time.
      if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
      else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
    } catch (SecurityException e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
    }
  }

  /**
   * Creates the high-importance "adhan" channel once and does nothing if it already exists or if
   * the API level is below 26.
   */
  public static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel c = new NotificationChannel(CHANNEL, "الآذان ومواقيت الصلاة",
          NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("تنبيه عند دخول وقت كل صلاة");
        c.enableVibration(true);
        nm.createNotificationChannel(c);
      }
    }
  }

  /** Schedules today's remaining athans + tomorrow's, and the per-prayer reminders. */
  public static void scheduleAll(Context ctx) {
    ensureChannel(ctx);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    long now = System.currentTimeMillis();
    // Covering tomorrow as well means that once today's last prayer has passed, an alarm is still
    // pending, and each receiver fire calls this again.
    for (int dayOff = 0; dayOff < 2; dayOff++) {
      Calendar day = Calendar.getInstance();
      day.add(Calendar.DAY_OF_YEAR, dayOff);
      double[] t = timesFor(ctx, day); // honors custom method + manual offsets
      for (int idx : ADHAN_IDX) {
        Calendar at = PrayerCalc.atTime(day, t[idx]);
        // dayOff * 10 + idx stays unique because idx is below 10, and the fixed code makes
        // rescheduling replace the earlier alarm for the same slot instead of adding a duplicate.
        PendingIntent pi = pending(ctx, idx, 1000 + dayOff * 10 + idx);
        // Times already in the past are skipped, so today's passed prayers are left to tomorrow's
        // slot.
        if (adhanOn(ctx, idx) && at.getTimeInMillis() > now) {
          try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
              am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
            } else {
              am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
            }
          } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
          }
          // optional pre-athan reminder
          int preMin = prefs(ctx).getInt("preAdhan", 0);
          // The reminder intent carries preMin, which makes AdhanReceiver show the "get ready"
          // text instead of the athan.
          PendingIntent pre = pendingPre(ctx, idx, 2000 + dayOff * 10 + idx, preMin);
          // For example, an athan at 12:10 with preMin 10 gives a reminder at 12:00; it is armed
          // only if that moment is still ahead.
          long preAt = at.getTimeInMillis() - preMin * 60000L;
          if (preMin > 0 && preAt > now) {
            try {
              if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAt, pre);
              } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAt, pre);
              }
            } catch (SecurityException e) {
              am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAt, pre);
            }
          } else am.cancel(pre);
        } else {
          am.cancel(pi);
          am.cancel(pendingPre(ctx, idx, 2000 + dayOff * 10 + idx, 0));
        }
      }
    }
    // other reminders + refresh the home-screen widget
    ReminderReceiver.scheduleAll(ctx);
    PrayerWidgetProvider.updateAll(ctx);
  }

  /**
   * Same receiver intent as pending, plus the reminder's minute count as the "pre" extra.
   */
  static PendingIntent pendingPre(Context c, int prayer, int req, int pre) {
    Intent i = new Intent(c, AdhanReceiver.class);
    i.putExtra("prayer", prayer);
    i.putExtra("pre", pre);
    return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
  /**
   * The intent has no "pre" extra, so the receiver reads 0 and treats it as the exact prayer time.
   */
  static PendingIntent pending(Context c, int prayer, int req) {
    Intent i = new Intent(c, AdhanReceiver.class);
    i.putExtra("prayer", prayer);
    return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
