/*
 * Exercises the app's alarm, reminder, service, widget and time-zone paths under Robolectric and
 * checks the results through shadows of the alarm manager, notification manager and application.
 * The helpers read the shadow list of scheduled alarms: armed keeps the saved intents aimed at one
 * receiver class, and armedCode looks for a request code. Most tests start MainActivity, change
 * prefs or tap settings, hand a captured alarm intent straight to a receiver's onReceive, then
 * assert on armed codes, notification ids or the interruption filter. Tests that change the
 * default time zone or a shared voice entry put the old value back in a finally block.
 */
package com.zalvarex.muezzin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Application for the running test; every system service used here, and every receiver call,
     * goes through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records posted notifications by id and carries the policy-access flag and
     * interruption filter that the silent-mode tests set and read.
     */
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The intents of the armed alarms aimed at a receiver, as Android would deliver them. */
    List<ScheduledAlarm> alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms(); }

    /**
     * Walks every scheduled alarm, takes the intent saved in its PendingIntent shadow and keeps it
     * only when the target component's class name equals the receiver's name; the result keeps the
     * shadow list's order and is empty when nothing matches.
     */
    List<Intent> armed(Class<?> receiver) {
        List<Intent> r = new ArrayList<>();
        for (ScheduledAlarm s : alarms()) {
            Intent i = shadowOf(s.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(receiver.getName())) r.add(i);
        }
        return r;
    }

    /**
     * Matches on request code alone, whatever receiver the alarm targets; a cancelled alarm no
     * longer appears in the list, so false means that code is not armed.
     */
    boolean armedCode(int code) {
        for (ScheduledAlarm s : alarms())
            if (shadowOf(s.operation).getRequestCode() == code) return true;
        return false;
    }

    /** Starts AdhanService with the intent AdhanReceiver sent, the voice file cached so nothing streams. */
    AdhanService startedService(int prayer) throws Exception {
        // The path comes from the voice currently chosen for this prayer, so the file is written
        // where the service looks for that voice.
        File f = AdhanService.cacheFile(app, AdhanService.voiceFor(app, prayer), prayer);
        f.getParentFile().mkdirs();
        // 20000 zero bytes give the cached file a non-zero length.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[20000]); }
        // The shadow media player only prepares a data source that has registered media info; here
        // a 60000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Takes the oldest start-service intent the app queued and removes it, so a second call
        // sees the next one or null.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), i.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, so the service gets
        // the same intent the receiver or play call sent.
        return Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1).get();
    }

    @Test public void anArmedAthanStartsTheServiceWithStopAndSnooze() throws Exception {
        Screens.start();
        Set<Integer> prayers = new TreeSet<>();
        for (Intent i : armed(AdhanReceiver.class)) prayers.add(i.getIntExtra("prayer", -1));
        // Starting the activity is expected to arm athan alarms for prayer indexes 0, 2, 3, 4 and
        // 5; index 1 has none.
        assertEquals(new TreeSet<>(Arrays.asList(0, 2, 3, 4, 5)), prayers);
        Intent fajr = null;
        // If prayer 0 is armed more than once, the last matching intent is the one delivered.
        for (Intent i : armed(AdhanReceiver.class)) if (i.getIntExtra("prayer", -1) == 0) fajr = i;
        // Calls onReceive directly instead of firing the alarm, which leaves the start-service
        // intent queued for startedService to run.
        new AdhanReceiver().onReceive(app, fajr);
        AdhanService s = startedService(0);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains(PrayerCalc.NAMES[0]));
        // Two actions: the next test uses index 0 as stop and index 1 as snooze.
        assertEquals(2, n.actions.length);
        assertNotNull(AdhanService.player);
    }

    @Test public void stopEndsTheAthanAndSnoozeArmsItsAlarm() throws Exception {
        Screens.start();
        // Queues the service start for prayer 3 that startedService then takes and runs.
        AdhanService.play(app, 3);
        AdhanService s = startedService(3);
        Notification n = shadowOf(s).getLastForegroundNotification();
        // Feeds the stop action's saved intent back into the same service instance as start id 2.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(AdhanService.player);
        assertEquals(-1, AdhanService.currentPrayer);
        // Starts the athan again on that instance so a fresh notification with both actions is
        // posted for the snooze step.
        AdhanService.startAdhan(s, 3, -1, false);
        n = shadowOf(s).getLastForegroundNotification();
        // Checking that 3003 is absent first means the assertion after the snooze tap can only
        // pass if the snooze armed it.
        assertFalse(armedCode(3003));
        s.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(armedCode(3003));
        // Snoozing also leaves no player behind.
        assertNull(AdhanService.player);
    }

    @Test public void voiceOffOrAPreAthanReminderPostsANotification() {
        Screens.start();
        // A 10-minute pre-athan setting; scheduleAll then re-arms so the reminder intents carry
        // pre=10.
        AdhanScheduler.prefs(app).edit().putInt("preAdhan", 10).apply();
        AdhanScheduler.scheduleAll(app);
        Intent pre = null;
        // The athan alarm for the same prayer goes to the same receiver, so the prayer extra alone
        // would not pick out the reminder; both extras are matched.
        for (Intent i : armed(AdhanReceiver.class)) if (i.getIntExtra("pre", 0) == 10 && i.getIntExtra("prayer", -1) == 2) pre = i;
        new AdhanReceiver().onReceive(app, pre);
        // No service start is queued: the reminder posts a notification instead, here under id
        // 2002 for prayer 2.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(nm).getNotification(2002).extras.getString(Notification.EXTRA_TITLE).contains("باقي 10 دقيقة"));
        AdhanScheduler.prefs(app).edit().putBoolean("adhanVoice", false).apply();
        // A hand-built intent with only the prayer extra is enough; with voice off the athan for
        // prayer 4 is posted as notification 2004 rather than played.
        new AdhanReceiver().onReceive(app, new Intent(app, AdhanReceiver.class).putExtra("prayer", 4));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(nm).getNotification(2004).extras.getString(Notification.EXTRA_TITLE).contains("حان الآن وقت صلاة " + PrayerCalc.NAMES[4]));
    }

    @Test public void switchingAnAthanOrThePreAthanReminderOffDisarmsItOnBothDays() {
        MainActivity a = Screens.start();
        a.showTab("settings");
        // Opens the pre-athan reminder dialog from settings; picking item 3 is expected to arm
        // reminders 2012 and 2013 among others.
        Screens.tap(a, "⏰ تنبيه قبل الآذان");
        Screens.pick(3);
        assertTrue(armedCode(2012) && armedCode(2013));
        // Turns the athan for prayer 3 off.
        Screens.tap(a, "🔔 آذان " + PrayerCalc.NAMES[3]);
        // day takes 0 and then 10, so the codes checked are 1003 and 2003, then 1013 and 2013; the
        // test addresses the second day by adding 10.
        for (int day = 0; day <= 10; day += 10) assertFalse(armedCode(1003 + day) || armedCode(2003 + day));
        Screens.tap(a, "⏰ تنبيه قبل الآذان");
        // Item 0 turns the reminder off, which must clear 2000 + day + idx for every athan index
        // on both days.
        Screens.pick(0);
        for (int day = 0; day <= 10; day += 10)
            for (int idx : AdhanScheduler.ADHAN_IDX) assertFalse(armedCode(2000 + day + idx));
        // Athan alarms 1010, 1012, 1014 and 1015 stay armed; 1013 is left out because prayer 3 was
        // switched off above.
        for (int idx : new int[]{0, 2, 4, 5}) assertTrue(armedCode(1010 + idx));
    }

    @Test public void eachEnabledReminderIsArmedAndDeliveredPostsOrSilences() {
        Screens.start();
        // Forces Ramadan and sets a 30-day khatma, the iqama alert and auto-silent, so every
        // reminder kind below should be armed.
        AdhanScheduler.prefs(app).edit().putBoolean("ramadanForce", true).putInt("khatmaDays", 30).putBoolean("iqamaAlert", true)
                .putBoolean("autoSilent", true).apply();
        // Without policy access the dnd steps could not set the interruption filter.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        ReminderReceiver.scheduleAll(app);
        Map<String, Intent> kinds = new TreeMap<>();
        // One intent per kind: if a kind is armed more than once, the later intent in the list
        // replaces the earlier.
        for (Intent i : armed(ReminderReceiver.class)) kinds.put(i.getStringExtra("kind"), i);
        assertEquals(new TreeSet<>(Arrays.asList("adhkar_evening", "adhkar_morning", "dnd_off", "dnd_on", "iftar", "iqama", "kahf", "khatma", "suhoor")), kinds.keySet());
        // ids and posting are paired by position, so adhkar_morning must post 6104, adhkar_evening
        // 6105, and so on to suhoor at 6101.
        int[] ids = {6104, 6105, 6102, 6103, 6106, 6101};
        String[] posting = {"adhkar_morning", "adhkar_evening", "iftar", "kahf", "khatma", "suhoor"};
        for (int k = 0; k < ids.length; k++) {
            new ReminderReceiver().onReceive(app, kinds.get(posting[k]));
            assertNotNull(posting[k], shadowOf(nm).getNotification(ids[k]));
        }
        new ReminderReceiver().onReceive(app, kinds.get("iqama"));
        // The iqama notification id is 6120 plus the prayer extra of its intent; prayer 2, for
        // example, gives 6122.
        assertNotNull(shadowOf(nm).getNotification(6120 + kinds.get("iqama").getIntExtra("prayer", -1)));
        new ReminderReceiver().onReceive(app, kinds.get("dnd_on"));
        // dnd_on moves the filter to priority and dnd_off back to all.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        new ReminderReceiver().onReceive(app, kinds.get("dnd_off"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }

    @Test public void switchingAutoSilentOffMidPeriodRestoresTheUsersMode() {
        MainActivity a = Screens.start();
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The user's own mode before the period is alarms-only, so a restore to it can be told
        // apart from a reset to all.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        a.showTab("settings");
        // Switches auto-silent on; the six taps in this test alternate on and off.
        Screens.tap(a, "🔕 صامت تلقائي");
        // Delivers only the first dnd_on alarm, which starts one silent period.
        for (Intent i : armed(ReminderReceiver.class)) if ("dnd_on".equals(i.getStringExtra("kind"))) { new ReminderReceiver().onReceive(app, i); break; }
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        Screens.tap(a, "🔕 صامت تلقائي");
        // Switching off mid-period must restore alarms-only, not leave priority in place.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        // Outside a silent period, switching it on and off leaves the user's own mode alone.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        Screens.tap(a, "🔕 صامت تلقائي");
        Screens.tap(a, "🔕 صامت تلقائي");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        // A period begun without access saves the ringer; access granted before it ends must not
        // leave that saved ringer to reset the user's filter on every later reschedule.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        // Switches on again with access revoked, before the dnd_on alarm is delivered.
        Screens.tap(a, "🔕 صامت تلقائي");
        for (Intent i : armed(ReminderReceiver.class)) if ("dnd_on".equals(i.getStringExtra("kind"))) { new ReminderReceiver().onReceive(app, i); break; }
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Switches off after access has come back.
        Screens.tap(a, "🔕 صامت تلقائي");
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // The reschedule is the later step that must not touch the filter set just before it.
        AdhanScheduler.scheduleAll(a);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
    }

    @Test public void anAthanDownloadCutShortIsNotTakenAsCached() throws Exception {
        // voice is the shared array entry itself, so writing voice[1] changes the URL every caller
        // sees until the finally block puts it back.
        String[] voice = ExtraData.ADHAN_VOICES[1];
        String url = voice[1];
        // Port 0 lets the system pick a free port; the backlog of 1 and the loopback address keep
        // the server to this one local connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            voice[1] = "http://localhost:" + server.getLocalPort() + "/adhan.mp3";
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    // Reads the request a byte at a time, keeping the last four bytes in an int by
                    // shifting 8 bits per byte; it stops at CR LF CR LF, the end of the HTTP
                    // headers, or at end of stream.
                    for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) last = last << 8 | b;
                    OutputStream o = s.getOutputStream();
                    // One chunk of 20000 bytes, then the connection drops before the body's end.
                    o.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4e20\r\n".getBytes());
                    o.write(new byte[20000]);
                    // No zero-length final chunk follows, and closing the socket at the end of the
                    // try cuts the body short.
                    o.write("\r\n".getBytes());
                } catch (IOException ignored) {}
            }).start();
            // A one-element array lets the lambda set a flag, since a captured local must be
            // effectively final.
            boolean[] done = {false};
            AdhanService.downloadVoice(app, 1, 2, () -> done[0] = true);
            // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each round
            // so a callback posted there gets to run.
            for (int k = 0; k < 500 && !done[0]; k++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
            assertTrue(done[0]);
            // The truncated download must still reach its callback yet leave the voice not cached.
            assertFalse(AdhanService.isCached(app, 1, 2));
        } finally { voice[1] = url; }
    }

    @Test public void aTimeZoneChangeReschedulesAndPostsTheTravelNotice() {
        TimeZone was = TimeZone.getDefault();
        try {
            // Cairo is set before start so the activity records it as tzId.
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
            Screens.start();
            assertEquals("Africa/Cairo", AdhanScheduler.prefs(app).getString("tzId", ""));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(AdhanScheduler.pending(app, 0, 1010));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // The broadcast's receiver runs only when the main looper is idled.
            ShadowLooper.idleMainLooper();
            assertEquals("Asia/Dubai", AdhanScheduler.prefs(app).getString("tzId", ""));
            assertTrue(armedCode(1010));
            // Notification 6130's text names the old zone and then the new one.
            assertTrue(shadowOf(nm).getNotification(6130).extras.getString(Notification.EXTRA_TEXT).contains("Africa/Cairo ← Asia/Dubai"));
        } finally { TimeZone.setDefault(was); }
    }

    @Test public void theWidgetShowsTheNextPrayerTheTimesAndThePlace() {
        AdhanScheduler.prefs(app).edit().putString("place", "الإسكندرية").apply();
        // Creating the widget through the shadow manager runs the provider with the widget_prayer
        // layout.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidgetProvider.class, R.layout.widget_prayer);
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        Calendar now = Calendar.getInstance();
        double[] t = AdhanScheduler.timesFor(app, now);
        int k = 0;
        while (k < 6 && PrayerCalc.atTime(now, t[k]).getTimeInMillis() <= now.getTimeInMillis()) k++;
        // k % 6 maps k = 6, when all six have passed, back to index 0.
        assertTrue(((TextView) v.findViewById(R.id.widget_next)).getText().toString().startsWith(PrayerCalc.ICONS[k % 6] + " " + PrayerCalc.NAMES[k % 6]));
        String times = ((TextView) v.findViewById(R.id.widget_times)).getText().toString();
        // Each of the six names must be followed by its time as fmtTime formats it.
        for (k = 0; k < 6; k++) assertTrue(times.contains(PrayerCalc.NAMES[k] + " " + AdhanScheduler.fmtTime(app, t[k])));
        assertTrue(((TextView) v.findViewById(R.id.widget_place)).getText().toString().contains("الإسكندرية"));
    }
}
