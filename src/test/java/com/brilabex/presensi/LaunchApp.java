package com.brilabex.presensi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's start here (README): runs it in Robolectric, its host, against the presence server at
 * -Dserver.url for -Dseconds, and prints what it shows. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("server.url", "http://127.0.0.1:8080/");
        int seconds = Integer.getInteger("seconds", 60);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            System.out.println("Alarm scheduled: " + shadowOf(alarm.operation).getSavedIntent().getAction()
                    + " at " + new Date(alarm.triggerAtTime));
        }
        // Android would now create the service that the activity asked to start.
        Robolectric.buildService(PresenceForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Notification> printed = new HashSet<>();
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (printed.add(n)) {
                    System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(500);
        }
    }
}
