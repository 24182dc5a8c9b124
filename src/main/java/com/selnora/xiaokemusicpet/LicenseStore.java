package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device's licence credential, kept in the app's private preferences. */
final class LicenseStore {
    private final SharedPreferences preferences;
    String token;
    String deviceId;
    String licenseExpires;
    long highWater;

    LicenseStore(Context context) {
        preferences = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        token = preferences.getString("token", "");
        licenseExpires = preferences.getString("license_expires", "");
        highWater = preferences.getLong("high_water", 0L);
        deviceId = preferences.getString("device_id", "");
        // The device id is made once and kept, since the server binds the licence to it.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            if (!preferences.edit().putString("device_id", deviceId).commit()) {
                throw new IllegalStateException("无法读取受保护的授权信息");
            }
        }
    }

    /** The high-water mark only moves forward, so a clock set backwards can't rewind it. */
    void save(String token, String licenseExpires, long now) {
        long mark = Math.max(highWater, now);
        if (!preferences.edit().putString("token", token)
                .putString("license_expires", licenseExpires)
                .putLong("high_water", mark).commit()) {
            throw new IllegalStateException("无法保存授权信息");
        }
        this.token = token;
        this.licenseExpires = licenseExpires;
        highWater = mark;
    }
}
