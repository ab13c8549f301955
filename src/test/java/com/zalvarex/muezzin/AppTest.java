/*
 * Checks MainActivity screens end to end: home times for a saved place, a calculation method's
 * isha gap, which recitation files count as downloaded, tab switching, theming and a backup round
 * trip. Each test starts the activity through Screens, edits its prefs or taps views, then reads
 * texts back with Screens.text or checks prefs and fields directly. Prayer times come from
 * AdhanScheduler.timesFor as hours of the day and are compared after fmtTime formatting.
 */
package com.zalvarex.muezzin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void homeShowsTodaysSixTimesForTheSavedLocation() {
        MainActivity a = Screens.start();
        // lat and lng are stored as the raw long bits of the double, so they are written with
        // doubleToLongBits.
        a.prefs.edit().putLong("lat", Double.doubleToLongBits(21.4225)).putLong("lng", Double.doubleToLongBits(39.8262)).putString("place", "مكة").apply();
        // Reopening home makes the screen pick up the new location.
        a.showTab("home");
        String s = Screens.text(a.content);
        double[] t = AdhanScheduler.timesFor(a, Calendar.getInstance());
        for (int k = 0; k < 6; k++) assertTrue(s.contains(PrayerCalc.NAMES[k]) && s.contains(AdhanScheduler.fmtTime(a, t[k])));
        assertTrue(s.contains("مكة") && s.contains("القادمة"));
    }

    @Test public void ummAlQuraIshaIsNinetyMinutesAfterMaghrib() {
        MainActivity a = Screens.start();
        a.prefs.edit().putInt("method", 2).apply();
        double[] t = AdhanScheduler.timesFor(a, Calendar.getInstance());
        // Times are in hours, so 1.5 is the 90 minutes of the test name.
        assertEquals(1.5, t[5] - t[4], 1e-6);
    }

    @Test public void recitationFilesAreListedNamedAndCounted() throws Exception {
        MainActivity a = Screens.start();
        int n = a.quran.get(0).size();
        // The first entry of quran holds seven verses.
        assertEquals(7, n);
        for (int k = 1; k <= n; k++) {
            File f = PlaybackService.ayahFile(a, 3, 0, k);
            f.getParentFile().mkdirs();
            // Each verse file gets 8000 bytes except the last, which gets only 100.
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[k == n ? 100 : 8000]); }
        }
        // With the short last file the surah does not count as downloaded; rewriting it at 8000
        // bytes makes it count.
        assertFalse(V4.surahDownloaded(a, 3, 0));
        try (FileOutputStream o = new FileOutputStream(PlaybackService.ayahFile(a, 3, 0, n))) { o.write(new byte[8000]); }
        assertTrue(V4.surahDownloaded(a, 3, 0));
        a.showTab("downloads");
        // The downloads tab lists a file by reciter name and verse.
        assertTrue(Screens.text(a.content).contains(Data.RECITERS[3][0] + " — سورة الفاتحة آية 1"));
    }

    @Test public void everyTabOpensFromTheTabBar() {
        MainActivity a = Screens.start();
        for (String[] t : MainActivity.TABS) {
            // t[1] is the label tapped and t[0] the tab id the activity must then report.
            Screens.tap(a, t[1]);
            assertEquals(t[0], a.tab);
            assertTrue(t[0], a.content.getChildCount() > 0);
        }
    }

    @Test public void pickingAThemeRecoloursTheShell() {
        MainActivity a = Screens.start();
        Screens.tap(a, "🧰 أدوات");
        Screens.tap(a, "🎨 ثيم التطبيق");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Column 6 of a palette row is the background colour, which must become both BG and the
        // colour of the content's grandparent.
        assertEquals(MainActivity.PALETTES[1][6], MainActivity.BG);
        assertEquals(MainActivity.PALETTES[1][6], ((android.graphics.drawable.ColorDrawable) ((android.view.View) a.content.getParent().getParent()).getBackground()).getColor());
        assertEquals("tools", a.tab);
    }

    @Test public void backupExportThenImportRestoresAPref() throws Exception {
        MainActivity a = Screens.start();
        a.prefs.edit().putInt("tasbihTotal", 42).apply();
        Uri u = Uri.fromFile(new File(a.getFilesDir(), "backup.json"));
        // Export writes the prefs to backup.json; the pref is then changed so the import has
        // something to undo.
        a.onActivityResult(V4Tools.REQ_EXPORT, Activity.RESULT_OK, new Intent().setData(u));
        a.prefs.edit().putInt("tasbihTotal", 1).apply();
        a.onActivityResult(V4Tools.REQ_IMPORT, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals(42, a.prefs.getInt("tasbihTotal", 0));
        // After import the activity is back on home.
        assertEquals("home", a.tab);
    }
}
