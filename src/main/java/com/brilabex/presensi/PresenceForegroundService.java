/*
 * Runs as a foreground service that keeps a timed CPU wake lock and one background thread, which
 * wakes every 12 seconds to check two things in a fixed order. It asks the configured server for
 * an active announcement, then compares the local clock with three weekday times. A new
 * announcement id or a matching minute leads to wakeScreenAndAlarm, which turns the screen on and
 * passes the message and type to VoiceAlarmManager's shared instance. Preferences hold the server
 * URL and the last announcement id seen, while the per-day alarm flags are touched only by the
 * poller thread.
 */
package com.brilabex.presensi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Layanan Latar Belakang (Foreground Service) untuk Presensi Alarm Suara.
 * Memantau pengumuman dari server dan jadwal presensi harian,
 * lalu membangunkan layar dan memicu alarm suara bila perlu.
 */
public class PresenceForegroundService extends Service {
    private static final String TAG = "PresenceService";

    /**
     * Startup passes this id to startForeground, so the ongoing notification keeps this id.
     */
    public static final int BG_NOTIFICATION_ID = 77701;
    /**
     * The channel created in createBgNotificationChannel and the builder in
     * buildForegroundNotification must use the same id, or the notification has no valid channel
     * on Android 8+.
     */
    public static final String CHANNEL_BG_ID = "brilabex_presence_bg_service";

    private ScheduledExecutorService executorService;
    private SharedPreferences prefs;
    private PowerManager.WakeLock partialWakeLock;

