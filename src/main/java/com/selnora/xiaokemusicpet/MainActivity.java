/*
 * Builds the settings screen in code as one vertical column inside a scroll view. Its buttons call
 * the licence manager, open system settings pages, start or stop the pet service and change the
 * lyric font size in the "pet" preferences. It listens to the licence manager and music bridge
 * only between onResume and onPause. licenseChanged redraws the licence text and buttons, and
 * changed redraws the permission, error, font and diagnostic labels. heading, label and button
 * each append to column, so the call order in onCreate is the on-screen order.
 */
package com.selnora.xiaokemusicpet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The settings screen: licence, permissions, the pet, the lyric look and diagnostics. */
public final class MainActivity extends Activity
        implements LicenseManager.Listener, MusicBridge.Listener {
    private static final int INK = Color.rgb(74, 48, 36);
    private static final int MUTED = Color.rgb(129, 103, 84);
    private static final int ORANGE = Color.rgb(192, 84, 37);

    private LicenseManager license;
    private MusicBridge bridge;
    private SharedPreferences preferences;
    private LinearLayout column;
    private TextView licenseText, overlayText, accessText, errorText, fontText, diagnosticsText;
    private EditText code;
    private Button activate, revalidate;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        license = LicenseManager.get(this);
        bridge = MusicBridge.get(this);
        preferences = getSharedPreferences("pet", MODE_PRIVATE);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(16), dp(20), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(255, 250, 242));
        scroll.addView(column);
        setContentView(scroll);

        heading("授权");
        licenseText = label(14, INK);
        label(12, MUTED).setText("设备标识：" + license.deviceId());
        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("管理员发放的授权码");
        column.addView(code);
        // The code field is read at click time, not when the button is built.
        activate = button(column, "激活", () -> license.activate(code.getText().toString()));
        revalidate = button(column, "联网续验", () -> license.refresh(true));

        heading("权限");
        overlayText = label(14, INK);
        button(column, "打开悬浮窗权限设置", () -> open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        accessText = label(14, INK);
        button(column, "打开通知使用权设置", () -> open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));

        heading("桌宠");
        button(column, "启动桌宠", this::startPet);
        button(column, "停止桌宠", () -> stopService(new Intent(this, PetService.class)));
        errorText = label(14, ORANGE);

        heading("歌词");
        button(column, "歌词背景", () -> LyricsSettings.show(this, LyricsController.get(this)));
        fontText = label(14, INK);
        LinearLayout sizes = new LinearLayout(this);
        column.addView(sizes);
        // These buttons go into the sizes row, where button gives each a zero width and weight 1,
        // so they share the row equally.
        button(sizes, "字小一点", () -> font(-1));
        button(sizes, "字大一点", () -> font(1));

        heading("诊断");
        diagnosticsText = label(12, MUTED);
        diagnosticsText.setTextIsSelectable(true);
    }

    /** Permission pages return here, so every state is read again. */
    @Override protected void onResume() {
        super.onResume();
        license.add(this);
        bridge.add(this);
        changed();
    }

    @Override protected void onPause() {
        license.remove(this);
        bridge.remove(this);
        super.onPause();
    }

    @Override public void licenseChanged() {
        licenseText.setText(license.summary());
        // Both buttons are disabled while the licence is unconfigured or a request is running, so
        // no second request starts mid-flight.
        boolean ready = license.configured && !license.busy;
        activate.setEnabled(ready);
        revalidate.setEnabled(ready);
        // Revalidation is hidden when there is no stored credential to revalidate.
        revalidate.setVisibility(license.hasCredential() ? View.VISIBLE : View.GONE);
    }

    @Override public void changed() {
        overlayText.setText("悬浮窗权限：" + (Settings.canDrawOverlays(this) ? "已开启" : "未开启"));
        accessText.setText("通知使用权：" + (bridge.accessGranted() ? "已允许" : "未允许"));
        // A stored service_error is shown; startPet clears it before each start, so only the
        // newest failure appears.
        String error = preferences.getString("service_error", "");
        errorText.setText(error.isEmpty() ? "" : "上次启动失败：" + error);
        errorText.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        fontText.setText("歌词字号：" + preferences.getInt("lyrics_font", 18));
        diagnosticsText.setText(bridge.diagnostics());
    }

    private void startPet() {
        preferences.edit().remove("service_error").apply();
        // On Android 13 and later the notification permission is requested, but the service is
        // started without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        startForegroundService(new Intent(this, PetService.class));
        changed();
    }

    /** LyricsView draws sizes from 14 to 30. */
    private void font(int step) {
        // Clamped to 14 to 30: at 30 a step of +1 gives 31, kept at 30; at 14 a step of -1 gives
        // 13, kept at 14; the default is 18.
        int size = Math.max(14, Math.min(30, preferences.getInt("lyrics_font", 18) + step));
        preferences.edit().putInt("lyrics_font", size).apply();
        changed();
    }

    private void open(Intent intent) {
        // A page with no activity to handle it throws a RuntimeException, which is dropped, so the
        // button then does nothing.
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {}
    }

    private void heading(String text) {
        TextView value = label(18, ORANGE);
        value.setTypeface(null, Typeface.BOLD);
        value.setPadding(0, dp(18), 0, dp(6));
        value.setText(text);
    }

    private TextView label(int size, int color) {
        TextView value = new TextView(this);
        value.setTextSize(size);
        value.setTextColor(color);
        column.addView(value);
        return value;
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button value = new Button(this);
        value.setText(text);
        value.setAllCaps(false);
        value.setOnClickListener(view -> action.run());
        // -1 and -2 are match-parent and wrap-content: in the column a button spans the full
        // width, and in a row it gets width 0 and weight 1.
        parent.addView(value, new LinearLayout.LayoutParams(parent == column ? -1 : 0, -2, 1));
        return value;
    }

    private int dp(float value) {
        // Scales by screen density and rounds, e.g. 20 at density 2 gives 40 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
