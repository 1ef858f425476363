/*
 * Opens the first camera on each resume and shows its preview on the scan_preview surface. It
 * decodes single preview frames with zxing's QR reader until one holds a code; a picture chosen
 * through the scan_picture button is decoded from its RGB pixels instead. The camera and the
 * surface holder are shared state, and the preview starts only once both exist, from whichever of
 * onResume or surfaceCreated comes second. onPause releases the camera, so onResume opens it
 * again.
 */
package com.cyrafen.ltanytalk.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.utils.ToastUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Scans a QR code from the camera preview and returns RESULT_OK with the text under
 * "SCAN_RESULT"; a code read from a picked picture comes back with RESULT_CODE_PHOTO and the text
 * under "result", as LTBaseActivity.onActivityResult reads them.
 */
public class ScanCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * onActivityResult matches this code to recognise the result of the picture picker.
     */
    private static final int REQUEST_CODE_PICTURE = 1;

    /**
     * Null while paused or when no camera could be opened; onPreviewFrame checks it before it asks
     * for another frame.
     */
    private Camera mCamera;
    /**
     * Read in onResume and used by onPreviewFrame as the frame's width and height, because the
     * first width × height bytes of a frame are the luminance plane that PlanarYUVLuminanceSource
     * reads.
     */
    private Camera.Size mPreviewSize;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; null means there is no surface to
     * show the preview on yet.
     */
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_scan_capture);
        ((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
        findViewById(R.id.scan_picture).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICTURE));
    }

    /**
     * Each preview frame is asked for once (one-shot callback) and the callback is set again
     * after a frame without a code, so frames don't pile up while one is being decoded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only camera id 0 is tried, and only when the device reports at least one camera.
            if (Camera.getNumberOfCameras() > 0)
                mCamera = Camera.open(0);
        } catch (RuntimeException e) {
            // The camera is in use or the permission was refused.
        }
        // With no camera the toast is shown and the screen stays open, so the picture button still
        // works.
        if (mCamera == null) {
            ToastUtils.showToast(this, getString(R.string.scan_no_camera));
            return;
        }
        // Portrait is locked in onCreate, so the preview display is turned by 90 degrees.
        mCamera.setDisplayOrientation(90);
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it, because setParameters throws on a
        // mode the camera doesn't support.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
        mPreviewSize = params.getPreviewSize();
        // The callback is registered before the preview starts, so the first frame is delivered.
        mCamera.setOneShotPreviewCallback(this);
        // Does nothing if the surface doesn't exist yet; surfaceCreated starts the preview later.
        startCameraPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Setting the field to null makes the next onResume open the camera again and keeps
            // onPreviewFrame from re-arming the callback.
            mCamera.release();
            mCamera = null;
        }
    }

    private void startCameraPreview() {
        // Called from both onResume and surfaceCreated, so the call that finds both the camera and
        // the surface ready is the one that starts the preview.
        if (mCamera == null || mHolder == null)
            return;
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // If the display can't be attached, the preview stays off and no message is shown.
            return;
        }
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int w = mPreviewSize.width;
        int h = mPreviewSize.height;
        // The whole frame is used: rows of w bytes, no crop and no mirroring.
        String text = decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
        if (text != null) {
            // A code ends the scan at once, and no later frame is requested.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } else if (mCamera != null) {
            // The callback is re-armed only while the camera is still held, so nothing is
            // requested after onPause.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results with no data.
        if (requestCode != REQUEST_CODE_PICTURE || resultCode != RESULT_OK || data == null)
            return;
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // getPixels fills this array row by row with a stride of w, the layout
                // RGBLuminanceSource expects.
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                text = decode(new RGBLuminanceSource(w, h, pixels));
            }
        } catch (IOException e) {
            // An unreadable picture counts as one without a code.
        }
        // Reached for an unreadable file, a bitmap that fails to decode, or a picture without a
        // code; the toast is shown and the scanner stays open.
        if (text == null) {
            ToastUtils.showToast(this, getString(R.string.scan_no_code));
            return;
        }
        // This result code differs from the camera path's RESULT_OK, which lets the caller tell
        // the two sources apart.
        setResult(LTBaseActivity.RESULT_CODE_PHOTO, new Intent().putExtra("result", text));
        finish();
    }

    /**
     * HybridBinarizer turns luminance into black and white for the reader; any ReaderException,
     * such as no code found or a bad checksum, gives null.
     */
    private static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
