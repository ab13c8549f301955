/*
 * Computes six times in NAMES order (Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha) as decimal clock
 * hours for a date and location. The date becomes a Julian day, a simple solar model gives
 * declination and the equation of time, and each time comes from the hour angle at which the sun
 * reaches a given depression angle. Starting from rough day-fraction guesses, the times are
 * refined over two passes, then adjusted for high latitudes, filled with fallbacks where still
 * undefined, and shifted to the time zone. Helpers turn decimal hours into a Calendar or text and
 * give the Qibla bearing.
 */
package com.zalvarex.muezzin;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/* ═══════════════════════════════════════════════════════════════
   محرك حساب أوقات الصلاة — خوارزمية فلكية
   يدعم: زوايا الفجر والعشاء، منهج العصر، ضبط خطوط العرض العليا،
   ومعادلة الطول الجغرافي (longitude fix).
   المخارج بنظام الساعات العشرية (24-hour decimal).
   ═══════════════════════════════════════════════════════════════ */
public class PrayerCalc {

    public static final String[] NAMES = {"الفجر","الشروق","الظهر","العصر","المغرب","العشاء"};
    public static final String[] ICONS = {"🌅","☀️","🕛","🌤️","🌇","🌙"};

    /* ═══ دوال مساعدة أساسية ═══ */
    private static double dtr(double d) { return d * Math.PI / 180.0; }
    private static double rtd(double r) { return r * 180.0 / Math.PI; }
    /**
     * Wraps any angle into [0, 360); for example, -30 becomes 330.
     */
    private static double fixAngle(double a) { a = a - 360.0 * Math.floor(a / 360.0); return a < 0 ? a + 360.0 : a; }
    /**
     * Wraps any hour into [0, 24); for example, 25.5 becomes 1.5 and -2 becomes 22.
     */
    private static double fixHour(double h) { h = h - 24.0 * Math.floor(h / 24.0); return h < 0 ? h + 24.0 : h; }

    private static double julian(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year; b is the Gregorian
        // correction. 2000-01-01 gives 2451544.5.
        if (m <= 2) { y -= 1; m += 12; }
        int a = y / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /* ═══ طبقة الموقع الشمسي ═══ */
    private static double[] sunPosition(double jd) {
        // D counts days from 2451545.0. The method returns declination in degrees and the equation
        // of time in hours as the mean longitude over 15 minus the right ascension.
        double D = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle((q + (1.915 * Math.sin(dtr(g))) + (0.020 * Math.sin(dtr(2 * g)))));
        double e = 23.439 - 0.00000036 * D;
        double RA = rtd(Math.atan2(Math.cos(dtr(e)) * Math.sin(dtr(L)), Math.cos(dtr(L)))) / 15.0;
        RA = fixHour(RA);
        double decl = rtd(Math.asin(Math.sin(dtr(e)) * Math.sin(dtr(L))));
        double equation = q / 15.0 - RA;
        return new double[]{decl, equation};
    }

    private static double midDay(double jd, double t) {
        double eq = sunPosition(jd + t)[1];
        // Solar noon is 12 minus the equation of time, before any longitude or zone shift.
        return fixHour(12.0 - eq);
    }

    private static double angleTime(double jd, double angle, double t, double lat, boolean ccw) {
        double decl = sunPosition(jd + t)[0];
        double noon = midDay(jd, t);
        double val = (-Math.sin(dtr(angle)) - Math.sin(dtr(decl)) * Math.sin(dtr(lat))) /
                     (Math.cos(dtr(decl)) * Math.cos(dtr(lat)));
        // The sun never reaches this angle that day, as with Fajr in a high-latitude summer. NaN
        // flows on to the later fallbacks.
        if (val < -1.0 || val > 1.0) return Double.NaN;
        double hourAngle = rtd(Math.acos(val)) / 15.0;
        // ccw subtracts the hour angle for morning events, and the other case adds it for evening
        // events.
        return noon + (ccw ? -hourAngle : hourAngle);
    }

    private static double asrTime(double jd, double t, double lat, int shadowFactor) {
        double decl = sunPosition(jd + t)[0];
        // The shadow length is the factor plus tan|lat - decl|, and the altitude is atan of its
        // inverse. It is negated because angleTime treats angles as depressions.
        double angle = -rtd(Math.atan(1.0 / (shadowFactor + Math.tan(dtr(Math.abs(lat - decl))))));
        return angleTime(jd, angle, t, lat, false);
    }

    /* ═══ الحساب ═══ */
    public static double[] times(Calendar cal, double lat, double lon, int asrShadow) {
        // Uses 19.5 degrees for Fajr and 17.5 degrees for Isha.
        return times(cal, lat, lon, asrShadow, 19.5, 17.5);
    }
    public static double[] times(Calendar cal, double lat, double lon, int asrShadow, double fa, double ia) {
        // No Maghrib override, no high-latitude method, and NaN selects the device time zone.
        return times(cal, lat, lon, asrShadow, fa, ia, 0.0, 0, Double.NaN);
    }

    // طريقة الحساب المتقدمة
    public static double[] times(Calendar cal, double lat, double lon, int asrShadow, double fa, double ia,
            double maghribAngle, int hMethod, double timezone) {
        
        // The Julian day is offset by longitude as a fraction of a day, to match the final "- lon
        // / 15" hour shift.
        double jd = julian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)) - lon / 360.0;
        double[] t = {5.0 / 24, 6.0 / 24, 12.0 / 24, 13.0 / 24, 18.0 / 24, 18.0 / 24};
        // 0.833 degrees below the horizon is used as the sunrise and sunset angle.
        double sunrise = 0.833;
        
