/*
 * Feeds compressed video packets into a MediaCodec running in asynchronous mode and renders each
 * decoded frame. Producers call queueVideoPacket, which keeps at most ten pending packets by
 * discarding the newest when the queue is full. The codec's onInputBufferAvailable takes the
 * oldest packet, copies it into the input buffer and flags codec configuration data and key
 * frames. Output buffers are released straight to the codec's surface. A codec error sets a flag
 * that the owner reads through isInErrorState and getLastErrorCode.
 */
package net.galmetro;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

class NALSDecoder extends MediaCodec.Callback
{
    private static final String TAG = "H264DecoderThread";
    /**
     * Guards the size check and the drop-then-push in queueVideoPacket against the poll in
     * onInputBufferAvailable; a concurrent deque does not make that sequence of steps atomic.
     */
    private final Object mInputLock = new Object();
    /**
     * push adds at the head and pollLast removes from the tail, so packets leave in arrival order.
     */
    private ConcurrentLinkedDeque<VideoPacket> mInputVideoPacketQueue = new ConcurrentLinkedDeque<VideoPacket>();
    private final int MAX_QUEUE_SIZE = 10;
    private boolean mErrorState = false;
    /**
     * Zero means no specific code, in which case getLastErrorCode reports the default constant.
     */
    private Integer mLastErrorCode = 0;
    private final byte[] nalStartCode = new byte[]{0, 0, 0, 1};
    public static final int GALMETRO_DECODER_ERROR_DEFAULT = 4110;

    NALSDecoder()
    {

    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        Log.d(TAG, "Format change : " + format.toString());
    }

    public void queueVideoPacket(VideoPacket p)
    {
        synchronized (mInputLock) {
            // A while loop keeps the queue at MAX_QUEUE_SIZE or fewer after the push: with 10
            // queued, one is popped and the new one is pushed, leaving 10.
            while(mInputVideoPacketQueue.size() >= MAX_QUEUE_SIZE)
            {
                Log.d(TAG, "Packets queue full, throwing away packet (subtype " + p.subtype() + ")");
                mInputVideoPacketQueue.pop(); //Drops the most recently queued packet
            }
            mInputVideoPacketQueue.push(p);
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index)
    {

        if(mInputVideoPacketQueue.isEmpty())
        {
            //no data, release input buffer
            try
            {
                // Each input buffer has to be handed back; a zero-length entry with time and flags
                // 0 returns it unused so the codec keeps offering buffers.
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            } catch (Exception e)
            {
                Log.e(TAG, "Error on queue buffer input : " + e.getMessage());
            }
        } else  {
            synchronized (mInputLock) {
                try {
                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                    VideoPacket p = mInputVideoPacketQueue.pollLast(); //FIFO : Poll the oldest packet
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(p.data());
                        // Subtypes other than codec-specific data and referencable get no flag.
                        int dataFlag = 0;
                        if (p.subtype() == Player.VIDEO_SUBTYPE_CODEC_SPECIFIC_DATA) {
                            dataFlag |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                        } else if (p.subtype() == Player.VIDEO_SUBTYPE_REFERENCABLE) {
                            dataFlag |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        }
                        // The size is the whole packet, and the packet's time value is passed as
                        // the presentation timestamp.
                        codec.queueInputBuffer(index, 0, p.data().length, p.time(), dataFlag);
                    } else {
                        Log.e(TAG, "Error input buffer null");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error on queue buffer input : " + e.getMessage());
                    // Any failure drops every pending packet, not just the one in hand.
                    mInputVideoPacketQueue.clear();
                    // with the queue empty, the buffer goes back to the codec as with no data
                    onInputBufferAvailable(codec, index);
                }
            }
        }

    }

    // Returns the first position at or after fromIndex where pattern occurs in data, or -1
    public int indexOf(byte[] data, byte[] pattern, int fromIndex) {
        // The last start position tried is data.length - pattern.length: for 10 bytes and a 4-byte
        // pattern, i runs up to 6; a pattern longer than the data returns -1 at once.
        for (int i = fromIndex; i < data.length - pattern.length + 1; i++) {
            boolean found = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i+j] != pattern[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
    {
        try
        {
            // true renders the frame to the surface the codec was configured with, then releases
            // the buffer.
            codec.releaseOutputBuffer(index, true);
        } catch (Exception e)
        {
            Log.e(TAG, "Error on release output buffer : " + e.getMessage());
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e)
    {
        // Set only here and never cleared, so the decoder stays flagged from its first error
        // onward.
        mErrorState = true;
        Log.e(TAG, "Error on NALSDecoder : " + e.getMessage());
    }

    public boolean isInErrorState()
    {
        return mErrorState;
    }

    public Integer getLastErrorCode()
    {
        if(mLastErrorCode == 0)
        {
            return GALMETRO_DECODER_ERROR_DEFAULT;
        }
        else
        {
            return mLastErrorCode;
        }
    }

    /**
     * Always returns the empty JSON array text.
     */
    public String getLastErrorString()
    {
        return "[]";
    }
}
