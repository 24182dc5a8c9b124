/*
 * Keeps one shared snapshot of the target app's playback (track text, cover, play state, position
 * and allowed actions) and sends playback commands to it. The first add starts a two-second poll
 * on the main looper, and session-list, controller and notification events also call refresh.
 * refresh checks notification access, picks the highest-ranked target media session or falls back
 * to session tokens carried by tracked notifications, and then read rebuilds the public fields and
 * notifies listeners. control tries transport controls first, then media-button events on the
 * session, then notification action intents, and checks the effect 1.6 seconds later.
 */
package com.selnora.xiaokemusicpet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Resolves the active NetEase session or its media-style notification controls. */
final class MusicBridge {
    /**
     * Called whenever the public snapshot or message changes: from read, from refresh's no-access
     * branch, from problem and from control.
     */
    interface Listener { void changed(); }

    private static MusicBridge instance;

    /**
     * Lazily creates one process-wide instance on the application context, so the notification
     * service and the UI share the same state; synchronization covers only this creation.
     */
    static synchronized MusicBridge get(Context context) {
        if (instance == null) instance = new MusicBridge(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final MediaSessionManager manager;
    private final ComponentName listenerComponent;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Target-app notifications keyed by notification key; latest() picks among them by post time,
     * not by map order.
     */
    private final Map<String, StatusBarNotification> notifications = new LinkedHashMap<>();
    /**
     * Session currently subscribed with callback; refresh replaces it only when the chosen session
     * has a different token or none is found.
     */
    private MediaController controller;
    /**
     * Whether sessionsChanged is registered, so it is added once and removed when watching stops
     * or access is lost.
     */
    private boolean registered;
    /**
     * True while at least one listener is present; poll and refresh do nothing useful while it is
     * false.
     */
    private boolean watching;
    /**
     * Marks notificationCover as already computed for the current notification set; reset whenever
     * the set changes so the large icon is rasterised again only then.
     */
    private boolean notificationCoverLoaded;
    private Bitmap notificationCover;
    /**
     * Elapsed-realtime of the last accepted command, used by control's 650 ms debounce.
     */
    private long lastCommand;
    /**
     * Incremented by each command and by remove, so a pending verification runs only if nothing
     * newer happened since it was scheduled.
     */
    private int commandSequence;

    /**
     * Written by MusicNotificationListener; here it is only reported in diagnostics.
     */
    boolean listenerConnected;
    String title = "等待网易云音乐";
    String artist = "请先打开网易云播放一首歌";
    String route = "尚未连接";
    String message = "尚未发送控制";
    Bitmap cover;
    boolean playing;
    boolean stateKnown;
    /**
     * PlaybackState action bitmask of the session; zero when no state was read.
     */
    long actions;
    String mediaId = "";
    String mediaUri = "";
    String album = "";
    long durationMs;
    /**
     * Position snapshot from the session, -1 when no state was read; together with
     * positionUpdatedAtMs and playbackSpeed it lets positionMs extrapolate the current position.
     */
    long positionBaseMs = -1L;
    long positionUpdatedAtMs;
    float playbackSpeed;

    private MusicBridge(Context context) {
        this.context = context;
        manager = context.getSystemService(MediaSessionManager.class);
        listenerComponent = new ComponentName(context, MusicNotificationListener.class);
    }

    /**
     * On API 27 and later NotificationManager answers directly; older releases parse the
     * colon-separated secure setting of flattened component names and compare each entry with this
     * listener's component.
     */
    boolean accessGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager != null && manager.isNotificationListenerAccessGranted(listenerComponent);
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (enabled == null) return false;
        for (String value : enabled.split(":")) {
            if (listenerComponent.equals(ComponentName.unflattenFromString(value))) return true;
        }
        return false;
    }

    /**
     * Adds a listener once, starts polling on the first add, and refreshes at once so the new
     * listener receives current state through emit.
     */
    void add(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (!watching) {
            watching = true;
            main.post(poll);
        }
        refresh();
    }

    /**
     * When the last listener leaves, polling stops, the session-list callback is removed, the
     * controller is dropped, and commandSequence moves on so any pending control verification
     * returns without acting.
     */
    void remove(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            watching = false;
            commandSequence++;
            main.removeCallbacks(poll);
            if (registered) {
                manager.removeOnActiveSessionsChangedListener(sessionsChanged);
                registered = false;
            }
            clearController();
        }
    }

