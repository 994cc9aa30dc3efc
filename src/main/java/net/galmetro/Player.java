/*
 * Creates the local WebSocket server at construction. initPlayer then stacks a NativeSurface and a
 * transition SurfaceView under the Cordova web view in its FrameLayout parent. For each stream
 * description the server passes on, setUpMediaCodec replaces the codec and resizes the surface to
 * fit the stream's aspect ratio. It then configures a MediaCodec that renders to the Surface
 * NativeSurface handed over, with a NALSDecoder as its callback. View changes are posted to a
 * Handler built in initPlayer rather than done by the calling thread. Error code and text are kept
 * here until the server reads and resets them.
 */
package net.galmetro;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

class Player implements Closeable {
    private static final String TAG = "H264Player";

    //
    // Stream Type

    public static final int GALMETRO_VIDEO_TYPE_STOP   = 0x2A;    // '*'
    public static final int GALMETRO_VIDEO_TYPE_H264   = 0x48;
    public static final int GALMETRO_VIDEO_TYPE_H265   = 0x35;
    public static final int GALMETRO_VIDEO_TYPE_MPEG4  = 0x4D;

    /**
     * Maps stream type to MIME type. STOP has no entry, so isPacketTypeHandled is false for it.
     */
    private static final Map<Integer, String> mSupportedCodecs;
    static {
        mSupportedCodecs = new HashMap<>();
        mSupportedCodecs.put(GALMETRO_VIDEO_TYPE_H264, MediaFormat.MIMETYPE_VIDEO_AVC); // 72
        mSupportedCodecs.put(GALMETRO_VIDEO_TYPE_H265, MediaFormat.MIMETYPE_VIDEO_HEVC); // 53
        mSupportedCodecs.put(GALMETRO_VIDEO_TYPE_MPEG4, MediaFormat.MIMETYPE_VIDEO_MPEG4); // 77
    }

    //
    // Video Sub Type

    public static final int VIDEO_SUBTYPE_DESCRIPTION           = 0x48;
    public static final int VIDEO_SUBTYPE_CODEC_SPECIFIC_DATA   = 0x53;
    public static final int VIDEO_SUBTYPE_DROPABLE              = 0x50;
    public static final int VIDEO_SUBTYPE_REFERENCABLE          = 0x49;

    //
    // Decoder Errors

    public static final int GALMETRO_DECODER_ERROR_DEFAULT      = 0x1004;
    public static final int GALMETRO_DECODER_ERROR_STREAM_SIZE  = 0x1005;

    CordovaWebView mCordovaView = null;
    SurfaceView mTransitionView = null;
    public NativeSurface mSurface = null;
    private Surface mRenderSurface = null;
    private WSServer mServer;
    private MediaCodec mCurrentCodec = null;
    /**
     * A stream size of 0 means no stream is set. It is zeroed when a codec is destroyed.
     */
    private int mCurrentStreamWidth = 0;
    private int mCurrentStreamHeight = 0;

    View mWebView = null;
    private int mCurrentOrientation = 0;
    /**
     * Cached screen values, so that checkScreenConfiguration can tell whether anything changed.
     */
    private int mCurrentDisplayWidth = 0;
    private int mCurrentDisplayHeight = 0;
    private int mCurrentStatusBarHeight = 0;
    private Handler mHandler;
    /**
     * Message kinds for mHandler: visibility carries the value in arg1, size carries width and
     * height in arg1 and arg2.
     */
    private final int MESSAGE_TYPE_VISIBILITY = 1;
    private final int MESSAGE_TYPE_SIZE = 2;
    private boolean mErrorState = false;
    private Integer mLastErrorCode = 0;
    private String mLastErrorString = "";

    Player() throws Exception {
        mServer = WSServer.randomServer(this);
        // Construction fails when every bind attempt failed, so an existing Player always has a
        // server.
        if (mServer == null)
            throw new Exception("Unable to bind ws server");
    }

