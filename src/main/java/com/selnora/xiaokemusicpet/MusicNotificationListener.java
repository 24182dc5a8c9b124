/*
 * Notification listener service that forwards target-app notifications to the shared MusicBridge
 * and keeps its listenerConnected flag in step with the binding.
 */
package com.selnora.xiaokemusicpet;

import android.content.ComponentName;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Maintains access to NetEase Cloud Music's own media actions. */
public final class MusicNotificationListener extends NotificationListenerService {
    /**
     * On connect, a full snapshot replaces the bridge's map; if reading it fails, the error is
     * reported and refresh still runs.
     */
    @Override public void onListenerConnected() {
        MusicBridge bridge = MusicBridge.get(this);
        bridge.listenerConnected = true;
        try {
            bridge.replaceNotifications(getActiveNotifications());
        } catch (RuntimeException e) {
            bridge.problem("通知连接暂不可用：" + e.getClass().getSimpleName());
        }
        bridge.refresh();
    }

    @Override public void onNotificationPosted(StatusBarNotification notification) {
        if (ControlPolicy.isTarget(notification.getPackageName())) {
            MusicBridge.get(this).notificationPosted(notification);
        }
    }

    @Override public void onNotificationRemoved(StatusBarNotification notification) {
        if (ControlPolicy.isTarget(notification.getPackageName())) {
            MusicBridge.get(this).notificationRemoved(notification.getKey());
        }
    }

    /**
     * On disconnect the map is emptied, and a rebind is requested only while access is still
     * granted.
     */
    @Override public void onListenerDisconnected() {
        MusicBridge bridge = MusicBridge.get(this);
        bridge.listenerConnected = false;
        bridge.replaceNotifications(new StatusBarNotification[0]);
        bridge.refresh();
        if (bridge.accessGranted()) {
            requestRebind(new ComponentName(this, MusicNotificationListener.class));
        }
    }
}