    void problem(String text) { message = text; emit(); }

    /**
     * Rebuilds the map from a full snapshot, keeping only target-app notifications, with null
     * treated as empty; the cover cache is invalidated because the newest notification may differ.
     */
    void replaceNotifications(StatusBarNotification[] current) {
        notifications.clear();
        if (current != null) {
            for (StatusBarNotification notification : current) {
                if (ControlPolicy.isTarget(notification.getPackageName())) {
                    notifications.put(notification.getKey(), notification);
                }
            }
        }
        notificationCoverLoaded = false;
        refresh();
    }

    /**
     * No package filter here: MusicNotificationListener filters before calling, and a repeated key
     * replaces the stored entry.
     */
    void notificationPosted(StatusBarNotification notification) {
        notifications.put(notification.getKey(), notification);
        notificationCoverLoaded = false;
        refresh();
    }

    void notificationRemoved(String key) {
        notifications.remove(key);
        notificationCoverLoaded = false;
        refresh();
    }

    /**
     * Any change in the active session list triggers a full re-selection.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsChanged =
            controllers -> refresh();

    /**
     * Metadata and state changes only re-read the current controller, while a destroyed session
     * forces a new selection.
     */
    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override public void onMetadataChanged(MediaMetadata metadata) { read(); }

        @Override public void onPlaybackStateChanged(PlaybackState state) { read(); }

