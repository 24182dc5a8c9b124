/*
 * A process-wide singleton that watches the music bridge only while it has listeners. When lyrics
 * are enabled and the bridge's track key changes, it cancels the old request and runs the load for
 * the new track on a single worker thread. The outcome is posted to the main looper, where it is
 * kept only if the request is still current. pair and diagnostics turn the kept trackKey, result
 * and failure into display text, and publish tells listeners after each change.
 */
package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads the playing song's lyrics and gives the two lines for the current position. */
final class LyricsController implements MusicBridge.Listener {
    interface Listener { void lyricsChanged(); }

    private static LyricsController instance;

    /**
     * Synchronized lazy creation; the application context is kept, so the singleton holds no
     * activity.
     */
    static synchronized LyricsController get(Context context) {
        if (instance == null) instance = new LyricsController(context.getApplicationContext());
        return instance;
    }

    /** The same preferences PetService keeps; LyricsView and LyricsSettings share them. */
    final SharedPreferences preferences;
    private final MusicBridge bridge;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads run one at a time in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A set, so adding the same listener twice is ignored, and notification follows registration
     * order.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private LyricsProvider.Request request;
    private String trackKey = "";
    private LyricsProvider.Result result;
    private String failure = "";

    private LyricsController(Context context) {
        preferences = context.getSharedPreferences("pet", Context.MODE_PRIVATE);
        bridge = MusicBridge.get(context);
    }

    /** The bridge is watched only while someone shows the lyrics. */
    void add(Listener listener) {
        // Only the first listener hooks the bridge; a duplicate add returns false and changes
        // nothing.
        if (listeners.add(listener) && listeners.size() == 1) bridge.add(this);
    }

    void remove(Listener listener) {
        // The bridge is unhooked only when the last listener leaves; removing an unknown listener
        // does nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) bridge.remove(this);
    }

    boolean enabled() {
        return preferences.getBoolean("lyrics_enabled", false);
    }

    /**
     * changed starts a load when lyrics are now on; publish still runs when changed returns early,
     * so views update on disable too.
     */
    void enabled(boolean value) {
        preferences.edit().putBoolean("lyrics_enabled", value).apply();
        changed();
        publish();
    }

    /** A new track cancels the request still running for the old one. */
    @Override public void changed() {
        // While disabled, track is null and the method returns, keeping trackKey; re-enabling on
        // the same track does not reload.
        LyricsModel.Track track = enabled() ? bridge.lyricTrack() : null;
        if (track == null || track.key().equals(trackKey)) return;
        if (request != null) request.cancel();
        LyricsProvider.Request current = new LyricsProvider.Request();
        request = current;
        trackKey = track.key();
        result = null;
        failure = "";
        // current is captured so the posted callback can tell whether a newer request has replaced
        // it.
        worker.execute(() -> {
            LyricsProvider.Result loaded = null;
            String error = "";
            try {
                loaded = LyricsProvider.load(track, current);
            } catch (Exception e) {
                // Only the exception's simple class name is kept; pair and diagnostics show it as
                // the failure reason.
                error = e.getClass().getSimpleName();
            }
            LyricsProvider.Result value = loaded;
            String reason = error;
            main.post(() -> {
                // A late answer for a replaced track is dropped.
                if (current != request) return;
                result = value;
                failure = reason;
                publish();
            });
        });
        // Published at once so views show the loading text while the worker runs.
        publish();
    }

    LyricsModel.Pair pair() {
        LyricsModel.Track track = bridge.lyricTrack();
        if (track == null) return new LyricsModel.Pair("♪ 等待网易云播放歌曲", "");
        // Loading is shown when the bridge's track differs from the loaded one, or when neither a
        // result nor a failure has arrived yet.
        if (!track.key().equals(trackKey) || result == null && failure.isEmpty()) {
            return new LyricsModel.Pair("正在加载歌词…", track.title());
        }
        if (result == null) return new LyricsModel.Pair("歌词加载失败", failure);
        // A result with no lines shows its message over the title instead of timed lines.
        if (result.lines().isEmpty()) return new LyricsModel.Pair(result.message(), track.title());
        return LyricsModel.pairAt(result.lines(), bridge.positionMs());
    }

    String diagnostics() {
        String state = trackKey.isEmpty() ? "未加载" : result != null ? "已加载"
                : failure.isEmpty() ? "加载中" : "失败 " + failure;
        return (enabled() ? "开" : "关") + " · " + state
                + (result == null ? "" : " · 歌曲ID=" + result.songId() + " · 来源=" + result.source()
                + " · 行数=" + result.lines().size());
    }

    private void publish() {
        // Iterates a copy, so a listener may remove itself during notification without breaking
        // the loop.
        for (Listener listener : new LinkedHashSet<>(listeners)) listener.lyricsChanged();
    }
}
