/*
 * Plays the call to prayer for one prayer as a foreground service. The voice comes from an
 * explicit override or from the per-prayer preference. Audio is played from a local file when a
 * copy over 10000 bytes exists; otherwise it is streamed from the voice URL, and a background
 * download then keeps a copy for next time. onStartCommand routes "stop" and "snooze" to stopAdhan
 * and everything else to startAdhan. The static fields let the static helpers, the player
 * callbacks and the notification read and change the same playback state, and the fade steps run
 * on a main-thread handler.
 */
package com.zalvarex.muezzin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* ═══════════════════════════════════════════════════════════════
   خدمة تشغيل الآذان — تُشغّل الصوت الحقيقي من الإنترنت
   • تنزيل يُخزَّن محلياً ويُعاد استخدامه
   • تحكم: إيقاف الآذان / غفوة
   • تعمل كـ Foreground Service (يمكن إيقاف الآذان من الإشعار)
   ═══════════════════════════════════════════════════════════════ */
public class AdhanService extends Service {

    public static final String CH = "adhan_voice";
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy; static helpers use it to
     * refresh the notification or stop the service, and skip that part while it is null.
     */
    public static AdhanService instance = null;
    /**
     * Holds at most one player, because release() stops and frees the previous one before
     * startAdhan creates another.
     */
    public static MediaPlayer player = null;
    /**
     * Becomes true only once the prepared listener has started playback; fadeIn stops ramping as
     * soon as it turns false.
     */
    public static boolean playing = false;
    /**
     * -1 means nothing is playing; buildNotification uses it for the title, and the snooze action
     * uses it as the default prayer.
     */
    public static int currentPrayer = -1;
    public static String currentLabel = "";

    /**
     * Bound to the main looper, so download callbacks and fade steps run on the main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    static Runnable fadeRunnable;

    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onCreate() {
        super.onCreate(); instance = this;
        // Notification channels exist only from API 26, and the channel is created only when no
        // channel with this id exists yet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "صوت الآذان", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("تشغيل آذان المؤذن المختار عند دخول وقت الصلاة");
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        instance = this;
        // A null intent is not "stop" or "snooze", so it falls through to playback with prayer 2
        // and no voice override.
        String action = i != null ? i.getAction() : null;
        if ("stop".equals(action)) { stopAdhan(this); return START_NOT_STICKY; }
        if ("snooze".equals(action)) {
            // Playback is stopped before the snooze is scheduled, so the current adhan ends at
            // once; without extras, the snooze uses the current prayer and 5 minutes.
            int prayer = i.getIntExtra("prayer", currentPrayer);
            int mins = i.getIntExtra("mins", 5);
            stopAdhan(this);
            AdhanScheduler.snooze(this, prayer, mins);
            return START_NOT_STICKY;
        }
        // تشغيل (الافتراضي: الظهر)
        int prayer = i != null ? i.getIntExtra("prayer", 2) : 2;
        // -1 tells startAdhan to use the stored per-prayer voice.
        int voice = i != null ? i.getIntExtra("voice", -1) : -1;
        boolean preview = i != null && i.getBooleanExtra("preview", false);
        startAdhan(this, prayer, voice, preview);
        return START_NOT_STICKY;
    }

    /**
     * The field is cleared only if it still points at this object, so a newer instance stays
     * registered.
     */
    @Override public void onDestroy() { if (instance == this) instance = null; super.onDestroy(); }

