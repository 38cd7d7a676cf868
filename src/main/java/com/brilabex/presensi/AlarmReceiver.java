/*
 * Handles the broadcasts that drive a workday attendance reminder chain. After boot, package
 * replacement or a manual restart, it re-arms the daily alarms through NotificationHelper and
 * restarts the foreground presence service. A stop action silences VoiceAlarmManager, and a
 * periodic action polls the server for a new broadcast message and then re-arms the next poll.
 * Every other action re-arms the daily alarms and, on weekdays inside a time window, starts a
 * spoken persistent alarm. The server URL and the last seen broadcast id live in the
 * "brilabex_prefs" preferences.
 */
package com.brilabex.presensi;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_CHECKIN_REMINDER        = "com.brilabex.presensi.ACTION_CHECKIN_REMINDER";
    public static final String ACTION_PRE_CHECKOUT_REMINDER   = "com.brilabex.presensi.ACTION_PRE_CHECKOUT_REMINDER";
    public static final String ACTION_CHECKOUT_REMINDER       = "com.brilabex.presensi.ACTION_CHECKOUT_REMINDER";
    public static final String ACTION_RESTART_SERVICE         = "com.brilabex.presensi.ACTION_RESTART_SERVICE";
    public static final String ACTION_CHECK_PUSH_BROADCAST    = "com.brilabex.presensi.ACTION_CHECK_PUSH_BROADCAST";
    public static final String ACTION_STOP_ALARM              = "com.brilabex.presensi.ACTION_STOP_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is ignored, because every branch below dispatches on the action string.
        if (action == null) return;

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || ACTION_RESTART_SERVICE.equals(action)) {
            // Perangkat reboot / update / plugin manual -> semua alarm terjadwal lenyap.
            NotificationHelper.scheduleDailyAlarms(context);

            // Restart the foreground service to ensure it's alive
            startPresenceService(context);

            // Returning here keeps a boot or restart broadcast from also falling into the
            // time-window logic and playing a voice reminder.
            return;
        }

        if (ACTION_STOP_ALARM.equals(action)) {
            // Only silences the current alarm and schedules nothing, so the daily chain stays as
            // it was.
            VoiceAlarmManager.getInstance(context).stopAlarm();
            return;
        }

        if (ACTION_CHECK_PUSH_BROADCAST.equals(action)) {
            // The check runs on its own thread, so the next poll is scheduled without waiting for
            // the network result, whether that result succeeds or fails.
            checkBackgroundPushBroadcast(context);
            // Schedule the next periodic broadcast check
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                NotificationHelper.schedulePeriodicBroadcastCheck(context, alarmManager);
            }
            return;
        }

        // Reschedule alarm untuk besok selalu biar terus berantai
        NotificationHelper.scheduleDailyAlarms(context);

        // Cek Hari libur otomatis (Sabtu / Minggu)
        Calendar cal = Calendar.getInstance();
        // The weekend test runs after the reschedule above, so the alarm chain keeps going through
        // Saturday and Sunday even though nothing is played.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            // Hari libur -> Jangan bunyikan alarm presensi
            return;
        }
        
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMin  = cal.get(Calendar.MINUTE);
        
        // Is it during the morning check-in or afternoon check-out windows?
        boolean isCheckinTime = ACTION_CHECKIN_REMINDER.equals(action) || (currentHour == 8 && currentMin >= 30) || (currentHour >= 9 && currentHour < 12);
        // An explicit action forces its window; otherwise the clock decides: check-in covers 08:30
        // to 11:59, pre-checkout covers 16:45 to 16:59, and checkout covers 17:00 onward. For
        // example, a generic action at 16:50 gives only pre-checkout.
        boolean isPreCheckoutTime = ACTION_PRE_CHECKOUT_REMINDER.equals(action) || (currentHour == 16 && currentMin >= 45 && currentMin < 60);
        boolean isCheckoutTime = ACTION_CHECKOUT_REMINDER.equals(action) || currentHour >= 17;

        // Block if it's outside the relevant practical hours (e.g., at night)
        if (!isCheckinTime && !isPreCheckoutTime && !isCheckoutTime) {
            // For example, at 13:00 or 07:00 with a generic action, all three flags are false and
            // nothing plays.
            return;
        }

        // Eksekusi Pesan Suara via VoiceAlarmManager Central
        if (isCheckinTime) {
            // The if/else order gives check-in priority, so a checkout action delivered at 10:00
            // still plays the morning message, because the clock alone makes isCheckinTime true.
            // The second argument is the sound type key.
            VoiceAlarmManager.getInstance(context).startPersistentAlarm("Selamat pagi, silahkan untuk mengisi presensi pagi. Jangan lupa segera lakukan presensi masuk kerja sekarang juga. Terima kasih.", "masuk");

        } else if (isPreCheckoutTime) {
            VoiceAlarmManager.getInstance(context).startPersistentAlarm("Selamat sore, sudah hampir jam 5 jangan lupa checkout ya. Terima kasih.", "siap_pulang");

        } else if (isCheckoutTime) {
            VoiceAlarmManager.getInstance(context).startPersistentAlarm("Selamat sore, sudah jam 5, ayo checkout sekarang. Terima kasih.", "keluar");
        }
    }

    /**
     * Background broadcast checker.
     * Calls the active-page-information API on a background thread and
     * starts the voice alarm if a broadcast with a new id is found.
     */
    private void checkBackgroundPushBroadcast(Context context) {
        // The network request runs off the receiver's thread, and onReceive returns before it
        // finishes.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE);
                String baseUrl = prefs.getString("server_url", "https://presence-server.example");
                if (!baseUrl.endsWith("/")) baseUrl += "/";
                // Add cache-busting timestamp to bypass any server-side caching
                String apiUrl = baseUrl + "api/active-page-information?_t=" + System.currentTimeMillis();

                URL url = new URL(apiUrl);
                con = (HttpURLConnection) url.openConnection();
                // The 8-second limits bound how long a stalled server can hold this thread.
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestMethod("GET");

                // Any non-200 response is dropped without a retry; the next periodic check tries
                // again.
                if (con.getResponseCode() == 200) {
                    String inputLine;
                    StringBuilder content = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        while ((inputLine = in.readLine()) != null) content.append(inputLine);
                    }

                    JSONObject res = new JSONObject(content.toString());
                    // Needs status "success" and a non-null data object; otherwise it stops
                    // quietly.
                    if (!"success".equals(res.optString("status")) || res.isNull("data")) {
                        return;
                    }

                    // Ambil data broadcast yang sedang AKTIF
                    JSONObject data = res.getJSONObject("data");
                    String pushId = data.optString("id", "");
                    String lastSeenId = prefs.getString("last_seen_push_id", "");

                    // An empty id never triggers an alarm, and an id equal to the last seen one is
                    // not replayed. The id is stored before the alarm starts, so later polls skip
                    // it.
                    if (!pushId.isEmpty() && !pushId.equals(lastSeenId)) {
                        // SEGAR BELUM DILIHAT! Simpan ID agar tak diulang
                        prefs.edit().putString("last_seen_push_id", pushId).apply();

                        String pesan = data.optString("pesan", "");

                        // A broadcast without a sound_type plays with the "masuk" sound.
                        String soundType = data.optString("sound_type", "masuk");
                        VoiceAlarmManager.getInstance(context).startPersistentAlarm(pesan, soundType);
                    }
                }
            } catch (Exception e) {
                // Network, HTTP and JSON failures all end here and are only logged.
                Log.w("AlarmReceiver", "Background broadcast check failed: " + e.getMessage());
            } finally {
                // Disconnects in every outcome, including the early return after a non-success
                // status.
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /**
     * Uses startForegroundService on API 26 and later, and startService below that. A failure to
     * start is logged, not thrown.
     */
    public static void startPresenceService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, PresenceForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e("AlarmReceiver", "Failed starting PresenceForegroundService: " + e.getMessage());
        }
    }
}
