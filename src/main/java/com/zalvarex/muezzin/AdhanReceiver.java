/*
 * Turns each fired prayer alarm into either the athan voice or a notification, then re-arms every
 * alarm. The intent carries a prayer index and a "pre" minute count, where zero means the prayer
 * time itself and a positive value means an early reminder set that many minutes before. Only the
 * exact-time alarm can start AdhanService, and only if the "adhanVoice" preference allows it.
 */
package com.zalvarex.muezzin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

public class AdhanReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    // A missing extra falls back to index 2, which must stay a valid index into PrayerCalc.NAMES.
    int prayer = intent.getIntExtra("prayer", 2);
    int pre = intent.getIntExtra("pre", 0);
    String name = PrayerCalc.NAMES[prayer];
    // The channel must exist before a notification is posted on API 26+.
    AdhanScheduler.ensureChannel(ctx);

    Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code 50 + prayer gives each prayer its own tap intent, so FLAG_UPDATE_CURRENT
    // does not overwrite another prayer's intent.
    PendingIntent content = PendingIntent.getActivity(ctx, 50 + prayer, open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder b = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(ctx, AdhanScheduler.CHANNEL) : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_notification)
     .setContentTitle(pre > 0 ? ("⏰ باقي " + pre + " دقيقة على صلاة " + name) : ("حان الآن وقت صلاة " + name + " 🕌"))
     .setContentText(pre > 0 ? ("استعد لصلاة " + name + "، تقبل الله منك 🌿") : "الله أكبر، الله أكبر — حي على الصلاة، حي على الفلاح")
     .setStyle(new Notification.BigTextStyle().bigText("الله أكبر، الله أكبر، أشهد أن لا إله إلا الله، أشهد أن محمدًا رسول الله، حي على الصلاة، حي على الفلاح، الله أكبر، الله أكبر، لا إله إلا الله"))
     .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
     .setVibrate(new long[] {0, 400, 200, 400})
     .setAutoCancel(true)
     .setContentIntent(content);
    // Before API 26 there are no channels, so urgency has to be set on the notification itself.
    if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);

    // Play the athan voice ONLY for the exact-prayer moment (pre==0), so
    // pre-reminders get a quiet notification instead of also playing the athan.
    // Otherwise (pre-reminder or voice off) post the notification with the system sound.
    boolean playVoice = (pre == 0) && AdhanScheduler.prefs(ctx).getBoolean("adhanVoice", true);
    if (playVoice) {
      AdhanService.play(ctx, prayer);
    } else {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // The id is 2000 + prayer, so a later alarm for the same prayer (reminder, then exact time)
      // replaces the earlier notification instead of stacking.
      nm.notify(2000 + prayer, b.build());
    }

    // re-arm all athan alarms
    AdhanScheduler.scheduleAll(ctx);
  }
}
