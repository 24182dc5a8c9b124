/*
 * Robolectric tests of MainActivity on a fresh app: its launcher text before any licence, its
 * start and stop buttons against PetService, and its lyric colour and font controls, whose choices
 * are read back from the "pet" preferences.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = AppFixture.fresh();
        preferences = app.getSharedPreferences("pet", 0);
    }

    @Test
    public void launcherOpensTheScreenWithLicencePermissionsAndDiagnostics() {
        // The launch intent is resolved from the manifest, so this also checks that MainActivity
        // is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String text = AppFixture.text(activity.getWindow().getDecorView());
        assertTrue(text.contains("请输入管理员发放的小壳授权码。"));
        assertTrue(text.contains("设备标识：" + LicenseManager.get(app).deviceId()));
        assertTrue(text.contains("悬浮窗权限：未开启"));
        assertTrue(text.contains("通知使用权：未允许"));
        assertTrue(text.contains("连接：未授权"));
        assertTrue(text.contains("歌词：关 · 未加载"));
        // On a fresh app the screen lists permissions and diagnostics but has no 联网续验 line.
        assertFalse(text.contains("联网续验"));
    }

    @Test
    public void startAndStopButtonsDriveThePetService() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        AppFixture.find(root, "启动桌宠").performClick();
        // The button only requests the service, so the test creates it by hand with the same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PetService.class.getName(), started.getComponent().getClassName());

        ServiceController<PetService> refused = Robolectric.buildService(PetService.class, started).create();
        // Before AppFixture.allow the service stops itself, and added stays false because no
        // overlay was added.
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertFalse((Boolean) AppFixture.field(refused.get(), "added").get(refused.get()));

        AppFixture.allow(app);
        ServiceController<PetService> noOverlay = Robolectric.buildService(PetService.class, started).create();
        // After allow it still stops, now for lack of overlay permission, and the screen shows
        // that reason once it resumes.
        assertTrue(shadowOf(noOverlay.get()).isStoppedBySelf());
        screen.pause().resume();
        assertTrue(AppFixture.text(root).contains("上次启动失败：悬浮窗权限未开启"));

        AppFixture.find(root, "停止桌宠").performClick();
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lyricLookIsChosenFromTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppFixture.find(root, "歌词背景").performClick();
        // Item 3 stores rgb(204, 225, 235) and clears transparency. Item 5 then sets transparency
        // but keeps the stored colour.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(Color.rgb(204, 225, 235), preferences.getInt("lyrics_background", 0));
        assertFalse(preferences.getBoolean("lyrics_transparent", true));

        AppFixture.find(root, "歌词背景").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertTrue(preferences.getBoolean("lyrics_transparent", false));
        assertEquals(Color.rgb(204, 225, 235), preferences.getInt("lyrics_background", 0));

        AppFixture.find(root, "歌词背景").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The custom dialog's field is prefilled with the stored colour as #CCE1EB, since CC, E1
        // and EB are 204, 225 and 235.
        EditText input = (EditText) AppFixture.find(custom.getWindow().getDecorView(), "#CCE1EB");
        // Five hex digits are rejected: the dialog stays open and the field shows an error. The
        // six-digit lower-case form is accepted, stored and clears transparency.
        input.setText("#12AB3");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(custom.isShowing());
        assertEquals("请使用 # 加六位颜色", String.valueOf(input.getError()));
        input.setText("#12ab34");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(custom.isShowing());
        assertEquals(Color.rgb(0x12, 0xab, 0x34), preferences.getInt("lyrics_background", 0));
        assertFalse(preferences.getBoolean("lyrics_transparent", true));

        // Twenty presses each way show the size clamped at 30 and at 14, and the screen shows the
        // current size.
        for (int i = 0; i < 20; i++) AppFixture.find(root, "字大一点").performClick();
        assertEquals(30, preferences.getInt("lyrics_font", 0));
        for (int i = 0; i < 20; i++) AppFixture.find(root, "字小一点").performClick();
        assertEquals(14, preferences.getInt("lyrics_font", 0));
        assertTrue(AppFixture.text(root).contains("歌词字号：14"));
    }
}