        // A positive maghribAngle is passed to angleTime as the sun angle for Maghrib in place of
        // 0.833.
        double maghrib = maghribAngle > 0 ? maghribAngle : 0.833;
        // Each pass re-evaluates the sun at the previous estimate, given as a day fraction.
        for (int i = 0; i < 2; i++) {
            t[0] = angleTime(jd, fa, t[0], lat, true) / 24;
            t[1] = angleTime(jd, sunrise, t[1], lat, true) / 24;
            t[2] = midDay(jd, t[2]) / 24;
            t[3] = asrTime(jd, t[3], lat, asrShadow) / 24;
            t[4] = angleTime(jd, maghrib, t[4], lat, false) / 24;
            // A negative ia sets Isha -ia minutes after Maghrib; ia = -90 gives 1.5 hours after.
            if (ia < 0) {
                double diff = -ia / 60.0; // دقائق بعد المغرب محوّلة إلى ساعات
                t[5] = t[4] + diff / 24.0;
            } else {
                t[5] = angleTime(jd, ia, t[5], lat, false) / 24;
            }
        }
        
        double[] times = new double[6];
        for (int i = 0; i < 6; i++) times[i] = t[i] * 24;
        
        // The night length: sunrise at 5.0 and Maghrib at 19.0 give fixHour(-14) = 10 hours.
        double night = fixHour(times[1] - times[4]);
        // Method 1 takes half the night, method 2 a seventh, and method 3 angle/60. Method 3 with
        // fa 18 and a 10-hour night puts Fajr at most 3 hours before sunrise.
        if (hMethod > 0 && night > 0 && night < 24) {
            double fPart = portion(hMethod, fa) * night;
            double iPart = portion(hMethod, Math.abs(ia)) * night;
            if (Double.isNaN(times[0]) || fixHour(times[1] - times[0]) > fPart)
                times[0] = times[1] - fPart;
            // Only an angle-based Isha is capped; a minutes-after-Maghrib Isha is left as it is.
            if (ia >= 0 && (Double.isNaN(times[5]) || fixHour(times[5] - times[4]) > iPart))
                times[5] = times[4] + iPart;
        }
        
        // Fallbacks for times that are still undefined are fixed offsets: noon ±6 hours, Fajr 1.5
        // hours before sunrise, Asr 3 hours after noon, Isha 1.5 hours after Maghrib.
        if (Double.isNaN(times[1])) times[1] = times[2] - 6;
        if (Double.isNaN(times[4])) times[4] = times[2] + 6;
        if (Double.isNaN(times[0])) times[0] = times[1] - 1.5;
        if (Double.isNaN(times[3])) times[3] = times[2] + 3;
        if (Double.isNaN(times[5])) times[5] = times[4] + 1.5;

        double tz = timezone;
        // Default zone offset at cal's instant, in hours, including any daylight saving.
        if (Double.isNaN(tz)) tz = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 3600000.0;
        // Longitude 30 with zone +2 gives a shift of 0; every result is wrapped into [0, 24).
        for (int i = 0; i < 6; i++) times[i] = fixHour(times[i] + tz - lon / 15.0);
        return times;
    }

    private static double portion(int method, double angle) {
        switch(method) {
            case 1: return 1.0/2.0;
            // Any method other than 1 to 3 returns 0, which would make both caps zero.
            case 2: return 1.0/7.0;
            case 3: return angle / 60.0;
            default: return 0;
        }
    }

    // ═══ دوال مساعدة للتوقيت والعرض ═══
    public static Calendar atTime(Calendar day, double hours) {
        Calendar c = (Calendar) day.clone();
        int h = (int) hours;
        // Rounded minutes can reach 60, which carries into the hour: 5.9999 gives 6:00. Hour 24
        // wraps to 0 on the same date.
        int m = (int) Math.round((hours - h) * 60);
        
        if (m == 60) {
            h++;
            m = 0;
        }
        c.set(Calendar.HOUR_OF_DAY, h % 24);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static String fmt(double hours) { return fmt(hours, false, false); }

    public static String fmt(double hours, boolean is24, boolean useArabic) {
        int h = (int) hours;
        int m = (int) Math.round((hours - h) * 60);
        
        if (m == 60) {
            h++;
            h = h % 24;
            m = 0;
        }
        String res;
        if (is24) {
            res = String.format(Locale.US, "%02d:%02d", h, m);
        } else {
            // Hours before 12 get ص and later ones get م, and hour 0 shows as 12; 13.5 gives "1:30
            // م".
            String suf = h < 12 ? "ص" : "م";
            int h12 = h % 12; if (h12 == 0) h12 = 12;
            res = String.format(Locale.US, "%d:%02d %s", h12, m, suf);
        }
        return useArabic ? toArabicDigits(res) : res;
    }

    public static String toArabicDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Maps each ASCII digit to the Arabic-Indic digit at the same offset and leaves other
            // characters as they are.
            if (c >= '0' && c <= '9') c = (char) ('٠' + (c - '0'));
            sb.append(c);
        }
        return sb.toString();
    }

    // ═══ حساب اتجاة القبلة ═══
    // مكة المكرمة: العرض 21.4225، الطول 39.8262
    public static double qibla(double latitude, double longitude) {
        // Returns the initial great-circle bearing to these coordinates, in degrees clockwise from
        // north, in [0, 360).
        double KAABA_LAT = 21.4225;
        double KAABA_LON = 39.8262;
        
        double dLon = dtr(KAABA_LON - longitude);
        double lat1 = dtr(latitude);
        double lat2 = dtr(KAABA_LAT);
        
        double y = Math.sin(dLon);
        double x = Math.cos(lat1) * Math.tan(lat2) - Math.sin(lat1) * Math.cos(dLon);
        double bearingRad = Math.atan2(y, x);
        
        return fixAngle(rtd(bearingRad));
    }
}
