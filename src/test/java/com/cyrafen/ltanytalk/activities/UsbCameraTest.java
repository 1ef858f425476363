/*
 * A single test takes UsbCameraActivity through its whole USB camera path. First launch without
 * permission, then the grant broadcast, then a restart through LaunchActivity. The second launch
 * opens the camera into the preview, a record click leads to login, and the countdown starts the
 * stream, followed by mute, a disconnect and a stop. Private fields such as the camera handler,
 * streamer, listener, connection map and permission receiver are read through ReflectionHelpers.
 * It runs its own SessionServer on separate ports and its own wait loop, and tearDown stops the
 * session before the server.
 */
package com.cyrafen.ltanytalk.activities;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrafen.ltanytalk.R;
import com.dorsara.libstream.Streamer;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sessionserver.SessionServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB camera screen finds the camera, gets it granted, opens it into the EGL preview, logs in
 * through the stand-in server and streams through the stand-in streamer.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private SessionServer server;
    private UsbCameraActivity a;

    @After
    public void tearDown() {
        if (a != null) {
            a.mSessMgr.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * 100 passes of 50 ms give at most 5 s, idling the main looper each pass; the final assert
     * fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What Android does when the TextureView of the layout shown gets its surface; Robolectric doesn't. */
    private static TextureView textureAvailable(UsbCameraActivity a) {
        TextureView view = a.findViewById(R.id.texture_view);
        // Gives the preview a 1920x1080 surface, the size the stream later reports.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void findsGrantsOpensAndStreams() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        // Device class 14 is the USB video class.
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 14, 1, 0, "m", "cam", "1",
                new UsbConfiguration[0], "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) { return "s"; }
                });
        // false: the device is attached but has no permission yet.
        shadowOf(usb).addOrUpdateUsbDevice(camera, false);

        // not granted yet: the preview comes up without the camera; the grant asks for a fresh start
        ActivityController<UsbCameraActivity> first = Robolectric.buildActivity(UsbCameraActivity.class).setup();
        textureAvailable(first.get());
        // Without permission the handler never opens the camera.
        assertFalse(((UVCCameraHandler) ReflectionHelpers.getField(first.get(), "mCameraHandler")).isOpened());
        // Permission is granted before the receiver is called, so the activity's check of it now
        // succeeds.
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        // the system's answer; Android hands a receiver that an activity registered the activity, Robolectric its ContextImpl
        ReflectionHelpers.<BroadcastReceiver>getField(first.get(), "mUsbPermissionActionReceiver").onReceive(first.get(),
                new Intent("com.android.example.USB_PERMISSION")
                        .putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog the grant raised starts the restart checked below.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK is set, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The first activity is torn down so that only the second is live from here on.
        first.pause().stop().destroy();

        // granted: the camera opens and previews into the EGL surfaces
        ActivityController<UsbCameraActivity> second = Robolectric.buildActivity(UsbCameraActivity.class).setup();
        a = second.get();
        TextureView preview = textureAvailable(a);
        UVCCameraHandler handler = ReflectionHelpers.getField(a, "mCameraHandler");
        // With permission already held, the camera opens and previews as soon as the surface
        // exists.
        assertTrue(handler.isOpened() && handler.isPreviewing());
        assertEquals("外置摄像机已连接", ShadowToast.getTextOfLatestToast());

        // record before login shows the login view, with the saved passphrase
        app.getSharedPreferences("data", 0).edit().putString("pref_passphrase", "secret").commit();
        a.findViewById(R.id.btn_record).performClick();
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(null); // its view left with the layout
        assertEquals("secret", ((EditText) a.findViewById(R.id.passphrase)).getText().toString());
        // Once the preview surface is gone, the handler closes the camera.
        assertFalse(handler.isOpened());

        // Ports 19000 and 19001 and code 1234 differ from StreamTest's server.
        server = new SessionServer("dev1", "1234", 17071, 19000, 19001, app.getCacheDir());
        server.start();
        Files.write(new File(Environment.getExternalStorageDirectory(), "anyTalk_avatar.jpg").toPath(), new byte[]{1, 2, 3});
        ((EditText) a.findViewById(R.id.device_id)).setText("dev1");
        ((EditText) a.findViewById(R.id.captcha)).setText("1234");
        ((EditText) a.findViewById(R.id.nickname)).setText("cam");
        a.findViewById(R.id.checkbox_agree).performClick();
        a.findViewById(R.id.btn_login).performClick();
        // After login the camera layout comes back; its new TextureView needs a surface again
        // before preview resumes.
        waitFor(() -> a.findViewById(R.id.texture_view) != null);
        textureAvailable(a);
        assertTrue(handler.isPreviewing());

        // the countdown starts the stream to the SRT port the server gave
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("画面推送中...", ShadowToast.getTextOfLatestToast()); // CONNECTED
        // The SRT port from the server is saved in preferences.
        assertEquals("19000", app.getSharedPreferences("data", 0).getString("pref_srtport", ""));
        TextView time = a.findViewById(R.id.broadcast_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        waitFor(() -> server.lastReceived("AppStatus") != null);
        JSONObject status = server.lastReceived("AppStatus").getJSONObject("Params");
        assertEquals("1920x1080 30fps", status.getString("VideoSize"));
        assertEquals("cam", status.getString("NickName"));
        assertEquals("1920x1080 30fps", ((TextView) a.findViewById(R.id.fps)).getText().toString());
        // Any single-digit second count is accepted.
        assertTrue(time.getText().toString().matches("00:00:0\\d"));

        Streamer streamer = ReflectionHelpers.getField(a, "mStreamer");
        a.findViewById(R.id.btn_silence).performClick();
        assertTrue(streamer.isSilence());
        assertEquals(R.mipmap.mute_on, shadowOf(a.findViewById(R.id.btn_silence).getBackground()).getCreatedFromResId());

        // the stream ends and a retry is queued; stopping then leaves no retry counted
        Integer id = ReflectionHelpers.<java.util.Map<Integer, ?>>getField(a, "mConnectionId").keySet().iterator().next();
        // A disconnect with SUCCESS status ends the stream and, as the test expects, queues a
        // retry.
        ReflectionHelpers.<Streamer.Listener>getField(a, "mListener").onConnectionStateChanged(id,
                Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.SUCCESS, null);
        a.findViewById(R.id.btn_record).performClick(); // stops
        assertEquals(View.GONE, time.getVisibility());
        // Four seconds let any queued retry run out; the count of pending retries must then be
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, a.mRetryPending.get());
        second.pause(); // its statistics timer
    }
}
