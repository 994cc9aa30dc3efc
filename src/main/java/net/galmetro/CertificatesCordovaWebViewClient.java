/*
 * Decides how the Cordova WebView reacts to TLS certificate errors for a configured list of
 * servers, and reports the user's decisions to JavaScript. onReceivedSslError resolves the failing
 * URL's host and looks up the matching entry in the shared servers array. It handles the error
 * itself only when that server is marked ssl "true", the error is an untrusted issuer and the
 * certificate is within its validity window; then it proceeds, cancels or asks the user according
 * to the stored status and certificate fingerprint. Every other case, and any failure, goes to the
 * default SystemWebViewClient handling. A single static instance is shared: getInstance creates it
 * once and later refreshes its context, server list, language and, once the old one is finished,
 * its callback.
 */
package net.galmetro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificatesCordovaWebViewClient extends SystemWebViewClient {
    public static final String TAG = "CertificatesCordovaWebViewClient";
    
    /**
     * Shared instance returned by getInstance; it keeps the engine passed on the first call,
     * because later calls only refresh the other fields.
     */
    private static CertificatesCordovaWebViewClient INSTANCE;
    private Context context;
    /**
     * Channel for results and errors sent back to JavaScript; results go out with keepCallback
     * set, so it stays open for later certificate decisions.
     */
    private CallbackContext callbackContext;
    /**
     * Array of server objects; entries are matched on "host" and read for "ssl", "certificate_id",
     * "certificate_status", "name" and "uuid".
     */
    private JSONArray servers;
    /**
     * Dialog language: "fr" selects the French labels, and any other value selects English.
     */
    private String lang;
    
    public JSONArray getServers() {
        return servers;
    }
    
    public void setServers(JSONArray servers) {
        this.servers = servers;
    }
    
    public CertificatesCordovaWebViewClient(SystemWebViewEngine parentEngine, Context context, CallbackContext callbackContext, JSONArray servers, String lang) {
        super(parentEngine);
        
        this.context = context;
        this.callbackContext = callbackContext;
        this.servers = servers;
        this.lang = lang;
    }
    
    /**
     * Synchronized so two callers cannot both build an instance. The callback is replaced only
     * when the stored one is finished, so an open callback kept from an earlier call keeps
     * receiving results.
     */
    public static synchronized CertificatesCordovaWebViewClient getInstance(SystemWebViewEngine parentEngine, Context context, CallbackContext callbackContext, JSONArray servers, String lang) {
        if (INSTANCE == null) {
            INSTANCE = new CertificatesCordovaWebViewClient(parentEngine, context, callbackContext, servers, lang);
        } else {
            INSTANCE.context = context;
            INSTANCE.servers = servers;
            INSTANCE.lang = lang;
            if (INSTANCE.callbackContext.isFinished()) {
                INSTANCE.callbackContext = callbackContext;
            }
        }
        return INSTANCE;
    }
    
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            URL url_ssl = new URL(error.getUrl());
            final JSONObject server = getCurrentServer(InetAddress.getByName(url_ssl.getHost()).toString().substring(1));
            final String ssl = server.getString("ssl");
            final String certificatIdStored = server.getString("certificate_id");
            final SslCertificate certificate = error.getCertificate();
            final Date validNotBeforeDate = certificate.getValidNotBeforeDate();
            final Date validNotAfterDate = certificate.getValidNotAfterDate();
            // an MD5 of the certificate's DER encoding, as SslCertificate saves it (getX509Certificate needs API 29)
            final String certificateId = md5(SslCertificate.saveState(certificate).getByteArray("x509-certificate"));
            Date now = new Date();

            // Handled here only when the primary error is SSL_UNTRUSTED, the server's ssl value is
            // "true" and now lies strictly between notBefore and notAfter; an expired certificate
            // or any other primary error takes the default path.
            if(ssl.equals("true") && error.getPrimaryError() == SslError.SSL_UNTRUSTED && (now.after(validNotBeforeDate) && now.before(validNotAfterDate))) {
                String certificateStatusStored = server.getString("certificate_status");
                // A fingerprint that differs from the stored one voids the stored status, so a
                // replaced certificate is asked about again even if the previous one was trusted.
                if(!certificatIdStored.equals(certificateId)) {
                    certificateStatusStored = "undefined";
                }

                // default is listed first but still catches only values other than "untrusted" and
                // "trusted", such as "undefined" or an unknown status.
                switch (certificateStatusStored) {
                    default:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        JSONObject translation;
                        if(lang.equals("fr")) {
                            translation = new JSONObject("{\"new_certificate\":\"Nouveau certificat\",\"server\":\"Serveur\",\"ip_adress\":\"Adresse IP\",\"certificate\":\"Certificat\",\"approve\":\"Approuver\",\"decline\":\"Décliner\"}");
                        } else {
                            translation = new JSONObject("{\"new_certificate\":\"New certificate\",\"server\":\"Server\",\"ip_adress\":\"IP adress\",\"certificate\":\"Certificate\",\"approve\":\"Approve\",\"decline\":\"Decline\"}");
                        }
                        builder.setTitle(translation.getString("new_certificate"));
                        // The message shows the server's name, its configured host and the
                        // certificate's common name, one per line.
                        builder.setMessage(
                            translation.getString("server")+" : "+server.getString("name")+"\n"+
                            translation.getString("ip_adress")+" : "+server.getString("host")+"\n"+
                            translation.getString("certificate")+" : "+certificate.getIssuedTo().getCName()
                        );

                        // Approving lets this load continue and reports the certificate with
                        // status "trusted"; a server entry later passed back with this
                        // certificate_id and that status proceeds without a dialog.
                        builder.setPositiveButton(translation.getString("approve"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.proceed();

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("uuid", server.getString("uuid"));
                                    obj.put("certificate", certificate.getIssuedTo().getCName());
                                    obj.put("certificate_id", certificateId);
                                    obj.put("certificate_status", "trusted");
                                } catch (JSONException e) {
                                    Log.d(TAG, "SSC Plugin Error : "+e);
                                    callbackContext.error("SSC Plugin Error : "+e);
                                }
                                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                                // Keeping the callback lets the same JavaScript callback receive
                                // later decisions, instead of being closed by this one.
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                        });
                        // Declining cancels the load and reports status "untrusted", which makes
                        // later matching loads cancel without a dialog.
                        builder.setNegativeButton(translation.getString("decline"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.cancel();

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("uuid", server.getString("uuid"));
                                    obj.put("certificate", certificate.getIssuedTo().getCName());
                                    obj.put("certificate_id", certificateId);
                                    obj.put("certificate_status", "untrusted");
                                } catch (JSONException e) {
                                    Log.d(TAG, "SSC Plugin Error : "+e);
                                    callbackContext.error("SSC Plugin Error : "+e);
                                }
                                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                        });
                        // Dismissing the dialog without pressing a button cancels the load and
                        // sends no result.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        });
                        builder.create().show();
                        break;
                    case "untrusted":
                        handler.cancel();
                        break;
                    case "trusted":
                        handler.proceed();
                        break;
                }
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        } catch (Throwable e) {
            Log.d(TAG, "SSC Plugin Error : "+e);
            this.callbackContext.error("SSC Plugin Error : "+e);
            super.onReceivedSslError(view, handler, error);
        }
    }
    
    /**
     * Linear search by exact string equality on "host"; the first match wins, so when hosts are
     * duplicated the earliest entry is used.
     */
    private JSONObject getCurrentServer(String ipAddress) throws JSONException {
        JSONObject server;
        for (int i = 0; i < this.servers.length(); i++) {
            server = this.servers.getJSONObject(i);
            if(server.getString("host").equals(ipAddress)) {
                return server;
            }
        }
        return new JSONObject();
    }
    
    /**
     * Hex MD5 of the certificate bytes: the 16 digest bytes become 32 lowercase hex characters.
     */
    private static String md5(byte[] message) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(message);
        byte[] digest = instance.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xFF makes the byte unsigned: byte -6 gives 250, which is "fa"; byte 5 gives
            // "5", which the next line pads to "05".
            String hex = Integer.toHexString(b & 0xFF);
            while (hex.length() < 2) hex = "0" + hex;
            sb.append(hex);
        }
        return sb.toString();
    }
}
