/*
 * Builds the extra screens of the main activity as static methods that fill a.content with cards:
 * a Ramadan screen with a fasting countdown and a day tracker, an offline search over verses and
 * adhkar, a Quran completion (khatma) plan, a downloads and storage screen, a shareable verse
 * image, and per-verse notes. Each screen keeps its state in a.prefs. Most actions redraw their
 * screen by clearing a.content and calling the same show method again. Two static tables, the
 * normalized verses and the English translation, are filled on first use and then reused. Surah
 * downloads run on a background thread and report back through a.handler.
 */
package com.zalvarex.muezzin;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.icu.util.IslamicCalendar;
import android.net.Uri;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** أقسام إضافية: وضع رمضان والبحث وخطة الختمة والتنزيلات وبطاقة صورة الآية والملاحظات.
 *  تستخدم مكوّنات واجهة مساعدة مشتركة من MainActivity. */
public class V4 {

    // ===== مكوّنات واجهة مساعدة =====
    static LinearLayout head(MainActivity a, String title, String sub) {
        // Adds the header card to a.content before returning it, so a caller that calls head first
        // gets it as the top card and can still append views to it.
        LinearLayout c = a.card();
        c.setBackground(a.gradient(MainActivity.EMERALD, MainActivity.DARK, 20));
        c.addView(a.tv(title, 21, Color.WHITE, true));
        // A null subtitle leaves the card with only the title line.
        if (sub != null) c.addView(a.tv(sub, 14, 0xFFD8EDDD, false));
        a.content.addView(c);
        return c;
    }