    /**
     * The web view's parent must be a FrameLayout. This must run before any call that uses
     * mSurface or mHandler.
     */
    public void initPlayer(CordovaWebView cordovaView) {
        mCordovaView = cordovaView;
        mWebView = mCordovaView.getView();
        // The web view is transparent so the video under it shows, and the black parent fills the
        // bars around a fitted video.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        Context context = mCordovaView.getContext();
        mSurface = new NativeSurface(this, context, mWebView);
        FrameLayout parent =(FrameLayout) mWebView.getParent();
        parent.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams videoSurfaceParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        mSurface.setLayoutParams(videoSurfaceParams);
        parent.addView(mSurface);

        mTransitionView = new SurfaceView(context);
        parent.addView(mTransitionView);
        // Added after the surface, so it lies above the video and covers it until frames arrive.
        mTransitionView.setVisibility(View.VISIBLE);

        // Built with no Looper, so it runs on the looper of the thread calling initPlayer, and
        // every view change happens there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_TYPE_VISIBILITY:
                        mTransitionView.setVisibility(msg.arg1);
                        break;
                    case MESSAGE_TYPE_SIZE:
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(msg.arg1, msg.arg2);
                        // Centring splits the leftover space evenly on both sides.
                        layoutParams.gravity = Gravity.CENTER;
                        mSurface.setLayoutParams(layoutParams);
                        break;
                    default:
                        break;
                }
            }
        };

        // Keeps the web view on top of both added views, so it stays visible and receives the
        // touches.
        parent.bringChildToFront(mWebView);
        // Update screen info
        checkScreenConfiguration();
    }

    public void setDecodersSurface(Surface surface) {
        // Only one Surface is held, and the old one is released when replaced.
        if (mRenderSurface != null)
            mRenderSurface.release();
        mRenderSurface = surface;
    }

    public void changeTransitionVisibility(int visibility) {
        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_TYPE_VISIBILITY;
        msg.arg1 = visibility;
        mHandler.sendMessage(msg);
    }

    public void onConfigurationChange()
    {
        // with no stream there is no ratio to fit
        if (checkScreenConfiguration() && mCurrentStreamHeight > 0)
            changeTextureViewSize();
    }

    /**
     * Returns true only when display width, height or orientation changed. The status bar height
     * is the platform's status_bar_height dimension, or 0 if that resource is not found. A change
     * to it alone does not report an update, but it is still stored for the next resize.
     */
    private boolean checkScreenConfiguration() {
        boolean update = false;

        Resources resources = mCordovaView.getContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        if (statusBarHeight != mCurrentStatusBarHeight)
        {
            mCurrentStatusBarHeight = statusBarHeight;
        }

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (mCurrentDisplayWidth != displayMetrics.widthPixels)
        {
            mCurrentDisplayWidth = displayMetrics.widthPixels;
            update = true;
        }
        if (mCurrentDisplayHeight != displayMetrics.heightPixels)
        {
            mCurrentDisplayHeight = displayMetrics.heightPixels;
            update = true;
        }

        Configuration configuration = resources.getConfiguration();
        if (mCurrentOrientation != configuration.orientation)
        {
            mCurrentOrientation = configuration.orientation;
            update = true;
        }

        return update;
    }

    /**
     * Fits the stream's aspect ratio inside the display minus the status bar. For example, a
     * 2000×1000 area has ratio 2.0, and a 1280×720 stream has 1.778, which is smaller, so the
     * width becomes round(2000 × 0.889) = 1778 and the height stays 1000. The stream height must
     * already be nonzero. Zoom is reset because the old pan bounds no longer match the new size.
     */
    public void changeTextureViewSize() {
        mSurface.initZoom();
        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_TYPE_SIZE;

        int width, height;

        width = mCurrentDisplayWidth;
        height = mCurrentDisplayHeight - mCurrentStatusBarHeight;

        float screenRatio = width / (float)height;
        float imageRatio = mCurrentStreamWidth / (float)mCurrentStreamHeight;

        if (imageRatio >= screenRatio) {
            height = Math.round(height / (imageRatio / screenRatio));
        } else {
            width = Math.round(width * (imageRatio / screenRatio));
        }

        msg.arg1 = width;
        msg.arg2 = height;
        mHandler.sendMessage(msg);
    }

    public static boolean isPacketTypeHandled(int packetType) {
        return mSupportedCodecs.containsKey(packetType);
    }

    public static String getPacketTypeMime(int packetType) {
        return mSupportedCodecs.get(packetType);
    }

    /**
     * Steps run in order: destroying the old codec zeroes the stream size and clears the error
     * state, then the transition view is shown and the surface is set to hide it one frame later,
     * then the new size is laid out, then the codec is built. The result is null if anything
     * throws, leaving no error set, or if the size is unsupported. In that case the error is
     * STREAM_SIZE with text "[maxWidth,maxHeight]".
     */
    public NALSDecoder setUpMediaCodec(String mime, int width, int height, int fps) {
        NALSDecoder decoder = null;

        if (mCurrentCodec != null)
            destroyCurrentCodec();

        // Clean last surface with an invisible color
        changeTransitionVisibility(View.VISIBLE);
        mSurface.changeStream();
        // Create the new video surface at the new size
        mCurrentStreamWidth = width;
        mCurrentStreamHeight = height;
        changeTextureViewSize();

        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

            // findDecoderForFormat returns null when no listed codec matches the format, and only
            // then is the type-based lookup tried.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

            // Try to find the decoder with MediaCodecList
            String decoderName = mediaCodecList.findDecoderForFormat(format);
            if (decoderName != null) {
                mCurrentCodec = MediaCodec.createByCodecName(decoderName);
                Log.d(TAG, "Decoder found " + decoderName);
            } else {
                // Fallback to the default decoder
                mCurrentCodec = MediaCodec.createDecoderByType(mime);
                Log.d(TAG, "No Decoder format found " + mime);
            }

            decoder = new NALSDecoder();
            // MediaCodec needs the callback set before configure in order to run in asynchronous
            // mode.
            mCurrentCodec.setCallback(decoder);
            // No crypto is used, and flags 0 configures a decoder that renders into
            // mRenderSurface.
            mCurrentCodec.configure(format, mRenderSurface, null, 0);
            // Query decoders capabilities
            MediaCodecInfo.CodecCapabilities codecCapabilities = mCurrentCodec.getCodecInfo().getCapabilitiesForType(mime);
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            // The size check uses the chosen codec's own capabilities, and the codec is started
            // only if it passes.
            if (videoCapabilities.isSizeSupported(width, height)) {
                mCurrentCodec.start();
            } else {
                Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
                Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                setErrorState(GALMETRO_DECODER_ERROR_STREAM_SIZE, "[" + widthRange.getUpper().toString() + "," + heightRange.getUpper().toString() + "]");
                decoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decoder;
    }

    private void destroyCurrentCodec() {
        Log.d(TAG, "destroyCurrentCodec !");

        try {
            // stop throws IllegalStateException when the codec is in its error state. release
            // still runs after it.
            mCurrentCodec.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Trying to stop Codec in Error State");
        }
        mCurrentCodec.release();
        mCurrentCodec = null;
        mCurrentStreamWidth = 0;
        mCurrentStreamHeight = 0;

        resetErrorState();
    }

    public void setErrorState(int errorCode, String errorString) {
        mLastErrorString = errorString;
        mLastErrorCode = errorCode;
        mErrorState = true;
    }

    public boolean isInErrorState() {
        return mErrorState;
    }

    public String getLastErrorString() {
        if (mLastErrorString.isEmpty())
            return "[]";
        return mLastErrorString;
    }

    public Integer getLastErrorCode() {
        if (mLastErrorCode == 0)
            return GALMETRO_DECODER_ERROR_DEFAULT;
        return mLastErrorCode;
    }

    public void resetErrorState() {
        mLastErrorString = "";
        mLastErrorCode = 0;
        mErrorState = false;
    }

    public String getWSUrl() {
        return mServer.getWSUrl();
    }

    @Override
    public void close() {
        Log.d(TAG, "Player close");
        // The transition view covers the last frame once the codec is gone.
        changeTransitionVisibility(View.VISIBLE);
        if (mCurrentCodec != null)
            destroyCurrentCodec();
    }
}