    // ═══ اختيار صوت المؤذن وملفه ═══
    public static int voiceFor(Context c, int prayerIdx) {
        // Reads key "voice_" plus the prayer index and clamps the result to the table, so a stored
        // 9 with three voices gives 2.
        SharedPreferences p = AdhanScheduler.prefs(c);
        int v = p.getInt("voice_" + prayerIdx, 0);
        return Math.max(0, Math.min(v, ExtraData.ADHAN_VOICES.length - 1));
    }
    public static String urlFor(int voice, int prayerIdx) {
        String[] v = ExtraData.ADHAN_VOICES[voice];
        // الفجر (0) له ملف خاص إن وُجد
        if (prayerIdx == 0 && v.length > 2 && !v[2].isEmpty()) return v[2];
        return v[1];
    }
    public static File cacheFile(Context c, int voice, int prayerIdx) {
        File dir = new File(c.getFilesDir(), "adhan");
        // A voice with its own Fajr URL caches Fajr under a separate name, for example
        // voice_1_fajr.mp3 beside voice_1.mp3.
        boolean fajr = prayerIdx == 0 && !ExtraData.ADHAN_VOICES[voice][2].isEmpty();
        return new File(dir, "voice_" + voice + (fajr ? "_fajr" : "") + ".mp3");
    }
    public static boolean isCached(Context c, int voice, int prayerIdx) {
        File f = cacheFile(c, voice, prayerIdx);
        // Files of 10000 bytes or less are not treated as cached, so a tiny partial download is
        // played from the network instead.
        return f.exists() && f.length() > 10000;
    }

    /* ═══ تنزيل الآذان للتخزين المحلي ═══ */
    public static void downloadVoice(Context c, int voice, int prayerIdx, Runnable onDone) {
        // Runs off the main thread and writes to a ".part" file beside the cache file, renamed
        // only once the whole body is in, so a cut download is never taken as cached. Exceptions
        // are swallowed, and onDone is posted to the main handler afterward.
        new Thread(() -> {
            try {
                File f = cacheFile(c, voice, prayerIdx), part = new File(f.getPath() + ".part");
                f.getParentFile().mkdirs();
                HttpURLConnection con = (HttpURLConnection) new URL(urlFor(voice, prayerIdx)).openConnection();
                // Allows 20 seconds to connect and 60 seconds per read before the attempt fails
                // silently.
                con.setConnectTimeout(20000); con.setReadTimeout(60000);
                con.setRequestProperty("User-Agent", "MuezzinApp/4.0");
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                part.renameTo(f);
            } catch (Exception ignored) {}
            // يُستدعى بعد المحاولة سواء نجح التنزيل أم لا
            if (onDone != null) handler.post(onDone);
        }).start();
    }

    /* ═══ تشغيل آذان ═══ */
    public static void play(Context c, int prayerIdx) {
        Intent i = new Intent(c, AdhanService.class);
        i.putExtra("prayer", prayerIdx);
        try {
            // From API 26 a background start must use startForegroundService; startAdhan meets its
            // foreground requirement through updateNotification. Start failures are ignored.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }
    public static void preview(Context c, int voice, int prayerIdx) {
        Intent i = new Intent(c, AdhanService.class);
        i.putExtra("prayer", prayerIdx);
        i.putExtra("voice", voice);
        // The preview flag changes the label and turns off the fade-in.
        i.putExtra("preview", true);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }

    static void startAdhan(Context c, int prayer, int overrideVoice, boolean preview) {
        SharedPreferences p = AdhanScheduler.prefs(c);
        // A non-negative override wins over the stored preference.
        int voice = overrideVoice >= 0 ? overrideVoice : voiceFor(c, prayer);
        currentPrayer = prayer;
        currentLabel = (preview ? "🎧 معاينة: " : "🕌 آذان " + PrayerCalc.NAMES[prayer] + " — ") + ExtraData.ADHAN_VOICES[voice][0];
        // Calls startForeground before any audio work, so the service is in the foreground while
        // the player prepares.
        if (instance != null) instance.updateNotification();
        // Releases the previous player first, so a new adhan replaces the one already playing.
        release();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            File cached = cacheFile(c, voice, prayer);
            if (isCached(c, voice, prayer)) {
                player.setDataSource(cached.getAbsolutePath());
            } else {
                player.setDataSource(c, Uri.parse(urlFor(voice, prayer)));
            }
            // The volume percentage defaults to 100 and has a floor of 0.05: 40 gives 0.4, and 0
            // gives 0.05.
            float vol = Math.max(0.05f, p.getInt("adhanVolume", 100) / 100f);
            boolean fade = p.getBoolean("adhanFade", true) && !preview;
            // With fade on, playback starts silent and fadeIn raises the volume to vol.
            player.setVolume(fade ? 0f : vol, fade ? 0f : vol);
            // prepareAsync returns at once. This listener starts playback when the player is
            // ready, marks it playing, refreshes the notification, starts the fade and caches a
            // streamed voice.
            player.setOnPreparedListener(mp -> {
                mp.start();
                playing = true;
                if (instance != null) instance.updateNotification();
                if (fade) fadeIn(vol);
                // تخزين مؤقت في الخلفية إذا لم يكن مخزناً
                if (!isCached(c, voice, prayer)) downloadVoice(c, voice, prayer, null);
            });
            player.setOnCompletionListener(mp -> stopAdhan(c));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { stopAdhan(c); return true; });
            player.prepareAsync();
            if (instance != null) instance.updateNotification();
        } catch (Exception e) {
            playing = false;
            if (instance != null) { instance.stopForeground(true); instance.stopSelf(); }
        }
    }