    /**
     * Builds the button through a.btn, attaches the listener, and adds it to parent. The button
     * fills the parent's width, keeps its own height, and gets 4dp above and below.
     */
    static Button fullBtn(MainActivity a, LinearLayout parent, String text, int bg, int fg,
                          View.OnClickListener l) {
        Button b = a.btn(text, bg, fg);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, a.dp(4), 0, a.dp(4));
        b.setLayoutParams(p);
        parent.addView(b);
        return b;
    }

    static String fmtDur(long ms) {
        // Negative input is clamped to zero, so a target already passed shows 00:00:00 and not a
        // negative time.
        long s = Math.max(0, ms / 1000);
        // Hours are not wrapped at 24. For example, 3,725,000 ms is 3725 s, which gives 1 h, 2 min
        // and 5 s, shown as 01:02:05. Locale.US keeps the digits ASCII whatever the device locale
        // is.
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    static String humanSize(long b) {
        // Each threshold is a power of 1024, and each larger unit shows more decimals. With %.0f,
        // 1536 bytes (1.5) rounds half-up to 2 kilobytes, and 1,572,864 bytes shows as 1.5
        // megabytes.
        if (b < 1024) return b + " بايت";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.0f كيلوبايت", b / 1024.0);
        // The gigabyte threshold is computed in long arithmetic and compared against the long
        // argument.
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f ميجابايت", b / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f جيجابايت", b / (1024.0 * 1024 * 1024));
    }

    // ===== أدوات بحث في القرآن =====
    static List<String> normalizedVerses;
    /**
     * Filled only by translationOf: 114 lists indexed by surah minus one, each holding the third
     * pipe-separated field of every matching asset line in file order. Ayah k is therefore read
     * from index k-1.
     */
    static List<List<String>> translation; // [سورة][آية] → الترجمة الإنجليزية (Pickthall)

    /** تطبيع عربي عام: يوحّد الألف/الياء/الهاء والحروف المشابهة ويشيل التشكيل. */
    public static String normalize(String s) {
        // Makes one pass over the characters. Diacritics in U+064B–U+065F, the superscript alef
        // U+0670, the tatweel U+0640 and the small Quranic marks U+06D6–U+06ED are dropped.
        // Variant letters are folded to one base letter, so a query typed without hamza or vowel
        // marks can still match. Search passes both the query and every verse through this method,
        // so both sides are compared in the same folded form.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Skipped characters are never appended, so the result can be shorter than the input.
            // For example, "إِنَّ" loses its kasra and shadda and its إ becomes ا, giving "ان".
            if ((c >= '\u064B' && c <= '\u065F') || c == '\u0670' || c == '\u0640'
                    || (c >= '\u06D6' && c <= '\u06ED')) continue;
            switch (c) {
                case 'أ': case 'إ': case 'آ': case 'ٱ': c = 'ا'; break;
                case 'ى': c = 'ي'; break;
                case 'ة': c = 'ه'; break;
                case 'ؤ': c = 'و'; break;
                case 'ئ': c = 'ي'; break;
            }
            b.append(c);
        }
        // trim removes only leading and trailing whitespace. Spaces between words survive, so
        // multi-word queries still need the words in the same order as the verse.
        return b.toString().trim();
    }

    /** ترجمة إنجليزية للآية (Pickthall) من ملف مضمّن. */
    public static String translationOf(MainActivity a, int surah, int ayah) {
        // The field is assigned before the asset is read. After the first call, even one whose
        // read threw, later calls reuse whatever lines were loaded and do not read the asset
        // again.
        if (translation == null) {
            translation = new ArrayList<>();
            for (int i = 0; i < 114; i++) translation.add(new ArrayList<>());
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                    a.getAssets().open("en_pickthall.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // The split limit of 3 keeps any '|' inside the translation text as part of
                    // p[2]. Lines with fewer than three fields are skipped, and the middle field
                    // is not used.
                    String[] p = line.split("\\|", 3);
                    if (p.length == 3) {
                        try {
                            // The surah field is 1-based in the file. Non-numeric values and
                            // numbers outside 1..114 are ignored, so a malformed line adds
                            // nothing.
                            int s = Integer.parseInt(p[0]) - 1;
                            if (s >= 0 && s < 114) translation.get(s).add(p[2]);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }
        // Returns an empty string for out-of-range surah or ayah numbers, or when the asset gave
        // fewer lines for that surah than the requested ayah.
        if (surah >= 1 && surah <= 114 && ayah >= 1 && ayah <= translation.get(surah - 1).size())
            return translation.get(surah - 1).get(ayah - 1);
        return "";
    }

    // ===== وضع رمضان =====
    public static boolean ramadanActive(MainActivity a) {
        return ReminderReceiver.isRamadanNow(a);
    }

    /** يرجّع شهر التقويم الهجري الحالي (0 = المحرم ... 8 = رمضان) أو -1 لو مش متاح. */
    static int hijriMonth() {
        // The month is 0-based in ICU, so 8 is Ramadan. Any exception from building the calendar
        // gives -1.
        try { return new IslamicCalendar().get(Calendar.MONTH); } catch (Exception e) { return -1; }
    }

    public static void showRamadan(final MainActivity a) {
        // Called before head and before a.ticker is replaced below, so the countdown Runnable from
        // an earlier screen is stopped before this one is posted.
        a.stopTicker();

        head(a, "🌙 وضع رمضان", ramadanActive(a)
                ? "رمضان كريم 🌙 الإمساك والإفطار وعدّاد الصيام ودعاء الإفطار وتنبيه السحور."
                : "لسه مش رمضان حسب التقويم الهجري الحسابي، وتقدر تفعّل الوضع يدويًا للتجربة أو لو اختلفت الرؤية.");

        Calendar today = Calendar.getInstance();
        // The times are hours of the day as doubles. As the comments below mark, index 0 is Fajr
        // and index 4 is Maghrib.
        double[] t = AdhanScheduler.timesFor(a, today);
        // Imsak defaults to 10 minutes before Fajr when the user never chose a value.
        int imsakMin = a.prefs.getInt("imsakMins", 10);

        // الإمساك = الفجر ناقص دقائق الإمساك (بالساعات)
        double imsak = t[0] - imsakMin / 60.0;
        // Wraps a negative hour into the previous evening. For example, Fajr at 0.1 h (00:06) with
        // 10 minutes gives about -0.067, which becomes 23.93 (23:56).
        if (imsak < 0) imsak += 24;
        long imsakAt = PrayerCalc.atTime(today, imsak).getTimeInMillis();
        // Fasting runs from Fajr to Maghrib on today's date, in epoch milliseconds, for comparing
        // with the current time.
        long fastStart = PrayerCalc.atTime(today, t[0]).getTimeInMillis(); // الفجر
        long fastEnd = PrayerCalc.atTime(today, t[4]).getTimeInMillis();   // المغرب

        // بطاقة الإمساك والإفطار
        LinearLayout time = a.card();
        time.setBackground(a.gradient(MainActivity.DARK, MainActivity.EMERALD, 20));
        time.addView(a.tv("🌅 الإمساك: " + AdhanScheduler.fmtTime(a, imsak)
                + "  (قبل الفجر بـ" + imsakMin + " دقيقة)  •  الفجر: "
                + AdhanScheduler.fmtTime(a, t[0]), 17, Color.WHITE, true));
        time.addView(a.tv("🌇 الإفطار (المغرب): " + AdhanScheduler.fmtTime(a, t[4]), 17, Color.WHITE, true));
        a.addSpace(time, 6);
        String phase;
        // Picks the countdown target by time of day. Before Fajr, fastEnd is moved to today's
        // imsak, or to Fajr once imsak has passed. Until Maghrib it stays fastEnd, and the label
        // reads time left until iftar. After Maghrib, fastEnd is moved to tomorrow's imsak.
        if (System.currentTimeMillis() < fastStart) {
            boolean beforeImsak = System.currentTimeMillis() < imsakAt;
            fastEnd = beforeImsak ? imsakAt : fastStart;
            phase = beforeImsak ? "متبقي على الإمساك 🌅" : "متبقي على الفجر 🌅";
        }
        else if (System.currentTimeMillis() < fastEnd) { phase = "متبقي على الإفطار 🌇"; }
        else {
            // بعد المغرب: العدّاد التالي على إمساك بكرة
            Calendar tm = (Calendar) today.clone();
            // Tomorrow's times are computed again from a clone, so today's Calendar still feeds
            // the card above.
            tm.add(Calendar.DAY_OF_YEAR, 1);
            double[] tt = AdhanScheduler.timesFor(a, tm);
            double tImsak = tt[0] - imsakMin / 60.0;
            // Uses the same wrap below zero as today's imsak, so a value before midnight lands on
            // the evening of tm.
            fastEnd = PrayerCalc.atTime(tm, tImsak < 0 ? tImsak + 24 : tImsak).getTimeInMillis();
            phase = "متبقي على إمساك بكره 🌅";
        }
        time.addView(a.tv(phase, 15, MainActivity.LIME, true));
        a.countdownTv = a.tv("", 30, MainActivity.LIME, true);
        time.addView(a.countdownTv);
        a.content.addView(time);
        // Copied into a final local because the anonymous Runnable cannot capture fastEnd, which
        // is reassigned above.
        final long target = fastEnd;
        a.ticker = new Runnable() {
            @Override public void run() {
                long left = target - System.currentTimeMillis();
                // When the target is reached, the ticker stops posting itself. It redraws the
                // screen only if the Ramadan tab is still current, so the new phase and target are
                // picked up without touching another tab's content.
                if (left <= 0) { if ("ramadan".equals(a.tab)) { a.content.removeAllViews(); showRamadan(a); } return; }
                if (a.countdownTv != null) a.countdownTv.setText(AdhanScheduler.num(a, fmtDur(left)));
                // Reposts every second. The remaining time is recomputed from the clock each tick,
                // so delays between ticks do not add up.
                a.handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs as soon as the handler gets to it, so the countdown text is filled
        // almost at once instead of a second later.
        a.handler.post(a.ticker);

        // دعاء الإفطار
        LinearLayout dua = a.card();
        dua.addView(a.tv("🤲 دعاء الإفطار", 18, MainActivity.EMERALD, true));
        dua.addView(a.tv("ذهب الظمأ وابتلت العروق وثبت الأجر إن شاء الله.\n"
                + "اللهم لك صمت وعلى رزقك أفطرت، فتقبل مني إنك أنت السميع العليم.\n"
                + "يا واسع الفضل اغفر لي، وبارك لي في صيامي وقيامي.", 16, MainActivity.INK, false));
        // The shared text holds the first two lines of the displayed dua only.
        fullBtn(a, dua, "📤 شارك دعاء الإفطار", MainActivity.SOFT, MainActivity.EMERALD, v -> {
            Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain");
            s.putExtra(Intent.EXTRA_TEXT, "🤲 دعاء الإفطار\nذهب الظمأ وابتلت العروق وثبت الأجر إن شاء الله.\n"
                    + "اللهم لك صمت وعلى رزقك أفطرت، فتقبل مني إنك أنت السميع العليم.");
            a.startActivity(Intent.createChooser(s, "شارك دعاء الإفطار"));
        });
        a.content.addView(dua);

        // متابعة الصيام
        LinearLayout days = a.card();
        days.addView(a.tv("✅ متابعة الصيام", 18, MainActivity.EMERALD, true));
        days.addView(a.tv("دوس على اليوم اللي صمته عشان يتلون. الأيام محسوبة بالتقويم الهجري الحسابي وقد تختلف يومًا عن الرؤية.", 13, MainActivity.MUTED, false));
        a.addSpace(days, 8);
        // Counts the marked days while the buttons are built, for the summary line under the grid.
        int fasted = 0;
        try {
            IslamicCalendar ic = new IslamicCalendar();
            int year = ic.get(Calendar.YEAR);
            // If the current Hijri month is after Ramadan (index 8), the grid shows next year's
            // Ramadan. During Ramadan and before it, the grid shows this year's.
            if (ic.get(Calendar.MONTH) > 8) year++; // رمضان السنة دي عدّى: اعرض رمضان الجاي
            IslamicCalendar ram1 = new IslamicCalendar(year, 8, 1);
            // The month length comes from the calendar, 29 or 30 days, so the grid has that many
            // buttons.
            int len = ram1.getActualMaximum(Calendar.DAY_OF_MONTH);
            LinearLayout row = a.row();
            for (int d = 1; d <= len; d++) {
                IslamicCalendar hd = new IslamicCalendar(year, 8, d);
                Calendar g = Calendar.getInstance();
                // Each Hijri day is converted to a Gregorian Calendar, and its a.dateKey builds
                // the preference key. A fasted mark is stored per civil date, not per Hijri day
                // number.
                g.setTimeInMillis(hd.getTimeInMillis());
                String key = "fast_" + a.dateKey(g);
                boolean on = a.prefs.getBoolean(key, false);
                if (on) fasted++;
                Button b = a.btn(String.valueOf(d), on ? MainActivity.EMERALD : MainActivity.SOFT,
                        on ? Color.WHITE : MainActivity.EMERALD);
                b.setContentDescription("يوم " + d + " رمضان" + (on ? " صمته" : ""));
                b.setOnClickListener(v -> {
                    // Flips the stored flag by reading it again at click time, then redraws the
                    // whole screen so button colours and the fasted count update.
                    a.prefs.edit().putBoolean(key, !a.prefs.getBoolean(key, false)).apply();
                    a.content.removeAllViews(); showRamadan(a);
                });
                // Width 0 with weight 1 gives every button in a row the same width, 48dp tall.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, a.dp(48), 1f);
                p.setMargins(a.dp(2), a.dp(2), a.dp(2), a.dp(2));
                b.setLayoutParams(p);
                row.addView(b);
                // Rows hold six buttons. A 30-day month gives five full rows and nothing is left
                // over. A 29-day month gives four full rows, and the check after the loop adds a
                // fifth row of five.
                if (d % 6 == 0) { days.addView(row); row = a.row(); }
            }
            if (len % 6 != 0) days.addView(row);
            days.addView(a.tv("🏆 صمت " + fasted + " من " + len + " يوم — تقبل الله منك 🌙", 15, MainActivity.EMERALD, true));
        } catch (Exception e) {
            days.addView(a.tv("التقويم الهجري مش متاح على الجهاز ده.", 14, MainActivity.MUTED, false));
        }
        a.content.addView(days);

        // إعدادات رمضان
        LinearLayout opt = a.settingsSection("⚙️ إعدادات رمضان");
        a.switchRow(opt, "🌙 تفعيل وضع رمضان يدويًا (حتى لو مش رمضان)",
                a.prefs.getBoolean("ramadanForce", false), (cb, inChecked) -> {
            a.prefs.edit().putBoolean("ramadanForce", inChecked).apply();
            // Rescheduling follows every change to a Ramadan switch, because the scheduler reads
            // these preferences.
            AdhanScheduler.scheduleAll(a);
            a.toast(inChecked ? "وضع رمضان شغال 🌙" : "وضع رمضان اليدوي اتقفل");
            a.content.removeAllViews(); showRamadan(a);
        });
        a.switchRow(opt, "🌇 تنبيه عند الإفطار (المغرب)", a.prefs.getBoolean("iftarAlert", true),
                (cb, inChecked) -> { a.prefs.edit().putBoolean("iftarAlert", inChecked).apply(); AdhanScheduler.scheduleAll(a); });
        // Defaults to 45 minutes. The value 0 means the suhoor alert is off, and the label shows
        // that.
        int sMins = a.prefs.getInt("suhoorMins", 45);
        fullBtn(a, opt, "⏰ تنبيه السحور: " + (sMins == 0 ? "مقفل" : "قبل الفجر بـ" + sMins + " دقيقة"),
                MainActivity.SOFT, MainActivity.EMERALD, v -> new AlertDialog.Builder(a)
                        .setTitle("تنبيه السحور قبل الفجر")
                        .setItems(new String[]{"مقفل", "30 دقيقة", "45 دقيقة", "60 دقيقة", "90 دقيقة"}, (d, which) -> {
                            // The dialog index selects from a parallel array. For example,
                            // choosing "60 دقيقة" (index 3) stores 60.
                            a.prefs.edit().putInt("suhoorMins", new int[]{0, 30, 45, 60, 90}[which]).apply();
                            AdhanScheduler.scheduleAll(a); a.content.removeAllViews(); showRamadan(a);
                        }).show());
        fullBtn(a, opt, "🌅 الإمساك قبل الفجر بـ" + imsakMin + " دقيقة", MainActivity.SOFT, MainActivity.EMERALD,
                v -> new AlertDialog.Builder(a).setTitle("الإمساك قبل الفجر")
                        .setItems(new String[]{"مع الفجر بالظبط", "5 دقائق", "10 دقائق", "15 دقيقة"}, (d, which) -> {
                            // The index maps to 0, 5, 10 or 15 minutes. Only the screen is redrawn
                            // here, and the new value feeds imsakMin on the redrawn card.
                            a.prefs.edit().putInt("imsakMins", new int[]{0, 5, 10, 15}[which]).apply();
                            a.content.removeAllViews(); showRamadan(a);
                        }).show());
        a.content.addView(opt);
    }

    /** بطاقة صغيرة تظهر في الرئيسية لما يجي رمضان. */
    public static void addRamadanHomeCard(MainActivity a) {
        // Adds nothing to the home screen unless Ramadan is current or forced on.
        if (!ramadanActive(a)) return;
        double[] t = AdhanScheduler.timesFor(a, Calendar.getInstance());
        LinearLayout c = a.card();
        c.setBackground(a.gradient(MainActivity.DARK, MainActivity.EMERALD, 20));
        c.addView(a.tv("🌙 رمضان كريم", 18, MainActivity.LIME, true));
        // Shows today's Maghrib time (index 4) as iftar. The imsak time is not computed for this
        // card.
        c.addView(a.tv("الإفطار النهاردة: " + AdhanScheduler.fmtTime(a, t[4]) + "  •  إمساك بكره مع الفجر", 15, Color.WHITE, false));
        fullBtn(a, c, "🌙 افتح وضع رمضان (عدّاد ومتابعة صيام)", MainActivity.LIME, MainActivity.INK,
                v -> a.showTab("ramadan"));
        a.content.addView(c);
    }

    // ===== بحث شامل =====
    public static void showSearch(final MainActivity a) {
        head(a, "🔍 بحث في القرآن والأذكار",
                "ابحث بنص الآية من غير همزات ولا تشكيل (مثال: ان الله مع الصابرين)، أو في الأذكار والأدعية. كل البحث على الجهاز من غير نت.");

        final EditText box = new EditText(a);
        box.setHint("🔍 اكتب كلمة أو جزء من آية أو ذكر…");
        box.setTextSize(17);
        box.setTextColor(MainActivity.INK);
        box.setBackground(a.round(MainActivity.CARD, 14));
        box.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
        box.setContentDescription("خانة البحث في القرآن والأذكار والأدعية");
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.setMargins(0, 0, 0, a.dp(12));
        box.setLayoutParams(bp);
        a.content.addView(box);

        final LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        a.content.addView(results);

        // Each run throws away the previous results and rebuilds both result cards from the
        // current text of box.
        final Runnable doSearch = () -> {
            results.removeAllViews();
            String q = normalize(box.getText().toString());
            // Queries shorter than two characters after normalization, including empty or
            // diacritics-only input, show only a hint and skip all matching.
            if (q.length() < 2) {
                LinearLayout c0 = a.card();
                c0.addView(a.tv("✍️ اكتب حرفين على الأقل وهنبحث فورًا في 6236 آية والأذكار والأدعية.", 15, MainActivity.MUTED, false));
                results.addView(c0);
                return;
            }
            // القرآن
            if (normalizedVerses == null) {
                normalizedVerses = new ArrayList<>();
                for (int s = 0; s < 114; s++)
                    for (String ay : a.quran.get(s)) normalizedVerses.add(normalize(ay));
            }
            LinearLayout qc = a.card();
            qc.addView(a.tv("📖 نتائج القرآن", 17, MainActivity.EMERALD, true));
            a.addSpace(qc, 6);
            // idx walks the flat verse list in step with the surah and ayah loops. found counts
            // every match, and shown counts only matches that got a button.
            int found = 0, shown = 0, idx = 0;
            for (int s = 0; s < 114; s++)
                for (int ay = 1; ay <= a.quran.get(s).size(); ay++, idx++) {
                    if (normalizedVerses.get(idx).contains(q)) {
                        found++;
                        // After 60 buttons, matching goes on only to keep found accurate for the
                        // summary line.
                        if (shown >= 60) continue;
                        shown++;
                        Button b = a.btn("سورة " + Data.SURAHS[s] + " ﴿" + ay + "﴾\n" + a.quran.get(s).get(ay - 1), MainActivity.BG, MainActivity.INK);
                        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        b.setTextSize(15);
                        final int s2 = s, ay2 = ay;
                        // Sets the tab before opening so the opened surah belongs to the Quran
                        // tab. ay2 is the 1-based verse to open at.
                        b.setOnClickListener(v -> { a.tab = "quran"; a.openSurah(s2, ay2); });
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                        p.setMargins(0, 0, 0, a.dp(8));
                        b.setLayoutParams(p);
                        qc.addView(b);
                    }
                }
            if (found == 0)
                qc.addView(a.tv("مفيش آية فيها «" + box.getText().toString().trim() + "» — جرّب كلمة أقصر أو من غير همزات.", 15, MainActivity.MUTED, false));
            else
                qc.addView(a.tv("لقينا " + found + " آية" + (found > shown ? " (عارضين أول " + shown + "، ضيّق البحث عشان تشوف الباقي)" : ""), 13, MainActivity.MUTED, true));
            results.addView(qc);

            // الأذكار والأدعية
            LinearLayout ac = a.card();
            ac.addView(a.tv("📿 نتائج الأذكار والأدعية", 17, MainActivity.EMERALD, true));
            a.addSpace(ac, 6);
            int afound = 0;
            for (int ci = 0; ci < Data.ADHKAR.length; ci++)
                for (String it : Data.ADHKAR[ci][1]) {
                    // Only the text before the first '|' of each adhkar entry is searched and
                    // shown. The rest of the entry is ignored.
                    String txt = it.split("\\|")[0];
                    if (normalize(txt).contains(q)) {
                        afound++;
                        Button b = a.btn(Data.ADHKAR[ci][0][0] + "\n" + txt, MainActivity.BG, MainActivity.INK);
                        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        b.setTextSize(15);
                        final int ci2 = ci;
                        // Sets the tab and clears the content before opening the matched adhkar
                        // category by its index.
                        b.setOnClickListener(v -> { a.tab = "adhkar"; a.content.removeAllViews(); a.openAdhkar(ci2); });
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                        p.setMargins(0, 0, 0, a.dp(8));
                        b.setLayoutParams(p);
                        ac.addView(b);
                    }
                }
            for (String[] d : ExtraData.DUAS) {
                // Title and text are joined with a space, so a query can match either. Each match
                // opens the duas tab as a whole, not the single dua.
                if (normalize(d[0] + " " + d[1]).contains(q)) {
                    afound++;
                    Button b = a.btn("🤲 " + d[0] + "\n" + d[1], MainActivity.BG, MainActivity.INK);
                    b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    b.setTextSize(15);
                    b.setOnClickListener(v -> a.showTab("duas"));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.setMargins(0, 0, 0, a.dp(8));
                    b.setLayoutParams(p);
                    ac.addView(b);
                }
            }
            if (afound == 0) ac.addView(a.tv("مفيش ذكر أو دعاء فيه الكلمة دي.", 15, MainActivity.MUTED, false));
            results.addView(ac);
        };
        // Runs once with the empty box, so the hint card shows before any typing.
        doSearch.run();
        box.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Searches on every edit, on the UI thread, with no delay between keystrokes.
            public void afterTextChanged(Editable s) { doSearch.run(); }
        });
    }

    // ===== خطة الختمة =====
    public static void showKhatma(final MainActivity a) {
        head(a, "📚 خطة الختمة", "اختر تختم في 30 أو 60 يوم، وهنحسب وردك اليومي بالصفحات ونتابع تقدمك ونذكّرك كل يوم.");

        // 0, the default, means no active plan, and only the start buttons are shown.
        int days = a.prefs.getInt("khatmaDays", 0);
        if (days == 0) {
            LinearLayout c = a.card();
            c.addView(a.tv("لسه مفيش خطة ختمة شغالة. ابدأ واحدة:", 16, MainActivity.INK, true));
            a.addSpace(c, 8);
            fullBtn(a, c, "📖 ختمة في 30 يوم (حوالي 21 صفحة يوميًا)", MainActivity.EMERALD, Color.WHITE,
                    v -> startKhatma(a, 30));
            fullBtn(a, c, "📖 ختمة في 60 يوم (حوالي 11 صفحة يوميًا)", MainActivity.SOFT, MainActivity.EMERALD,
                    v -> startKhatma(a, 60));
            a.content.addView(c);
            return;
        }

        long start = a.prefs.getLong("khatmaStart", System.currentTimeMillis());
        int startPage = a.prefs.getInt("khatmaStartPage", 1);
        // Spreads 604 pages over the plan. 30 days gives ceil(20.13) = 21 pages, and 60 days gives
        // ceil(10.07) = 11, matching the start button labels.
        int perDay = (int) Math.ceil(604.0 / days);
        // Whole 24-hour periods since the start, rounded down. A start time in the future (clock
        // moved back) is clamped to 0.
        long elapsedDays = Math.max(0, (System.currentTimeMillis() - start) / 86_400_000L);
        // Today's plan day is 1-based and capped at the plan length, so after the last day it
        // stays on the final day.
        int todayNum = (int) Math.min(days, elapsedDays + 1);
        // The page reached after today's portion, counted from the start page. For example, start
        // page 1, 21 pages a day, day 3 gives 1 + 63 - 1 = 63. The result is capped at 604.
        int targetPage = Math.min(604, startPage + perDay * todayNum - 1);
        int read = a.prefs.getInt("mushafPage", 1);
        // Progress is pages read past the start page over pages from the start to 604. For
        // example, start 1 and current page 303 give 302/604, which is 50%. The result is capped
        // at 100, and Math.max keeps the divisor at least 1.
        int pctDone = Math.min(100, (int) Math.round(100.0 * Math.max(0, read - startPage) / Math.max(1, 604 - startPage + 1)));
        // The done flag is stored per calendar date, so each day starts unmarked.
        String doneKey = "khatmaDone_" + a.dateKey(Calendar.getInstance());
        boolean doneToday = a.prefs.getBoolean(doneKey, false);

        LinearLayout plan = a.card();
        plan.setBackground(a.gradient(MainActivity.DARK, MainActivity.EMERALD, 20));
        plan.addView(a.tv("📚 ختمة " + days + " يوم — اليوم " + todayNum + " من " + days, 18, MainActivity.LIME, true));
        plan.addView(a.tv("وردك اليومي: " + perDay + " صفحة  •  هدف النهاردة توصل لصفحة " + targetPage, 16, Color.WHITE, false));
        plan.addView(a.tv("انت دلوقتي في صفحة " + read + "  •  تقدمك " + pctDone + "٪", 16, Color.WHITE, true));
        LinearLayout bar = new LinearLayout(a);
        bar.setBackground(a.round(0x55000000, 10));
        View fill = new View(a); fill.setBackground(a.round(MainActivity.LIME, 10));
        // Both weights are at least 1 so neither view collapses. At 0% the bar is 1 part lime to
        // 100 parts empty.
        bar.addView(fill, new LinearLayout.LayoutParams(0, a.dp(14), Math.max(1, pctDone)));
        bar.addView(new View(a), new LinearLayout.LayoutParams(0, a.dp(14), Math.max(1, 100 - pctDone)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, a.dp(14));
        bp.setMargins(0, a.dp(10), 0, a.dp(10));
        bar.setLayoutParams(bp);
        plan.addView(bar);
        // Remaining pages count the current page too. For example, reading page 50 with target 63
        // shows 14 pages left.
        plan.addView(a.tv(doneToday ? "✅ خلصت ورد النهاردة، تقبل الله 🌿"
                : (read >= targetPage ? "🎉 وصلت لهدف النهاردة، علّم عليه كمكتمل"
                : "لسه باقي " + (targetPage - read + 1) + " صفحة على هدف النهاردة"), 15, MainActivity.LIME, true));
        a.content.addView(plan);

        LinearLayout act = a.card();
        fullBtn(a, act, "📖 افتح المصحف من صفحة " + read, MainActivity.EMERALD, Color.WHITE,
                v -> a.showTab("mushaf"));
        fullBtn(a, act, doneToday ? "↩️ إلغاء تعليم ورد النهاردة" : "✅ علّم ورد النهاردة كمكتمل",
                MainActivity.SOFT, MainActivity.EMERALD, v -> {
                    // doneToday was captured when the screen was drawn. Clicking writes its
                    // opposite and redraws, so the button label flips each time.
                    a.prefs.edit().putBoolean(doneKey, !doneToday).apply();
                    a.content.removeAllViews(); showKhatma(a);
                });
        a.switchRow(act, "🔔 تذكير يومي بالورد", a.prefs.getBoolean("khatmaReminder", true), (cb, inChecked) -> {
            a.prefs.edit().putBoolean("khatmaReminder", inChecked).apply();
            AdhanScheduler.scheduleAll(a);
        });
        // The reminder hour defaults to 20 and is shown as a whole hour.
        fullBtn(a, act, "⏰ معاد التذكير: الساعة " + a.prefs.getInt("khatmaHour", 20) + ":00",
                MainActivity.SOFT, MainActivity.EMERALD, v -> {
                    String[] hs = new String[24];
                    for (int i = 0; i < 24; i++) hs[i] = "الساعة " + i + ":00";
                    // Dialog item i is labelled hour i, so the chosen index is stored directly as
                    // the hour.
                    new AlertDialog.Builder(a).setTitle("تذكير الورد اليومي").setItems(hs, (d, which) -> {
                        a.prefs.edit().putInt("khatmaHour", which).apply();
                        AdhanScheduler.scheduleAll(a); a.content.removeAllViews(); showKhatma(a);
                    }).show();
                });
        fullBtn(a, act, "🔄 ابدأ خطة جديدة (30 / 60 يوم)", MainActivity.SOFT, MainActivity.EMERALD,
                v -> new AlertDialog.Builder(a).setTitle("خطة ختمة جديدة")
                        .setItems(new String[]{"30 يوم", "60 يوم", "إلغاء الخطة الحالية"}, (d, w) -> {
                            // Option 2 cancels the plan by setting days to 0, which the reminder
                            // scheduler and both khatma screens treat as no plan.
                            if (w == 2) {
                                a.prefs.edit().putInt("khatmaDays", 0).apply();
                                AdhanScheduler.scheduleAll(a); a.content.removeAllViews(); showKhatma(a);
                            } else startKhatma(a, w == 0 ? 30 : 60);
                        }).show());
        a.content.addView(act);
    }

    /**
     * A new plan starts now, from the page last stored as the current mushaf page. It turns the
     * reminder back on and reschedules, then redraws.
     */
    static void startKhatma(MainActivity a, int days) {
        a.prefs.edit().putInt("khatmaDays", days).putLong("khatmaStart", System.currentTimeMillis())
                .putInt("khatmaStartPage", a.prefs.getInt("mushafPage", 1)).putBoolean("khatmaReminder", true).apply();
        AdhanScheduler.scheduleAll(a);
        a.toast("📚 بدأت خطة ختمة " + days + " يوم، ربنا يتممها لك على خير");
        a.content.removeAllViews(); showKhatma(a);
    }

    /** بطاقة صغيرة في الرئيسية لو فيه خطة ختمة شغالة. */
    public static void addKhatmaHomeCard(MainActivity a) {
        int days = a.prefs.getInt("khatmaDays", 0);
        if (days == 0) return;
        // Uses the same pages-per-day formula as showKhatma, so both screens show the same daily
        // portion.
        int perDay = (int) Math.ceil(604.0 / days);
        LinearLayout c = a.card();
        c.addView(a.tv("📚 ورد الختمة اليومي: " + perDay + " صفحة", 16, MainActivity.EMERALD, true));
        c.addView(a.tv("انت في صفحة " + a.prefs.getInt("mushafPage", 1) + " من 604", 14, MainActivity.MUTED, false));
        fullBtn(a, c, "📖 كمّل وردك في المصحف", MainActivity.SOFT, MainActivity.EMERALD, v -> a.showTab("mushaf"));
        a.content.addView(c);
    }

    // ===== قسم التنزيلات والمساحة =====
    /** حجم مجلد بالبايت (متداخل). */
    static long dirSize(File d) {
        // Recursive total size. A null or missing path counts as 0, and a directory whose listing
        // returns null adds nothing.
        if (d == null || !d.exists()) return 0;
        if (d.isFile()) return d.length();
        long s = 0;
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) s += dirSize(f);
        return s;
    }

    /** يجمع كل الملفات اللي تحت المجلد (متداخل). */
    static void collectFiles(File d, List<File> out) {
        if (d == null || !d.exists()) return;
        if (d.isFile()) { out.add(d); return; }
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) collectFiles(f, out);
    }

    /** تحميل ملف واحد لمسار محدد. يكتب للـ .part الأول وبعدين يعيد التسمية فالملف الحقيقي
     *  ما يبقاش ناقص ولو الشبكة فصلت نص الطريق. يرجّع true لو الملف نزل وسليم تقريبًا. */
    static boolean downloadTo(String url, File dest) {
        try {
            // The bytes go to a sibling ".part" file first. The destination is replaced only after
            // a full, large enough body was written.
            dest.getParentFile().mkdirs();
            File part = new File(dest.getParentFile(), dest.getName() + ".part");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Allows 20 s to connect and 120 s between reads.
            c.setConnectTimeout(20000); c.setReadTimeout(120000);
            c.setRequestProperty("User-Agent", "MuezzinApp/4.0");
            // Any status other than 200 gives false without creating the .part file.
            if (c.getResponseCode() != 200) return false;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                // Copies in 32 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[32768]; int k;
                while ((k = in.read(buf)) > 0) out.write(buf, 0, k);
            }
            // A body under 8000 bytes is treated as a failed download. The .part file is removed
            // and the destination is left as it was.
            if (part.length() < 8000) { part.delete(); return false; } // ملف ناقص/فاضي
            if (dest.exists()) dest.delete();
            // The rename result is returned, so a failed rename also reports false. Any exception
            // along the way also returns false.
            return part.renameTo(dest);
        } catch (Exception e) { return false; }
    }

    /** تنزيل سورة كاملة بصوت قارئ معيّن: إما ملف كامل (لو القارئ عنده) أو آية بآية.
     *  بيحدّث رسالة الحالة progressTv وبينادي onDone في الآخر،
     *  وبيشتغل كله على Thread وبيرجع للواجهة باستخدام a.handler. */
    public static void downloadSurah(final MainActivity a, final int reciter, final int s,
                                     final TextView progressTv, final Runnable onDone) {
        // Network work runs on a new thread. Every view update is posted through a.handler so it
        // runs on the main thread.
        new Thread(() -> {
            // From how the row is used: column 0 is the reciter's display name, column 1 is a
            // per-ayah folder code, and column 2 is a base URL for whole-surah files.
            String full = Data.RECITERS[reciter][2];
            boolean ok;
            // The whole-surah file is used only when the reciter has a base URL and no per-ayah
            // code. Otherwise the surah is fetched ayah by ayah.
            if (!full.isEmpty() && Data.RECITERS[reciter][1].isEmpty()) {
                a.handler.post(() -> { if (progressTv != null)
                    progressTv.setText("⬇ بنزّل سورة " + Data.SURAHS[s] + " بصوت " + Data.RECITERS[reciter][0] + "…"); });
                // The surah number is 1-based and padded to three digits. For example, surah index
                // 1 becomes "002.mp3" appended to the base URL.
                String url = String.format(Locale.US, "%s%03d.mp3", full, s + 1);
                ok = downloadTo(url, PlaybackService.fullFile(a, reciter, s));
            } else {
                String code = Data.RECITERS[reciter][1];
                int n = a.quran.get(s).size();
                int good = 0;
                for (int k = 1; k <= n; k++) {
                    File dst = PlaybackService.ayahFile(a, reciter, s, k);
                    // Ayahs already on disk count as good and are not downloaded again, so
                    // repeating a failed download fetches only the missing ones.
                    if (PlaybackService.hasLocal(dst)) { good++; continue; }
                    final int kk = k;
                    a.handler.post(() -> { if (progressTv != null)
                        progressTv.setText("⬇ بنزّل سورة " + Data.SURAHS[s] + " — آية " + kk + " من " + n + "…"); });
                    // The file name joins the padded surah and ayah numbers. For example, surah
                    // index 1, ayah 7 becomes 002007.mp3.
                    String url = String.format(Locale.US, "https://everyayah.com/data/%s/%03d%03d.mp3", code, s + 1, k);
                    if (downloadTo(url, dst)) good++;
                }
                // Success needs every ayah file present, whether downloaded now or already on
                // disk.
                ok = (good == n);
            }
            final boolean fOk = ok;
            a.handler.post(() -> {
                if (progressTv != null) progressTv.setText(fOk ? "✅ اتنزّلت سورة " + Data.SURAHS[s] + " وهتشتغل من غير نت"
                        : "⚠️ التحميل مكملش، اتأكد من النت والمساحة وحاول تاني");
                a.toast(fOk ? "✅ سورة " + Data.SURAHS[s] + " بقت أوفلاين" : "⚠️ التحميل مكملش");
                // onDone runs on the main thread after the status text and toast, whatever the
                // result.
                if (onDone != null) onDone.run();
            });
        }).start();
    }

    /** هل سورة معيّنة متنزّلة (كاملة أو آية بآية) لقارئ معيّن؟ */
    public static boolean surahDownloaded(MainActivity a, int reciter, int s) {
        // A whole-surah file is enough by itself. Otherwise every ayah file of the surah must
        // exist locally.
        if (PlaybackService.hasLocal(PlaybackService.fullFile(a, reciter, s))) return true;
        int n = a.quran.get(s).size();
        for (int k = 1; k <= n; k++)
            if (!PlaybackService.hasLocal(PlaybackService.ayahFile(a, reciter, s, k))) return false;
        // A surah with no verses loaded is reported as not downloaded.
        return n > 0;
    }

    public static void showDownloads(final MainActivity a) {
        head(a, "⬇ التنزيلات والمساحة",
                "نزّل سور بصوت قارئك المفضل عشان تشتغل من غير نت، وشوف المساحة المستخدمة وامسح اللي مش محتاجه.");
        // Both sizes are measured once when the screen is built, and the delete dialogs below
        // reuse them.
        File recDir = PlaybackService.recitationDir(a);
        File adhanDir = new File(a.getFilesDir(), "adhan");
        long recSize = dirSize(recDir);
        long adhanSize = dirSize(adhanDir);

        // بطاقة ملخص المساحة + تنزيل سريع
        LinearLayout sum = a.card();
        sum.addView(a.tv("💾 المساحة المستخدمة", 17, MainActivity.EMERALD, true));
        sum.addView(a.tv("🎙️ التلاوة المنزّلة: " + humanSize(recSize) + "\n🕌 أصوات الآذان المحفوظة: " + humanSize(adhanSize)
                + "\n📦 الإجمالي: " + humanSize(recSize + adhanSize), 15, MainActivity.INK, false));
        a.addSpace(sum, 8);
        final TextView progress = a.tv("", 14, MainActivity.EMERALD, true);
        sum.addView(progress);
        fullBtn(a, sum, "⬇ نزّل سورة بصوت " + Data.RECITERS[a.playReciter][0], MainActivity.EMERALD, Color.WHITE, v -> {
            // قايمة السور للاختيار
            String[] names = new String[114];
            // Checks every surah for the current reciter while building the list, so each name
            // shows whether it is already offline.
            for (int i = 0; i < 114; i++) names[i] = (surahDownloaded(a, a.playReciter, i) ? "✅ " : "⬇ ")
                    + (i + 1) + ". سورة " + Data.SURAHS[i];
            new AlertDialog.Builder(a).setTitle("اختر السورة للتنزيل أوفلاين")
                    .setItems(names, (dl, which) -> downloadSurah(a, a.playReciter, which, progress,
                            () -> { a.content.removeAllViews(); showDownloads(a); })).show();
        });
        fullBtn(a, sum, "🎙️ غيّر القارئ (حاليًا: " + Data.RECITERS[a.playReciter][0] + ")", MainActivity.SOFT,
                MainActivity.EMERALD, v -> a.showTab("sheikhs"));
        a.content.addView(sum);

        // تفاصيل ملفات التلاوة + حذف
        List<File> files = new ArrayList<>(); collectFiles(recDir, files);
        // The file list is collected depth-first from the recitation folder and gets one row per
        // file, with a delete button.
        LinearLayout det = a.card();
        det.addView(a.tv("🎙️ ملفات التلاوة المنزّلة (" + files.size() + ")", 17, MainActivity.EMERALD, true));
        a.addSpace(det, 6);
        if (files.isEmpty()) {
            det.addView(a.tv("لسه مفيش تلاوة منزّلة. نزّل سورة من الزرار اللي فوق وهتشتغل بعدها من غير نت خالص 🌿", 15, MainActivity.MUTED, false));
        } else {
            for (final File f : files) {
                LinearLayout row = a.row();
                row.setBackground(a.round(MainActivity.BG, 12));
                row.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
                TextView lab = a.tv(describeFile(f) + "\n" + humanSize(f.length()), 13, MainActivity.INK, false);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1f);
                row.addView(lab, lp1);
                Button del = a.btn("🗑", MainActivity.SOFT, MainActivity.EMERALD);
                del.setContentDescription("امسح " + describeFile(f));
                // Asks for confirmation first. Only the positive button deletes the single file,
                // then redraws the screen.
                del.setOnClickListener(v -> new AlertDialog.Builder(a).setTitle("مسح الملف؟")
                        .setMessage(describeFile(f) + " (" + humanSize(f.length()) + ")")
                        .setPositiveButton("امسح", (d, w) -> { f.delete(); a.content.removeAllViews(); showDownloads(a); })
                        .setNegativeButton("إلغاء", null).show());
                row.addView(del);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(0, 0, 0, a.dp(8)); row.setLayoutParams(lp);
                det.addView(row);
            }
            // The size in the label and message is the one measured when the screen was built.
            // Confirming removes the whole recitation folder tree.
            fullBtn(a, det, "🗑 امسح كل التلاوة المنزّلة (" + humanSize(recSize) + ")", 0xFFFFF3E0, 0xFF8D5A00,
                    v -> new AlertDialog.Builder(a).setTitle("مسح كل التلاوة المنزّلة؟")
                            .setMessage("هيتمسح " + humanSize(recSize) + " وهتحتاج نت للاستماع بعدها.")
                            .setPositiveButton("امسح الكل", (d, w) -> { deleteTree(recDir); a.content.removeAllViews(); showDownloads(a); })
                            .setNegativeButton("إلغاء", null).show());
        }
        a.content.addView(det);

        // أصوات الأذان
        if (adhanSize > 0) {
            // This card appears only when saved adhan audio takes space.
            LinearLayout au = a.card();
            au.addView(a.tv("🕌 أصوات الآذان المحفوظة: " + humanSize(adhanSize), 15, MainActivity.INK, false));
            fullBtn(a, au, "🗑 امسح أصوات الآذان المحفوظة", MainActivity.SOFT, MainActivity.EMERALD,
                    v -> new AlertDialog.Builder(a).setTitle("مسح أصوات الآذان المحفوظة؟")
                            .setMessage("الآذان هيشتغل بالنت بعدها لحد ما يتحفظ تاني.")
                            .setPositiveButton("امسح", (d, w) -> { deleteTree(adhanDir); a.content.removeAllViews(); showDownloads(a); })
                            .setNegativeButton("إلغاء", null).show());
            a.content.addView(au);
        }
    }

    static void deleteTree(File d) {
        // Deletes children before their parent, because a directory can only be removed once it is
        // empty. A null or missing path does nothing.
        if (d == null || !d.exists()) return;
        if (d.isDirectory()) { File[] fs = d.listFiles(); if (fs != null) for (File f : fs) deleteTree(f); }
        d.delete();
    }

    /** يحوّل اسم ملف الكاش لوصف مفهوم بالعربي: (قارئ — سورة YYY آية X / سورة YYY كاملة). */
    static String describeFile(File f) {
        // The parent folder names the reciter when it is "r" followed by a valid index into the
        // reciter table. Otherwise no reciter prefix is added.
        String name = f.getName();
        String reciter = "";
        File parent = f.getParentFile();
        String pn = parent != null ? parent.getName() : "";
        if (pn.startsWith("r")) {
            try {
                int r = Integer.parseInt(pn.substring(1));
                if (r >= 0 && r < Data.RECITERS.length) reciter = Data.RECITERS[r][0] + " — ";
            } catch (Exception ignored) {}
        }
        try {
            if (name.startsWith("full_")) {
                // "full_" is followed by a 3-digit, 1-based surah number at positions 5–7.
                int s = Integer.parseInt(name.substring(5, 8));
                return reciter + "سورة " + Data.SURAHS[s - 1] + " كاملة";
            }
            if (name.startsWith("ayah_")) {
                // For "ayah_" names, positions 5–7 hold the surah and 9–11 the ayah, with one
                // separator character between them. For example, "ayah_002_007…" reads as surah 2,
                // ayah 7.
                int s = Integer.parseInt(name.substring(5, 8));
                int ay = Integer.parseInt(name.substring(9, 12));
                return reciter + "سورة " + Data.SURAHS[s - 1] + " آية " + ay;
            }
        } catch (Exception ignored) {}
        // Unknown names, or names whose digits fail to parse or point outside the surah table,
        // fall back to the raw file name.
        return reciter + name;
    }

    // ===== بطاقة صورة للآية (مشاركة أجمل) =====
    public static void shareAyahImage(final MainActivity a, int s, int ay) {
        try {
            // s is the 0-based surah index used for Data.SURAHS, while a.verse takes the 1-based
            // number n.
            int n = s + 1;
            String text = a.verse(n, ay);
            // The card is a fixed 1080×1350 pixel image, and all coordinates below are in these
            // pixels.
            int W = 1080, H = 1350;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
            // خلفية متدرجة
            android.graphics.Paint bg = new android.graphics.Paint();
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            bg.setShader(new android.graphics.LinearGradient(0, 0, W, H,
                    MainActivity.DARK, MainActivity.EMERALD, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, W, H, bg);
            // إطار مزدوج
            android.graphics.Paint ring = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(android.graphics.Paint.Style.STROKE); ring.setStrokeWidth(6); ring.setColor(MainActivity.LIME);
            // Two rounded frames are drawn with the same paint: the outer one inset 48 px with a 6
            // px stroke, the inner one inset 72 px with a 2 px stroke.
            cv.drawRoundRect(new android.graphics.RectF(48, 48, W - 48, H - 48), 48, 48, ring);
            ring.setStrokeWidth(2); cv.drawRoundRect(new android.graphics.RectF(72, 72, W - 72, H - 72), 36, 36, ring);
            // العنوان
            android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            tp.setColor(MainActivity.LIME); tp.setTextSize(54); tp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // With centre alignment, the x of W/2 centres the title text. Its baseline sits at y =
            // 190.
            tp.setTextAlign(android.graphics.Paint.Align.CENTER); cv.drawText("🕌 المؤذن", W / 2f, 190, tp);
            // نص الآية
            android.text.TextPaint txp = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            // Longer verses get smaller text: over 220 characters use 46, over 110 use 56, and
            // anything else uses 68.
            txp.setColor(Color.WHITE); txp.setTextSize(text.length() > 220 ? 46 : text.length() > 110 ? 56 : 68);
            txp.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
            CharSequence body = text + " ﴿" + ay + "﴾";
            // Lines wrap at 840 px (W minus 240) and are centred, with 18 px added spacing and a
            // 1.35 line-height multiplier.
            StaticLayout lay = StaticLayout.Builder.obtain(body, 0, body.length(), txp, W - 240)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(18, 1.35f).build();
            // Centres the text block and lifts it 40 px, but never starts it above y = 280, so it
            // stays below the title.
            float top = Math.max(280f, (H - lay.getHeight()) / 2f - 40);
            cv.save();
            // Shifting x by 120 centres the 840 px layout in the 1080 px width, since (1080 - 840)
            // / 2 = 120.
            cv.translate(120, top);
            lay.draw(cv);
            cv.restore();
            // المرجع
            android.graphics.Paint rp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            rp.setColor(MainActivity.LIME); rp.setTextSize(46); rp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            rp.setTextAlign(android.graphics.Paint.Align.CENTER);
            // The surah and ayah reference is centred with its baseline at y = 1140 (H minus 210),
            // and a fixed signature line follows 80 px lower.
            cv.drawText("سورة " + Data.SURAHS[s] + " — الآية " + ay, W / 2f, H - 210, rp);
            // التوقيع
            android.graphics.Paint sp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            sp.setColor(0xFFD8EDDD); sp.setTextSize(38); sp.setTextAlign(android.graphics.Paint.Align.CENTER);
            cv.drawText("سامي نور  •  تطبيق المؤذن  •  555123", W / 2f, H - 130, sp);

            // The file name depends only on surah and ayah, so sharing the same verse again
            // overwrites the earlier image.
            File out = new File(ShareProvider.sharedDir(a), "ayah_" + n + "_" + ay + ".png");
            try (FileOutputStream fo = new FileOutputStream(out)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
            }
            Uri uri = ShareProvider.uriFor(a, out);
            Intent s2 = new Intent(Intent.ACTION_SEND);
            s2.setType("image/png");
            s2.putExtra(Intent.EXTRA_STREAM, uri);
            s2.putExtra(Intent.EXTRA_TEXT, text + " ﴿" + ay + "﴾ — سورة " + Data.SURAHS[s]);
            // The read grant lets the app chosen in the chooser open the content URI.
            s2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(s2, "شارك الآية كبطاقة صورة"));
        } catch (Exception e) {
            a.toast("مش قادر أعمل بطاقة الصورة، جرّب مشاركة النص");
        }
    }

    // ===== ملاحظاتي على الآيات =====
    public static void editNote(final MainActivity a, final int s, final int ay, final Runnable onSaved) {
        // The key stores the 0-based surah index and the 1-based ayah. showNotes parses these two
        // numbers back out of the key.
        final String key = "note_" + s + "_" + ay;
        final EditText et = new EditText(a);
        et.setHint("اكتب ملاحظتك أو تدبرك للآية…");
        et.setText(a.prefs.getString(key, ""));
        et.setMinLines(3);
        et.setPadding(a.dp(20), a.dp(16), a.dp(20), a.dp(16));
        et.setContentDescription("ملاحظة على الآية");
        new AlertDialog.Builder(a).setTitle("📝 ملاحظة — سورة " + Data.SURAHS[s] + " آية " + ay)
                .setView(et)
                .setPositiveButton("احفظ", (d, w) -> {
                    String val = et.getText().toString().trim();
                    // An empty or whitespace-only note removes the key, so showNotes lists only
                    // notes that have text.
                    if (val.isEmpty()) a.prefs.edit().remove(key).apply();
                    else a.prefs.edit().putString(key, val).apply();
                    a.toast(val.isEmpty() ? "اتمسحت الملاحظة" : "اتحفظت ملاحظتك 📝");
                    // The callback runs only after Save, so callers can redraw. Cancel does
                    // nothing.
                    if (onSaved != null) onSaved.run();
                })
                .setNegativeButton("إلغاء", null).show();
    }

    public static void showNotes(final MainActivity a) {
        head(a, "📝 ملاحظاتي على الآيات", "كل ملاحظاتك وتدبرك محفوظة على جهازك، ودوس على أي ملاحظة عشان ترجع للآية.");
        List<String> keys = new ArrayList<>();
        // Scans every stored preference for the note prefix. No separate index of notes is kept.
        for (String k : a.prefs.getAll().keySet()) if (k.startsWith("note_")) keys.add(k);
        // Sorting is by string, not by number. For example, "note_10_1" comes before "note_2_1".
        java.util.Collections.sort(keys);
        if (keys.isEmpty()) {
            LinearLayout e0 = a.card();
            e0.addView(a.tv("لسه مفيش ملاحظات. دوس مطولًا على أي آية في قسم التلاوة واختر «📝 ملاحظة على الآية».", 15, MainActivity.MUTED, false));
            a.content.addView(e0); return;
        }
        for (final String k : keys) {
            String[] parts = k.split("_");
            // The key's second and third parts are the 0-based surah and the ayah, so a.verse gets
            // s + 1.
            final int s = Integer.parseInt(parts[1]), ay = Integer.parseInt(parts[2]);
            LinearLayout nc = a.card();
            nc.addView(a.tv("سورة " + Data.SURAHS[s] + " — آية " + ay, 16, MainActivity.EMERALD, true));
            nc.addView(a.tv(a.verse(s + 1, ay), 16, MainActivity.INK, false));
            a.addSpace(nc, 6);
            nc.addView(a.tv("📝 " + a.prefs.getString(k, ""), 15, MainActivity.MUTED, false));
            LinearLayout br = a.row();
            Button go = a.btn("📖 افتح الآية", MainActivity.SOFT, MainActivity.EMERALD);
            go.setOnClickListener(v -> { a.tab = "quran"; a.openSurah(s, ay); });
            br.addView(go, new LinearLayout.LayoutParams(0, -2, 1));
            Button ed = a.btn("✏️ عدّل", MainActivity.SOFT, MainActivity.EMERALD);
            // Editing redraws the list afterwards, so a changed note shows and an emptied note
            // disappears.
            ed.setOnClickListener(v -> editNote(a, s, ay, () -> { a.content.removeAllViews(); showNotes(a); }));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMarginStart(a.dp(8)); ed.setLayoutParams(lp);
            br.addView(ed);
            a.addSpace(nc, 8); nc.addView(br);
            a.content.addView(nc);
        }
    }
}
