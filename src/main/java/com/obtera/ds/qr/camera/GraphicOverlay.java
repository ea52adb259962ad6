package com.obtera.ds.qr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view that renders a set of custom graphics on top of an associated camera view. These
 * graphics are provided via the {@link Graphic} base class. Subclasses need to implement a
 * subclass of the {@link Graphic} class and then add instances to the overlay.
 * <p/>
 * The overlay tracks the size of the camera preview to properly scale the graphics, and the
 * mirroring of the graphics relative to the camera's facing.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards the graphics set and the camera size and facing; onDraw holds it while drawing, so
     * add, remove and clear wait until a draw pass ends.
     */
    private final Object lock = new Object();
    private int referenceWidth;
    private int referenceHeight;
    /**
     * Stays 1.0 until onDraw first runs with a nonzero reference size, so graphics drawn before
     * that are unscaled.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    /**
     * Only the value 1 mirrors x in translateX; any other value leaves coordinates unmirrored.
     */
    private int facing = 0;
    private Set<Graphic> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the
     * graphics element.  Add instances to the overlay using {@link GraphicOverlay#addGraphic(Graphic)}.
     */
    public static abstract class Graphic {

        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         * <ol>
         * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
         * the supplied value from the preview scale to the view scale.</li>
         * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
         * coordinate from the preview's coordinate system to the view coordinate system.</li>
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system; mirrored horizontally when facing is 1.
         */
        public float translateX(float x) {
            // Mirroring uses the view width, not the reference width. For example, with width 1080
            // and scaled x 100, the point lands at 980.
            return (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? overlay.getWidth() - scaleX(x) : scaleX(x);
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        /**
         * Redraws the overlay, as this graphic has been modified.
         */
        public void invalidate() {
            // postInvalidate can be called from any thread; the redraw then runs on the UI thread.
            overlay.postInvalidate();
        }

    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        // The invalidate is posted after the lock is released, so a draw it triggers does not wait
        // on this thread.
        postInvalidate();
    }

    /**
     * Returns a copy of all the graphics contained in this overlay.
     *
     * @return graphics
     */
    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a snapshot copy taken under the lock, so callers can iterate it while other
            // threads change the set. The order follows the HashSet, not insertion.
            return new Vector(graphics);
        }
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            // The backing set is a HashSet, so adding the same graphic twice keeps one entry.
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public void removeGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int width, int height, int facing) {
        synchronized (lock) {
            this.referenceWidth = width;
            this.referenceHeight = height;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Holds the value from the most recent draw, and 1.0 before the first one.
     */
    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Skips rescaling while either reference dimension is 0, which avoids a division by
            // zero; the previous factors are kept.
            if ((referenceWidth != 0) && (referenceHeight != 0)) {
                // For example, a 1080 px canvas over a 480 px preview gives 2.25.
                widthScaleFactor = (float) canvas.getWidth() / (float) referenceWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) referenceHeight;
            }

            // Runs under the lock, so draw implementations must not call add, remove or clear from
            // another thread and wait on it, or they will deadlock.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

}
