/*
 * Keeps the app's license state. One process-wide instance loads a stored token, verifies it with
 * the configured public key, and reports whether use is allowed at a clock that cannot fall behind
 * the stored high-water mark. Activation and revalidation post a JSON request on a single worker
 * thread and verify any returned token there. The outcome is then applied on the main looper,
 * which changes busy, claims and message and notifies listeners. A self-rescheduling tick
 * checkpoints the clock, reports expiry and starts throttled refreshes while listeners exist, and
 * a network callback also asks for a refresh.
 */
package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Owns on-device license state and periodic online revalidation. */
final class LicenseManager {
    interface Listener {
        void licenseChanged();
    }

    private static LicenseManager instance;

    private final Context context;
    private LicenseStore store;
    private LicenseVerifier verifier;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<Listener> listeners = new LinkedHashSet<>();

    private LicenseVerifier.Claims claims;
    /**
     * anchor is the wall-clock floor at start, later raised to the stored high-water value, and
     * bootAnchor is the matching elapsed-realtime reference; now() counts forward from them.
     */
    private long anchor;
    private long bootAnchor;
    private long lastCheckpoint;
    /**
     * Starting one minute in the past lets the first unforced request pass the 60 s throttle.
     */
    private long lastAttempt = -60_000L;
    /**
     * Allows only one request in flight; it is cleared only in the main-thread completion.
     */
    boolean busy;
    boolean configured;
    String message = "请输入管理员发放的小壳授权码。";

    static synchronized LicenseManager get(Context context) {
        // Holds the application context rather than the caller's context.
        if (instance == null) instance = new LicenseManager(context.getApplicationContext());
        return instance;
    }

