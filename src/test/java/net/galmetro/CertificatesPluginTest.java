/*
 * Tests the Certificates plugin under Robolectric through Host, which calls execute the way
 * Cordova's bridge does. Each test first activates the plugin with a list holding one server. It
 * then feeds the installed web view client an untrusted-certificate SSL error through a recording
 * SslErrorHandler. It checks the dialog shown, the handler's decision and the keep-callback
 * answers sent on activate's callback. setUp clears the client's static INSTANCE so that no state
 * carries from one test to the next, and later updateServersList calls change what the client does
 * with a certificate id it already knows.
 */
package net.galmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificatesPluginTest {
    private static final String HOST = "127.0.0.1";
    // Two self-signed certificates of CN=galmetro valid from 2020 to 2040, each with its own key (DER, base64)
    private static final String CERTIFICATE = "MIIBOzCB46ADAgECAggwzr2eAMrbUTAKBggqhkjOPQQDAjATMREwDwYDVQQDEwhnYWxtZXRybzAeFw0yMDAxMDEwMDAwMDBaFw00"
            + "MDAxMDEwMDAwMDBaMBMxETAPBgNVBAMTCGdhbG1ldHJvMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBJUFtkCv4kNLT9KOzNCQ"
            + "n6GuzbG0IK/mBo7dHQCR9QtbOZqWgaCqkOE3iC2Erfm45o9HKdIjk3T9MoaVV6b92KMhMB8wHQYDVR0OBBYEFIP36jTP3uqer6XE"
            + "YkKJbVZ1H/4IMAoGCCqGSM49BAMCA0cAMEQCIHmn7YOSjizoUs3oXV0iS5Wcx93czo5JvAWOrDH6aV7vAiAyocLO1f8/dyqz2pb3PXypkbtz3WxYK1Qohv7/AzxgAQ==";
    /**
     * Parsed by certificate just like CERTIFICATE; storedAnswersAreKeptForTheSameCertificateOnly
     * expects it to open a new dialog instead of reusing CERTIFICATE's stored answer.
     */
    private static final String OTHER_KEY = "MIIBPDCB46ADAgECAgh6Fl84piEOyDAKBggqhkjOPQQDAjATMREwDwYDVQQDEwhnYWxtZXRybzAeFw0yMDAxMDEwMDAwMDBaFw00"
            + "MDAxMDEwMDAwMDBaMBMxETAPBgNVBAMTCGdhbG1ldHJvMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE8YKivr5mmP8IW6D2DMDV"
            + "npn9An1aTmcl8LIQUfugs8Q72biQIfmty4q6Lu05dbTG0y2YGcb5J6SfsbFqalFllKMhMB8wHQYDVR0OBBYEFBH45uVZvW6gpz+f"
            + "mfVWWpcpqhO3MAoGCCqGSM49BAMCA0gAMEUCIDz/bwgTnvuIGGAUC+6wUu9UyVKFPsd67pvCAmxjlot5AiEAiYfcoJgb6jxqhlNnrpWUcif82k7GJhJ5sRdOJOmjJu0=";

    /**
     * A new Host per test, so each test runs against a freshly started MainActivity and plugin.
     */
    private Host host;

    /**
     * Decodes the base64 DER, parses it with the platform's X.509 factory and wraps it in the
     * SslCertificate form that SslError carries.
     */
    private static SslCertificate certificate(String der) throws Exception {
        return new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(der))));
    }
    /**
     * Host.exec keeps adding keep-callback results to the list it returned, so answers sent from
     * dialogs after activate returns still appear here.
     */
    private List<PluginResult> callback;

    /** Plays the WebView's SslErrorHandler: what the client decided. */
    private static class Answer extends SslErrorHandler {
        /**
         * Stays null until the client calls proceed or cancel; the tests read null as a dialog
         * still waiting for the user.
         */
        String decision;
        @Override public void proceed() { decision = "proceed"; }
        @Override public void cancel() { decision = "cancel"; }
    }

    @Before
    public void setUp() throws Exception {
        // the client outlives one app: each test starts without it
        Field instance = CertificatesCordovaWebViewClient.class.getDeclaredField("INSTANCE");
        // INSTANCE is private, so it has to be made accessible before it can be written; the null
        // target is allowed because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        // Created after the reset, so the activity's plugin installs a fresh client.
        host = new Host();
    }

    /**
     * Builds a JSON array with one server entry. For example, servers("true", "", "") gives a
     * server with ssl "true" and an empty certificate id and status, one never answered.
     */
    private static String servers(String ssl, String id, String status) {
        return "[{\"uuid\":\"u1\",\"name\":\"Lab\",\"host\":\"" + HOST + "\",\"ssl\":\"" + ssl
                + "\",\"certificate_id\":\"" + id + "\",\"certificate_status\":\"" + status + "\"}]";
    }

    private void activate(String servers, String lang) throws Exception {
        // rawArgs is a two-element JSON array: the server list, then the language code that picks
        // the dialog's texts.
        callback = host.exec("Certificates", "activate", "[" + servers + ",\"" + lang + "\"]");
    }

    /** The WebView meets a self-signed certificate of host's. */
    private Answer sslError(String host, String certificate) throws Exception {
        Answer answer = new Answer();
        this.host.view.getWebViewClient().onReceivedSslError(this.host.view, answer,
                new SslError(SslError.SSL_UNTRUSTED, certificate(certificate), "https://" + host + "/"));
        return answer;
    }

    private static void click(int button) {
        // Clicks the most recent dialog's button, then runs the main looper's pending tasks so the
        // decision and the callback answer exist before asserting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject answerSent(int index) throws Exception {
        // Each answer keeps the callback open so that later certificates can still report on it;
        // its message is JSON.
        assertTrue(callback.get(index).getKeepCallback());
        return new JSONObject(callback.get(index).getMessage());
    }

    @Test
    public void activateInstallsTheClient() throws Exception {
        // activate sends nothing right away; its callback stays open for the answers.
        activate(servers("true", "", ""), "en");
        assertTrue(host.view.getWebViewClient() instanceof CertificatesCordovaWebViewClient);
        assertTrue(callback.isEmpty());
    }

    @Test
    public void updateServersListReplacesTheListAndOtherActionsAreRefused() throws Exception {
        activate(servers("true", "", ""), "en");
        // updateServersList answers at once on its own callback with a fixed message, and
        // getServers shows the list was replaced.
        List<PluginResult> results = host.exec("Certificates", "updateServersList", "[" + servers("false", "", "") + ",\"en\"]");
        assertEquals("SSC Plugin execute updateServersList", results.get(0).getStrMessage());
        assertEquals("false", ((CertificatesCordovaWebViewClient) host.view.getWebViewClient())
                .getServers().getJSONObject(0).getString("ssl"));

        results = host.exec("Certificates", "unknown", "[]");
        // execute returns false yet still sends an ERROR result with "Invalid Command", since Host
        // adds no result of its own.
        assertFalse(host.returned);
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("Invalid Command", results.get(0).getStrMessage());
    }

    @Test
    public void aNewCertificateIsApprovedInFrench() throws Exception {
        // a list sent before activate leaves activate's language and callback in force
        host.exec("Certificates", "updateServersList", "[" + servers("true", "", "") + ",\"en\"]");
        activate(servers("true", "", ""), "fr");
        Answer answer = sslError(HOST, CERTIFICATE);
        // The handler is held undecided while the dialog is up.
        assertNull(answer.decision);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nouveau certificat", shadowOf(dialog).getTitle());
        // Server name, address and the certificate's name, one per line; the French labels put a
        // space before the colon.
        assertEquals("Serveur : Lab\nAdresse IP : " + HOST + "\nCertificat : galmetro", shadowOf(dialog).getMessage());
        assertEquals("Approuver", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("proceed", answer.decision);
        JSONObject sent = answerSent(0);
        assertEquals("u1", sent.getString("uuid"));
        assertEquals("galmetro", sent.getString("certificate"));
        // The id is only checked to be 32 lowercase hex digits; how it is derived is up to the
        // plugin.
        assertTrue(sent.getString("certificate_id").matches("[0-9a-f]{32}"));
        // Approving proceeds and reports trusted together with the server's uuid, so the app can
        // store the answer and send it back in a later list.
        assertEquals("trusted", sent.getString("certificate_status"));
    }

    @Test
    public void aNewCertificateIsDeclinedInEnglish() throws Exception {
        activate(servers("true", "", ""), "en");
        Answer answer = sslError(HOST, CERTIFICATE);
        assertEquals("New certificate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancel", answer.decision);
        // Declining cancels the load and reports untrusted.
        assertEquals("untrusted", answerSent(0).getString("certificate_status"));
    }

    @Test
    public void storedAnswersAreKeptForTheSameCertificateOnly() throws Exception {
        activate(servers("true", "", ""), "en");
        sslError(HOST, CERTIFICATE);
        click(AlertDialog.BUTTON_POSITIVE);
        // Kept so the test can send the stored answer back the way the app would.
        String id = answerSent(0).getString("certificate_id");
        int dialogs = ShadowAlertDialog.getShownDialogs().size();

        // With a matching id, trusted proceeds and untrusted cancels, and an unchanged dialog
        // count shows that neither case asked the user again.
        host.exec("Certificates", "updateServersList", "[" + servers("true", id, "trusted") + ",\"en\"]");
        assertEquals("proceed", sslError(HOST, CERTIFICATE).decision);
        host.exec("Certificates", "updateServersList", "[" + servers("true", id, "untrusted") + ",\"en\"]");
        assertEquals("cancel", sslError(HOST, CERTIFICATE).decision);
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

        // the same names and dates with another key
        assertNull(sslError(HOST, OTHER_KEY).decision);
        // A different certificate gives a different id, so the stored answer does not apply and
        // exactly one more dialog is shown.
        assertEquals(dialogs + 1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void otherErrorsFallBackToCordova() throws Exception {
        // ssl "false" means the client does not handle the error itself: it cancels and sends
        // nothing.
        activate(servers("false", "", ""), "en");
        assertEquals("cancel", sslError(HOST, CERTIFICATE).decision);
        assertTrue(callback.isEmpty());

        // An address that is in no server entry also cancels, reports an ERROR prefixed "SSC
        // Plugin Error : " and shows no dialog.
        assertEquals("cancel", sslError("127.0.0.2", CERTIFICATE).decision);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.get(0).getStatus());
        assertTrue(callback.get(0).getStrMessage().startsWith("SSC Plugin Error : "));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }
}
