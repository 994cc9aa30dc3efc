/*
 * A TextureView sits behind the web view and gives its surface to the Player as the video output.
 * It also lets the user pinch-zoom and pan that video with touches made on the web view. Touches
 * go to an inner listener that feeds a ScaleGestureDetector. Scaling updates saveScale and the pan
 * bounds right and bottom, and dragging moves the shared matrix within those bounds. Each touch
 * ends by applying the matrix. The surface texture callbacks tell the Player when a surface
 * appears and run a frame countdown that hides the Player's transition view.
 */
package net.galmetro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

public class NativeSurface extends TextureView
        implements TextureView.SurfaceTextureListener {
    private static final String TAG = "H264NativeSurface";

    private final Player mPlayer;
    /**
     * Frames left to show before the transition view is hidden, with 0 meaning none is pending.
     * changeStream sets 1, a size change sets 2, and each onSurfaceTextureUpdated counts one down.
     */
    private int mShowTrans = 0;

    public NativeSurface(Player player, Context context, View webView) {
        super(context);

        mPlayer = player;
        this.context = context;
        this.view = webView;

        this.setOpaque(false);
        this.setSurfaceTextureListener(this);
        // The listener goes on the web view because that view sits in front of this surface and
        // gets the touches. It always returns false, so the web view still handles them too.
        this.view.setOnTouchListener(new ZoomOnTouchListeners());
    }

    /*
     * Zoom Stuff for nice touch features
     */

    private boolean zoomMode = false;
    private float minScale = 1f;
    private float maxScale = 7f;
    /**
     * Current total zoom, kept within minScale and maxScale, so 1 means unzoomed.
     */
    private float saveScale = 1f;
    private Context context;
    private View view;

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    private Matrix matrix = new Matrix();
    private float[] m = new float[9];

    // Remember some things for zooming
    private PointF last = new PointF();
    private PointF start = new PointF();

    /**
     * How far the scaled content reaches past the view's width and height. Translation is held
     * within -right..0 and -bottom..0. For example, a width of 1000 at saveScale 2 gives right =
     * 1000.
     */
    private float right, bottom;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Puts the matrix back to identity. right and bottom keep their old values, but dragging needs
     * saveScale above minScale, so they are not used until the next scale.
     */
    public void initZoom() {
        saveScale = 1f;
        matrix.reset();
        this.setTransform(matrix);
    }

    /**
     * Resets first, so switching in either direction starts from the unzoomed view.
     */
    public void toggleZoom(boolean zoomMode) {
        initZoom();
        this.zoomMode = zoomMode;
    }

    private class ZoomOnTouchListeners implements View.OnTouchListener {

        public ZoomOnTouchListeners() {
            // m and mScaleDetector are fields of the outer view, shared with the touch and scale
            // code below.
            m = new float[9];
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With zoom off, the matrix is left untouched and the web view handles the touch
            // alone.
            if (zoomMode == false) {
                return false;
            }

            // The detector runs first so that onScale can change the matrix before the translation
            // is read from it.
            mScaleDetector.onTouchEvent(event);
            matrix.getValues(m);
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];
            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                mode = DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                // Panning only happens while zoomed in. Each axis is clamped so the content edge
                // never passes the view edge. For example, with y = -50 and deltaY = 80, newY is
                // 30 > 0, so deltaY becomes 50 and y lands exactly on 0.
                if (mode == DRAG && saveScale > minScale) {
                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;
                    float newY = y + deltaY;
                    if (newY > 0) {
                        deltaY = -y;
                    } else if (newY < -bottom) {
                        deltaY = -(y + bottom);
                    }
                    float newX = x + deltaX;
                    if (newX > 0) {
                        deltaX = -x;
                    } else if (newX < -right) {
                        deltaX = -(x + right);
                    }
                    matrix.postTranslate(deltaX, deltaY);
                    // last only moves when a pan is applied.
                    last.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            // Lifting one of several fingers ends the gesture, so the remaining finger does not
            // pan until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                mode = ZOOM;
                break;
            }

            // The matrix is applied on every event, which also covers changes made by onScale.
            setTransform(matrix);
            invalidate();
            return false;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The focus is tested against this view's rectangle in screen coordinates.
                int screenLocationOnScreen[] = new int[2];
                NativeSurface.this.getLocationOnScreen(screenLocationOnScreen);
                // Ignore gestures whose focus lies outside this view
                if (detector.getFocusX() < screenLocationOnScreen[0]
                        || detector.getFocusX() > screenLocationOnScreen[0] + getWidth()
                        || detector.getFocusY() < screenLocationOnScreen[1]
                        || detector.getFocusY() > screenLocationOnScreen[1] + getHeight()) {
                    return true;
                }
                // The target scale is clamped, and the factor is recomputed so the matrix lands
                // exactly on the limit. For example, saveScale 6 with factor 1.5 would give 9, so
                // saveScale becomes 7 and the factor 7/6.
                float scaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                saveScale *= scaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    scaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    scaleFactor = minScale / origScale;
                }

                right = NativeSurface.this.getWidth() * saveScale - NativeSurface.this.getWidth();
                bottom = NativeSurface.this.getHeight() * saveScale - NativeSurface.this.getHeight();

                // The pivot is the focus point moved by this view's left edge and its top on
                // screen.
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX() - NativeSurface.this.getLeft(),
                        detector.getFocusY() - screenLocationOnScreen[1]);
                // Only shrinking can pull the content inside the view edges, so only then is the
                // translation clamped back into bounds.
                if (scaleFactor < 1) {
                    matrix.getValues(m);
                    float x = m[Matrix.MTRANS_X];
                    float y = m[Matrix.MTRANS_Y];
                    if (y < -bottom)
                        matrix.postTranslate(0, -(y + bottom));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                    if (x < -right)
                        matrix.postTranslate(-(x + right), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                }
                return true;
            }
        }
    }

    public void changeStream() {
        // One frame after a new stream is enough to hide the transition view.
        mShowTrans = 1;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "SurfaceTexture available (" + width + "x" + height + ")");
        // The Player releases any earlier Surface before taking this one.
        mPlayer.setDecodersSurface(new Surface(this.getSurfaceTexture()));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
            int width, int height) {
        Log.d(TAG, "SurfaceTexture size changed (" + width + "x" + height + ")");
        mPlayer.changeTransitionVisibility(View.VISIBLE);
        // After a resize, the transition view stays up for two updated frames.
        mShowTrans = 2;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "SurfaceTexture destroyed !");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mShowTrans > 0) {
            // The count only goes down while positive, and the view is hidden on the step that
            // reaches 0.
            if (--mShowTrans == 0) {
                mPlayer.changeTransitionVisibility(View.INVISIBLE);
            }
        }
    }
}
