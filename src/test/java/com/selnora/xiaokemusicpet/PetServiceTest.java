/*
 * Robolectric tests of the floating pet service. start() creates PetService, takes the overlay
 * root from AppFixture and reads the pet as child 0. The tests then drive it with taps, drags,
 * broadcasts and a media session. They check the window layout params, the "pet" preferences, the
 * foreground notification, started activities and the pet's diagnostics text. start() can run
 * again after a destroy to give a fresh service and overlay.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * xhdpi gives density 2, so 156 dp is 312 px in the drag test. Native graphics lets pet.draw write
 * real pixels that getPixel reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PetServiceTest {
    private Application app;
    private ServiceController<PetService> service;
    private LinearLayout root;
    private PetView pet;

    @Before
    public void setUp() throws Exception {
        app = AppFixture.petReady();
        start();
    }

    private void start() {
        service = Robolectric.buildService(PetService.class).create();
        root = AppFixture.overlay(app);
        pet = (PetView) root.getChildAt(0);
        // Runs what creation posted to the main looper before any test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsInTheForegroundWithTheOverlay() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("小壳在这里陪你听歌", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("停止桌宠", notification.actions[0].title.toString());
        // The overlay's children are ordered pet, lyrics, music panel. Lyrics and panel start
        // hidden while the root itself is shown.
        assertTrue(root.getChildAt(1) instanceof LyricsView);
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
        assertTrue(root.getChildAt(2) instanceof MusicPanelView);
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());
        assertTrue(root.isShown());
    }

    @Test
    public void tapTogglesThePanelDragSnapsToAnEdgeAndLongPressOpensSettings() {
        View panel = root.getChildAt(2);
        AppFixture.tap(pet);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A second tap hides the panel again.
        AppFixture.tap(pet);
        assertEquals(View.GONE, panel.getVisibility());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        int startY = params.y;
        AppFixture.touch(pet, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 500 px right and 300 px down shifts y by exactly 300.
        AppFixture.touch(pet, MotionEvent.ACTION_MOVE, 600, 400);
        assertEquals(startY + 300, params.y);
        // On release the window snaps so that its right side meets the screen's right bound, and
        // the drag leaves the panel hidden.
        AppFixture.touch(pet, MotionEvent.ACTION_UP, 600, 400);
        int right = app.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().right;
        assertEquals(right - params.width, params.x);
        assertEquals(View.GONE, panel.getVisibility());
        SharedPreferences preferences = app.getSharedPreferences("pet", 0);
        int dp156 = Math.round(156 * app.getResources().getDisplayMetrics().density);
        // The stored x is where a 156 dp box centred in the window starts: at density 2 that is
        // params.x plus half of (params.width − 312).
        assertEquals(params.x + (params.width - dp156) / 2, preferences.getInt("x", -1));
        assertEquals(params.y, preferences.getInt("y", -1));

        AppFixture.touch(pet, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding 50 ms past the long-press timeout makes the release a long press. That starts
        // MainActivity and keeps the panel hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        AppFixture.touch(pet, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void notificationStopAndPowerButtonEndThePetAndKeepItsPlace() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Replaying the intent saved in the notification's first action as a start command makes
        // the service stop itself.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        int x = ((WindowManager.LayoutParams) root.getLayoutParams()).x;
        // Destroying removes the overlay from the window list and ends the foreground state, while
        // the stored x stays.
        service.destroy();
        assertFalse(AppFixture.windows(app).contains(root));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(app.getSharedPreferences("pet", 0).contains("x"));

        // A fresh service shows that the panel's 停止桌宠 button stops the service too.
        start();
        AppFixture.tap(pet);
        AppFixture.find(root, "停止桌宠").performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffHidesTheOverlayUntilTheScreenIsUnlocked() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off hides the whole overlay.
        assertEquals(View.GONE, root.getVisibility());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // While the keyguard is locked, SCREEN_ON leaves the overlay hidden even after 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, root.getVisibility());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // USER_PRESENT with the keyguard unlocked shows the overlay again.
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    @Test
    public void petFollowsPlaybackJumpsOnANewSongAndPlaysRoutines() throws Exception {
        MediaController controller = AppFixture.session(app, "1001", "小壳的午后", "壳壳乐队", 200_000,
                PlaybackState.STATE_PAUSED, 0, 0);
        // After refresh the pet knows the paused session and reports playing=false.
        MusicBridge.get(app).refresh();
        assertTrue(pet.diagnostics().contains("playing=false\nknown=true"));

        AppFixture.play(controller, "1002", "夜行列车", "林间/小北", 185_000, PlaybackState.STATE_PLAYING, 0, 0);
        // The metadata callback is fired by hand so the pet sees the new song. The pet then counts
        // as playing, and jumpUntil, read by reflection, lies in the future.
        shadowOf(controller).executeOnMetadataChanged(controller.getMetadata());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pet.diagnostics().contains("playing=true\nknown=true"));
        assertTrue((Long) AppFixture.field(pet, "jumpUntil").get(pet) > SystemClock.uptimeMillis());

        Bitmap bitmap = Bitmap.createBitmap(pet.getWidth(), pet.getHeight(), Bitmap.Config.ARGB_8888);
        // Steps of 100 ms, drawing each frame, for at most 10 s, ending as soon as the first
        // routine has started.
        for (int i = 0; i < 100 && pet.diagnostics().contains("routineStarts=0"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pet.draw(new Canvas(bitmap));
        }
        assertTrue(pet.diagnostics().contains("routineStarts=1"));
        assertFalse(pet.diagnostics().contains("routine=NONE"));
        // After one more second of frames the pet has left NORMAL motion, and the pixel at
        // mid-width and three-quarter height is no longer 0, so something was drawn there.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pet.draw(new Canvas(bitmap));
        }
        assertFalse(pet.diagnostics().contains("motion=NORMAL"));
        assertNotEquals(0, bitmap.getPixel(pet.getWidth() / 2, pet.getHeight() * 3 / 4));

        StringWriter dump = new StringWriter();
        // dump writes state lines, and the first four give the version, the overlay, the licence
        // and playback.
        service.get().dump(null, new PrintWriter(dump, true), new String[0]);
        assertTrue(dump.toString().startsWith("version=1.2.0\noverlayAdded=true\nlicenseAllowed=true\nplaying=true"));
    }
}
