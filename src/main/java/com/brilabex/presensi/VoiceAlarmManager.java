package com.brilabex.presensi;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Pengelola Alarm Persisten Presensi Suara.
 * Memutar file suara (jokowi_masuk, jokowi_pulang, jokowi_siap_pulang)
 * dengan Text-To-Speech (TTS) sebagai fallback untuk membacakan pesan.
 * Alarm akan otomatis berulang setiap 5 menit hingga stopAlarm() dipanggil.
 */
public class VoiceAlarmManager implements TextToSpeech.OnInitListener {
    private static final String TAG = "VoiceAlarmManager";
    /**
     * One shared instance lets the service poller and the web page drive the same alarm state and
     * repeat chain.
     */
    private static VoiceAlarmManager instance;
    private final Context context;
    private TextToSpeech tts;
    private boolean isTtsInitialized = false;
    private MediaPlayer mediaPlayer;
    /**
     * This handler is on the main looper, so the repeat runnable always runs on the main thread,
     * whichever thread started the alarm.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isAlarmActive = false;
    private String currentAlarmMessage = "";
    private String currentAlarmType = "masuk";

    // Berulang setiap 5 menit (300.000 ms) hingga dimatikan manual
    private final Runnable recurringAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAlarmActive) {
                triggerLoudSoundAndSpeech(currentAlarmMessage);
                handler.postDelayed(this, 5 * 60 * 1000L); // Repeti setiap 5 menit
            }
        }
    };

    private VoiceAlarmManager(Context context) {
        // Only the application context is kept, because the singleton outlives whatever component
        // first asks for it.
        this.context = context.getApplicationContext();
        try {
            tts = new TextToSpeech(this.context, this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to init TTS: " + e.getMessage());
        }
    }

    public static synchronized VoiceAlarmManager getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceAlarmManager(context);
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        // This runs asynchronously after construction. Until it succeeds, speakText does nothing,
        // so an alarm in that window relies on the sound file alone.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(new Locale("id", "ID"));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.US); // Fallback bahasa Inggris jika ID TTS tidak tersedia
            }
            tts.setSpeechRate(0.95f); // Kecepatan membaca stabil & jelas
            tts.setPitch(1.05f);      // Nada suara sedikit dinamis dan tegas
            
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Speech is routed as alarm usage, the same as the MediaPlayer below.
            tts.setAudioAttributes(audioAttributes);

            isTtsInitialized = true;
        }
    }

    /**
     * Memulai Alarm Suara.
     * @param message Teks pesan untuk notifikasi dan untuk dibacakan (TTS) jika file audio tidak dapat diputar.
     * @param type Tipe pesan ('masuk', 'pulang', 'keluar', 'siap_pulang') untuk pemilihan file audio.
     */
    public void startPersistentAlarm(String message, String type) {
        // A second start while the alarm is active replaces the message and type. The repeat chain
        // is reset below, not doubled.
        isAlarmActive = true;
        currentAlarmMessage = message;
        currentAlarmType = type;

        // 1. Override system audio volume to max immediately on alarm activation
        forceMaxVolume();

        // 2. Nyalakan layar perangkat selama 1 menit (Screen Wake lock sementara)
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "brilabex:presence_wakeup"
                );
                wl.acquire(60 * 1000L);
            }
        } catch (Exception ignored) {}

        // 3. Munculkan Notifikasi Alarm
        String notificationTitle = "🚨 PRESENSI MASUK WAJIB DIISI";
        // Matching ignores case. 'keluar' and 'pulang' share a title; any other type, including
        // null, gets the check-in title.
        if ("siap_pulang".equalsIgnoreCase(type)) {
            notificationTitle = "⏰ PERSIAPAN PULANG KERJA (15 Menit Lagi - 16.45)";
        } else if ("keluar".equalsIgnoreCase(type) || "pulang".equalsIgnoreCase(type)) {
            notificationTitle = "🚨 PRESENSI PULANG WAJIB DIISI";
        }
        
        NotificationHelper.showPersistentAlarmNotification(context, notificationTitle, message);

        // 4. Putar suara pertama secara langsung
        handler.removeCallbacks(recurringAlarmRunnable);
        triggerLoudSoundAndSpeech(message);

        // 5. Atur pengulangan otomatis berkala setiap 5 menit
        handler.postDelayed(recurringAlarmRunnable, 5 * 60 * 1000L);
    }

    /**
     * Mematikan Alarm seketika (Stop Alarm).
     */
    public void stopAlarm() {
        // Besides the callback removal, the repeat runnable itself checks this flag.
        isAlarmActive = false;
        handler.removeCallbacks(recurringAlarmRunnable);

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }

        if (tts != null) {
            try {
                tts.stop();
            } catch (Exception ignored) {}
        }

        NotificationHelper.cancelAlarmNotification(context);
    }

    /**
     * Memaksa aliran audio ALARM, MUSIK, dan RING ke level maksimal tertinggi.
     */
    public void forceMaxVolume() {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // Flag 0 changes the volume without showing the volume UI or playing a sound.
                audio.setStreamVolume(
                        AudioManager.STREAM_ALARM, 
                        audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 
                        0
                );
                audio.setStreamVolume(
                        AudioManager.STREAM_MUSIC, 
                        audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
                        0
                );
                audio.setStreamVolume(
                        AudioManager.STREAM_RING, 
                        audio.getStreamMaxVolume(AudioManager.STREAM_RING), 
                        0
                );
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot override volume: " + e.getMessage());
        }
    }

    /**
     * This runs before every playback, so a volume the user lowered between repeats is raised
     * again.
     */
    private void triggerLoudSoundAndSpeech(String message) {
        // Tinggikan volume ke level maksimal terlebih dahulu
        forceMaxVolume();

        // Pilih resource suara sesuai dengan tipe presensi
        int soundResId = R.raw.jokowi_masuk; // Default: Masuk Kerja
        // This uses the same mapping as the notification title: unknown or null types play the
        // check-in file.
        if ("siap_pulang".equalsIgnoreCase(currentAlarmType)) {
            soundResId = R.raw.jokowi_siap_pulang;
        } else if ("keluar".equalsIgnoreCase(currentAlarmType) || "pulang".equalsIgnoreCase(currentAlarmType)) {
            soundResId = R.raw.jokowi_pulang;
        }

        try {
            // Bersihkan media player lama sebelum memutar file baru
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception ignored) {}
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {}
                mediaPlayer = null;
            }

            // Inisialisasi MediaPlayer dengan Audio Attributes alarm dan Audio Session ID = 0
            try {
                AudioAttributes alarmAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                
                // If this throws or returns null, the plain create below is tried next.
                mediaPlayer = MediaPlayer.create(context, soundResId, alarmAttributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
            } catch (Exception e) {
                Log.w(TAG, "Failed creating with AudioAttributes, falling back: " + e.getMessage());
            }

            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, soundResId);
            }

            // TTS is only a fallback; when the file plays, the message is not spoken.
            if (mediaPlayer != null) {
                // Set volume player ke level maksimal mutlak (1.0f, 1.0f)
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
            } else {
                // Jika file suara gagal dimuat, lempar langsung ke fallback TTS Android
                speakText(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing Jokowi audio: " + e.getMessage());
            speakText(message); // Fallback TTS
        }
    }

    private void speakText(String text) {
        // Speech is skipped until onInit has succeeded. QUEUE_FLUSH drops any speech still pending
        // from an earlier repeat.
        if (tts != null && isTtsInitialized) {
            forceMaxVolume();
            // Perintah TTS pengucapan suara nyaring
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "BRILABEX_ALARM_UTTERANCE");
        }
    }
}
