package net.galmetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import eu.galmetro.mobile.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The app started by Robolectric, its plugins called as Cordova's bridge calls them. */
class Host {
    /**
     * setup() takes the activity through create, start and resume, so Cordova's plugins are
     * loaded.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    // CordovaActivity.createViews gives the web view the id 100
    final SystemWebView view = activity.findViewById(100);
    final CordovaWebView webView = view.getCordovaWebView();
    boolean returned;

    CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls the plugin's execute as PluginManager.exec does; the answers it sends come back in order, none after the last. */
    List<PluginResult> exec(String service, String action, String rawArgs) throws JSONException {
        final List<PluginResult> results = new ArrayList<>();
        // returned keeps execute's own answer. finished is CallbackContext's flag.
        returned = plugin(service).execute(action, rawArgs, new CallbackContext("cb", webView) {
            @Override
            public synchronized void sendPluginResult(PluginResult result) {
                if (!finished)
                    results.add(result);
                // The first result without keepCallback closes the call for good, and later ones
                // are dropped as Cordova drops them.
                finished |= !result.getKeepCallback();
            }
        });
        return results;
    }

    /** Waits until H264's player has put its NativeSurface and SurfaceView beside the web view. */
    void waitForPlayer() throws InterruptedException {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Three children: NativeSurface, SurfaceView and the web view.
        until(() -> parent.getChildCount() == 3);
    }

    /** Runs the main looper as until does, for the given time. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    /**
     * Runs the main looper's tasks one at a time until done holds (a running codec never lets it idle),
     * the clock moved on a millisecond a turn so that delayed tasks (view traversals) come due.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails after 10 s without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps only when idle, so that other threads can post tasks meanwhile.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
            // The clock moves only here, 1 ms a turn.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }
}
