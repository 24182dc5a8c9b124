/*
 * Runs a foreground service that floats a draggable overlay above other apps, holding a pet
 * figure, a lyrics line and a hidden music control panel. onCreate posts the ongoing notification
 * and checks the license and overlay permission. It then builds the overlay, registers screen
 * broadcasts and the bridge and lyrics listeners, and starts a 250 ms refresh tick. Touches on the
 * pet become a drag that snaps to the nearer side edge, a tap that toggles the panel, or a long
 * press that opens the main activity. Whenever the overlay width changes, x is shifted by half the
 * difference to keep the centre, then clamped to safe screen bounds.
 */
package com.selnora.xiaokemusicpet;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Receives changed(), lyricsChanged() and licenseChanged() from the shared bridge, lyrics and
 * license objects it registers with in onCreate.
 */
public final class PetService extends Service
        implements MusicBridge.Listener, LyricsController.Listener, LicenseManager.Listener {
    /**
     * Action carried by the notification's stop PendingIntent and recognised in onStartCommand.
     */
    private static final String STOP = "com.selnora.xiaokemusicpet.STOP";
    private static final String CHANNEL = "pet_running";

    private WindowManager windows;
    private SharedPreferences preferences;
    private LinearLayout root;
    private PetView pet;
    private LyricsView lyricView;
    private MusicPanelView panel;
    private WindowManager.LayoutParams params;
    private MusicBridge bridge;
    private LyricsController lyrics;
    private LicenseManager license;
    /**
     * Starts empty so the first known track only records itself and does not trigger a song-change
     * reaction.
     */
    private String lastTrack = "";

    /**
     * True only between a successful addView and onDestroy; every window call and posted layout
     * task checks it first.
     */
    private boolean added;
    private boolean receiverRegistered;
    private boolean expanded;
    private boolean dragging;
    private boolean longPressed;
    private boolean screenOff;
    /**
     * downX and downY are raw screen coordinates at touch down, and dragX and dragY are the window
     * position then; each move is applied as an offset from them.
     */
    private float downX;
    private float downY;
    private int dragX;
    private int dragY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 250 ms until added turns false, and also stops the service as soon as
     * the license is no longer allowed.
     */
    private final Runnable lyricTick = new Runnable() {
        @Override
        public void run() {
            if (!added) return;
            if (license != null && !license.allowed()) {
                stopSelf();
                return;
            }
            // Re-checks visibility on each tick while the screen is on but the overlay is hidden,
            // so it reappears after unlock even without a new broadcast.
            if (!screenOff && !root.isShown()) updateVisibility();
            if (root.isShown() && lyrics.enabled()) lyricView.update(lyrics);
            if (root.isShown() && expanded) panel.updatePosition(bridge);
            handler.postDelayed(this, 250);
        }
    };
    /**
     * Fires after the long-press timeout and sets longPressed so the ending touch is neither a
     * drag nor a tap. NEW_TASK is required to start an activity from a service, and start failures
     * are ignored.
     */
    private final Runnable longPress = () -> {
        longPressed = true;
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {}
    };

    /**
     * Screen off hides the overlay at once. Screen on or user present clears the flag and
     * re-evaluates now and again 300 ms later, catching interactive or keyguard state that changes
     * after the broadcast.
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOff = true;
                setOverlayVisible(false);
            } else {
                screenOff = false;
                updateVisibility();
                handler.postDelayed(() -> updateVisibility(), 300);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Holds the saved overlay position under "x" and "y" and the last startup error under
        // "service_error".
        preferences = getSharedPreferences("pet", MODE_PRIVATE);
        windows = getSystemService(WindowManager.class);
        bridge = MusicBridge.get(this);
        lyrics = LyricsController.get(this);
        // Any runtime exception during setup is recorded through fail, which also stops the
        // service.
        try {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "桌宠运行状态", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("小壳悬浮时显示，可点击返回设置或停止");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            PendingIntent open = PendingIntent.getActivity(this, 1,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop = PendingIntent.getService(this, 2,
                    new Intent(this, PetService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_shell)
                    .setContentTitle("小壳在这里陪你听歌")
                    .setContentText("点人物展开音乐按钮 · 点通知返回设置")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(null, "停止桌宠", stop).build())
                    .build();
            // From Android 14 the foreground service type must be passed; special use is declared
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
            // License is checked after the service is already foreground; when it is denied the
            // service stops before any overlay exists and asks for a non-forced refresh.
            license = LicenseManager.get(this);
            if (!license.allowed()) {
                stopSelf();
                license.refresh(false);
                return;
            }
            license.add(this);
            // Without overlay permission, adding a TYPE_APPLICATION_OVERLAY window would fail, so
            // the error is stored and the service stops instead.
            if (!Settings.canDrawOverlays(this)) {
                fail("悬浮窗权限未开启");
                return;
            }
            createOverlay();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // From Android 13, runtime-registered receivers must declare whether they are
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, filter, Context.RECEIVER_EXPORTED);
            else registerReceiver(screen, filter);
            // Lets onDestroy unregister only when registration really happened.
            receiverRegistered = true;
            bridge.add(this);
            lyrics.add(this);
            // Syncs lyric visibility, panel toggle state and overlay width with the current lyrics
            // setting.
            lyricsChanged();
            updateVisibility();
            handler.post(lyricTick);
        } catch (RuntimeException exception) {
            fail(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Saves the message for the settings screen, reports a user-facing problem through the bridge,
     * then stops the service.
     */
    private void fail(String message) {
        preferences.edit().putString("service_error", message).apply();
        bridge.problem("悬浮启动失败，请返回小壳设置页查看");
        stopSelf();
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed. A start
     * without STOP still re-checks the license.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) stopSelf();
        else if (license != null && !license.allowed()) {
            stopSelf();
            license.refresh(false);
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void licenseChanged() {
        if (license != null && !license.allowed()) stopSelf();
    }

    /**
     * Builds a vertical column with the pet at 146×164 dp, a 72 dp lyrics line, and the panel
     * starting as GONE. Child clipping is turned off.
     */
    private void createOverlay() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(8), 0, dp(8), dp(8));
        root.setClipChildren(false);
        root.setClipToPadding(false);

        pet = new PetView(this);
        root.addView(pet, new LinearLayout.LayoutParams(dp(146), dp(164)));
        pet.setOnTouchListener((view, event) -> pet(event));

        lyricView = new LyricsView(this);
        LinearLayout.LayoutParams lyricParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72));
        lyricParams.bottomMargin = dp(6);
        root.addView(lyricView, lyricParams);
        lyricView.setVisibility(lyrics.enabled() ? View.VISIBLE : View.GONE);

        // Panel callbacks in order: previous, play/pause toggle, next, lyrics toggle, open
        // settings (reusing the long-press runnable), stop the service, and collapse.
        panel = new MusicPanelView(this,
                () -> bridge.control(ControlPolicy.Command.PREVIOUS),
                () -> bridge.control(ControlPolicy.Command.TOGGLE),
                () -> bridge.control(ControlPolicy.Command.NEXT),
                () -> lyrics.enabled(!lyrics.enabled()),
                () -> longPress.run(),
                this::stopSelf,
                () -> expand(false));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.setVisibility(View.GONE);

        // Not focusable, so keys go to the app below. Not touch-modal, so touches outside the
        // overlay pass through.
        params = new WindowManager.LayoutParams(
                overlayWidth(), WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Stored x is the left edge of a 156 dp reference box, so half the width difference is
        // subtracted. At density 1 and 162 dp width, 18 gives 15; at 316 dp it gives -62, which
        // clamp then raises to the left bound.
        params.x = preferences.getInt("x", dp(18)) - (params.width - dp(156)) / 2;
        params.y = preferences.getInt("y", dp(180));
        clamp();
        windows.addView(root, params);
        added = true;
        // Repeats clamp and layout once the attached view has been laid out, so height and
        // position reflect its real content.
        root.post(() -> {
            if (!added) return;
            clamp();
            updateLayout();
        });
    }

    /**
     * Returns true for down, move, up and cancel so the pet keeps receiving the whole gesture.
     */
    private boolean pet(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragX = params.x;
                dragY = params.y;
                dragging = false;
                longPressed = false;
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Moving past the touch slop turns the gesture into a drag for good and cancels
                // the pending long press, even if the finger comes back.
                if (Math.hypot(dx, dy) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    dragging = true;
                    handler.removeCallbacks(longPress);
                }
                // A drag that starts after the long press fired is ignored. The pet faces right
                // when dx is zero or positive.
                if (dragging && !longPressed) {
                    pet.dragging(true, dx >= 0);
                    params.x = dragX + (int) dx;
                    params.y = dragY + (int) dy;
                    clamp();
                    updateLayout();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                pet.dragging(false, true);
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                pet.dragging(false, true);
                if (dragging) {
                    // Snaps to whichever side holds the window centre. With bounds 0–1080, width
                    // 162 and x 500, the centre 581 is not below 540, so x becomes 918.
                    Rect rect = safeBounds();
                    params.x = params.x + params.width / 2 < rect.centerX()
                            ? rect.left : rect.right - params.width;
                    clamp();
                    updateLayout();
                    savePosition();
                } else if (!longPressed) {
                    pet.performClick();
                    pet.wave();
                    expand(!expanded);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps the overlay centred while the width switches. Going from 162 to 316 dp at density 1
     * shifts x by (162-316)/2 = -77.
     */
    private void expand(boolean value) {
        int oldWidth = params.width;
        expanded = value;
        panel.setVisibility(value ? View.VISIBLE : View.GONE);
        params.width = overlayWidth();
        params.x += (oldWidth - params.width) / 2;
        clamp();
        updateLayout();
        root.post(() -> {
            if (!added) return;
            clamp();
            updateLayout();
        });
        // Only expanding animates, with a 150 ms fade and slide up from 6 dp. Collapsing hides the
        // panel at once.
        if (value) {
            panel.animate().cancel();
            panel.setAlpha(0f);
            panel.setTranslationY(dp(6));
            panel.animate().alpha(1f).translationY(0f).setDuration(150).start();
        }
    }

    /**
     * Reverses the conversion made in createOverlay, so the saved x does not depend on the current
     * width.
     */
    private void savePosition() {
        preferences.edit()
                .putInt("x", params.x + (params.width - dp(156)) / 2)
                .putInt("y", params.y)
                .apply();
    }

    /**
     * From Android 11, returns window bounds minus system bar and cutout insets, counting bars
     * even while hidden. Older versions use the full display with fixed 26 dp top and 30 dp bottom
     * margins.
     */
    private Rect safeBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windows.getCurrentWindowMetrics();
            Rect rect = new Rect(metrics.getBounds());
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            rect.left += insets.left;
            rect.top += insets.top;
            rect.right -= insets.right;
            rect.bottom -= insets.bottom;
            return rect;
        }
        @SuppressWarnings("deprecation")
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getMetrics(metrics);
        return new Rect(0, dp(26), metrics.widthPixels, metrics.heightPixels - dp(30));
    }

    /**
     * Measures the root at its exact current width to get its height, using 172 dp when root is
     * null.
     */
    private void clamp() {
        Rect rect = safeBounds();
        int height = dp(172);
        if (root != null) {
            root.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = root.getMeasuredHeight();
        }
        // The min is applied before the max, so a window wider than the bounds pins to the left or
        // top edge.
        params.x = Math.max(rect.left, Math.min(params.x, rect.right - params.width));
        params.y = Math.max(rect.top, Math.min(params.y, rect.bottom - height));
    }

    /**
     * A failed layout update is treated as fatal and stops the service through fail.
     */
    private void updateLayout() {
        if (!added) return;
        try {
            windows.updateViewLayout(root, params);
        } catch (RuntimeException exception) {
            fail("悬浮窗权限或窗口状态变化：" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Shows the overlay only when the screen is not flagged off, the device is interactive and the
     * keyguard is not locked.
     */
    private void updateVisibility() {
        if (!added) return;
        PowerManager power = getSystemService(PowerManager.class);
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        setOverlayVisible(!screenOff && power.isInteractive() && !keyguard.isKeyguardLocked());
    }

    /**
     * GONE removes the whole overlay from layout. The lyrics are refreshed when it shows, since
     * the tick skips hidden overlays.
     */
    private void setOverlayVisible(boolean visible) {
        if (!added) return;
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
        pet.animate(visible);
        if (visible && lyrics.enabled()) lyricView.update(lyrics);
    }

    /**
     * After a rotation or similar change, the width is recomputed against the new bounds,
     * re-centred and clamped.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!added) return;
        int oldWidth = params.width;
        params.width = overlayWidth();
        params.x += (oldWidth - params.width) / 2;
        clamp();
        updateLayout();
    }

    /**
     * Tracks are identified by mediaId, or by title and artist joined with a unit separator when
     * there is no id. A change reaction fires only when an earlier known track differs.
     */
    @Override public void changed() {
        if (pet == null) return;
        pet.state(bridge.playing, bridge.stateKnown);
        if (bridge.stateKnown) {
            String currentTrack = bridge.mediaId.isEmpty()
                    ? bridge.title + "\u001f" + bridge.artist
                    : bridge.mediaId;
            if (!lastTrack.isEmpty() && !lastTrack.equals(currentTrack)) pet.songChanged();
            lastTrack = currentTrack;
        }
        panel.render(bridge);
        // Rendering may change the panel height, so the clamp is repeated after layout while the
        // panel is open.
        if (added && expanded) {
            root.post(() -> {
                if (!added) return;
                clamp();
                updateLayout();
            });
        }
    }

    @Override public void lyricsChanged() {
        // Returns early until createOverlay has built the views and window parameters.
        if (lyricView == null || params == null) return;
        lyricView.setVisibility(lyrics.enabled() ? View.VISIBLE : View.GONE);
        lyricView.update(lyrics);
        panel.lyricsEnabled(lyrics.enabled());
        int oldWidth = params.width;
        params.width = overlayWidth();
        params.x += (oldWidth - params.width) / 2;
        clamp();
        updateLayout();
    }

    /**
     * Returns 316 dp when lyrics are on or the panel is open and 162 dp otherwise, capped to the
     * safe bounds width.
     */
    private int overlayWidth() {
        int target = dp(lyrics.enabled() || expanded ? 316 : 162);
        return Math.min(target, safeBounds().width());
    }

    /**
     * Converts dp to pixels with the current density, rounding to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Unregisters listeners, clears all pending tick and long-press callbacks, and saves the
     * position before removing the window. It then drops the notification.
     */
    @Override public void onDestroy() {
        if (license != null) license.remove(this);
        handler.removeCallbacksAndMessages(null);
        if (bridge != null) bridge.remove(this);
        if (lyrics != null) lyrics.remove(this);
        if (receiverRegistered) unregisterReceiver(screen);
        if (added) {
            savePosition();
            pet.animate(false);
            windows.removeView(root);
            added = false;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Prints version, overlay, license and pet diagnostics for a dumpsys request.
     */
    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("version=" + BuildConfig.VERSION_NAME);
        writer.println("overlayAdded=" + added);
        writer.println("licenseAllowed=" + (license != null && license.allowed()));
        if (pet != null) writer.println(pet.diagnostics());
    }
}
