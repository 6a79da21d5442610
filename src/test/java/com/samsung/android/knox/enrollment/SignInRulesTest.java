package com.samsung.android.knox.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Service.SignatureGenerator;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.LogInFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.samsung.android.knox.enrollment.http.RequestBuilder;
import com.samsung.android.knox.enrollment.http.RequestHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules sign-in rests on: KnoxDeploymentService's branches, RequestHandler's errors, the GSLB signature. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    private HttpServer server;

    @Before
    public void freshApp() throws Exception {
        AppDriver.newProcess();
        AppDriver.useStub();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void euAccountSwitchesRegionAndSignsInAgain() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        server = LoginJobsTest.relay(AppDriver.useStub().getBaseUrl(), Collections.emptyMap(), seen);
        LoginJobsTest.useServer(server);
        StartActivity activity = AppDriver.launch().get();

        AppDriver.signIn(activity, "eu.admin@example.com", "EuAdmin#2024");

        assertEquals(Arrays.asList("/KnoxGSLB/v2/lookup/kagscan", "/ams/v1/auth/token", "/ams/v1/users/kdaUser",
                "/KnoxGSLB/v2/lookup/kagscan", "/ams/v1/auth/token", "/af/v1/admin/users"), seen);
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertTrue(LogInRepositoryImpl.getInstance(activity).getToken().getActive());
        SharedPreferences p = LoginJobsTest.prefs();
        assertEquals("EU", p.getString("countrycode", null));
        assertEquals("kg-eu-2001", p.getString("KGProfileID", null));
    }

    /** A failed KG permission check (400 {"code":4010109}) drops AF from the allowed services. */
    @Test
    public void kgPermissionFailureDropsAf() throws Exception {
        StartActivity activity = AppDriver.launch().get();

        AppDriver.signIn(activity, "afonly@example.com", "AfOnly#2024");     // AF dropped, nothing left but enrolled
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("This account has no permission to use this app.", AppDriver.text(activity, R.id.ErrorLoginText));

        AppDriver.signIn(activity, "none@example.com", "None#2024");         // nothing allowed, nothing enrolled
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Incorrect ID or password.", AppDriver.text(activity, R.id.ErrorLoginText));

        AppDriver.signIn(activity, "noaf@example.com", "NoAf#2024");         // KME and KC remain: signed in
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("KME,KC", LoginJobsTest.prefs().getString("services", null));
        assertEquals("", LoginJobsTest.prefs().getString("KGProfileID", null));
    }

    @Test
    public void requestHandlerErrorMessages() throws Exception {
        Map<String, String> canned = new HashMap<>();
        canned.put("/ok", "200 {\"profileId\":\"p\"}");
        canned.put("/code", "400 {\"code\":4010109,\"message\":\"USER_PERMISSION_CHECK_FAILED\"}");
        canned.put("/no-code", "400 {\"error\":\"bad_request\"}");
        canned.put("/described", "401 {\"error\":\"invalid_grant\",\"error_description\":\"Invalid username or password\"}");
        canned.put("/not-json", "401 Unauthorized!");
        canned.put("/other", "403 {\"code\":7,\"error_description\":\"not your tenant\"}");
        server = LoginJobsTest.relay(null, canned, new ArrayList<>());
        String base = "http://localhost:" + server.getAddress().getPort();

        assertEquals("{\"profileId\":\"p\"}", new RequestHandler().execute(RequestBuilder.buildGetRequest(base + "/ok", null)));
        String[][] cases = {
            {"/code", "4010109"}, {"/no-code", "Bad Request"},
            {"/described", "Invalid username or password"}, {"/not-json", "Unauthorized"},
            {"/other", "Forbidden"},
        };
        for (String[] c : cases) {
            try {
                new RequestHandler().execute(RequestBuilder.buildJsonRequest(base + c[0], "{}", null));
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    /**
     * getSignature gives enc[0..5] + "03" (data format of GSLB, KNOX, SEGD-API) + hex(timestamp ^ mask) + enc[5..],
     * where enc is Base64 of the AES-encrypted SHA-256 of the info, keyed by SHA-256(format, deviceid, service, time).
     */
    @Test
    public void signatureShape() throws Exception {
        String deviceId = "5a1f0c3e9b7d2468";
        String info = "{\"deviceid\":\"" + deviceId + "\",\"country_iso\":\"US\"}";
        for (String service : new String[] {"GSLB", "KNOX", "SEGD-API"}) {
            long before = System.currentTimeMillis();
            String sig = new SignatureGenerator().getSignature(info, service, null, 0L);
            long after = System.currentTimeMillis();

            assertEquals(service, 64 + 2 + 16, sig.length());
            assertEquals(service, "03", sig.substring(5, 7));
            long time = Long.parseUnsignedLong(sig.substring(7, 23), 16) ^ 0xFBEF10298F2D223AL;
            assertTrue(service, before <= time && time <= after);

            byte[] f2 = sha256(ByteBuffer.allocate(1 + deviceId.length() + service.length() + 8).put((byte) 3)
                    .put(deviceId.getBytes(StandardCharsets.UTF_8)).put(service.getBytes(StandardCharsets.UTF_8)).putLong(time).array());
            boolean cbc = (service.hashCode() + deviceId.hashCode()) % 2 == 0;
            Cipher aes = Cipher.getInstance(cbc ? "AES/CBC/PKCS5Padding" : "AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(f2, 5, 21), "AES");
            if (cbc) {
                aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(f2, 0, 16)));
            } else {
                aes.init(Cipher.DECRYPT_MODE, key);
            }
            byte[] enc = Base64.getDecoder().decode(sig.substring(0, 5) + sig.substring(23));
            assertArrayEquals(service, sha256(info.getBytes(StandardCharsets.UTF_8)), aes.doFinal(enc));
        }
        assertNull(new SignatureGenerator().getSignature(info, "ELM", null, 0L));
        assertNull(new SignatureGenerator().getSignature("{\"country_iso\":\"US\"}", "GSLB", null, 0L));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
