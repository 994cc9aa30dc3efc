/*
 * Starts the app and checks that both plugins are registered and that the H264 player places a
 * NativeSurface and then a SurfaceView in the web view's parent, ahead of the web view. It also
 * checks that wsUrl then answers with a WebSocket URL on the IPv6 loopback address whose port lies
 * between 12000 and 50000.
 */
package net.galmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsBothPluginsAndTheH264Player() throws Exception {
        Host host = new Host();
        assertTrue(host.plugin("H264") instanceof H264);
        assertTrue(host.plugin("Certificates") instanceof CertificatesPlugin);

        host.waitForPlayer();
        FrameLayout parent = (FrameLayout) host.view.getParent();
        assertTrue(parent.getChildAt(0) instanceof NativeSurface);
        assertTrue(parent.getChildAt(1) instanceof SurfaceView);
        // At the last index of the FrameLayout, the web view is drawn above both video surfaces.
        assertSame(host.view, parent.getChildAt(2));

        List<PluginResult> results = host.exec("H264", "wsUrl", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        Matcher url = Pattern.compile("ws://\\[::1\\]:(\\d+)").matcher(results.get(0).getStrMessage());
        assertTrue(url.matches());
        int port = Integer.parseInt(url.group(1));
        assertTrue(port >= 12000 && port <= 50000);
    }
}
