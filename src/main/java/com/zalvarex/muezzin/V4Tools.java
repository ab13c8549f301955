/*
 * Builds the Tools and settings sections of the prayer app and handles the backup file round-trip.
 * Each builder reads current values from the activity's shared preferences and adds a section to
 * the activity's content layout. Its click handlers write the new value back, call
 * AdhanScheduler.scheduleAll when alarms depend on it, and then re-render so labels show the
 * stored state. For export and import, addBackup starts a system document picker with REQ_EXPORT
 * or REQ_IMPORT, and the activity must pass the result to handleResult. handleResult then writes
 * or restores every preference using the type-tagged JSON built by backupJson. addStatsAndQada
 * derives monthly prayer statistics from per-day prayed flags and keeps per-prayer counters of
 * missed prayers.
 */
package com.zalvarex.muezzin;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.util.IslamicCalendar;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * V4 Tools:
 *   🧮 Hijri ⇄ Gregorian converter
 *   💰 Zakat calculator (nisab check)
 *   🕌 Manual iqama times per prayer
 *   💾 Full backup export/import (JSON)
 *   📌 Add the home-screen widget
 *   🎨 Theme picker + UI scale (accessibility)
 * Plus links to the v4 feature screens.
 */
public class V4Tools {

    /**
     * Request codes for the two document pickers. handleResult claims a result only when its code
     * is one of these, so they must differ from any other request code the activity uses.
     */
    public static final int REQ_EXPORT = 4101;
    public static final int REQ_IMPORT = 4102;

    /**
     * The position in THEMES is what gets stored under "theme". Position 1 also sets the older
     * "dark" flag, so reordering entries changes what saved choices mean.
     */
    public static final String[] THEMES = {"🌿 زمردي فاتح","🌙 ليلي داكن","🏜️ رملي ذهبي","🌊 كحلي هادئ","🌸 وردي ناعم"};
    /**
     * Stored by position under "fontFamily". addAppearance clamps the stored index to the last
     * entry when building its label.
     */
    public static final String[] FONTS = {"خط الجهاز الافتراضي","خط كلاسيكي (Serif)","خط خفيف ناعم","خط عريض واضح"};
    /** The Gregorian month names, indexed by Calendar.MONTH (0-11). */
    static final String[] MONTHS = {"يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر"};