    // Penanda agar alarm tidak dipicu berulang dalam menit atau hari yang sama
    private int lastCheckinDay = -1;
    /**
     * These three fields hold the day-of-year on which each alarm last fired. They start at -1, so
     * the first matching minute always fires, and they live only in memory, so a fresh service
     * instance starts over.
     */
    private int lastPreCheckoutDay = -1;
    private int lastCheckoutDay = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The server base URL and the last announcement id seen are both read from and written to
        // these preferences.
        prefs = getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE);

        // 1. Inisialisasi Wakelock Parsial (CPU tetap menyala di background saat layar mati)
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brilabex:bg_service_lock");
                // The lock has a 600000 ms timeout. After it lapses, the poller re-acquires it on
                // its next tick, which comes at most about 12 seconds later.
                partialWakeLock.acquire(10 * 60 * 1000L); // Acquire for 10 minutes, refresh in loop
            }
        } catch (Exception e) {
            Log.w(TAG, "WakeLock init failed: " + e.getMessage());
        }

        // The channel must exist before the notification is posted, and startForeground must run
        // soon after the service is started in the foreground.
        createBgNotificationChannel();
        Notification notification = buildForegroundNotification();
        startForeground(BG_NOTIFICATION_ID, notification);

        startBackgroundPoller();
    }

    private void createBgNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_BG_ID,
                    "Layanan Presensi Brilabex (Latar Belakang)",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription("Menjaga notifikasi dan alarm presensi tetap aktif saat HP tidur / aplikasi ditutup");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+, and FLAG_UPDATE_CURRENT
        // replaces any matching earlier intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CHANNEL_BG_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("E-nerkom Presensi Aktif")
                .setContentText("Memantau jadwal presensi & notifikasi pengumuman")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void startBackgroundPoller() {
        // Both onCreate and onStartCommand call this method, so the guard keeps a second executor
        // from being created while one is running.
        if (executorService != null && !executorService.isShutdown()) return;
        executorService = Executors.newSingleThreadScheduledExecutor();
        
        // With a fixed delay, each wait counts from the end of the previous run. A slow request
        // (up to 6 s connect plus 6 s read) therefore stretches the gap instead of stacking runs.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                if (partialWakeLock != null && !partialWakeLock.isHeld()) {
                    partialWakeLock.acquire(10 * 60 * 1000L);
                }
                
                checkPushBroadcast();
                checkPresenceDailySchedule();
            } catch (Throwable t) {
                Log.e(TAG, "Poller error: " + t.getMessage());
            }
        }, 2, 12, TimeUnit.SECONDS); // Periksa broadcast dan jadwal setiap 12 detik
    }

    private void checkPushBroadcast() {
        HttpURLConnection conn = null;
        try {
            // This default is used only while no server URL has been saved.
            String baseUrl = prefs.getString("server_url", "https://attendance.example");
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            // The timestamp parameter makes each request URL unique, which keeps caches from
            // answering with an earlier response.
            String urlString = baseUrl + "api/active-page-information?_t=" + System.currentTimeMillis();
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            
            // Any status other than 200 is ignored until the next tick.
            if (conn.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }

                JSONObject json = new JSONObject(sb.toString());
                String status = json.optString("status");
                
                // The response counts only when status is "success" and data is present and
                // non-null.
                if ("success".equals(status) && !json.isNull("data")) {
                    JSONObject data = json.getJSONObject("data");
                    String bcId = data.optString("id");
                    String lastSeenId = prefs.getString("last_seen_push_id", "");

                    // An empty id never alarms. An id equal to the stored one was already handled,
                    // so the same announcement fires only once.
                    if (!bcId.isEmpty() && !bcId.equals(lastSeenId)) {
                        // The id is saved before the alarm starts, so a failure inside the alarm
                        // does not make the announcement repeat every 12 seconds.
                        prefs.edit().putString("last_seen_push_id", bcId).apply();
                        String judul = data.optString("judul", "Pengumuman E-nerkom");
                        String pesan = data.optString("pesan", "");
                        // Without a sound_type, the check-in sound type "masuk" is used.
                        String soundType = data.optString("sound_type", "masuk");

                        Log.i(TAG, "Notifikasi baru terdeteksi di background: " + judul);
                        wakeScreenAndAlarm(pesan, soundType);
                    }
                }
            }
        } catch (Exception e) {
            // Network and parse failures are expected while offline, so they are logged only at
            // debug level.
            Log.d(TAG, "Background check idle: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void checkPresenceDailySchedule() {
        Calendar cal = Calendar.getInstance();
        // The weekday and time come from the device's default time zone.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1 = Sunday, 7 = Saturday
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return; // Skip weekends
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // 1. 08:30 Masuk Kerja (Senin - Jumat)
        if (hour == 8 && minute == 30) {
            // At 12-second polling, minute 08:30 is seen about five times. The flag turns that
            // into one alarm: on day 45 the first tick sets lastCheckinDay to 45 and fires, and
            // the later ticks find 45 and skip.
            if (lastCheckinDay != dayOfYear) {
                lastCheckinDay = dayOfYear;
                wakeScreenAndAlarm("Selamat pagi, silahkan untuk mengisi presensi pagi. Jangan lupa segera lakukan presensi masuk kerja sekarang juga. Terima kasih.", "masuk");
            }
        }
        // 2. 16:45 Siap-Siap Pulang (15 menit sebelum jam pulang)
        else if (hour == 16 && minute == 45) {
            // The same once-per-day rule applies to the 16:45 reminder, using its own flag.
            if (lastPreCheckoutDay != dayOfYear) {
                lastPreCheckoutDay = dayOfYear;
                wakeScreenAndAlarm("Selamat sore, sudah hampir jam 5 jangan lupa checkout ya. Terima kasih.", "siap_pulang");
            }
        }
        // 3. 17:00 Keluar Kerja
        else if (hour == 17 && minute == 0) {
            // The 17:00 alarm has its own flag, so it fires even after the 16:45 reminder fired
            // the same day.
            if (lastCheckoutDay != dayOfYear) {
                lastCheckoutDay = dayOfYear;
                wakeScreenAndAlarm("Selamat sore, sudah jam 5, ayo checkout sekarang. Terima kasih.", "keluar");
            }
        }
    }

    private void wakeScreenAndAlarm(String message, String type) {
        try {
            // Nyalakan layar perangkat (Screen Wake lock sementara)
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on and ON_AFTER_RELEASE keeps it lit
                // briefly after release. The 30-second timeout then releases the lock on its own.
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | 
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                        PowerManager.ON_AFTER_RELEASE, 
                        "brilabex:alert_screen_wake"
                );
                wl.acquire(30 * 1000L); // Nyalakan layar selama 30 detik
            }
        } catch (Exception ignored) {}

        // Picu Alarm Persisten Presensi!
        VoiceAlarmManager.getInstance(this).startPersistentAlarm(message, type);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pastikan poller tetap berjalan jika di-restart oleh sistem
        startBackgroundPoller();
        // START_STICKY has the system recreate the service after killing it. onStartCommand then
        // runs again and restarts the poller if needed.
        return START_STICKY; // Sistem akan otomatis menghidupkan ulang layanan ini jika dimatikan sistem
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding; it is driven only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdownNow interrupts a poll in progress and discards later runs.
            executorService.shutdownNow();
        }
        // Releasing a timed lock that has already lapsed would throw, hence the isHeld check.
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Saat layanan dimatikan, kirim broadcast ke AlarmReceiver untuk restart otomatis
        try {
            // The broadcast goes explicitly to AlarmReceiver with its restart action.
            Intent restartIntent = new Intent(this, AlarmReceiver.class);
            restartIntent.setAction(AlarmReceiver.ACTION_RESTART_SERVICE);
            sendBroadcast(restartIntent);
        } catch (Exception ignored) {}
    }
}
