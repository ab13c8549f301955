/*
 * Checks the Quran, mushaf, adhkar, reciters and search screens by tapping through MainActivity
 * and reading texts back. longPressVerse long-presses the content child at the ayah's index and
 * picks an item from the menu that opens. The share test writes a verse image and reads it back
 * through ShareProvider set up under its authority string, checking type, size column and file
 * descriptor.
 */
package com.zalvarex.muezzin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QuranTest {
    static void longPressVerse(MainActivity a, int ayah, int item) {
        // Child k of the content holds ayah k, so index 0 is not a verse.
        a.content.getChildAt(ayah).performLongClick();
        Screens.pick(item);
    }

    @Test public void openSurahShowsArabicAndEnglish() {
        MainActivity a = Screens.start();
        Screens.tap(a, "📖 القرآن");
        Screens.tap(a, "2. سورة البقرة");
        String s = Screens.text(a.content);
        // Verse 255 is shown with its number in ornate brackets.
        assertTrue(s.contains(a.verse(2, 255) + " ﴿255﴾"));
        // The English translation of 2:255 must be shown and begin with Allah.
        assertTrue(s.contains(V4.translationOf(a, 2, 255)) && V4.translationOf(a, 2, 255).startsWith("Allah"));
    }

    @Test public void aNoteFromTheLongPressListsInTheNotesTab() {
        MainActivity a = Screens.start();
        // openSurah takes a zero-based surah index: 1 opens surah 2, whose ayah 3 appears in the
        // note heading below.
        a.openSurah(1, 1);
        // Item 0 opens the note dialog, whose view is an EditText.
        longPressVerse(a, 3, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("تدبر الآية");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish before the notes tab is opened.
        ShadowLooper.idleMainLooper();
        Screens.tap(a, "📝 ملاحظاتي");
        String s = Screens.text(a.content);
        assertTrue(s.contains("سورة البقرة — آية 3") && s.contains("📝 تدبر الآية") && s.contains(a.verse(2, 3)));
    }

    @Test public void shareAsImageWritesAPngThatShareProviderServes() throws Exception {
        MainActivity a = Screens.start();
        a.openSurah(111, 1);
        // Index 111 opens surah 112; item 1 writes ayah_112_1.png in the shared directory.
        longPressVerse(a, 1, 1);
        File f = new File(ShareProvider.sharedDir(a), "ayah_112_1.png");
        assertTrue(f.length() > 0);
        ShareProvider p = Robolectric.setupContentProvider(ShareProvider.class, "com.zalvarex.muezzin.share");
        Uri u = ShareProvider.uriFor(a, f);
        assertEquals("image/png", p.getType(u));
        // Column 1 of the query row is expected to hold the file size.
        try (Cursor c = p.query(u, null, null, null, null)) { assertTrue(c.moveToFirst()); assertEquals(f.length(), c.getLong(1)); }
        assertEquals(f.length(), p.openFile(u, "r").getStatSize());
    }

    @Test public void mushafNextMovesThePageAndShowsItsFirstVerse() {
        MainActivity a = Screens.start();
        Screens.tap(a, "📗 المصحف");
        Screens.tap(a, "التالية");
        // Next moves the saved page from 1 to 2.
        assertEquals(2, a.prefs.getInt("mushafPage", 1));
        String s = Screens.text(a.content);
        // Page 2 starts with 2:1 and must no longer show 1:1.
        assertTrue(s.contains("صفحة 2 من 604") && s.contains(a.verse(2, 1)) && !s.contains(a.verse(1, 1)));
    }

    @Test public void anAdhkarCounterCountsDownToDone() {
        MainActivity a = Screens.start();
        Screens.tap(a, "📿 الأذكار");
        Screens.tap(a, "أذكار الصباح");
        // The counter label shows the count left, 3 then 2 then 1, so each tap finds the label the
        // last one produced.
        for (int i = 0; i < 3; i++) Screens.tap(a, "🔁 " + (3 - i));
        assertNotNull(Screens.find(a.content, "✅ تم"));
    }

    @Test public void choosingAReciterChangesTheDownloadsScreen() {
        MainActivity a = Screens.start();
        Screens.tap(a, "🎙️ القراء");
        Screens.tap(a, Data.RECITERS[4][0]);
        Screens.tap(a, "⬇ التنزيلات");
        assertTrue(Screens.text(a.content).contains("حاليًا: " + Data.RECITERS[4][0]));
        // A freshly started activity reads reciter 4 back, so the choice was saved.
        assertEquals(4, Screens.start().playReciter);
    }

    @Test public void searchWithoutDiacriticsFindsAndOpensTheVerse() {
        MainActivity a = Screens.start();
        Screens.tap(a, "🔍 بحث");
        ((EditText) a.content.getChildAt(1)).setText("ان الله مع الصبرين");
        // Tapping the result for 2:153 opens it on the quran tab.
        Screens.tap(a, "سورة البقرة ﴿153﴾");
        assertEquals("quran", a.tab);
        assertTrue(Screens.text(a.content).contains(a.verse(2, 153)));
    }
}
