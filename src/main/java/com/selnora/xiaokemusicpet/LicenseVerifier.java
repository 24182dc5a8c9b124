/*
 * Rebuilds an Ed25519 public key from a raw base64url key once, in the constructor, and verify
 * checks tokens against it. verify splits on the single dot, checks the signature over the first
 * part's ASCII text, then decodes that part to JSON and requires the configured product and the
 * given device id before returning the expiry. Shape, signature, decoding, JSON and binding
 * failures all surface as GeneralSecurityException, so callers catch one type. Claims.validAt
 * compares a time in epoch seconds against that expiry.
 */
package com.selnora.xiaokemusicpet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a licence token: base64url(JSON claims) "." base64url(Ed25519 signature of the first
 * part), bound to one product and one device.
 */
final class LicenseVerifier {
    /** The DER prefix that turns a raw 32-byte Ed25519 key into an X.509 public key. */
    private static final byte[] PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70,
            0x03, 0x21, 0x00};

    static final class Claims {
        /** Epoch seconds. */
        final long expires;

        Claims(long expires) { this.expires = expires; }

        /**
         * The expiry is exclusive: with expires 2,000,000,000, second 1,999,999,999 is valid and
         * 2,000,000,000 is not.
         */
        boolean validAt(long epochSeconds) { return epochSeconds < expires; }
    }

    private final PublicKey key;
    private final String product;

    /**
     * The prefix and raw key bytes are joined into one X.509 encoding; requireConfiguration is
     * where a 32-byte raw key is enforced.
     */
    LicenseVerifier(String publicKey, String product) throws GeneralSecurityException {
        byte[] raw = Base64.getUrlDecoder().decode(publicKey);
        byte[] encoded = new byte[PREFIX.length + raw.length];
        System.arraycopy(PREFIX, 0, encoded, 0, PREFIX.length);
        System.arraycopy(raw, 0, encoded, PREFIX.length, raw.length);
        key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        this.product = product;
    }

    Claims verify(String token, String deviceId) throws GeneralSecurityException {
        int dot = token.indexOf('.');
        // indexOf gives -1 with no dot and 0 for an empty first part, so both fail, and a second
        // dot fails too; "no-signature" ends here.
        if (dot <= 0 || dot != token.lastIndexOf('.')) throw new GeneralSecurityException("malformed");
        String body = token.substring(0, dot);
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(key);
            // The signature covers the base64url text itself, so it is checked before anything is
            // decoded.
            signature.update(body.getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(token.substring(dot + 1)))) {
                throw new GeneralSecurityException("signature");
            }
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(body),
                    StandardCharsets.UTF_8));
            if (!product.equals(claims.optString("product"))) throw new GeneralSecurityException("product");
            if (!deviceId.equals(claims.optString("device_id"))) throw new GeneralSecurityException("device");
            // getLong throws JSONException when expires is absent or not a number, which the catch
            // below turns into "malformed".
            return new Claims(claims.getLong("expires"));
        } catch (IllegalArgumentException | JSONException malformed) {
            throw new GeneralSecurityException("malformed", malformed);
        }
    }
}
