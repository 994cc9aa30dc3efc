/*
 * Runs the H264 plugin's player end to end under Robolectric. A Host starts the app, a real
 * WebSocket client connects to the URL that wsUrl returns, and the binary packets it sends must
 * end up queued into a fake AVC decoder. The RecordingMediaCodec shadow and the decoder's callback
 * fill static lists that setUp clears before each test, because the shadow cannot reach the test
 * instance. Host.until drives the main looper while the server and decoder threads work, and the
 * tests poll those lists, or the H264WSServer and H264DecoderThread log tags, to learn when the
 * work is done. Other tests cover fitting the surface to the screen, pinch zoom, rotation and
 * pausing.
 */
package net.galmetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = H264Test.RecordingMediaCodec.class)
public class H264Test {
    /**
     * The same name is registered in the codec list and in ShadowMediaCodec, so the player's
     * lookup finds this decoder.
     */
    private static final String DECODER = "test.avc.decoder";
    // What the decoder was fed (empty buffers left out): payloads, and flags with time
    static final List<byte[]> payloads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each entry is {flags, presentation time in microseconds}, in the same order as payloads.
     */
    static final List<long[]> flagsAndTimes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts native_release calls; pausing is expected to release the codec exactly once.
     */
    static final AtomicInteger released = new AtomicInteger();