    /**
     * Every 250 ms the volume is set to target times the elapsed fraction of 8000 ms; with target
     * 0.8, it is 0.2 at 2000 ms. Steps stop at full volume or once playback ends.
     */
    static void fadeIn(float target) {
        cancelFade();
        final long start = System.currentTimeMillis();
        final long dur = 8000; // تصاعد خلال 8 ثوانٍ
        fadeRunnable = new Runnable() { @Override public void run() {
            if (player == null || !playing) return;
            float frac = Math.min(1f, (System.currentTimeMillis() - start) / (float) dur);
            float v = target * frac;
            try { player.setVolume(v, v); } catch (Exception ignored) {}
            if (frac < 1f) handler.postDelayed(this, 250);
        }};
        handler.post(fadeRunnable);
    }
    static void cancelFade() { if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable); fadeRunnable = null; }

    /**
     * Clears the fade first, so no pending step touches a released player.
     */
    static void release() {
        cancelFade();
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release(); player = null;
        }
        playing = false;
    }

    public static void stopAdhan(Context c) {
        release();
        // Resets the state, so a notification built afterward shows the generic title.
        currentPrayer = -1; currentLabel = "";
        if (instance != null) { instance.stopForeground(true); instance.stopSelf(); }
    }

    void updateNotification() {
        // startForeground with fixed id 3002 both posts the notification and replaces it on each
        // later call.
        try { startForeground(3002, buildNotification()); } catch (Exception ignored) {}
    }

    Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // The title names the prayer only while currentPrayer is 0 or more.
        b.setSmallIcon(R.drawable.ic_notification)
         .setContentTitle(currentPrayer >= 0 ? ("حان الآن وقت صلاة " + PrayerCalc.NAMES[currentPrayer] + " 🕌") : "المؤذن 🕌")
         .setContentText(currentLabel)
         .setStyle(new Notification.BigTextStyle().bigText(currentLabel + "\nالله أكبر، الله أكبر — حي على الصلاة، حي على الفلاح"))
         .setOngoing(true).setCategory(Notification.CATEGORY_ALARM)
         .setContentIntent(PendingIntent.getActivity(this, 70, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Request codes 70, 71 and 72 differ, so the three PendingIntents do not overwrite each
        // other.
        b.addAction(0, "⏹ إيقاف الآذان", PendingIntent.getService(this, 71,
                new Intent(this, AdhanService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The prayer index is the value of currentPrayer when the notification is built.
        b.addAction(0, "⏰ غفوة 5 دقائق", PendingIntent.getService(this, 72,
                new Intent(this, AdhanService.class).setAction("snooze")
                        .putExtra("prayer", currentPrayer).putExtra("mins", 5),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b.build();
    }
}
