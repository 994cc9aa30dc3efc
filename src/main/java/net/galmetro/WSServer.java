/*
 * A WebSocket server on the loopback address, at a random port, receives the video stream for a
 * Player. randomServer makes up to four bind attempts, each waiting on a latch that onStart or a
 * server-level onError releases. Only one client is served at a time, and a new connection closes
 * the previous one. A description packet sets up a decoder through the Player. Later frame packets
 * are queued to that decoder until a failure; a JSON error with close true is then sent, and
 * frames are dropped until the next description.
 */
package net.galmetro;

import android.util.Log;
import android.view.View;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class WSServer extends WebSocketServer {
    private static final String TAG = "H264WSServer";
    private static final int MAX_CREATE_RETRY = 3;
    private static final int MIN_RANGE_PORT = 12000;
    private static final int MAX_RANGE_PORT = 50000;

    private Player mPlayer;
    private NALSDecoder mDecoder = null;
    private WebSocket mClient = null;
    /**
     * True at start and after each error. While true, frame packets are ignored and only a
     * description clears it.
     */
    private boolean mWaitForFreshStream = true;
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private Exception mStartError = null;

    private WSServer(Player player, int port) throws UnknownHostException {
        // getByName(null) gives the loopback address, and only the RFC 6455 draft is accepted.
        super(new InetSocketAddress(InetAddress.getByName(null), port),
                Collections.singletonList(new Draft_6455()));

        mPlayer = player;
    }

    static WSServer randomServer(Player player) {
        WSServer server = null;
        Random random = new Random();

        for (int i = 0; i <= MAX_CREATE_RETRY; i++) {
            // The port is uniform over 12000..50000 inclusive.
            int port = MIN_RANGE_PORT + random.nextInt(MAX_RANGE_PORT-MIN_RANGE_PORT+1);
            try {
                server = new WSServer(player, port);
                server.start();
                // the server binds on its own thread: wait for onStart or the error
                server.mStarted.await();
                // Rethrowing sends a failed bind through the same catch that logs it and tries
                // another port.
                if (server.mStartError != null)
                    throw server.mStartError;
                Log.d(TAG, "Server binded on " + server.getAddress().getAddress().getHostAddress() + ":" + server.getPort());
                break;
            } catch (Exception e) {
                Log.e(TAG, "Bind failed with port " + port);
                server = null;
            }
        }

        return server;
    }

    @Override
    public int getPort() {
        return getAddress().getPort();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "Server started");
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.d(TAG, "Client connected !");
        // the new client is in place before the old one's close can call onClose
        WebSocket oldClient = mClient;
        mClient = conn;
        if (oldClient != null) {
            oldClient.close();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // a client that a new one replaced leaves the new one's stream alone
        if (conn == mClient) {
            // Closing the Player shows the transition view and destroys the codec, and dropping
            // mDecoder stops any further queueing.
            mPlayer.close();
            mClient = null;
            mDecoder = null;
        }
        Log.d(TAG, "Client disconnected (" + reason + ":" + code + ") !");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.d(TAG, "onMessage Text : " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // Layout is a big-endian int type, then an int subtype. A description adds width, height
        // and fps ints. Other subtypes add seconds and microseconds ints followed by the payload.
        int type = message.getInt();

        if (!Player.isPacketTypeHandled(type) || type == Player.GALMETRO_VIDEO_TYPE_STOP) {
            // Unknown types and STOP only show the transition view, and any running codec is left
            // as it is.
            mPlayer.changeTransitionVisibility(View.VISIBLE);
        } else {
            int subtype = message.getInt();
            if (subtype == Player.VIDEO_SUBTYPE_DESCRIPTION) {
                mWaitForFreshStream = false;
                String playerMime = Player.getPacketTypeMime(type);
                // Java evaluates arguments left to right, so the three ints are read as width,
                // height and fps.
                mDecoder = mPlayer.setUpMediaCodec(playerMime, message.getInt(), message.getInt(), message.getInt());
            } else if (!mWaitForFreshStream) {
                if (mDecoder != null && !mDecoder.isInErrorState()) {
                    int tv_sec = message.getInt();
                    int tv_usec = message.getInt();
                    mDecoder.queueVideoPacket(new VideoPacket(subtype, tv_sec, tv_usec, message));
                } else {
                    // Error details come from the Player when setup returned no decoder, and from
                    // the decoder when it reported an error.
                    int errorCode = 0;
                    String errorString = "";
                    WebSocket client;

                    if (mDecoder == null) {
                        errorCode = mPlayer.getLastErrorCode();
                        errorString = mPlayer.getLastErrorString();
                    } else if (mDecoder.isInErrorState()) {
                        errorCode = mDecoder.getLastErrorCode();
                        errorString = mDecoder.getLastErrorString();
                    }

                    client = mClient;

                    // The error goes only to a connected client that is not already closing.
                    if (client != null && !client.isClosing()) {
                        sendMessage(client, errorCode, errorString, true);
                    }
                    if (mPlayer.isInErrorState()) {
                        // The Player's error is cleared so the next setup starts clean.
                        mPlayer.resetErrorState();
                    }
                    mWaitForFreshStream = true;
                }
            } else {
                Log.d(TAG, "Waiting for fresh stream...");
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.d(TAG, "Error : " + ex.getMessage());
        // A null connection means the server itself failed, so the latch is released and
        // randomServer does not wait forever.
        if (conn == null) {
            // the server itself failed, such as its bind
            mStartError = ex;
            mStarted.countDown();
        }
    }

    String getWSUrl() {
        // The IPv6 loopback literal plus the bound port.
        return "ws://[::1]:" + getPort();
    }

    /**
     * Builds {"code":N,"close":B,"data":X} with X inserted unquoted, so the message must already
     * be JSON text such as "[]" or "[w,h]".
     */
    private void sendMessage(WebSocket client, Integer code, String message, boolean close) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"code\":");
        stringBuilder.append(code.toString());
        stringBuilder.append(",");
        stringBuilder.append("\"close\":");
        stringBuilder.append(close);
        stringBuilder.append(",");
        stringBuilder.append("\"data\":");
        stringBuilder.append(message);
        stringBuilder.append("}");
        client.send(stringBuilder.toString());
    }
}
