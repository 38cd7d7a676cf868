package com.brilabex.presensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import stubs.PresenceServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TestSupport.useAfternoonZone();
        TestSupport.resetVoiceAlarmManager();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        TestSupport.resetVoiceAlarmManager();
    }

    private Map<String, Long> scheduledByAction() {
        Map<String, Long> byAction = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.triggerAtTime);
        }
        return byAction;
    }

    private void assertExact(boolean exact) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.isAllowWhileIdle());
            assertEquals(exact, alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
        }
    }

    private static long nextOccurrence(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar cal = (Calendar) now.clone();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (!cal.after(now)) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    @Test
    public void bootSchedulesTheDayAndStartsTheService() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Map<String, Long> byAction = scheduledByAction();
        assertEquals(4, byAction.size());
        assertEquals(nextOccurrence(8, 30), (long) byAction.get(AlarmReceiver.ACTION_CHECKIN_REMINDER));
        assertEquals(nextOccurrence(16, 45), (long) byAction.get(AlarmReceiver.ACTION_PRE_CHECKOUT_REMINDER));
        assertEquals(nextOccurrence(17, 0), (long) byAction.get(AlarmReceiver.ACTION_CHECKOUT_REMINDER));
        long checkIn = byAction.get(AlarmReceiver.ACTION_CHECK_PUSH_BROADCAST) - System.currentTimeMillis();
        assertTrue("broadcast check in " + checkIn + " ms", checkIn > 55_000 && checkIn <= 60_000);
        assertExact(true);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PresenceForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutExactAlarmsTheRemindersAreStillSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(4, scheduledByAction().size());
        assertExact(false);
    }

    @Test
    public void reminderReschedulesAndRingsOnWeekdaysOnly() {
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ACTION_PRE_CHECKOUT_REMINDER));

        assertEquals(4, scheduledByAction().size());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            assertEquals(0, notifications.size());
        } else {
            Notification alarm = notifications.getAllNotifications().get(0);
            assertEquals("⏰ PERSIAPAN PULANG KERJA (15 Menit Lagi - 16.45)",
                    alarm.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Notification.CATEGORY_ALARM, alarm.category);
            assertNotNull(alarm.fullScreenIntent);
        }
    }

    @Test
    public void stopActionRemovesTheAlarm() throws Exception {
        VoiceAlarmManager.getInstance(app).startPersistentAlarm("Ayo checkout", "keluar");
        Notification alarm = notifications.getAllNotifications().get(0);

        alarm.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
    }

    @Test
    public void periodicCheckRingsOncePerAnnouncement() throws Exception {
        HttpServer server = PresenceServer.start(0);
        try {
            app.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE).edit()
                    .putString("server_url", TestSupport.baseUrl(server)).commit();
            Intent check = new Intent(AlarmReceiver.ACTION_CHECK_PUSH_BROADCAST);

            // No active announcement: nothing rings.
            TestSupport.runAndJoinNewThreads(() -> new AlarmReceiver().onReceive(app, check));
            assertEquals(0, notifications.size());
            assertEquals(1, scheduledByAction().size());

            TestSupport.announce(server, "{\"judul\":\"Info\",\"pesan\":\"Apel pagi jam 9\",\"sound_type\":\"siap_pulang\"}");
            TestSupport.runAndJoinNewThreads(() -> new AlarmReceiver().onReceive(app, check));
            Notification alarm = notifications.getAllNotifications().get(0);
            assertEquals("Apel pagi jam 9", alarm.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("⏰ PERSIAPAN PULANG KERJA (15 Menit Lagi - 16.45)",
                    alarm.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("1", app.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE)
                    .getString("last_seen_push_id", null));

            // The same announcement again: the alarm that was stopped stays stopped.
            VoiceAlarmManager.getInstance(app).stopAlarm();
            TestSupport.runAndJoinNewThreads(() -> new AlarmReceiver().onReceive(app, check));
            assertEquals(0, notifications.size());
        } finally {
            server.stop(0);
        }
    }
}
