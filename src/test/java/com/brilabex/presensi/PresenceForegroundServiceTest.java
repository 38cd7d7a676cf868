package com.brilabex.presensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.PresenceServer;

@RunWith(RobolectricTestRunner.class)
public class PresenceForegroundServiceTest {
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TestSupport.useAfternoonZone();
        TestSupport.resetVoiceAlarmManager();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        TestSupport.resetVoiceAlarmManager();
    }

    private static Notification alarmWithText(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    @Test
    public void pollerRingsForANewAnnouncementAndTheServiceRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        HttpServer server = PresenceServer.start(0);
        try {
            app.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE).edit()
                    .putString("server_url", TestSupport.baseUrl(server)).commit();
            TestSupport.announce(server, "{\"judul\":\"Rapat\",\"pesan\":\"Rapat di aula\",\"sound_type\":\"pulang\"}");

            ServiceController<PresenceForegroundService> controller =
                    Robolectric.buildService(PresenceForegroundService.class).create().startCommand(0, 1);
            PresenceForegroundService service = controller.get();
            assertEquals(PresenceForegroundService.BG_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
            Notification ongoing = shadowOf(service).getLastForegroundNotification();
            assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

            // The poller's first run comes two seconds after the start.
            Notification alarm = null;
            for (int i = 0; i < 150 && alarm == null; i++) {
                Thread.sleep(100);
                alarm = alarmWithText(manager, "Rapat di aula");
            }
            assertNotNull("no alarm for the announcement", alarm);
            assertEquals("🚨 PRESENSI PULANG WAJIB DIISI", alarm.extras.getString(Notification.EXTRA_TITLE));

            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            Intent restarted = shadowOf(app).getNextStartedService();
            assertEquals(PresenceForegroundService.class.getName(), restarted.getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }
}
