/*
 * Exposes native actions to JavaScript in the app's WebView: starting and stopping the voice
 * alarm, asking for permissions and showing a toast. WebView calls these methods on a background
 * thread, so each method that acts posts its work to the main looper. That is also the thread
 * where VoiceAlarmManager's handler runs. isNativeApp returns synchronously, so a page can tell it
 * is running inside the app.
 */
package com.brilabex.presensi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    private final Context context;
    private final MainActivity activity;

    /**
     * The activity is kept for permission requests, while the alarm singleton and toasts get the
     * application context.
     */
    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * Dipanggil oleh JavaScript halaman web untuk memicu Alarm Pesan Suara Persisten!
     */
    @JavascriptInterface
    public void playLoudVoiceAlarm(String message, String type) {
        new Handler(Looper.getMainLooper()).post(() -> {
            VoiceAlarmManager.getInstance(context).startPersistentAlarm(message, type);
        });
    }

    /**
     * Dipanggil untuk mematikan alarm presensi suara secara seketika dan komplit.
     */
    @JavascriptInterface
    public void stopAlarm() {
        new Handler(Looper.getMainLooper()).post(() -> {
            VoiceAlarmManager.getInstance(context).stopAlarm();
        });
    }

    /**
     * Dipanggil untuk meminta izin aplikasi.
     */
    @JavascriptInterface
    public void requestAppPermissions() {
        new Handler(Looper.getMainLooper()).post(() -> {
            activity.checkAndRequestAllPermissions();
        });
    }

    @JavascriptInterface
    public void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        // A constant true tells the page that this bridge object is present.
        return true;
    }
}