    /** The hardware decoder: Robolectric's, its queued flags and times recorded and its releases counted. */
    @Implements(MediaCodec.class)
    public static class RecordingMediaCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long time, int flags) {
            // Skips empty buffers so that the index in flagsAndTimes lines up with the index in
            // payloads.
            if (size > 0)
                flagsAndTimes.add(new long[] {flags, time});
            // Hands off to Robolectric's implementation so the buffer is still processed and the
            // decoder callback runs.
            super.native_queueInputBuffer(index, offset, size, time, flags);
        }

        @Implementation
        protected void native_release() {
            // Counts only and does not call super.
            released.incrementAndGet();
        }
    }

    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private Host host;
    private WebSocketClient client;

    @Before
    public void setUp() {
        payloads.clear();
        flagsAndTimes.clear();
        released.set(0);
        // Advertises one AVC decoder with a 1920x1080 format, High profile level 5.1 and surface
        // output; the refusal test reads its size limits back from this entry.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        // Input and output buffers of 65536 bytes each; the drop test sends 65537 bytes to exceed
        // them. The callback copies out whatever bytes the codec was given.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            if (bytes.length > 0)
                payloads.add(bytes);
        }));
    }

    @After
    public void tearDown() throws Exception {
        // Closes the client so the server does not keep a connection into the next test.
        if (client != null)
            client.closeBlocking();
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private void startPlayer() throws Exception {
        host = new Host();
        // Waits until the player's surfaces are in the layout before any connect or layout check.
        host.waitForPlayer();
    }

    private NativeSurface surface() {
        // The player puts NativeSurface at index 0 of the web view's parent.
        return (NativeSurface) ((FrameLayout) host.view.getParent()).getChildAt(0);
    }

    private void connect() throws Exception {
        // wsUrl returns the server's URL as its string message.
        String url = host.exec("H264", "wsUrl", "[]").get(0).getStrMessage();
        client = new WebSocketClient(new URI(url)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { replies.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        // Text replies from the server, such as refusals, are collected in replies.
        assertTrue(client.connectBlocking());
    }

    /** A frame: tv_sec, tv_usec, then the payload. */
    private void sendFrame(char subtype, int sec, int usec, byte... payload) {
        // A 16-byte header of four big-endian ints (the 'H' tag, the subtype character, seconds,
        // microseconds) followed by the payload; for example, sendFrame('S', 1, 5, 1, 2) sends 18
        // bytes.
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        packet.putInt('H').putInt(subtype).putInt(sec).putInt(usec).put(payload);
        client.send(packet.array());
    }

    /** An H.264 stream's description: width, height, fps. */
    private void describe(int width, int height) {
        // 20 bytes: two 'H' ints, then width, height and 25 frames per second.
        client.send(ByteBuffer.allocate(20).putInt('H').putInt('H').putInt(width).putInt(height).putInt(25).array());
    }

    @Test
    public void wsUrlBeforeThePlayerIsMadeErrsThenAnswers() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Holds the AsyncTasks instead of running them, so the player is not built yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host = new Host();
        // Before the player exists, zoom answers "H264 zoom KO" and wsUrl errs with "no.player".
        assertEquals("H264 zoom KO", host.exec("H264", "zoom", "[true]").get(0).getStrMessage());
        List<PluginResult> results = host.exec("H264", "wsUrl", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("no.player", results.get(0).getStrMessage());

        // Running the held tasks on their own threads builds the player; until then drives the
        // main looper until a view appears beside the web view.
        for (Runnable task : held)
            new Thread(task).start();
        Host.until(() -> ((FrameLayout) host.view.getParent()).getChildCount() > 1);
        results = host.exec("H264", "wsUrl", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // The server listens on the IPv6 loopback address.
        assertTrue(results.get(0).getStrMessage().startsWith("ws://[::1]:"));
    }

    @Test
    public void streamIsDecodedInOrderWithFlagsAndTimes() throws Exception {
        startPlayer();
        connect();
        describe(640, 480);
        sendFrame('S', 1, 5, (byte) 1, (byte) 2);
        sendFrame('I', 2, 6, (byte) 3);
        sendFrame('P', 3, 7, (byte) 4);
        Host.until(() -> payloads.size() >= 3);

        assertArrayEquals(new byte[] {1, 2}, payloads.get(0));
        assertArrayEquals(new byte[] {3}, payloads.get(1));
        assertArrayEquals(new byte[] {4}, payloads.get(2));
        assertArrayEquals(new long[] {MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 1000005}, flagsAndTimes.get(0));
        assertArrayEquals(new long[] {MediaCodec.BUFFER_FLAG_KEY_FRAME, 2000006}, flagsAndTimes.get(1));
        assertArrayEquals(new long[] {0, 3000007}, flagsAndTimes.get(2));

        // fitted to 4:3 on the screen less the status bar, centred
        DisplayMetrics screen = host.activity.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        // For 640x480 (4:3) on the test screen, the width is the limit: the full width, with
        // height width × 3 / 4.
        assertEquals(screen.widthPixels, params.width);
        assertEquals(screen.widthPixels * 3 / 4, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
    }

    @Test
    public void tooBigAStreamIsRefusedAndFramesBeforeADescriptionAreIgnored() throws Exception {
        startPlayer();
        connect();
        // Sent before any description, so it must not be decoded.
        sendFrame('I', 1, 0, (byte) 9);
        // Larger than the decoder's limits, so the server answers with code 4101, close true and
        // the largest width and height, and the next frame is not decoded either.
        describe(8192, 8192);
        sendFrame('I', 2, 0, (byte) 9);

        MediaCodecInfo.VideoCapabilities capabilities = new MediaCodecList(MediaCodecList.ALL_CODECS)
                .getCodecInfos()[0].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
        // Built from the codec list's own limits, so it follows whatever the decoder advertises.
        String reply = "{\"code\":4101,\"close\":true,\"data\":[" + capabilities.getSupportedWidths().getUpper()
                + "," + capabilities.getSupportedHeights().getUpper() + "]}";
        assertEquals(reply, replies.poll(5, TimeUnit.SECONDS));
        assertTrue(payloads.isEmpty());
    }

    @Test
    public void aClientThatReplacesAnotherGetsItsReplies() throws Exception {
        startPlayer();
        connect();
        // Waits for the server to log the first client, so the second connect replaces it instead
        // of racing it.
        waitForServer("Client connected");
        connect();
        waitForServer("Client disconnected");
        describe(8192, 8192);
        sendFrame('I', 1, 0, (byte) 9);
        // After the first client is dropped, the refusal still reaches the queue both clients
        // write to.
        assertTrue(replies.poll(5, TimeUnit.SECONDS).startsWith("{\"code\":4101,"));
    }

    @Test
    public void framesTooBigForTheDecodersBuffersAreDroppedWithoutStallingIt() throws Exception {
        // Leaves one frame decoded, so payloads starts at 1.
        decodeAStream();
        // one at a time, as a failed fill empties the queue: more failures than the codec has input buffers
        for (int i = 1; i <= 10; i++) {
            // 65537 bytes is one more than an input buffer holds, so each fill fails and is
            // logged; waiting for each log line keeps the count exact.
            sendFrame('P', 2, i, new byte[65537]);
            int dropped = i;
            Host.until(() -> ShadowLog.getLogsForTag("H264DecoderThread").stream()
                    .filter(log -> log.msg.startsWith("Error on queue buffer input")).count() == dropped);
        }
        sendFrame('I', 3, 0, (byte) 3);
        // A later key frame still decodes, so ten failures did not stall input.
        Host.until(() -> payloads.size() == 2);
    }

    private void touch(int action, float... ys) {
        // One finger per y value, all at x = 160, with ids 0, 1, 2 and so on.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Sent to the web view; a change in the surface's transform shows that the player sees
        // touches reaching it.
        host.view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, ys.length,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinch() {
        // Two fingers start 200 px apart (135 and 335) and spread to 300 and then 400, doubling
        // the span.
        touch(MotionEvent.ACTION_DOWN, 135);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 135, 335);
        touch(MotionEvent.ACTION_MOVE, 85, 385);
        touch(MotionEvent.ACTION_MOVE, 35, 435);
    }

    @Test
    public void zoomLetsAPinchScaleTheVideoAndResetsIt() throws Exception {
        startPlayer();
        // Runs the pending layout before touching.
        shadowOf(Looper.getMainLooper()).idle();
        float[] values = new float[9];
        pinch();
        surface().getTransform(null).getValues(values);
        // With zoom off, a pinch leaves the scale at 1.
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);

        assertEquals("H264 zoom OK", host.exec("H264", "zoom", "[true]").get(0).getStrMessage());
        pinch();
        surface().getTransform(null).getValues(values);
        // With zoom on, the doubled span scales the video beyond 1.2.
        assertTrue(values[Matrix.MSCALE_X] > 1.2f);

        host.exec("H264", "zoom", "[false]");
        // Turning zoom off also resets the transform to identity.
        assertTrue(surface().getTransform(null).isIdentity());
    }

    private void decodeAStream() throws Exception {
        startPlayer();
        connect();
        describe(640, 480);
        sendFrame('I', 1, 0, (byte) 1);
        Host.until(() -> payloads.size() == 1);
    }

    /** Waits, without running the main looper, for the server to log a line that starts so. */
    private static void waitForServer(String start) throws Exception {
        // Tries up to 500 times, 10 ms apart (about 5 s), and returns quietly if the line never
        // appears; the test's next step then fails instead.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("H264WSServer").stream()
                .noneMatch(log -> log.msg.startsWith(start)); i++)
            Thread.sleep(10);
    }

    private static void waitUntilTheCodecStops() throws Exception {
        // Host.until notes that a running codec keeps the main looper busy, so an idle looper
        // means the codec has stopped.
        Host.until(() -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void rotationRefitsTheVideoAndPauseStopsTheCodec() throws Exception {
        decodeAStream();
        Configuration configuration = host.activity.getResources().getConfiguration();
        DisplayMetrics screen = host.activity.getResources().getDisplayMetrics();
        // Swaps the screen's sides and sets landscape to act as a rotation; runFor then lets the
        // relayout happen.
        int width = screen.widthPixels;
        screen.widthPixels = screen.heightPixels;
        screen.heightPixels = width;
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.activity.onConfigurationChanged(configuration);
        Host.runFor(200);

        // In landscape, height is the limit: screen height less the status bar, with width height
        // × 4 / 3 rounded.
        int statusBar = host.activity.getResources().getDimensionPixelSize(
                host.activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(screen.heightPixels - statusBar, params.height);
        assertEquals(Math.round(params.height * 4 / 3f), params.width);

        // Pausing stops and releases the codec once, and a frame sent afterwards is not decoded,
        // so payloads stays at 1.
        new Instrumentation().callActivityOnPause(host.activity);
        waitUntilTheCodecStops();
        assertEquals(1, released.get());
        sendFrame('P', 2, 0, (byte) 2);
        Host.runFor(300);
        assertEquals(1, payloads.size());
    }

    @Test
    public void aClientThatLeavesClosesThePlayer() throws Exception {
        decodeAStream();
        // Closing the client must make the server close the player, which the idle main looper
        // then shows.
        client.closeBlocking();
        // the server closes the player on its own thread: the main looper waits for it, as Robolectric's
        // codec, unlike a device's, takes buffers after a stop that races its callbacks
        waitForServer("Client disconnected");
        waitUntilTheCodecStops();
    }
}