    /**
     * Builds a full-width decimal number field with a bottom margin. The hint doubles as the
     * content description so screen readers announce it, and val, when not null, prefills the
     * field.
     */
    static EditText numInput(MainActivity a, String hint, String val) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setTextSize(16);
        e.setTextColor(MainActivity.INK);
        e.setBackground(a.round(MainActivity.BG, 12));
        e.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
        e.setContentDescription(hint);
        if (val != null) e.setText(val);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, a.dp(8));
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * Parsing that never throws: commas become dots, so "2,5" reads as 2.5, while blank or
     * unparseable text yields 0, which callers treat as a missing value.
     */
    static double parseNum(EditText e) {
        try {
            return Double.parseDouble(e.getText().toString().trim().replace(",", "."));
        } catch (Exception ex) { return 0; }
    }

    /**
     * The fixed US locale keeps Western digits and comma grouping whatever the device locale, so
     * 12345.678 formats as "12,345.68".
     */
    static String money(double v) { return String.format(Locale.US, "%,.2f", v); }

    // ========= Tools hub =========
    public static void showTools(MainActivity a) {
        // Rebuilds the whole Tools screen. The iqama dialog clears the content and calls showTools
        // again, so every section here must read its values fresh from prefs.
        V4.head(a, "🧰 أدوات المؤذن", "محوّل هجري، حاسبة زكاة، إقامة مسجدك، نسخ احتياطي، ثيمات وخطوط، صامت وقت الصلاة، وودجت الشاشة الرئيسية — كلها على جهازك.");

        // 1) Hijri ⇄ Gregorian
        LinearLayout c = a.settingsSection("📅 محوّل هجري ⇄ ميلادي");
        c.addView(a.tv("النهاردة: " + a.hijriDate(), 15, MainActivity.EMERALD, true));
        a.addSpace(c, 8);
        EditText gy = numInput(a, "السنة الميلادية (مثال 2026)", null);
        EditText gm = numInput(a, "الشهر الميلادي 1-12", null);
        EditText gd = numInput(a, "اليوم الميلادي", null);
        c.addView(gy); c.addView(gm); c.addView(gd);
        // One result view is shared by both conversion directions; whichever button was pressed
        // last owns its text.
        TextView converted = a.tv("", 16, MainActivity.INK, true);
        V4.fullBtn(a, c, "حوّل من ميلادي لهجري", MainActivity.EMERALD, Color.WHITE, v -> {
            try {
                Calendar cal = Calendar.getInstance();
                // Non-lenient mode makes an impossible date such as 31 February throw instead of
                // rolling into March, and the catch turns that into the error message.
                cal.setLenient(false);
                // Calendar months are zero-based, so the typed 1-12 month is shifted down by one.
                // Blank fields parse as 0.
                cal.set((int) parseNum(gy), (int) parseNum(gm) - 1, (int) parseNum(gd));
                // The value is discarded; the call forces field computation, which is where the
                // non-lenient check throws.
                cal.getTimeInMillis(); // validate
                IslamicCalendar ic = new IslamicCalendar();
                // The conversion goes through the epoch millisecond instant, so both calendars
                // describe the same moment.
                ic.setTimeInMillis(cal.getTimeInMillis());
                // IslamicCalendar.MONTH is zero-based as well, so it indexes the month-name array
                // directly.
                converted.setText("📅 " + ic.get(IslamicCalendar.DAY_OF_MONTH) + " " + ExtraData.HIJRI_MONTHS[ic.get(IslamicCalendar.MONTH)] + " " + ic.get(IslamicCalendar.YEAR) + " هـ");
            } catch (Exception ex) { converted.setText("اكتب تاريخ ميلادي صحيح"); }
        });

        EditText hy = numInput(a, "السنة الهجرية (مثال 1448)", null);
        EditText hm = numInput(a, "الشهر الهجري 1-12", null);
        EditText hd = numInput(a, "اليوم الهجري", null);
        c.addView(hy); c.addView(hm); c.addView(hd);
        V4.fullBtn(a, c, "حوّل من هجري لميلادي", MainActivity.SOFT, MainActivity.EMERALD, v -> {
            try {
                // The Hijri month is shifted to zero-based for the ICU constructor, and the
                // resulting instant is then read back through a Gregorian Calendar.
                IslamicCalendar ic = new IslamicCalendar((int) parseNum(hy), (int) parseNum(hm) - 1, (int) parseNum(hd));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(ic.getTimeInMillis());
                // Calendar.MONTH runs 0-11, matching the order of MONTHS.
                converted.setText("📅 " + cal.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR) + " م");
            } catch (Exception ex) { converted.setText("اكتب تاريخ هجري صحيح"); }
        });
        c.addView(converted);
        c.addView(a.tv("التحويل حسابي وقد يختلف يومًا عن الرؤية الشرعية.", 12, MainActivity.MUTED, false));
        a.content.addView(c);

        // 2) Zakat calculator (nisab)
        c = a.settingsSection("💰 حاسبة الزكاة");
        c.addView(a.tv("زكاة المال 2.5٪ إذا بلغ مالك النصاب (قيمة 85 جرام ذهب) وحال عليه الحول. دي حاسبة مساعدة، واسأل أهل العلم في حالتك الخاصة.", 13, MainActivity.MUTED, false));
        a.addSpace(c, 8);
        EditText fCash = numInput(a, "النقود والمدخرات (جنيه)", null);
        EditText fGold = numInput(a, "الذهب اللي عندك (جرام)", null);
        // The gold price is the only zakat field that persists between visits; it is prefilled
        // from "goldPrice".
        EditText fGoldPrice = numInput(a, "سعر جرام الذهب النهاردة (جنيه)", a.prefs.getString("goldPrice", ""));
        EditText fTrade = numInput(a, "عروض تجارة وبضاعة (جنيه)", null);
        EditText fDebts = numInput(a, "ديون عليك تُخصم (جنيه)", null);
        c.addView(fCash); c.addView(fGold); c.addView(fGoldPrice); c.addView(fTrade); c.addView(fDebts);
        TextView zOut = a.tv("", 16, MainActivity.INK, true);
        V4.fullBtn(a, c, "احسب الزكاة", MainActivity.EMERALD, Color.WHITE, v -> {
            double gp = parseNum(fGoldPrice);
            // The typed price is saved on every press, even when blank, before any check runs.
            a.prefs.edit().putString("goldPrice", fGoldPrice.getText().toString().trim()).apply();
            // Nisab is 85 grams of gold at the entered price. Example: a price of 4000 gives
            // 340,000. Cash of 300,000 plus 20 g of gold (80,000) minus debts of 10,000 gives
            // wealth of 370,000, which reaches the nisab, so zakat is 370,000 × 0.025 = 9,250.
            double nisab = 85 * gp;
            double wealth = parseNum(fCash) + parseNum(fGold) * gp + parseNum(fTrade) - parseNum(fDebts);
            // A zero price would make the nisab 0 and any amount look zakatable, so the handler
            // stops here before showing a result.
            if (gp <= 0) { zOut.setText("اكتب سعر جرام الذهب عشان نحسب النصاب"); return; }
            if (wealth < nisab) zOut.setText("مالك الزكوي: " + money(wealth) + " جنيه\nالنصاب: " + money(nisab) + " جنيه\nلسه ما بلغتش النصاب، فلا زكاة عليك في المال ده.");
            else zOut.setText("مالك الزكوي: " + money(wealth) + " جنيه\nالنصاب: " + money(nisab) + " جنيه\n💰 زكاتك (2.5٪): " + money(wealth * 0.025) + " جنيه — تقبل الله منك 🌿");
        });
        c.addView(zOut);
        a.content.addView(c);

        // 3) Mosque iqama manual times
        c = a.settingsSection("🕌 إقامة مسجدك (يدوي)");
        c.addView(a.tv("لو مسجدك إقامته في معاد ثابت، اكتبه هنا لكل صلاة وهيوصلك تنبيه إقامة منفصل في معاده. سيبه فاضي عشان نستخدم «الإقامة بعد الآذان» من الإعدادات.", 13, MainActivity.MUTED, false));
        a.addSpace(c, 8);
        // One button per adhan index. manual is captured when the screen is built, which is why
        // saving rebuilds the screen to refresh both the label and the dialog prefill.
        for (final int idx : AdhanScheduler.ADHAN_IDX) {
            // A manual iqama is stored as minutes after midnight, with -1 meaning none is set. For
            // example, 19:45 is stored as 1185 and shown back as "19:45" through /60 and %60.
            int manual = a.prefs.getInt("iqamaManual_" + idx, -1);
            String cur = manual >= 0 ? String.format(Locale.US, "%02d:%02d", manual / 60, manual % 60)
                    : "بعد الآذان بـ" + a.prefs.getInt("iqama", 15) + " دقيقة";
            V4.fullBtn(a, c, PrayerCalc.ICONS[idx] + " إقامة " + PrayerCalc.NAMES[idx] + ": " + cur, MainActivity.SOFT, MainActivity.EMERALD, v -> {
                EditText e = new EditText(a);
                e.setHint("مثال 19:45 — أو سيبها فاضية للإلغاء");
                e.setInputType(android.text.InputType.TYPE_CLASS_DATETIME | android.text.InputType.TYPE_DATETIME_VARIATION_TIME);
                if (manual >= 0) e.setText(String.format(Locale.US, "%02d:%02d", manual / 60, manual % 60));
                e.setPadding(a.dp(20), a.dp(16), a.dp(20), a.dp(16));
                e.setContentDescription("معاد إقامة " + PrayerCalc.NAMES[idx]);
                new AlertDialog.Builder(a).setTitle("إقامة " + PrayerCalc.NAMES[idx] + " في مسجدك").setView(e)
                        .setPositiveButton("احفظ", (d, w) -> {
                            String text = e.getText().toString().trim();
                            try {
                                // Clearing the field resets the prayer to -1, so its iqama falls
                                // back to the fixed delay after adhan.
                                if (text.isEmpty()) {
                                    a.prefs.edit().putInt("iqamaManual_" + idx, -1).apply();
                                    a.toast("إقامة " + PrayerCalc.NAMES[idx] + " رجعت بعد الآذان");
                                } else {
                                    // Text without a colon makes p[1] throw, and non-numeric parts
                                    // make parseInt throw. Both land in the catch, which shows the
                                    // expected format and saves nothing.
                                    String[] p = text.split(":");
                                    int h = Integer.parseInt(p[0].trim());
                                    int mi = Integer.parseInt(p[1].trim());
                                    // An out-of-range hour or minute is sent to the same format
                                    // message by throwing.
                                    if (h < 0 || h > 23 || mi < 0 || mi > 59) throw new Exception();
                                    // Setting a manual time also turns the separate iqama alert
                                    // on, so the new time produces a notification.
                                    a.prefs.edit().putInt("iqamaManual_" + idx, h * 60 + mi).putBoolean("iqamaAlert", true).apply();
                                    a.toast("🕌 إقامة " + PrayerCalc.NAMES[idx] + " الساعة " + text);
                                }
                                // Alarms are rescheduled after every change so the new time takes
                                // effect, then the screen is rebuilt from scratch to show it.
                                AdhanScheduler.scheduleAll(a);
                                a.content.removeAllViews(); showTools(a);
                            } catch (Exception ex) { a.toast("اكتب المعاد بصيغة ساعة:دقيقة مثال 19:45"); }
                        })
                        .setNegativeButton("إلغاء", null).show();
            });
        }
        // Toggling the alert reschedules at once. Prayers without a manual time use the
        // after-adhan delay.
        a.switchRow(c, "🔔 تنبيه إقامة منفصل (للي من غير معاد يدوي: بعد الآذان)", a.prefs.getBoolean("iqamaAlert", false), (b, ch) -> {
            a.prefs.edit().putBoolean("iqamaAlert", ch).apply();
            AdhanScheduler.scheduleAll(a);
        });
        a.content.addView(c);

        // 4) Silent-after-prayer + reminders
        addSilentAndReminders(a, a.content);

        // 5) Themes, fonts, dark, accessibility
        addAppearance(a, a.content);

        // 6) Full backup
        addBackup(a, a.content);

        // 7) Home-screen widget pin
        c = a.settingsSection("📱 ودجت الشاشة الرئيسية");
        c.addView(a.tv("حط ودجت المؤذن على شاشتك الرئيسية: الصلاة الجاية وعدّاد حي ومواقيت اليوم، وبيتحدث لوحده.", 14, MainActivity.MUTED, false));
        a.addSpace(c, 8);
        V4.fullBtn(a, c, "📌 ضيف الودجت لشاشتي الرئيسية", MainActivity.EMERALD, Color.WHITE, v -> {
            try {
                // Pin requests exist only from API 26. Older devices, launchers without pin
                // support and any exception all fall through to instructions for adding the widget
                // by hand.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(a);
                    ComponentName cn = new ComponentName(a, PrayerWidgetProvider.class);
                    if (mgr.isRequestPinAppWidgetSupported()) {
                        mgr.requestPinAppWidget(cn, null, null);
                        a.toast("اختر مكان الودجت على شاشتك 📱");
                        // Returning here skips the manual-instructions toast after a successful
                        // pin request.
                        return;
                    }
                }
                a.toast("دوس مطولًا على الشاشة الرئيسية ← ودجت ← المؤذن");
            } catch (Exception e) {
                a.toast("دوس مطولًا على الشاشة الرئيسية ← ودجت ← المؤذن");
            }
        });
        a.content.addView(c);
    }

    // ===== Silent after adhan + reminder switches =====
    public static void addSilentAndReminders(MainActivity a, LinearLayout host) {
        // Shared by the Tools hub and addSettingsSection; host is the layout the finished section
        // is appended to.
        LinearLayout c = a.settingsSection("🔕 الصامت وقت الصلاة والتذكيرات");
        a.switchRow(c, "🔕 صامت تلقائي وقت الصلاة (وضع عدم الإزعاج)", a.prefs.getBoolean("autoSilent", false), (b, ch) -> {
            a.prefs.edit().putBoolean("autoSilent", ch).apply();
            AdhanScheduler.scheduleAll(a);
            // Scheduling still happens without Do Not Disturb access, but the user is pointed to
            // the permission button below.
            if (ch && !ReminderReceiver.hasDndAccess(a)) a.toast("اسمح للمؤذن بالتحكم في عدم الإزعاج من الزرار اللي تحت");
        });
        int mins = a.prefs.getInt("silentMins", 20);
        V4.fullBtn(a, c, "🔕 مدة الصامت: " + mins + " دقيقة من الآذان", MainActivity.SOFT, MainActivity.EMERALD, v ->
            new AlertDialog.Builder(a).setTitle("مدة الصامت وقت الصلاة")
                    .setItems(new String[]{"10 دقائق", "15 دقيقة", "20 دقيقة", "30 دقيقة", "45 دقيقة"}, (d, w) -> {
                        // vals is indexed by the picked item's position, so its order must match
                        // the labels above.
                        final int[] vals = {10, 15, 20, 30, 45};
                        a.prefs.edit().putInt("silentMins", vals[w]).apply();
                        // showTab re-renders the current tab so the button label shows the new
                        // duration.
                        AdhanScheduler.scheduleAll(a); a.showTab(a.tab);
                    }).show());
        // Access is checked only when the section is built. The permission button appears while
        // access is missing, and a confirmation line replaces it once access is granted.
        if (!ReminderReceiver.hasDndAccess(a)) {
            V4.fullBtn(a, c, "⚙️ اسمح بالتحكم في «عدم الإزعاج» (لازم للصامت التلقائي)", 0xFFFFF3E0, 0xFF8D5A00, v -> {
                // Opens the system page that grants notification policy access. If nothing handles
                // the intent, the toast gives the manual path.
                try { a.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); }
                catch (Exception e) { a.toast("افتح إعدادات الجهاز ← التطبيقات ← المؤذن ← عدم الإزعاج"); }
            });
        } else c.addView(a.tv("✅ المؤذن مسموح له يتحكم في عدم الإزعاج.", 13, MainActivity.EMERALD, true));
        a.switchRow(c, "📖 تذكير سورة الكهف يوم الجمعة", a.prefs.getBoolean("kahfReminder", true), (b, ch) -> {
            a.prefs.edit().putBoolean("kahfReminder", ch).apply(); AdhanScheduler.scheduleAll(a);
        });
        a.switchRow(c, "📿 تذكير أذكار الصباح والمساء", a.prefs.getBoolean("adhkarReminders", true), (b, ch) -> {
            a.prefs.edit().putBoolean("adhkarReminders", ch).apply(); AdhanScheduler.scheduleAll(a);
        });
        // Unlike the other switches here, this one does not reschedule alarms.
        a.switchRow(c, "✈️ تنبيه ذكي عند السفر وتغيّر المنطقة الزمنية", a.prefs.getBoolean("travelAlert", true), (b, ch) -> {
            a.prefs.edit().putBoolean("travelAlert", ch).apply();
        });
        host.addView(c);
    }

    // ===== Themes + fonts + dark + accessibility =====
    public static void addAppearance(MainActivity a, LinearLayout host) {
        LinearLayout c = a.settingsSection("🎨 الثيمات والخطوط وإمكانية الوصول");
        // When no "theme" was ever saved, the older boolean "dark" picks the default: true maps to
        // theme 1, otherwise theme 0.
        int th = a.prefs.getInt("theme", a.prefs.getBoolean("dark", false) ? 1 : 0);
        // Math.min keeps a stored index past the end of THEMES from breaking the label.
        V4.fullBtn(a, c, "🎨 ثيم التطبيق: " + THEMES[Math.min(th, THEMES.length - 1)], MainActivity.SOFT, MainActivity.EMERALD, v ->
            new AlertDialog.Builder(a).setTitle("ثيم التطبيق").setItems(THEMES, (d, w) -> {
                // Writing "dark" alongside "theme" keeps anything that reads the boolean in step
                // with the picked theme.
                a.prefs.edit().putInt("theme", w).putBoolean("dark", w == 1).apply();
                // The theme is applied before the shell is rebuilt so the new views pick up its
                // colors. The ticker is removed before it is posted so only one copy stays queued.
                a.applyTheme(); a.buildShell(); a.showTab(a.tab);
                a.handler.removeCallbacks(a.miniTicker); a.handler.post(a.miniTicker);
            }).show());
        // ===== Fonts + font size =====
        int fontF = a.prefs.getInt("fontFamily", 0);
        V4.fullBtn(a, c, "✍️ خط التطبيق: " + FONTS[Math.min(fontF, FONTS.length - 1)], MainActivity.SOFT, MainActivity.EMERALD, v ->
            new AlertDialog.Builder(a).setTitle("خط التطبيق").setItems(FONTS, (d, w) -> {
                // Font changes skip applyTheme and only rebuild the shell and the current tab.
                a.prefs.edit().putInt("fontFamily", w).apply();
                a.buildShell(); a.showTab(a.tab);
                a.handler.removeCallbacks(a.miniTicker); a.handler.post(a.miniTicker);
            }).show());
        int scale = a.prefs.getInt("uiScale", 100);
        V4.fullBtn(a, c, "🔠 حجم خط الواجهة: " + scale + "٪", MainActivity.SOFT, MainActivity.EMERALD, v ->
            new AlertDialog.Builder(a).setTitle("حجم خط الواجهة (إمكانية وصول)").setItems(
                    new String[]{"90٪ أصغر", "100٪ عادي", "115٪ أكبر", "130٪ كبير جدًا"}, (d, w) -> {
                        // The picked position maps to a percentage; for example, position 2 stores
                        // 115.
                        a.prefs.edit().putInt("uiScale", new int[]{90, 100, 115, 130}[w]).apply();
                        a.buildShell(); a.showTab(a.tab); a.handler.removeCallbacks(a.miniTicker); a.handler.post(a.miniTicker);
                    }).show());
        c.addView(a.tv("♿ التطبيق بيدعم قارئ الشاشة TalkBack: كل زرار ومفتاح له وصف صوتي، وخط الآيات والمصحف بيتكبر من أزرار أ+ داخل كل قسم.", 13, MainActivity.MUTED, false));
        host.addView(c);
    }

    // ===== Full backup export/import (type-tagged prefs JSON) =====
    static String backupJson(MainActivity a) {
        // Serializes every shared preference into a JSON object keyed by preference name. Each
        // value is stored as a type tag plus its string form so handleResult can restore the
        // original type. Returns null if building the JSON fails.
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            // handleResult checks this app tag before restoring; the other root fields are not
            // read on import.
            root.put("app", "com.example.muezzin");
            root.put("version", "4.0");
            root.put("owner", "سالم منصور");
            root.put("number", "100200");
            org.json.JSONObject prefs = new org.json.JSONObject();
            for (Map.Entry<String, ?> en : a.prefs.getAll().entrySet()) {
                org.json.JSONObject o = new org.json.JSONObject();
                Object v = en.getValue();
                // The tags b, i, l and f mark Boolean, Integer, Long and Float. Any other value,
                // including a string set, is tagged s and written through String.valueOf.
                String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i"
                        : v instanceof Long ? "l" : v instanceof Float ? "f" : "s";
                o.put("t", t); o.put("v", String.valueOf(v));
                prefs.put(en.getKey(), o);
            }
            root.put("prefs", prefs);
            // Indented by two spaces; import ignores the whitespace.
            return root.toString(2);
        } catch (Exception e) { return null; }
    }

    /**
     * Adds the backup section with three actions. Export and import hand off to the system
     * document picker and finish in handleResult, while share writes the file itself and sends it
     * at once.
     */
    public static void addBackup(MainActivity a, LinearLayout host) {
        LinearLayout c = a.settingsSection("💾 نسخة احتياطية (تصدير / استيراد)");
        c.addView(a.tv("احفظ إعداداتك وعلاماتك وسلسلة صلواتك وملاحظاتك وصيامك وقضائك في ملف واحد، واستردها على أي موبايل. الملف بتاعك انت، مفيش حساب ولا سيرفر.", 13, MainActivity.MUTED, false));
        a.addSpace(c, 8);
        V4.fullBtn(a, c, "💾 صدّر نسخة احتياطية لملف", MainActivity.EMERALD, Color.WHITE, v -> {
            try {
                // Lets the user choose where to save. The result arrives with REQ_EXPORT, and the
                // actual write happens in handleResult.
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/json");
                // Only a suggested name; the user may change it in the picker.
                i.putExtra(Intent.EXTRA_TITLE, "muezzin-backup-100200.json");
                a.startActivityForResult(i, REQ_EXPORT);
            } catch (Exception e) { a.toast("مش قادر أفتح حفظ الملفات على الجهاز ده"); }
        });
        V4.fullBtn(a, c, "📤 شارك النسخة الاحتياطية (واتساب / إيميل…)", MainActivity.SOFT, MainActivity.EMERALD, v -> {
            try {
                String json = backupJson(a);
                // The file is written into ShareProvider's directory and exposed as a content URI
                // with a read grant, so the receiving app can open it.
                File f = new File(ShareProvider.sharedDir(a), "muezzin-backup-100200.json");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(json.getBytes(StandardCharsets.UTF_8));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/json");
                share.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(a, f));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(Intent.createChooser(share, "شارك النسخة الاحتياطية"));
            } catch (Exception e) { a.toast("مش قادر أعمل ملف النسخة الاحتياطية"); }
        });
        V4.fullBtn(a, c, "📥 استورد نسخة احتياطية", MainActivity.SOFT, MainActivity.EMERALD, v -> {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is accepted because shared files may not be labelled as JSON;
                // handleResult checks the content instead.
                i.setType("*/*");
                a.startActivityForResult(i, REQ_IMPORT);
            } catch (Exception e) { a.toast("مش قادر أفتح اختيار الملفات على الجهاز ده"); }
        });
        host.addView(c);
    }

    /** Handles the SAF results. Returns true if consumed. */
    public static boolean handleResult(MainActivity a, int req, int res, Intent data) {
        // Any other request code returns false so the caller can handle it.
        if (req != REQ_EXPORT && req != REQ_IMPORT) return false;
        // For these codes, a cancelled pick or a missing URI still counts as handled and does
        // nothing.
        if (res != android.app.Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        if (req == REQ_EXPORT) {
            try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
                // Export writes the same JSON that backupJson builds, encoded as UTF-8, into the
                // chosen document's stream.
                os.write(backupJson(a).getBytes(StandardCharsets.UTF_8));
                a.toast("✅ اتحفظت النسخة الاحتياطية");
            } catch (Exception e) { a.toast("⚠️ حفظ النسخة مكملش"); }
            return true;
        }
        try (InputStream is = a.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            org.json.JSONObject root = new org.json.JSONObject(sb.toString());
            // A file without the expected app tag is rejected before any preference is touched.
            if (!"com.example.muezzin".equals(root.optString("app"))) {
                a.toast("الملف ده مش نسخة احتياطية من المؤذن");
                return true;
            }
            org.json.JSONObject prefs = root.getJSONObject("prefs");
            // All entries go into one editor, and apply runs only after the loop. A malformed
            // entry therefore throws into the catch and leaves the stored preferences as they
            // were. Keys absent from the file are kept.
            SharedPreferences.Editor ed = a.prefs.edit();
            int count = 0;
            Iterator<String> keys = prefs.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                org.json.JSONObject o = prefs.getJSONObject(k);
                // getString throws when an entry lacks t or v, which aborts the whole import
                // through the catch.
                String t = o.getString("t"), v = o.getString("v");
                // The tag selects the typed put, mirroring backupJson; an unknown tag is stored as
                // a string.
                switch (t) {
                    case "b": ed.putBoolean(k, Boolean.parseBoolean(v)); break;
                    case "i": ed.putInt(k, Integer.parseInt(v)); break;
                    case "l": ed.putLong(k, Long.parseLong(v)); break;
                    case "f": ed.putFloat(k, Float.parseFloat(v)); break;
                    default: ed.putString(k, v); break;
                }
                count++;
            }
            ed.apply();
            // After restoring, the theme, shell, alarms and ticker are refreshed in the same order
            // the theme picker uses, then the home tab is shown.
            a.applyTheme(); a.buildShell();
            AdhanScheduler.scheduleAll(a);
            a.handler.removeCallbacks(a.miniTicker); a.handler.post(a.miniTicker);
            a.showTab("home");
            a.toast("✅ اتسترجعت النسخة الاحتياطية (" + count + " إعداد) — أهلًا بيك من جديد 🌿");
        } catch (Exception e) { a.toast("⚠️ استيراد النسخة مكملش، اتأكد إن الملف نسخة مؤذن صحيحة"); }
        return true;
    }

    // ===== Statistics + qada tracker =====
    public static void addStatsAndQada(MainActivity a) {
        // Builds the current month's statistics card and the missed-prayer tracker. Prayed flags
        // are read per day from keys of the form prayed_<dateKey>_<index>.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
        // Days 1 through today's day of the month are scanned, so today counts even before its
        // prayers are due.
        int daysSoFar = today.get(Calendar.DAY_OF_MONTH); // today included
        int totalPrayed = 0, fullDays = 0;
        int[] perPrayerPrayed = new int[6];
        for (int day = 1; day <= daysSoFar; ++day) {
            int count = 0;
            // Cloning today and changing only the day keeps the year and month for each date key.
            Calendar cal = (Calendar) today.clone();
            cal.set(Calendar.DAY_OF_MONTH, day);
            String key = a.dateKey(cal);
            for (int i : AdhanScheduler.ADHAN_IDX) if (a.prefs.getBoolean("prayed_" + key + "_" + i, false)) {
                count++; totalPrayed++; perPrayerPrayed[i]++;
            }
            // A full day needs every adhan index flagged.
            if (count == AdhanScheduler.ADHAN_IDX.length) fullDays++;
        }
        // expected = full 5 for closed days + only prayers whose time passed, for today
        double[] tt = AdhanScheduler.timesFor(a, today);
        int prayersPassedToday = 0;
        for (int i : AdhanScheduler.ADHAN_IDX)
            if (PrayerCalc.atTime(today, tt[i]).getTimeInMillis() <= System.currentTimeMillis()) prayersPassedToday++;
        // Example: on the 10th, after the third prayer time has passed, expected is 9 × 5 + 3 =
        // 48, and 40 prayed gives round(4000 / 48) = 83%.
        int expected = (daysSoFar - 1) * 5 + prayersPassedToday;
        // The zero guard covers the first of the month before any prayer time has passed.
        int ratio = (expected == 0) ? 0 : (int) Math.round(totalPrayed * 100.0 / expected);

        LinearLayout c = a.card();
        c.setBackground(a.gradient(MainActivity.DARK, MainActivity.EMERALD, 20));
        c.addView(a.tv("📊 إحصائيات " + MONTHS[month] + " " + year, 18, MainActivity.LIME, true));
        c.addView(a.tv("صليت " + totalPrayed + " من " + expected + " صلاة دخل وقتها لحد دلوقتي ("
                + ratio + "٪)\n🏆 أيام كاملة: " + fullDays + "  •  🔥 سلسلة حالية: " + a.prayerStreak()
                + " يوم\n📿 مجموع تسبيحك: " + a.prefs.getInt("tasbihTotal", 0), 15, Color.WHITE, false));
        a.addSpace(c, 8);
        for (int i : AdhanScheduler.ADHAN_IDX) {
            // Each prayer's percentage divides by all scanned days including today; for example, 7
            // of 10 gives 70% and a bar with seven filled cells.
            int p = daysSoFar == 0 ? 0 : (int) Math.round(perPrayerPrayed[i] * 100.0 / daysSoFar);
            c.addView(a.tv(PrayerCalc.ICONS[i] + " " + PrayerCalc.NAMES[i] + ": " + perPrayerPrayed[i]
                    + "/" + daysSoFar + " (" + p + "٪)  " + bar(p), 14, Color.WHITE, false));
        }
        a.content.addView(c);

        // ===== Qada tracker =====
        c = a.card();
        c.addView(a.tv("🕰️ قضاء الفوائت", 18, MainActivity.EMERALD, true));
        c.addView(a.tv("سجّل الصلوات الفائتة اللي عليك قضاؤها، وقلّل العدد كل ما تقضي واحدة. ربنا يتقبل منك 🌿", 13, MainActivity.MUTED, false));
        a.addSpace(c, 8);
        int total = 0;
        for (final int i : AdhanScheduler.ADHAN_IDX) {
            // n is only used for display and the total. The click handlers reread the stored
            // count, so repeated taps see the latest value.
            final int n = a.prefs.getInt("qada_" + i, 0);
            total += n;
            LinearLayout row = a.row();
            row.setBackground(a.round(MainActivity.BG, 12));
            row.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
            row.addView(a.tv(PrayerCalc.ICONS[i] + " " + PrayerCalc.NAMES[i], 16, MainActivity.INK, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            Button done = a.btn("قضيت واحدة ✓", MainActivity.SOFT, MainActivity.EMERALD);
            done.setTextSize(13);
            done.setOnClickListener(v -> {
                int cur = a.prefs.getInt("qada_" + i, 0);
                // The count never goes below zero, and the tracker screen is rebuilt only when a
                // decrement happened.
                if (cur > 0) { a.prefs.edit().putInt("qada_" + i, cur - 1).apply();
                    a.toast("تقبل الله قضاء " + PrayerCalc.NAMES[i] + " 🌿"); a.content.removeAllViews(); a.showTracker(); }
            });
            row.addView(done);
            // A nonzero count is drawn in a different color from zero.
            TextView num = a.tv(String.valueOf(n), 18, n > 0 ? 0xFFB45309 : MainActivity.EMERALD, true);
            num.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(a.dp(52), -2);
            nlp.setMarginStart(a.dp(6)); num.setLayoutParams(nlp);
            row.addView(num);
            Button add = a.btn("+ فائتة", MainActivity.SOFT, MainActivity.EMERALD);
            add.setTextSize(13);
            // Each tap adds one missed prayer and rebuilds the tracker to show the new count and
            // total.
            add.setOnClickListener(v -> { a.prefs.edit().putInt("qada_" + i, a.prefs.getInt("qada_" + i, 0) + 1).apply();
                a.content.removeAllViews(); a.showTracker(); });
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
            alp.setMarginStart(a.dp(6)); add.setLayoutParams(alp);
            row.addView(add);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2); rl.setMargins(0, 0, 0, a.dp(8));
            row.setLayoutParams(rl);
            c.addView(row);
        }
        c.addView(a.tv(total == 0 ? "🎉 مفيش فوائت مسجلة عليك، حافظ على صلواتك في وقتها" : "إجمالي الفوائت المسجلة: " + total + " صلاة",
                15, MainActivity.EMERALD, true));
        a.content.addView(c);
    }

    /**
     * Renders a ten-cell text bar with pct rounded to tens, so 83 fills 8 cells and 100 fills all
     * 10.
     */
    static String bar(int pct) {
        int f = Math.round(pct / 10f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(i < f ? "█" : "░");
        return sb.toString();
    }

    // ===== v4 feature links =====
    public static void addSettingsLinks(MainActivity a) {
        LinearLayout c = a.settingsSection("✨ جديد في الإصدار 4.0");
        // Each pair is the tab key passed to showTab, followed by the button label.
        String[][] links = {
            {"ramadan", "🌙 وضع رمضان (إمساك/إفطار/صيام/سحور)"},
            {"search", "🔍 بحث في القرآن والأذكار والأدعية"},
            {"khatma", "📚 خطة ختمة 30 / 60 يوم"},
            {"downloads", "⬇ تنزيل التلاوة أوفلاين وإدارة المساحة"},
            {"tools", "🧰 أدوات: هجري • زكاة • إقامة مسجد • نسخ احتياطي • ودجت"}
        };
        for (final String[] l : links) {
            V4.fullBtn(a, c, l[1], MainActivity.SOFT, MainActivity.EMERALD, v -> a.showTab(l[0]));
        }
        a.content.addView(c);
    }

    /** Adds the silent/reminders, appearance and backup sections to the content. */
    public static void addSettingsSection(MainActivity a) {
        // The same three sections, in the same order, as the middle of the Tools hub, for use on
        // the settings screen.
        addSilentAndReminders(a, a.content);
        addAppearance(a, a.content);
        addBackup(a, a.content);
    }
}
