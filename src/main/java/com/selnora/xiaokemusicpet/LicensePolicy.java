/*
 * Turns authorization-server replies into user messages and decides which replies end a stored
 * license. Only revalidation replies can be definitive, and only for exact status and error pairs,
 * because && binds tighter than ||; activation failures never clear state.
 */
package com.selnora.xiaokemusicpet;

final class LicensePolicy {
    static boolean definitive(boolean activation, int status, String error) {
        if (activation) return false;
        return status == 403 && ("license_revoked".equals(error) || "license_expired".equals(error)
                || "device_released".equals(error) || "token_mismatch".equals(error))
                || status == 401 && "invalid_token".equals(error)
                || status == 404 && "license_not_found".equals(error);
    }

    static String message(int status, String error) {
        switch (error) {
            case "license_revoked": return "此授权已被撤销，请联系管理员。";
            case "license_expired": return "此授权已到期，请联系管理员续期。";
            case "device_limit": return "设备名额已满，请联系管理员解绑旧设备。";
            case "bad_code":
            case "license_not_found": return "未找到有效授权，请核对授权码与所用环境。";
            case "device_released": return "此设备已被解绑，请重新激活。";
            case "token_mismatch":
            case "invalid_token": return "设备凭证无效，请重新激活。";
            case "rate_limited": return "请求较频繁，请稍后重试。";
            // An unknown or empty error falls back on the status: 500 and above reads as service
            // unavailable, and anything else as a generic failure.
            default: return status >= 500 ? "授权服务暂不可用，请稍后重试。" : "未能完成授权请求，请稍后重试。";
        }
    }
}
