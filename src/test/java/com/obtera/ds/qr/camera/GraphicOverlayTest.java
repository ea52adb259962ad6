/*
 * Checks how GraphicOverlay maps camera-frame coordinates onto the view: a 480x640 frame is shown
 * on a 1080x1440 overlay, so both axes scale by 2.25. Each check builds a fresh overlay, attaches
 * one PointGraphic and draws the overlay onto a bitmap canvas, and that draw is when the graphic
 * records where the frame point (100, 50) lands.
 */
package com.obtera.ds.qr.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphicOverlayTest {

    /** Records where a point of the camera frame lands on the overlay when drawn. */
    static class PointGraphic extends GraphicOverlay.Graphic {
        float x = -1, y = -1;
        PointGraphic(GraphicOverlay overlay) { super(overlay); }
        @Override public void draw(Canvas canvas) { x = translateX(100); y = translateY(50); }
    }

    /**
     * The view is laid out at 1080x1440 so the overlay has a size to scale frame coordinates to;
     * the frame size and facing are given next.
     */
    private GraphicOverlay<PointGraphic> overlay(int facing) {
        GraphicOverlay<PointGraphic> overlay =
                new GraphicOverlay<>(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 1080, 1440);
        overlay.setCameraInfo(480, 640, facing);
        return overlay;
    }

    private PointGraphic drawPoint(GraphicOverlay<PointGraphic> overlay) {
        PointGraphic g = new PointGraphic(overlay);
        overlay.addGraphic(g);
        // Drawing the overlay is what runs the graphic's draw, so x and y stay at -1 until this
        // line.
        overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888)));
        return g;
    }

    @Test
    public void framePointsAreScaledToTheViewAndMirroredForTheFrontCamera() {
        PointGraphic back = drawPoint(overlay(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(225f, back.x, 0.01f);   // 100 * 1080/480
        assertEquals(112.5f, back.y, 0.01f); // 50 * 1440/640

        PointGraphic front = drawPoint(overlay(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Only x is checked for the front camera because the mirror flips the horizontal axis: 225
        // becomes 1080 - 225 = 855.
        assertEquals(1080f - 225f, front.x, 0.01f);
    }
}
