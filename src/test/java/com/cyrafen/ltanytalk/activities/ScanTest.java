/*
 * Checks how a QR text reaches the login view. It arrives by a live camera frame or a picked image
 * in ScanCaptureActivity, whose result is handed back to MainActivity, or directly as a scan
 * result when testing the text rules. Every test starts with the login view open, because a
 * logged-out tap on btn_record shows it. ZXing builds the codes, java.awt draws the picked images,
 * and results go back through Robolectric's receiveResult.
 */
package com.cyrafen.ltanytalk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrafen.ltanytalk.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The QR code into the login view, from the camera and from a picture, its text rules, and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private MainActivity main;

    @Before
    public void openLoginView() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_record).performClick(); // not logged in: shows the login view
    }

    /** Taps btn_scan_code and returns the intent it started, which must be for ScanCaptureActivity. */
    private Intent tapScan() {
        main.findViewById(R.id.btn_scan_code).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanCaptureActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /** Hands the finished scan screen's result back to the login view, as the system would. */
    private void returnResult(Intent request, ScanCaptureActivity scan) {
        assertTrue(scan.isFinishing());
        // The request is the intent the login view itself started, so the result is matched to
        // that request.
        shadowOf(main).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    private String field(int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    @Test
    public void cameraFrameFillsLoginView() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent request = tapScan();
        ScanCaptureActivity scan = Robolectric.buildActivity(ScanCaptureActivity.class, request).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.scan_preview)).getFakeSurfaceHolder();
        // Calling the surface callbacks by hand is what opens the camera and starts its preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        // An NV21 frame of the default 640x480 preview: a grey frame has no code, the next carries one.
        int w = 640, h = 480;
        // NV21 is a full-size luminance plane of w*h bytes followed by w*h/2 bytes of interleaved
        // chroma, so 640x480 needs 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        shadowOf(camera).invokePreviewCallback(frame.clone());
        // The uniform grey frame holds no code, so the scan screen keeps running.
        assertFalse(scan.isFinishing());
        BitMatrix m = qr("ID:cam1,Code:c1,Passphrase:pw1;");
        // The 200x200 code is written into the luminance plane only, at x 220 and y 140, which
        // centres it: (640-200)/2 and (480-200)/2. Dark modules are 0 and light ones 230.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame[(y + 140) * w + x + 220] = m.get(x, y) ? 0 : (byte) 230;
        shadowOf(camera).invokePreviewCallback(frame);
        // A camera decode ends the scan with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        returnResult(request, scan);
        // The three comma-separated fields ID, Code and Passphrase fill the device ID, code and
        // passphrase fields.
        assertEquals("cam1", field(R.id.device_id));
        assertEquals("c1", field(R.id.captcha));
        assertEquals("pw1", field(R.id.passphrase));
    }

    /** Picks a PNG for the scan screen: one of the given text, or a blank one when text is null. */
    private void pick(ScanCaptureActivity scan, String text) throws Exception {
        scan.findViewById(R.id.scan_picture).performClick();
        // The picture button asks for content with ACTION_GET_CONTENT, and the test answers that
        // request itself.
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        BitMatrix m = text == null ? null : qr(text);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                img.setRGB(x, y, m != null && x >= 20 && y >= 20 && x < 220 && y < 220 && m.get(x - 20, y - 20) ? 0 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The nanoTime suffix gives each pick its own URI, so each registered stream is read under
        // its own key.
        Uri uri = Uri.parse("content://pictures/qr" + System.nanoTime() + ".png");
        shadowOf(scan.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pictureFillsLoginView() throws Exception {
        Intent request = tapScan();
        ScanCaptureActivity scan = Robolectric.buildActivity(ScanCaptureActivity.class, request).setup().get();
        pick(scan, null);
        assertFalse(scan.isFinishing());
        // A picture without a code leaves the scan screen open and shows the scan_no_code toast.
        assertEquals(scan.getString(R.string.scan_no_code), ShadowToast.getTextOfLatestToast());

        pick(scan, "ID:pic1,Code:c2,Passphrase:pw2;");
        // A picture decode ends with RESULT_CODE_PHOTO rather than RESULT_OK, and the login view
        // fills its fields from both.
        assertEquals(LTBaseActivity.RESULT_CODE_PHOTO, shadowOf(scan).getResultCode());
        returnResult(request, scan);
        assertEquals("pic1", field(R.id.device_id));
        assertEquals("c2", field(R.id.captcha));
        assertEquals("pw2", field(R.id.passphrase));
    }

    /** Feeds a QR text to the login view by the picture path's result. */
    private void scanned(String text) {
        // Skips the scan screen: a result under RESULT_CODE_PHOTO, with the text in the "result"
        // extra, goes straight to the login view.
        shadowOf(main).receiveResult(tapScan(), LTBaseActivity.RESULT_CODE_PHOTO, new Intent().putExtra("result", text));
    }

    private void assertLogin(String id, String code, String passphrase) {
        assertEquals(id, field(R.id.device_id));
        assertEquals(code, field(R.id.captcha));
        assertEquals(passphrase, field(R.id.passphrase));
    }

    @Test
    public void qrTextRules() {
        String invalid = main.getString(R.string.invalid_qr_code);
        scanned("ID:d1,Code:c1,Passphrase:p1;");
        assertLogin("d1", "c1", "p1");
        // A valid scan also stores the device ID and passphrase in the "data" preferences.
        assertEquals("d1", main.getSharedPreferences("data", Context.MODE_PRIVATE).getString("pref_device_id", null));
        assertEquals("p1", main.getSharedPreferences("data", Context.MODE_PRIVATE).getString("pref_passphrase", null));

        // Refused with a message, the fields untouched: no ';', a missing field, a field without value or ':'.
        for (String bad : new String[] {"ID:d2,Code:c2", "ID:d2;", "ID:d2,Code:;", "ID:d2,Code;", ";"}) {
            // The toast is reset each round so a toast left by an earlier case can't pass. The bad
            // text is the assertion message, which names the failing case.
            ShadowToast.reset();
            scanned(bad);
            assertEquals(bad, invalid, ShadowToast.getTextOfLatestToast());
            // Each refused text keeps the fields from the last valid scan.
            assertLogin("d1", "c1", "p1");
        }

        // A third field not of the form "Passphrase:x" keeps the passphrase; a well formed one replaces it.
        scanned("ID:d3,Code:c3,Passphrase;");
        // Here the third field has no colon, and on the next scan its key is Pass. Both keep p1
        // while the ID and code still change.
        assertLogin("d3", "c3", "p1");
        scanned("ID:d4,Code:c4,Pass:x;");
        assertLogin("d4", "c4", "p1");
        scanned("ID:d5,Code:c5,Passphrase:p5;");
        assertLogin("d5", "c5", "p5");
        // No third field clears it.
        scanned("ID:d6,Code:c6;");
        assertLogin("d6", "c6", "");
    }

    @Test
    public void privacyPolicyLinkShowsPolicy() {
        main.findViewById(R.id.privacy_policy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        // The policy text is the first child of the scroll view, which is itself the content
        // view's first child.
        ViewGroup scroll = (ViewGroup) policy.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy_text), text.getText().toString());
    }
}
