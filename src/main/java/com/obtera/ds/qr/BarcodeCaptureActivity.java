package com.obtera.ds.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.qr.camera.GraphicOverlay;
import com.obtera.ds.tytanbt.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview with a {@link GraphicOverlay} over it and decodes QR codes from the
 * preview frames. The first code found is marked on the overlay and its text is returned with
 * result code {@link CommonStatusCodes#SUCCESS} in the extra {@link #BarcodeObject}. Back, a
 * refused camera permission or a camera that cannot be opened finish with no result data.
 */
public class BarcodeCaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeCapture";

    // Intent extras read by this activity (booleans).
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    // Result extra holding the scanned text.
    public static final String BarcodeObject = "com.obtera.ds.qr.deviceid";

    /**
     * Matched in onRequestPermissionsResult.
     */
    public static final int RC_HANDLE_CAMERA_PERM = 2;

    private SurfaceView preview;
    private GraphicOverlay<QrCodeGraphic> graphicOverlay;
    private boolean autoFocus;
    private boolean useFlash;

    private Camera camera;
    private boolean surfaceReady;
    private int previewWidth;
    private int previewHeight;
    // Clockwise rotation (0, 90, 180, 270) that turns a preview frame upright on the display.
    private int frameRotation;

    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        preview = findViewById(R.id.barcode_preview);
        graphicOverlay = findViewById(R.id.barcode_graphic_overlay);
        preview.getHolder().addCallback(this);

        autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
        useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // If the permission is already granted, onResume opens the camera. Otherwise
        // onRequestPermissionsResult opens it after the grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        // An empty grantResults, from an interrupted request, counts as a refusal and finishes the
        // activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Logger.logDebug(TAG, "camera permission not granted");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after the permission dialog closes. The null check in startCamera
        // makes the second call a no-op.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause, and onResume opens it again.
        releaseCamera();
    }

    /**
     * Opens the camera (back-facing if there is one), applies the AutoFocus and UseFlash extras,
     * and starts the preview once the preview surface exists.
     */
    private void startCamera() {
        // Returns at once when a camera is already open, so repeated calls are harmless. It also
        // never opens a camera after finish.
        if (camera != null || isFinishing()) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // Camera.open throws when the camera is in use or disabled. That case is logged, and
            // the null check below finishes the activity.
            camera = openCamera(info);
        } catch (RuntimeException e) {
            Logger.logError(TAG, "startCamera() Exception: " + e);
        }
        if (camera == null) {
            finish();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // decodeFrame reads the first width*height bytes as the luminance plane, which the NV21
        // layout provides.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (autoFocus) {
            // Continuous picture focus is preferred, then continuous video. If neither is
            // supported, the device default stays.
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        if (useFlash) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        camera.setParameters(parameters);

        // The parameters are read back to get the preview size actually in use. decodeFrame relies
        // on it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;

        // Display rotation in degrees (Surface.ROTATION_0..ROTATION_270 are 0..3).
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored; the overlay mirrors x itself for facing 1.
            frameRotation = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - frameRotation) % 360);
        } else {
            frameRotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(frameRotation);
        }
        // The overlay gets upright dimensions. Example: a 640x480 frame at 90 or 270 is passed as
        // 480x640.
        if (frameRotation == 90 || frameRotation == 270) {
            graphicOverlay.setCameraInfo(previewHeight, previewWidth, info.facing);
        } else {
            graphicOverlay.setCameraInfo(previewWidth, previewHeight, info.facing);
        }

        // Preview callbacks arrive on the thread that opened the camera, here the UI thread, so
        // each frame is decoded there.
        camera.setPreviewCallback(this);
        // The surface may exist before or after the camera opens. surfaceCreated covers the other
        // order.
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * Fills info with the chosen camera's data, which startCamera uses for facing and orientation.
     */
    private static Camera openCamera(Camera.CameraInfo info) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.open(i);
            }
        }
        // Without a back camera, the first listed camera is used.
        if (count > 0) {
            Camera.getCameraInfo(0, info);
            return Camera.open(0);
        }
        // No camera listed: open() returns null then, and info keeps its defaults (back, 0).
        return Camera.open();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Logger.logError(TAG, "startPreview() Exception: " + e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops with its surface. surfaceCreated restarts it while the camera is still
        // open.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The stored preview size must match the frame's layout.
        decodeFrame(data, previewWidth, previewHeight);
    }

    /**
     * Looks for a QR code in one NV21 preview frame. When one is found it is marked on the
     * overlay, its text is set as the result ({@link CommonStatusCodes#SUCCESS}, extra
     * {@link #BarcodeObject}) and the activity finishes.
     *
     * @return the text of the code, or null when the frame holds none (the preview goes on)
     */
    public String decodeFrame(byte[] nv21, int width, int height) {
        // Drops frames queued after a code was found and finish was called.
        if (isFinishing()) {
            return null;
        }
        // The whole frame is searched, with no crop and no mirroring.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        Result result;
        try {
            // Frames without a readable code throw a ReaderException subclass, and the method
            // returns null so the preview goes on.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset in finally, so no state carries over from one frame to the next.
            reader.reset();
        }

        graphicOverlay.clearGraphics();
        graphicOverlay.addGraphic(new QrCodeGraphic(graphicOverlay,
                rotatePoints(result.getResultPoints(), width, height, frameRotation)));

        // The text goes back with result code SUCCESS in the extra BarcodeObject.
        Intent data = new Intent();
        data.putExtra(BarcodeObject, result.getText());
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
        return result.getText();
    }

    /**
     * Turns frame points clockwise by rotation degrees, into the upright frame the overlay uses.
     */
    static ResultPoint[] rotatePoints(ResultPoint[] points, int width, int height, int rotation) {
        // Points are in raw frame coordinates. Example: width 640, height 480, rotation 90 turns
        // (10, 20) into (459, 10). Any rotation other than 90, 180 or 270 keeps the points as they
        // are.
        ResultPoint[] rotated = new ResultPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            float x = points[i].getX();
            float y = points[i].getY();
            switch (rotation) {
                case 90:
                    rotated[i] = new ResultPoint(height - 1 - y, x);
                    break;
                case 180:
                    rotated[i] = new ResultPoint(width - 1 - x, height - 1 - y);
                    break;
                case 270:
                    rotated[i] = new ResultPoint(y, width - 1 - x);
                    break;
                default:
                    rotated[i] = points[i];
                    break;
            }
        }
        return rotated;
    }

    /**
     * Draws the bounding box of a found QR code's result points on the overlay.
     */
    public static class QrCodeGraphic extends GraphicOverlay.Graphic {

        private final ResultPoint[] points;
        private final Paint paint = new Paint();

        public QrCodeGraphic(GraphicOverlay overlay, ResultPoint[] points) {
            super(overlay);
            this.points = points;
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
        }

        @Override
        public void draw(Canvas canvas) {
            // A result with no points draws nothing.
            if (points.length == 0) {
                return;
            }
            // translateX may mirror, so take the min/max of the translated values.
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
            // -Float.MAX_VALUE is the lowest float. Float.MIN_VALUE is the smallest positive one,
            // so it would not work as a starting maximum.
            float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (ResultPoint point : points) {
                float x = translateX(point.getX());
                float y = translateY(point.getY());
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
