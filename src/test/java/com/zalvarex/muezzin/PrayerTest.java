/*
 * Checks prayer settings and the screens they feed: calculation method and per-prayer offset, a
 * GPS fix, voice previews, the tracker's streak, the qibla bearing and compass heading, the
 * Ramadan countdown and the tasbih total. choose taps a view whose text holds the given string and
 * picks a dialog item by position. The one test that changes the default time zone restores it in
 * finally.
 */
package com.zalvarex.muezzin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest {
    /**
     * item is a position in the dialog list, not the value it stands for.
     */
    static void choose(MainActivity a, String button, int item) {
        Screens.tap(a, button);
        Screens.pick(item);
    }

    @Test public void methodAndOffsetChosenInSettingsMoveTheHomeTimes() {
        MainActivity a = Screens.start();
        Screens.tap(a, "⚙️");
        // Item 2 is the method whose isha falls 1.5 hours after maghrib.
        choose(a, "🧮 طريقة الحساب", 2);
        double[] before = AdhanScheduler.timesFor(a, Calendar.getInstance());
        assertEquals(1.5, before[5] - before[4], 1e-6);
        // Item 20 of the first prayer's offset dialog is expected to store 5 minutes in offset_0.
        choose(a, PrayerCalc.ICONS[0] + " " + PrayerCalc.NAMES[0] + ": ", 20);
        assertEquals(5, a.prefs.getInt("offset_0", 0));
        double[] t = AdhanScheduler.timesFor(a, Calendar.getInstance());
        // 5 / 60.0 turns the 5-minute offset into hours, the unit of timesFor.
        assertEquals(before[0] + 5 / 60.0, t[0], 1e-6);
        a.showTab("home");
        String s = Screens.text(a.content);
        assertTrue(s.contains(AdhanScheduler.fmtTime(a, t[0])) && s.contains(AdhanScheduler.fmtTime(a, t[5])));
    }

    @Test public void aGpsFixIsSavedAndUsed() {
        MainActivity a = Screens.start();
        // Fine location permission lets the locate button read the shadow's last known GPS fix.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(21.4225); l.setLongitude(39.8262);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        a.showTab("settings");
        Screens.tap(a, "📡 حدّد موقعي");
        assertEquals(21.4225, AdhanScheduler.lat(a), 1e-9);
        // The saved coordinates appear on the settings screen, separated by an Arabic comma.
        assertTrue(Screens.text(a.content).contains("21.4225، 39.8262"));
        // The qibla computed from the saved location must equal the one for the fix.
        assertEquals(PrayerCalc.qibla(21.4225, 39.8262), PrayerCalc.qibla(AdhanScheduler.lat(a), AdhanScheduler.lng(a)), 1e-9);
    }

    @Test public void aVoicePreviewStartsTheAdhanServiceWithThatVoice() {
        MainActivity a = Screens.start();
        a.showTab("settings");
        choose(a, "🎧 صوت " + PrayerCalc.NAMES[0], 2);
        // The preview is expected to queue a service start carrying the chosen voice and
        // preview=true.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdhanService.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("voice", -1));
        assertTrue(i.getBooleanExtra("preview", false));
        // The choice is also saved as the voice for prayer 0.
        assertEquals(2, AdhanService.voiceFor(a, 0));
    }

    @Test public void markingAllFivePrayersMovesTheStatsAndStreak() {
        MainActivity a = Screens.start();
        a.showTab("tracker");
        // No prayers are marked yet, so the streak starts at 0.
        assertEquals(0, a.prayerStreak());
        for (int i : AdhanScheduler.ADHAN_IDX) {
            ((Switch) Screens.find(a.content, PrayerCalc.ICONS[i] + " " + PrayerCalc.NAMES[i])).setChecked(true);
            // Idling after each switch lets any work its listener posted run before the next.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, a.prayerStreak());
        assertTrue(Screens.text(a.content).contains("سلسلة حالية: 1"));
    }

    @Test public void qiblaViewGetsTheBearingAndTheHeading() {
        MainActivity a = Screens.start();
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor must exist for the qibla tab to listen for headings.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        a.showTab("qibla");
        QiblaView q = null;
        for (int k = 0; k < a.content.getChildCount(); k++) if (a.content.getChildAt(k) instanceof QiblaView) q = (QiblaView) a.content.getChildAt(k);
        // The bearing from the starting location must be 136 degrees, within 1.
        assertEquals(136, q.qibla, 1);
        assertTrue(Screens.text(a.content).contains(Math.round(q.qibla) + "°"));
        // The values are x, y, z, w of a unit quaternion: axis (0, 0, 1) with half-angle -45
        // degrees, a turn of -90 degrees about the vertical, which must read as azimuth 90 within
        // 1.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                new float[]{0, 0, (float) Math.sin(Math.toRadians(-45)), (float) Math.cos(Math.toRadians(-45))}).build());
        assertEquals(90, q.azimuth, 1);
    }

    @Test public void beforeImsakTheRamadanCountdownRunsToImsak() {
        TimeZone was = TimeZone.getDefault();
        try {
            // A zone, and a longitude that keeps the sun in step with it, where the clock now reads
            // about 01:00, so today's imsak is still ahead.
            int utcMin = (int) (System.currentTimeMillis() / 60000 % 1440), off = (60 - utcMin + 2160) % 1440 - 720;
            TimeZone.setDefault(new SimpleTimeZone(off * 60000, "T"));
            MainActivity a = Screens.start();
            // The sun moves one degree of longitude every 4 minutes, so off / 4.0 keeps the
            // location in step with the zone; -540 gives -135 degrees.
            a.prefs.edit().putLong("lat", Double.doubleToLongBits(21.4225)).putLong("lng", Double.doubleToLongBits(off / 4.0)).apply();
            a.showTab("ramadan");
            assertTrue(Screens.text(a.content).contains("متبقي على الإمساك"));
        } finally { TimeZone.setDefault(was); }
    }

    @Test public void aTasbihTapRaisesTheStatsTotal() {
        MainActivity a = Screens.start();
        a.showTab("tasbih");
        ((ViewGroup) Screens.find(a.content, "مجموع تسبيحك").getParent()).getChildAt(0).performClick();
        assertEquals(1, a.prefs.getInt("tasbihTotal", 0));
        a.showTab("tracker");
        // The tracker shows the same total.
        assertTrue(Screens.text(a.content).contains("مجموع تسبيحك: 1"));
    }
}
