package com.brilabex.presensi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * Penjadwal alarm presensi harian dan notifikasi alarm persisten.
 * The reminder times are those of PresenceForegroundService's own schedule.
 */
public class NotificationHelper {
    private static final String CHANNEL_ALARM_ID = "brilabex_presence_alarm";
    private static final int ALARM_NOTIFICATION_ID = 77702;

    /**
     * Sets the three daily reminders at their next occurrence and starts the periodic broadcast
     * check. AlarmReceiver calls this again each time a reminder fires, which keeps the chain going.
     */
    public static void scheduleDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        String[] actions = {
                AlarmReceiver.ACTION_CHECKIN_REMINDER,
                AlarmReceiver.ACTION_PRE_CHECKOUT_REMINDER,
                AlarmReceiver.ACTION_CHECKOUT_REMINDER
        };
        int[][] times = {{8, 30}, {16, 45}, {17, 0}};
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < actions.length; i++) {
            Calendar cal = (Calendar) now.clone();
            cal.set(Calendar.HOUR_OF_DAY, times[i][0]);
            cal.set(Calendar.MINUTE, times[i][1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Jam sudah lewat hari ini -> jadwalkan untuk besok
            if (!cal.after(now)) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            Intent intent = new Intent(context, AlarmReceiver.class).setAction(actions[i]);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001 + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            setWakeUpAlarm(alarmManager, cal.getTimeInMillis(), pendingIntent);
        }

        schedulePeriodicBroadcastCheck(context, alarmManager);
    }

    /**
     * One check a minute ahead; AlarmReceiver schedules the next one each time it runs.
     */
    public static void schedulePeriodicBroadcastCheck(Context context, AlarmManager alarmManager) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(AlarmReceiver.ACTION_CHECK_PUSH_BROADCAST);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1004, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setWakeUpAlarm(alarmManager, System.currentTimeMillis() + 60 * 1000L, pendingIntent);
    }

    private static void setWakeUpAlarm(AlarmManager alarmManager, long triggerAt, PendingIntent pendingIntent) {
        // From Android S the user may withhold exact alarms; the inexact one still fires while idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    /**
     * Shows the alarm notification; a new alarm replaces the one shown.
     */
    public static void showPersistentAlarmNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ALARM_ID,
                    context.getString(R.string.channel_alarm_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.channel_alarm_desc));
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_siren),
                    audioAttributes);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_STOP_ALARM);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 1005, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ALARM_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(openPendingIntent)
                .setFullScreenIntent(openPendingIntent, true)
                .addAction(0, "Matikan Alarm", stopPendingIntent)
                .build();
        manager.notify(ALARM_NOTIFICATION_ID, notification);
    }

    public static void cancelAlarmNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(ALARM_NOTIFICATION_ID);
        }
    }
}
