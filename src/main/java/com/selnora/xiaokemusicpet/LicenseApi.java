/*
 * Sends a JSON payload by POST to a path under a base address and returns the status code with the
 * parsed JSON answer, whatever the status. requireConfiguration is a static check of an address
 * scheme and a public key length, separate from posting. Each LicenseApi reads its base address
 * once, from a system property or the build config. Each post opens its own connection and
 * disconnects it in finally, so calls share no connection state.
 */
package com.selnora.xiaokemusicpet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** JSON over HTTPS to the licence service. */
final class LicenseApi {
    /**
     * The status paired with the answer body; body is an empty JSONObject, not null, when the
     * answer is empty or is not object text.
     */
    static final class Result {
        final int status;
        final JSONObject body;

        Result(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    static void requireConfiguration(String api, String publicKey, boolean allowHttp) {
        String scheme = URI.create(api).getScheme();
        if (!"https".equals(scheme) && !(allowHttp && "http".equals(scheme))) {
            throw new IllegalArgumentException("licence api must use https");
        }
        // The key is raw base64url bytes, and LicenseVerifier prepends its DER prefix to exactly
        // these bytes; bad base64 also ends in IllegalArgumentException.
        if (Base64.getUrlDecoder().decode(publicKey).length != 32) {
            throw new IllegalArgumentException("licence key must be 32 bytes");
        }
    }

    /** The system property points the app at another licence service, such as one on this machine. */
    private final String base = System.getProperty("xiaoke.license.api", BuildConfig.LICENSE_API);

    /** Answers with any status; only an I/O failure throws. */
    Result post(String path, JSONObject payload) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // A 3xx answer is returned to the caller as its status instead of being followed to
            // another address.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Buffered, not streamed: in streaming mode the JDK drops the body of a 401 answer.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            int status = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, which can be null when there
            // is no body; then output stays empty.
            InputStream raw = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (raw != null) {
                try (InputStream input = raw) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
            }
            // Trimmed text that starts with a brace is parsed as an object; anything else,
            // including an empty answer, gives an empty object.
            String text = output.toString(StandardCharsets.UTF_8.name()).trim();
            return new Result(status, text.startsWith("{") ? new JSONObject(text) : new JSONObject());
        } finally {
            connection.disconnect();
        }
    }
}
