package com.selnora.xiaokemusicpet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared steps of the tests: fresh singletons, a licence put in by test code, a NetEase session. */
final class AppFixture {
    static final String NETEASE = "com.netease.cloudmusic";

    /** The singletons outlive a test's Application, so each test starts without them. */
    static Application fresh() throws Exception {
        for (Class<?> type : new Class<?>[] {LicenseManager.class, MusicBridge.class, LyricsController.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Test code alone puts valid claims into the licence manager: valid for a day. Its first tick
     * and network callback run before, so no unforced revalidation is left pending.
     */
    static LicenseManager allow(Context context) throws Exception {
        LicenseManager license = LicenseManager.get(context);
        shadowOf(Looper.getMainLooper()).idle();
        field(license, "claims").set(license, new LicenseVerifier.Claims(license.now() / 1000L + 86_400L));
        return license;
    }

    static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A NetEase media session the bridge can see, with notification access granted. */
    static MediaController session(Context context, String mediaId, String title, String artist,
                                   long durationMs, int state, long positionMs, long actions) {
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(context, MusicNotificationListener.class), true);
        MediaController controller = new MediaController(context,
                new MediaSession(context, "netease").getSessionToken());
        shadowOf(controller).setPackageName(NETEASE);
        play(controller, mediaId, title, artist, durationMs, state, positionMs, actions);
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    static void play(MediaController controller, String mediaId, String title, String artist,
                     long durationMs, int state, long positionMs, long actions) {
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setActions(actions)
                .setState(state, positionMs, 1f, SystemClock.elapsedRealtime()).build());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build());
    }

    /** Fresh singletons, a valid licence and the overlay permission: the pet may start. */
    static Application petReady() throws Exception {
        Application app = fresh();
        allow(app);
        ShadowSettings.setCanDrawOverlays(true);
        return app;
    }

    static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
    }

    /** The pet's overlay: the newest window added. */
    static LinearLayout overlay(Context context) {
        List<View> views = windows(context);
        return (LinearLayout) views.get(views.size() - 1);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    /** Runs the main looper until the condition holds, while worker threads answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of every shown view, a line each. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (!view.isShown()) return "";
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            out.append(label.getText().length() > 0 ? label.getText() : "[" + label.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The view whose text, hint or content description is the given one. */
    static View find(View view, String label) {
        if (label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private AppFixture() {}
}
