/*
 * Covers QR pairing from the code pad through the scanner and back. The pairing code pad is opened
 * as EditCarFragment does, and its scan button must start BarcodeCaptureActivity for a result.
 * That activity then gets a synthetic NV21 camera frame holding a ZXing-generated QR code and must
 * return the text. Feeding the result back to MainActivity must split it at ';' into the pad's
 * static SN and MAC and move the pad on to the password. A blank frame must leave the scanner
 * open.
 */
package com.obtera.ds.tytanbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtera.ds.ds700app.R;
import com.obtera.ds.qr.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Pairing code pad: "scan" opens the QR scanner, whose result fills the module's SN and MAC. */
@RunWith(RobolectricTestRunner.class)
public class QrScanPairingTest {

    private static final int W = 640, H = 480; // Robolectric's default preview size

    private MainActivity main;

    @Before
    public void startApp() {
        // The pad and its scanned values live in statics, so they are cleared before each test.
        PinKeyboardView.instance = null;
        PinKeyboardView.centralSn = null;
        PinKeyboardView.centralMac = null;
        // The user accepted the licence agreement on an earlier run.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obtera.ds.tytan", Context.MODE_PRIVATE)
                .edit().putBoolean("key_first_run_flag", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the start-up posts before the pad is opened over the activity.
        ShadowLooper.idleMainLooper();
        // Granted after start-up but before the scanner is built, so the scanner can open the
        // camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scannedCodeFillsSerialNumberAndMacOnThePairingPad() throws Exception {
        ShadowActivity.IntentForResult request = pressScan();
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // The result is later delivered by handing back this same request intent, which is how
        // Robolectric matches it to the request code.
        assertEquals(12347, request.requestCode);
        assertTrue(request.intent.getBooleanExtra(BarcodeCaptureActivity.AutoFocus, false));

        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent)
                .setup().get();
        // The scanner must decode and finish within this call, since the next line checks without
        // idling the looper.
        shadowOf(camera(scanner)).invokePreviewCallback(frame("0123456789ABCDEF;A1B2C3D4E5F6"));
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        assertEquals("0123456789ABCDEF;A1B2C3D4E5F6", result.getStringExtra(BarcodeCaptureActivity.BarcodeObject));

        // receiveResult routes the result to MainActivity's onActivityResult as the request's
        // answer.
        shadowOf(main).receiveResult(request.intent, CommonStatusCodes.SUCCESS, result);
        PinKeyboardView pad = PinKeyboardView.instance;
        // The 16 characters before ';' become the SN and the 12 after it the MAC, taken as written
        // without colons.
        assertEquals("0123456789ABCDEF", PinKeyboardView.centralSn);
        assertEquals("A1B2C3D4E5F6", PinKeyboardView.centralMac);
        assertEquals(pad.statePassword, pad.entryState); // on to the module's password
    }

    @Test
    public void frameWithoutCodeReturnsNothing() throws Exception {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, pressScan().intent)
                .setup().get();
        // NV21 needs W*H bytes of luminance plus half that of interleaved chroma: 307200 + 153600
        // = 460800. All 255 gives a white frame with no code in it.
        byte[] blank = new byte[W * H * 3 / 2];
        Arrays.fill(blank, (byte) 255);
        shadowOf(camera(scanner)).invokePreviewCallback(blank);
        assertFalse(scanner.isFinishing());
    }

    /** Opens the pairing code pad as EditCarFragment does and presses its "scan" button. */
    private ShadowActivity.IntentForResult pressScan() {
        new EditCarFragment().showPairEnterModuleSn(main);
        PinKeyboardView.instance.findViewById(R.id.button_btc_enter_sn_or_password_qrcode_scan).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * The scanner keeps its Camera in a private field, so it is read by reflection; renaming the
     * field makes getDeclaredField throw.
     */
    private static Camera camera(BarcodeCaptureActivity scanner) throws Exception {
        Field field = BarcodeCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** An NV21 preview frame showing a QR code of text: black modules Y=0 on white, UV=128. */
    private static byte[] frame(String text) throws Exception {
        // The 400×400 code fits inside the 480-pixel frame height.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Filling with 128 sets neutral chroma; the luminance plane is overwritten by the loop
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Centres the code: the x offset is (640 − 400) / 2 = 120 and the y offset is (480
                // − 400) / 2 = 40.
                int qx = x - (W - 400) / 2, qy = y - (H - 400) / 2;
                boolean black = qx >= 0 && qx < 400 && qy >= 0 && qy < 400 && qr.get(qx, qy);
                // Only the luminance plane, indices 0 to W*H − 1, is written; the chroma bytes
                // stay at 128.
                nv21[y * W + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }
}
