/*
 * Holds one received video packet: its subtype, a timestamp in microseconds, and the rest of the
 * buffer's bytes copied out.
 */
package net.galmetro;

import java.nio.ByteBuffer;

public class VideoPacket {
    private static final String TAG = "VideoPacket";

    private final int subtype;
    private final long time;
    private final byte[] data;

    VideoPacket(int subType, int tv_sec, int tv_usec, ByteBuffer buffer) {
        subtype = subType;
        // Uses long arithmetic so large second values do not overflow. For example, 2 s and 500 µs
        // give 2000500.
        time = tv_sec * 1_000_000L + tv_usec;
        data = new byte[buffer.remaining()];
        buffer.get(data, 0, data.length);
    }

    public int subtype() {
        return this.subtype;
    }

    public long time() {
        return this.time;
    }

    public byte[] data() {
        return this.data;
    }
}
