package com.brilabex.presensi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER = "http://localhost:8080/presensi/";

    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetVoiceAlarmManager();
        Context app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = app.getSharedPreferences("brilabex_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server_url", SERVER).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetVoiceAlarmManager();
    }

    @Test
    public void launchLoadsTheServerAndStartsTheAlarms() {
        assertEquals(SERVER, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PresenceForegroundService.class.getName(), service.getComponent().getClassName());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(4, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void loadErrorShowsThePanelAndRetryLoadsAgain() {
        View layoutError = activity.findViewById(R.id.layoutError);
        View progressBar = activity.findViewById(R.id.progressBar);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, SERVER, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        // A failed sub-resource leaves the page; a failed page shows the panel.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error("net::ERR_BLOCKED"));
        assertEquals(View.GONE, layoutError.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, layoutError.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("net::ERR_CONNECTION_REFUSED",
                ((TextView) activity.findViewById(R.id.tvErrorMessage)).getText().toString());

        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, layoutError.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void changeServerSavesANewUrlAndIgnoresABlankOne() {
        changeServerTo("   ");
        assertEquals(SERVER, prefs.getString("server_url", null));
        assertEquals(SERVER, shadowOf(webView).getLastLoadedUrl());

        changeServerTo("http://localhost:9000/");
        assertEquals("http://localhost:9000/", prefs.getString("server_url", null));
        assertEquals("http://localhost:9000/", shadowOf(webView).getLastLoadedUrl());
    }

    private void changeServerTo(String url) {
        activity.findViewById(R.id.btnChangeServer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.server_url_prompt), shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(prefs.getString("server_url", null), input.getText().toString());
        input.setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page does: on another thread, then the main looper runs. */
    private void fromPage(Runnable call) throws InterruptedException {
        Thread page = new Thread(call);
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebAppInterface bridge() {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://com.brilabex.presensi/" + rawId);
    }

    @Test
    public void pageAlarmPlaysTheTypeSoundRepeatsAndStops() throws Exception {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        Map<String, Integer> sounds = Map.of("siap_pulang", R.raw.jokowi_siap_pulang,
                "pulang", R.raw.jokowi_pulang, "keluar", R.raw.jokowi_pulang, "lainnya", R.raw.jokowi_masuk);
        for (int rawId : sounds.values()) {
            ShadowMediaPlayer.addMediaInfo(sound(rawId), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Map<String, String> titles = Map.of(
                "siap_pulang", "⏰ PERSIAPAN PULANG KERJA (15 Menit Lagi - 16.45)",
                "pulang", "🚨 PRESENSI PULANG WAJIB DIISI",
                "keluar", "🚨 PRESENSI PULANG WAJIB DIISI",
                "lainnya", "🚨 PRESENSI MASUK WAJIB DIISI");
        WebAppInterface bridge = bridge();
        for (String type : titles.keySet()) {
            played.clear();
            fromPage(() -> bridge.playLoudVoiceAlarm("Pesan " + type, type));
            Notification alarm = notifications.getAllNotifications().get(0);
            assertEquals(titles.get(type), alarm.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Pesan " + type, alarm.extras.getString(Notification.EXTRA_TEXT));
            ShadowMediaPlayer player = played.get(played.size() - 1);
            assertEquals((int) sounds.get(type), player.getSourceResId());
            assertTrue(player.isReallyPlaying());
        }

        int before = played.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(before + 1, played.size());

        fromPage(bridge::stopAlarm);
        assertEquals(0, notifications.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(before + 1, played.size());
    }

    @Test
    public void pageAlarmSpeaksTheMessageWhenNoSoundPlays() throws Exception {
        VoiceAlarmManager.getInstance(activity);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        fromPage(() -> bridge().playLoudVoiceAlarm("Segera presensi masuk", "masuk"));
        assertEquals("Segera presensi masuk", tts.getLastSpokenText());
        assertEquals(1, notifications.size());
    }

    @Test
    public void pageToastNativeCheckAndPermissions() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        WebAppInterface bridge = bridge();
        assertTrue(bridge.isNativeApp());

        fromPage(() -> bridge.showToast("Presensi berhasil"));
        assertEquals("Presensi berhasil", ShadowToast.getTextOfLatestToast());

        fromPage(bridge::requestAppPermissions);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals(Uri.parse("package:com.brilabex.presensi"), settings.getData());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(SERVER); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
