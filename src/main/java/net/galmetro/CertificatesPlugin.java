/*
 * Cordova plugin that passes the JavaScript server list and language to the shared
 * certificate-handling WebView client. Both actions store their arguments, schedule the WebView
 * work on the UI thread and return true at once, so the outcome arrives later through the
 * callback. "activate" installs the shared client on the WebView. "updateServersList" clears the
 * WebView's remembered SSL decisions and refreshes the client's list.
 */
package net.galmetro;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;

public class CertificatesPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "Certificates";
    private JSONArray servers = new JSONArray();
    private String lang = "en";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        
        if (action.equals("updateServersList")) {
            try {
                // Argument 0 is the server array and argument 1 the language code; a parse failure
                // is caught below and logged, and the call ends in "Invalid Command".
                this.servers = args.getJSONArray(0);
                this.lang = args.getString(1);
                
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            final CordovaActivity parentActivity = (CordovaActivity) cordova.getActivity();
                            parentActivity.getApplicationContext();
                            ((SystemWebView) webView.getView()).clearSslPreferences();
                            // Together with clearSslPreferences above, this makes the WebView
                            // raise certificate errors again, so the updated list is consulted on
                            // the next load.
                            SystemWebView.clearClientCertPreferences(null);
                            // If run before activate, this creates the shared client without
                            // installing it. The callback passed here is adopted only if the
                            // stored one is finished; the success call below finishes this one, so
                            // the still-open activate callback stays the one that receives
                            // decisions.
                            CertificatesCordovaWebViewClient.getInstance((SystemWebViewEngine) webView.getEngine(), parentActivity, callbackContext, servers, lang).setServers(servers);
                            callbackContext.success("SSC Plugin execute updateServersList");
                        } catch(Exception e) {
                            Log.e(LOG_TAG, "Got unkown error during setting webview in activity", e);
                            callbackContext.error("SSC Plugin Error : " + e);
                        }
                    }
                });
                return true;
            } catch(Exception e) {
                Log.e(LOG_TAG, "Got unkown error during passing to UI Thread", e);
            }
        }

        // activate never calls success, so its callback stays open and the installed client uses
        // it to send certificate decisions.
        if (action.equals("activate")) {
            try {
                this.servers = args.getJSONArray(0);
                this.lang = args.getString(1);
                
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            final CordovaActivity parentActivity = (CordovaActivity) cordova.getActivity();
                            parentActivity.getApplicationContext();
                            ((SystemWebView) webView.getView()).setWebViewClient(CertificatesCordovaWebViewClient.getInstance((SystemWebViewEngine) webView.getEngine(), parentActivity, callbackContext, servers, lang));
                        } catch(Exception e) {
                            Log.e(LOG_TAG, "Got unkown error during setting webview in activity", e);
                            callbackContext.error("SSC Plugin Error : " + e);
                        }
                    }
                });
                return true;
            } catch(Exception e) {
                Log.e(LOG_TAG, "Got unkown error during passing to UI Thread", e);
            }
        }

        // Reached for unknown actions, and when argument parsing failed in either branch.
        callbackContext.error("Invalid Command");
        return false;
    }
}
