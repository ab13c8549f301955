/*
 * Where offline recitation lives: files/recitation/r<reciter>/full_<sss>.mp3 for a whole surah and
 * ayah_<sss>_<aaa>.mp3 for one verse, sss being the 1-based surah (the names V4.describeFile reads).
 */
package com.zalvarex.muezzin;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class PlaybackService {
    public static File recitationDir(Context c) { return new File(c.getFilesDir(), "recitation"); }

    public static File fullFile(Context c, int reciter, int surah0) {
        return new File(new File(recitationDir(c), "r" + reciter), String.format(Locale.US, "full_%03d.mp3", surah0 + 1));
    }

    public static File ayahFile(Context c, int reciter, int surah0, int ayah) {
        return new File(new File(recitationDir(c), "r" + reciter), String.format(Locale.US, "ayah_%03d_%03d.mp3", surah0 + 1, ayah));
    }

    /** Present and at least as big as V4.downloadTo keeps (8000 bytes). */
    public static boolean hasLocal(File f) { return f != null && f.isFile() && f.length() >= 8000; }
}
