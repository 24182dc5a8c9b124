/*
 * Robolectric tests of licensing through the real screen, the licence manager, the store, the
 * verifier and the configuration check. Each test starts from AppFixture.fresh(), so the
 * singletons are rebuilt on that test's Application. Several tests plant claims or a stored token
 * through reflection or the store before acting. The network cases run on worker threads, and the
 * tests wait with AppFixture.await, which idles the main looper until busy clears.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppFixture.fresh();
    }

    @Test
    public void activationFromTheScreenIsAnsweredByTheLicenceService() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        LicenseManager license = LicenseManager.get(app);
        // With the field empty, no request starts and busy stays false, and a message asking for
        // the full code is shown.
        AppFixture.find(screen, "激活").performClick();
        assertFalse(license.busy);
        assertTrue(AppFixture.text(screen).contains("请填写完整授权码。"));

        ((EditText) AppFixture.find(screen, "管理员发放的授权码")).setText(" XK-TEST-0001 ");
        AppFixture.find(screen, "激活").performClick();
        // The click sets busy at once, before any answer, and the activate button is disabled in
        // the same step.
        assertTrue(license.busy);
        assertFalse(AppFixture.find(screen, "激活").isEnabled());
        // await polls at most 500 times at 20 ms, about 10 seconds, before the assertions run
        // anyway.
        AppFixture.await(() -> !license.busy);
        assertTrue(AppFixture.text(screen).contains("未找到有效授权，请核对授权码与所用环境。"));
        assertTrue(AppFixture.find(screen, "激活").isEnabled());
        assertFalse(license.allowed());
    }

    @Test
    public void revalidationRefusedOnlineDropsTheLicenceAndStopsThePet() throws Exception {
        // allow plants claims valid for a day; saving "old.token" gives a credential for the
        // forced revalidation to send.
        LicenseManager license = AppFixture.allow(app);
        ((LicenseStore) AppFixture.field(license, "store").get(license)).save("old.token", "", license.now());
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay permission granted, the created service keeps running until the licence
        // is dropped.
        ServiceController<PetService> pet = Robolectric.buildService(PetService.class).create();
        assertFalse(shadowOf(pet.get()).isStoppedBySelf());

        license.refresh(true);
        AppFixture.await(() -> !license.busy);
        assertEquals("设备凭证无效，请重新激活。", license.message);
        assertFalse(license.allowed());
        assertFalse(license.hasCredential());
        // The "?" default tells a missing key apart from a token stored as empty.
        assertEquals("", app.getSharedPreferences("license", 0).getString("token", "?"));
        assertTrue(shadowOf(pet.get()).isStoppedBySelf());
    }

    @Test
    public void offlineUseEndsAtExpiryAndSurvivesAnUnreachableService() throws Exception {
        LicenseManager license = AppFixture.allow(app);
        ((LicenseStore) AppFixture.field(license, "store").get(license)).save("old.token", "", license.now());
        // Port 9 on loopback is expected to be unreachable, so the request fails with an I/O error
        // and offline use continues.
        System.setProperty("xiaoke.license.api", "https://127.0.0.1:9");
        try {
            license.refresh(true);
            AppFixture.await(() -> !license.busy);
        } finally {
            System.setProperty("xiaoke.license.api", "https://127.0.0.1:8443");
        }
        assertEquals("暂时无法连接授权服务，请检查网络后重试。 当前可继续离线使用。", license.message);
        assertTrue(license.allowed());

        // The next tick is at most 15 s away.
        AppFixture.field(license, "claims").set(license, new LicenseVerifier.Claims(license.now() / 1000L + 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(license.allowed());
        assertEquals("离线凭证已到期，请联网续验。", license.message);
    }

    @Test
    public void aStoredTokenThatFailsVerificationIsWipedAtStart() throws Exception {
        // The token is written before the manager exists, so it is checked and wiped during
        // construction.
        app.getSharedPreferences("license", 0).edit().putString("token", "forged.token").commit();
        LicenseManager license = LicenseManager.get(app);
        assertEquals("设备凭证核验失败，请重新激活。", license.summary());
        assertFalse(license.hasCredential());
        assertFalse(license.allowed());
    }

    @Test
    public void verifierAcceptsOnlyTokensSignedForThisProductAndDevice() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The X.509 encoding ends with the 32 raw key bytes, which is what the verifier expects
        // before adding its prefix.
        byte[] encoded = keys.getPublic().getEncoded();
        LicenseVerifier verifier = new LicenseVerifier(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length)), "xiaoke");

        LicenseVerifier.Claims claims = verifier.verify(token(keys, "xiaoke", "device-1"), "device-1");
        assertEquals(2_000_000_000L, claims.expires);
        assertTrue(claims.validAt(1_999_999_999L));
        // The expiry second itself is already invalid.
        assertFalse(claims.validAt(2_000_000_000L));
        assertFalse(claims.validAt(2_000_000_001L));

        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The cases in order: a foreign signing key, another device, another product, and a token
        // with no dot.
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(token(other, "xiaoke", "device-1"), "device-1"));
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(token(keys, "xiaoke", "device-1"), "device-2"));
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(token(keys, "other", "device-1"), "device-1"));
        assertThrows(GeneralSecurityException.class, () -> verifier.verify("no-signature", "device-1"));
    }

    @Test
    public void configurationNeedsHttpsAndA32ByteKey() {
        // The build's own address and key must pass without allowing plain http.
        LicenseApi.requireConfiguration(BuildConfig.LICENSE_API, BuildConfig.LICENSE_PUBLIC_KEY, false);
        LicenseApi.requireConfiguration("http://127.0.0.1:8080", BuildConfig.LICENSE_PUBLIC_KEY, true);
        assertThrows(IllegalArgumentException.class, () ->
                LicenseApi.requireConfiguration("http://127.0.0.1:8080", BuildConfig.LICENSE_PUBLIC_KEY, false));
        // A key that does not decode to 32 bytes is rejected even with a valid address.
        assertThrows(IllegalArgumentException.class, () ->
                LicenseApi.requireConfiguration(BuildConfig.LICENSE_API, "c2hvcnQta2V5", false));
    }

    /**
     * Signs the ASCII base64url text of the claims, as verify reads it, with a fixed expiry of
     * 2,000,000,000.
     */
    private static String token(KeyPair keys, String product, String deviceId) throws Exception {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject()
                .put("product", product).put("device_id", deviceId).put("expires", 2_000_000_000L)
                .toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }
}