    private LicenseManager(Context context) {
        this.context = context;
        bootAnchor = SystemClock.elapsedRealtime();
        anchor = System.currentTimeMillis();
        try {
            store = new LicenseStore(context);
            anchor = Math.max(anchor, store.highWater);
            LicenseApi.requireConfiguration(BuildConfig.LICENSE_API, BuildConfig.LICENSE_PUBLIC_KEY, false);
            verifier = new LicenseVerifier(BuildConfig.LICENSE_PUBLIC_KEY, BuildConfig.LICENSE_PRODUCT);
            configured = true;
            // A stored token that no longer verifies for this device is wiped, so the user is
            // asked to activate again.
            if (!store.token.isEmpty()) {
                try {
                    claims = verifier.verify(store.token, store.deviceId);
                    message = allowed() ? "授权凭证有效，正在等待联网续验。" : "离线凭证已到期，请联网续验。";
                } catch (Exception invalid) {
                    store.save("", "", now());
                    message = "设备凭证核验失败，请重新激活。";
                }
            }
        } catch (Exception failure) {
            // A null store means the protected storage could not be read; otherwise setup failed
            // later, configured stays false, and requests are refused.
            message = store == null ? "无法读取受保护的授权信息，请重试或联系管理员。"
                    : "此安装包尚未配置可用的授权环境，请联系管理员。";
        }
        if (configured) {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            try {
                manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Posted so the refresh runs on the main looper like every other state
                        // change; the 60 s throttle still applies.
                        handler.post(() -> refresh(false));
                    }
                });
            } catch (RuntimeException ignored) {
            }
        }
        handler.post(tick);
    }

    long now() {
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - bootAnchor);
        // Setting the wall clock back cannot rewind licensing time: with a high-water of 1,000,000
        // ms, a wall clock of 900,000 and 5,000 ms elapsed, this returns 1,005,000.
        return Math.max(System.currentTimeMillis(), anchor + elapsed);
    }

    boolean allowed() {
        return configured && claims != null && claims.validAt(now() / 1000L);
    }

    boolean hasCredential() {
        return store != null && !store.token.isEmpty();
    }

    String deviceId() {
        return store == null ? "" : store.deviceId;
    }

    String summary() {
        if (!allowed()) return message;
        String expiry = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(new Date(claims.expires * 1000L));
        return "授权有效 · 离线可用至 " + expiry + "\n" + message;
    }

    void add(Listener listener) {
        listeners.add(listener);
        // A new listener is called at once so it can show the current state without waiting for a
        // change.
        listener.licenseChanged();
    }

    void remove(Listener listener) {
        listeners.remove(listener);
    }

    void activate(String code) {
        request(true, code.trim(), true);
    }

    void refresh(boolean force) {
        if (hasCredential()) request(false, "", force);
    }

    private void request(boolean activation, String code, boolean force) {
        if (!configured || busy) return;
        // Unforced requests within 60 s of the last attempt are dropped; activation always forces.
        if (!force && SystemClock.elapsedRealtime() - lastAttempt < 60_000L) return;
        // Codes must be 1 to 100 characters after trimming; rejection happens before lastAttempt
        // is updated, so it does not count as an attempt.
        if (activation && (code.isEmpty() || code.length() > 100)) {
            message = "请填写完整授权码。";
            publish();
            return;
        }
        busy = true;
        lastAttempt = SystemClock.elapsedRealtime();
        message = activation ? "正在激活…" : "正在联网续验…";
        publish();
        // Token and device id are read on the main thread before the worker runs, so the request
        // uses one consistent pair.
        final String sentToken = store.token;
        final String deviceId = store.deviceId;
        worker.execute(() -> {
            LicenseApi.Result response = null;
            LicenseVerifier.Claims fresh = null;
            String freshToken = "";
            String failure = "";
            try {
                JSONObject payload = new JSONObject().put("product", BuildConfig.LICENSE_PRODUCT)
                        .put("device_id", deviceId);
                if (activation) {
                    payload.put("code", code)
                            .put("device_label", Build.MANUFACTURER + " " + Build.MODEL);
                } else {
                    payload.put("token", sentToken);
                }
                response = new LicenseApi().post(activation ? "/api/v1/activate" : "/api/v1/validate",
                        payload);
                if (response.status == 200) {
                    freshToken = response.body.getString("token");
                    fresh = verifier.verify(freshToken, deviceId);
                    // A token that verifies but is already expired is handled like a bad signature
                    // and reported as a verification failure.
                    if (!fresh.validAt(now() / 1000L)) throw new GeneralSecurityException("credential_expired");
                }
            } catch (GeneralSecurityException invalid) {
                failure = "服务器凭证核验失败，请检查授权环境。";
            } catch (Exception network) {
                failure = "暂时无法连接授权服务，请检查网络后重试。";
            }
            // Effectively final copies that the main-thread lambda can capture.
            LicenseApi.Result result = response;
            LicenseVerifier.Claims freshClaims = fresh;
            String freshCredential = freshToken;
            String reason = failure;
            handler.post(() -> {
                busy = false;
                if (!reason.isEmpty()) {
                    // A failed exchange keeps the existing claims and only notes whether offline
                    // use can continue.
                    message = reason + (allowed() ? " 当前可继续离线使用。" : "");
                } else if (result != null && result.status == 200 && freshClaims != null) {
                    try {
                        // Claims are replaced only after the save succeeds, so a failed save
                        // leaves the previous credential in effect.
                        store.save(freshCredential, result.body.optString("license_expires_at", ""), now());
                        claims = freshClaims;
                        message = activation ? "激活成功。" : "已完成联网续验。";
                    } catch (Exception save) {
                        message = "凭证未能安全保存，请重试。";
                    }
                } else if (result != null) {
                    String error = result.body.optString("error", "");
                    message = LicensePolicy.message(result.status, error);
                    // Only replies that LicensePolicy treats as final clear the claims and the
                    // stored token; if clearing fails, configured becomes false and no later
                    // request is sent.
                    if (LicensePolicy.definitive(activation, result.status, error)) {
                        claims = null;
                        try {
                            store.save("", "", now());
                        } catch (Exception clear) {
                            configured = false;
                        }
                    }
                }
                publish();
            });
        });
    }

    private void publish() {
        // Iterates over a copy so a listener may add or remove listeners while it is being
        // notified.
        for (Listener listener : new LinkedHashSet<>(listeners)) listener.licenseChanged();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (claims != null && !allowed()) {
                message = "离线凭证已到期，请联网续验。";
                publish();
            }
            // Every 30 s the current token is saved again with the current now(); if that save
            // fails, the in-memory claims are dropped.
            if (store != null && now() - lastCheckpoint >= 30_000L) {
                try {
                    store.save(store.token, store.licenseExpires, now());
                    lastCheckpoint = now();
                } catch (Exception secureCounter) {
                    claims = null;
                    message = "无法安全保存授权信息，请重试。";
                    publish();
                }
            }
            if (!listeners.isEmpty()) refresh(false);
            // The next run comes after the time left until expiry, clamped to 250 ms to 15 s:
            // 4,000 ms left gives 4,000 and 100 ms gives 250; no claims or a passed expiry gives
            // 15,000.
            long delay = claims == null ? 15_000L
                    : claims.expires * 1000L - now();
            handler.postDelayed(this, Math.max(250, Math.min(15_000L, delay <= 0
                    ? 15_000L : delay)));
        }
    };
}