        @Override public void onSessionDestroyed() { clearController(); refresh(); }
    };

    /**
     * Reschedules itself every two seconds; the watching check stops the chain if a run is still
     * queued after watching turns false.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!watching) return;
            refresh();
            main.postDelayed(this, 2_000L);
        }
    };

    /**
     * Unregister failures are ignored because the controller is discarded either way.
     */
    private void clearController() {
        if (controller != null) {
            try { controller.unregisterCallback(callback); }
            catch (RuntimeException ignored) {}
            controller = null;
        }
    }

    void refresh() {
        // With no listeners nothing is tracked, and dropping the controller stops callbacks.
        if (!watching) { clearController(); return; }
        // Without notification access, session and notification queries cannot be used, so all
        // state is reset to placeholders, the session-list callback is removed and listeners are
        // told once.
        if (!accessGranted()) {
            clearController();
            notifications.clear();
            notificationCover = null;
            notificationCoverLoaded = false;
            if (registered) { manager.removeOnActiveSessionsChangedListener(sessionsChanged); registered = false; }
            title = "等待通知使用权";
            artist = "在设置页允许桌宠连接网易云";
            route = "未授权";
            stateKnown = false; playing = false; actions = 0L; cover = null;
            mediaId = ""; mediaUri = ""; album = ""; durationMs = 0L;
            positionBaseMs = -1L; positionUpdatedAtMs = 0L; playbackSpeed = 0f;
            emit();
            return;
        }
        // Picks the highest rank among active target sessions; ties keep the first one seen
        // because the comparison is strict.
        MediaController best = null;
        try {
            // Registered here rather than in add, so it happens only after access has been
            // confirmed.
            if (watching && !registered) {
                manager.addOnActiveSessionsChangedListener(sessionsChanged, listenerComponent, main);
                registered = true;
            }
            for (MediaController candidate : manager.getActiveSessions(listenerComponent)) {
                if (!ControlPolicy.isTarget(candidate.getPackageName())) continue;
                if (best == null || rank(candidate) > rank(best)) best = candidate;
            }
            // Only when no active target session is visible are tokens embedded in tracked
            // notifications tried, in map order, with the same ranking.
            if (best == null) {
                for (StatusBarNotification notification : notifications.values()) {
                    MediaSession.Token token = token(notification.getNotification());
                    if (token == null) continue;
                    MediaController candidate = new MediaController(context, token);
                    if (ControlPolicy.isTarget(candidate.getPackageName())
                            && (best == null || rank(candidate) > rank(best))) {
                        best = candidate;
                    }
                }
            }
        } catch (RuntimeException e) {
            // The error is not emitted here; best keeps whatever was found before the failure, and
            // the emit at the end of read publishes the message.
            message = "连接失败：" + e.getClass().getSimpleName();
        }
        // Keeps the existing subscription when the chosen session has the same token, so polls
        // don't re-register every two seconds; a null choice clears the controller.
        if (best == null || controller == null || !best.getSessionToken().equals(controller.getSessionToken())) {
            clearController();
            controller = best;
            if (controller != null) {
                try { controller.registerCallback(callback, main); }
                catch (RuntimeException e) {
                    message = "状态订阅失败：" + e.getClass().getSimpleName();
                }
            }
        }
        // read always runs, so every refresh that passes the access check emits exactly once
        // through it.
        read();
    }

    /**
     * Returns the session token a media-style notification carries in its extras, or null when
     * there is none.
     */
    private static MediaSession.Token token(Notification notification) {
        try {
            // Unparceling failures yield null.
            return notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * A session without playback state ranks 0; otherwise ControlPolicy maps the state code to its
     * rank.
     */
    private static int rank(MediaController candidate) {
        PlaybackState state = candidate.getPlaybackState();
        return state == null ? 0 : ControlPolicy.stateRank(state.getState());
    }

    /**
     * Uses >= so among equal post times the entry later in the map's insertion order wins.
     */
    private StatusBarNotification latest() {
        StatusBarNotification selected = null;
        for (StatusBarNotification item : notifications.values()) {
            if (selected == null || item.getPostTime() >= selected.getPostTime()) selected = item;
        }
        return selected;
    }

    private static String text(CharSequence value) { return value == null ? "" : value.toString(); }

    private static String metadata(MediaMetadata metadata, String key) {
        return metadata == null ? "" : text(metadata.getText(key));
    }

    /**
     * Resets every field first so values from a previous session never remain, fills them from the
     * controller's metadata and state, and then uses the newest notification only to fill gaps.
     */
    private void read() {
        title = ""; artist = ""; mediaId = ""; cover = null; actions = 0L;
        stateKnown = false; playing = false; mediaUri = ""; album = "";
        durationMs = 0L; positionBaseMs = -1L; positionUpdatedAtMs = 0L;
        playbackSpeed = 0f;
        try {
            if (controller != null) {
                MediaMetadata value = controller.getMetadata();
                title = metadata(value, MediaMetadata.METADATA_KEY_TITLE);
                if (title.isEmpty()) title = metadata(value, MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                artist = metadata(value, MediaMetadata.METADATA_KEY_ARTIST);
                mediaId = metadata(value, MediaMetadata.METADATA_KEY_MEDIA_ID);
                mediaUri = metadata(value, MediaMetadata.METADATA_KEY_MEDIA_URI);
                album = metadata(value, MediaMetadata.METADATA_KEY_ALBUM);
                if (value != null) {
                    // Missing duration reads as 0, and max keeps a negative value from passing
                    // through.
                    durationMs = Math.max(0L, value.getLong(MediaMetadata.METADATA_KEY_DURATION));
                    // Cover falls back from album art to general art to the display icon.
                    cover = value.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    if (cover == null) cover = value.getBitmap(MediaMetadata.METADATA_KEY_ART);
                    if (cover == null) cover = value.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                }
                PlaybackState state = controller.getPlaybackState();
                if (state != null) {
                    actions = state.getActions();
                    int code = state.getState();
                    // Only playing, paused and stopped count as known; other codes leave
                    // stateKnown false, so toggle has no state to choose from on the session path.
                    stateKnown = code == PlaybackState.STATE_PLAYING || code == PlaybackState.STATE_PAUSED
                            || code == PlaybackState.STATE_STOPPED;
                    playing = code == PlaybackState.STATE_PLAYING;
                    positionBaseMs = state.getPosition();
                    positionUpdatedAtMs = state.getLastPositionUpdateTime();
                    playbackSpeed = state.getPlaybackSpeed();
                }
                route = "网易云音乐会话";
            } else {
                route = notifications.isEmpty() ? "等待网易云会话" : "网易云通知按钮";
            }
            StatusBarNotification item = latest();
            if (item != null) {
                Notification notification = item.getNotification();
                // Without a session, play state comes from the action button labels: a negative
                // result means unknown, 1 means playing, and any other non-negative value means
                // not playing.
                if (controller == null && notification.actions != null) {
                    String[] labels = new String[notification.actions.length];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = text(notification.actions[i].title);
                    }
                    int notificationState = ControlPolicy.notificationPlayback(labels);
                    stateKnown = notificationState >= 0;
                    playing = notificationState == 1;
                }
                if (title.isEmpty()) {
                    title = text(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                }
                if (artist.isEmpty()) {
                    artist = text(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                if (cover == null) {
                    // The large icon is drawn into a 160x160 ARGB bitmap once per notification
                    // set, and that cached result, even when null, is reused by later polls.
                    if (!notificationCoverLoaded) {
                        notificationCover = null;
                        notificationCoverLoaded = true;
                        if (notification.getLargeIcon() != null) {
                            Drawable icon = notification.getLargeIcon().loadDrawable(context);
                            if (icon != null) {
                                notificationCover = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
                                icon.setBounds(0, 0, 160, 160);
                                icon.draw(new Canvas(notificationCover));
                            }
                        }
                    }
                    cover = notificationCover;
                }
            }
        } catch (RuntimeException e) {
            message = "信息暂不可用：" + e.getClass().getSimpleName();
        }
        // lyricTrack recognises these placeholder strings to skip lyric lookups.
        if (title.isEmpty()) title = "等待网易云音乐";
        if (artist.isEmpty()) artist = "请在网易云播放一首歌";
        emit();
    }

    /**
     * Iterates over a copy so a listener may add or remove listeners from inside changed.
     */
    private void emit() {
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }

    boolean connected() { return controller != null || !notifications.isEmpty(); }

    /**
     * Returns null while placeholder text is shown, so no lyric track is built for the waiting or
     * no-access states.
     */
    LyricsModel.Track lyricTrack() {
        if (!connected() || title.equals("等待网易云音乐") || title.equals("等待通知使用权")
                || artist.equals("请在网易云播放一首歌")) return null;
        return new LyricsModel.Track(mediaId, mediaUri, title, artist, album, durationMs);
    }

    /**
     * Returns -1 without a session or known state; otherwise LyricsModel.position extrapolates
     * from the snapshot using elapsed realtime, the same clock PlaybackState update times use.
     */
    long positionMs() {
        if (controller == null || !stateKnown) return -1L;
        return LyricsModel.position(positionBaseMs, positionUpdatedAtMs, playbackSpeed,
                playing, SystemClock.elapsedRealtime(), durationMs);
    }

    boolean can(ControlPolicy.Command command) {
        if (!accessGranted()) return false;
        return controller != null || notificationAction(command) != null;
    }

    /**
     * Scans the newest notification's actions in order and returns the first action that has an
     * intent and a matching label; toggle matching also uses the current play state.
     */
    private Notification.Action notificationAction(ControlPolicy.Command command) {
        StatusBarNotification item = latest();
        if (item == null || item.getNotification().actions == null) return null;
        for (Notification.Action action : item.getNotification().actions) {
            if (action.actionIntent == null) continue;
            String label = text(action.title);
            boolean match = command == ControlPolicy.Command.TOGGLE
                    ? ControlPolicy.playLabelMatches(label, playing, stateKnown)
                    : ControlPolicy.labelMatches(command, label);
            if (match) return action;
        }
        return null;
    }

    void control(ControlPolicy.Command command) {
        // Commands are refused with a message while LicenseManager reports the licence is not
        // allowed.
        if (!LicenseManager.get(context).allowed()) {
            problem("授权已失效，请返回设置页联网续验或重新激活。");
            return;
        }
        // A command within 650 ms of the previous accepted one is dropped silently: a press at
        // 1000 ms followed by one at 1500 ms sends only the first, and lastCommand is updated even
        // if sending later fails.
        long now = SystemClock.elapsedRealtime();
        if (now - lastCommand < 650L) return;
        lastCommand = now;
        // Refreshing first makes the path choice use the current session and state.
        refresh();
        if (!accessGranted()) { message = "请先允许通知使用权"; emit(); return; }
        if (!can(command)) {
            message = "未找到网易云控制，请先打开网易云播放一首歌";
            emit();
            return;
        }
        // Snapshot taken before sending, compared after the delayed refresh.
        String oldTitle = title;
        String oldMediaId = mediaId;
        boolean oldPlaying = playing;
        boolean oldStateKnown = stateKnown;
        final int expectedSequence = ++commandSequence;
        try {
            boolean handled = false;
            String channel = "媒体会话";
            // Session path: a transport control is used only when the actions bitmask advertises
            // it; toggle also needs a known state to pick pause or play.
            if (controller != null && ControlPolicy.isTarget(controller.getPackageName())) {
                MediaController.TransportControls transport = controller.getTransportControls();
                if (command == ControlPolicy.Command.NEXT && (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0) {
                    transport.skipToNext();
                    handled = true;
                } else if (command == ControlPolicy.Command.PREVIOUS
                        && (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0) {
                    transport.skipToPrevious();
                    handled = true;
                } else if (command == ControlPolicy.Command.TOGGLE && stateKnown && playing
                        && (actions & PlaybackState.ACTION_PAUSE) != 0) {
                    transport.pause();
                    handled = true;
                } else if (command == ControlPolicy.Command.TOGGLE && stateKnown && !playing
                        && (actions & PlaybackState.ACTION_PLAY) != 0) {
                    transport.play();
                    handled = true;
                }
                if (!handled) {
                    // Otherwise a down/up media key pair goes straight to this session, with
                    // toggle mapped to play/pause; only acceptance of the down event is checked.
                    int key = command == ControlPolicy.Command.NEXT ? KeyEvent.KEYCODE_MEDIA_NEXT
                            : command == ControlPolicy.Command.PREVIOUS ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                            : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    long time = SystemClock.uptimeMillis();
                    boolean accepted = controller.dispatchMediaButtonEvent(new KeyEvent(
                            time, time, KeyEvent.ACTION_DOWN, key, 0));
                    controller.dispatchMediaButtonEvent(new KeyEvent(
                            time, time, KeyEvent.ACTION_UP, key, 0));
                    if (!accepted) {
                        problem("网易云未接受此控制，请在网易云内尝试播放");
                        return;
                    }
                    channel = "定向媒体按键";
                }
            } else {
                // Notification path: fires the PendingIntent of the matching action button.
                Notification.Action target = notificationAction(command);
                if (target == null) { problem("网易云通知未提供可识别的控制按钮"); return; }
                target.actionIntent.send();
                channel = "网易云通知";
            }
            message = "已发送（" + channel + "），等待网易云更新";
            emit();
            // After 1.6 s, and only if no newer command or remove changed the sequence, this
            // refreshes and checks the result: toggle counts as confirmed when both snapshots had
            // a known state and playing flipped, and skip counts when the title or media id
            // changed. The command is never resent.
            main.postDelayed(() -> {
                if (expectedSequence != commandSequence) return;
                refresh();
                boolean verified = connected() && (command == ControlPolicy.Command.TOGGLE
                        ? stateKnown && oldStateKnown && oldPlaying != playing
                        : !Objects.equals(oldTitle, title)
                        || !Objects.equals(oldMediaId, mediaId));
                message = verified
                        ? "已观察到网易云" + (command == ControlPolicy.Command.TOGGLE
                        ? "播放状态变化" : "歌曲变化")
                        : "已发送，暂未确认变化；未自动重复切歌";
                emit();
            }, 1_600L);
        } catch (PendingIntent.CanceledException | RuntimeException e) {
            message = "控制失败：" + e.getClass().getSimpleName();
            emit();
        }
    }

    /**
     * Builds a multi-line text report of app, device, permissions, connection, track, position and
     * lyric state; building it re-checks access and asks LyricsController for its own report.
     */
    String diagnostics() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()) + " Android "
                + BuildConfig.VERSION_NAME + "\n"
                + "系统：" + Build.MANUFACTURER + " / " + Build.MODEL + " / Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "悬浮权限：" + Settings.canDrawOverlays(context) + "\n"
                + "通知使用权：" + accessGranted() + "\n"
                + "通知连接：" + listenerConnected + "\n"
                + "网易云通知数：" + notifications.size() + "\n"
                + "连接：" + route + "\n"
                + "播放状态：" + (!stateKnown ? "未知" : playing ? "播放" : "暂停/停止") + "\n"
                + "歌曲：" + title + "\n"
                + "歌手：" + artist + "\n"
                + "控制能力：0x" + Long.toHexString(actions) + "\n"
                + "歌曲标识：" + mediaId + "\n"
                + "专辑：" + album + "\n"
                + "时长(ms)：" + durationMs + "\n"
                + "进度(ms)：" + positionMs() + "\n"
                + "进度快照(ms)：" + positionBaseMs + "\n"
                + "快照年龄(ms)：" + (positionUpdatedAtMs > 0L
                ? SystemClock.elapsedRealtime() - positionUpdatedAtMs : -1L) + "\n"
                + "播放速度：" + playbackSpeed + "\n"
                + "歌词：" + LyricsController.get(context).diagnostics() + "\n"
                + "最近控制：" + message;
    }
}
