/*
 * Robolectric tests that take MainActivity from camera setup, through a login against a local
 * SessionServer, to a live SRT stream. They then check the connection settings, reconnects, the
 * tally prompt on the record button, the camera buttons, touch gestures and the audio level meter.
 * The static helpers are public so other test classes can reuse them. Calls must come in order:
 * startServer before streaming, because the login needs the server, and stop in @After, which logs
 * out the session before the server goes down. ShadowConn keeps the last SrtConfig in a static
 * field, so every assertion on it sees the most recent connection made in the JVM.
 */
package com.cyrafen.ltanytalk.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrafen.ltanytalk.R;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sessionserver.SessionServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The live stream and the camera controls of MainActivity, logged in through the stand-in session server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamTest.ShadowConn.class, instrumentedPackages = "com.dorsara.libstream")
public class StreamTest {
    /** Keeps the SRT settings the app hands to the stand-in streamer, which then connects as before. */
    @Implements(Streamer.class)
    public static class ShadowConn {
        /**
         * Static and shared by every Streamer instance and test; it is not reset, so it holds
         * whatever config was passed to createConnection last.
         */
        static SrtConfig last;
        @RealObject Streamer real;

        @Implementation
        protected int createConnection(SrtConfig c) {
            last = c;
            // The reflector with @Direct calls Streamer's own createConnection and skips this
            // shadow method, which would otherwise call itself again; the connection then goes
            // ahead normally.
            return reflector(Conn.class, real).createConnection(c);
        }

        @ForType(Streamer.class)
        interface Conn {
            @Direct int createConnection(SrtConfig c);
        }
    }

    /**
     * Set by logIn so that stop() can end that activity's session even when a test fails partway.
     */
    static LTBaseActivity sLoggedIn;
    SessionServer server;

    @After
    public void stopServer() {
        stop(server);
    }

    /** Logs out the last session, which would otherwise log in again to the next test's server, and stops the server. */
    public static void stop(SessionServer server) {
        // The session is stopped before the server, so the session does not go on to log in to the
        // next test's server.
        if (sLoggedIn != null) sLoggedIn.mSessMgr.stop();
        sLoggedIn = null;
        if (server != null) server.stop();
    }

    /** Device "dev1", code "123"; the gateway hands out SRT port 9000 and return port 9001. */
    public static SessionServer startServer() throws Exception {
        SessionServer s = new SessionServer("dev1", "123", 7181, 9000, 9001, RuntimeEnvironment.getApplication().getCacheDir());
        s.start();
        return s;
    }

    /**
     * The same "data" preference file the activities read; tests write settings here before they
     * build an activity so it picks them up.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done, at most 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 100 passes of 50 ms give the 5 s limit; each pass idles the main looper so callbacks
        // posted from other threads run. If the time runs out, the assert after the loop fails the
        // test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static int icon(View v) {
        // Reads the drawable resource id the view's background was created from, so tests can
        // compare it with R.mipmap ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Fills the login view as the server's device and logs in. */
    static void logIn(LTBaseActivity a) throws InterruptedException {
        ((TextView) a.findViewById(R.id.device_id)).setText("dev1");
        ((TextView) a.findViewById(R.id.captcha)).setText("123");
        ((TextView) a.findViewById(R.id.nickname)).setText("cam1");
        ((TextView) a.findViewById(R.id.passphrase)).setText("secret1234");
        a.findViewById(R.id.checkbox_agree).performClick();
        a.findViewById(R.id.btn_login).performClick();
        // Recorded before the wait, so @After still logs the activity out if the login times out.
        sLoggedIn = a;
        await(() -> a.isLogin);
    }

    /** MainActivity on a back and a front camera2 camera, with its preview surface; not logged in. */
    public static MainActivity withSurface() {
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Each camera is registered twice, once for the old Camera API and once for camera2, with
        // FULL hardware level and an exposure range of -3 to 3 that the EV bar test stays within.
        for (int i = 0; i < 2; i++) {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
            CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(cc).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadowOf(cc).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 3));
            shadowOf(cm).addCamera(String.valueOf(i), cc);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.surfaceViewmain_).getFakeSurfaceHolder();
        // Robolectric never creates the preview surface, so the holder's callbacks are called by
        // hand; the idle then runs whatever they posted.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Logged in through the record button, streaming once the countdown is over. */
    public static MainActivity streaming() throws Exception {
        MainActivity a = withSurface();
        a.findViewById(R.id.btn_record).performClick();
        logIn(a);
        // 1600 ms of looper time lets the countdown that follows the login finish, so the stream
        // is up when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return a;
    }

    @Test
    public void streamsAfterLoginAndStopsOnlyWhenConfirmed() throws Exception {
        server = startServer();
        // A latency of "0.5" is below one and so is read as seconds, which gives the 500 ms
        // asserted below; pbkeylen and maxbw pass through as 32 and 1000.
        prefs().edit().putString("pref_latency", "0.5").putString("pref_srt_pbkeylen", "32").putString("pref_srt_maxbw", "1000").commit();
        MainActivity a = streaming();

        SrtConfig c = ShadowConn.last;
        assertEquals("127.0.0.1:9000", c.host + ":" + c.port);
        assertEquals(500, c.latency);
        assertEquals("secret1234", c.passphrase);
        assertEquals(32, c.pbkeylen);
        assertEquals(1000, c.maxbw);
        assertTrue(a.isConnected_);

        // time, bitrate and fps on screen and reported to the server each second
        await(() -> !"00:00:00".contentEquals(a.mBroadcastTime.getText()));
        // Any time from 1 to 5 s is accepted, since the wait above can take up to 5 s.
        assertTrue(a.mBroadcastTime.getText().toString().matches("00:00:0[1-5]"));
        // The streamer delivers no data here, so the bitrate and total both read zero.
        assertEquals("0kbps,0MB", a.mConnectionStatus.getText().toString());
        assertEquals("1920x1080 30fps", a.mFpsView.getText().toString());
        // Waits for a report that already carries the zero bitrate; reports sent earlier may hold
        // other text.
        await(() -> server.lastReceived("AppStatus") != null
                && server.lastReceived("AppStatus").optJSONObject("Params").optString("Bitrate").equals("0kbps,0MB"));
        JSONObject p = server.lastReceived("AppStatus").getJSONObject("Params");
        assertEquals("cam1", p.getString("NickName"));
        assertEquals("1920x1080 30fps", p.getString("VideoSize"));

        // once a tally lights the record button, it asks before stopping
        View record = a.findViewById(R.id.btn_record);
        // push returns true once the message is sent; the wait after it runs until the icon shows
        // the PGM tally.
        assertTrue(server.push("Tally PGM"));
        await(() -> icon(record) == R.mipmap.tally_pgm);
        record.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(a.isConnected_);
        record.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isConnected_);
        assertEquals(View.GONE, a.mBroadcastTime.getVisibility());
        // After a stop, the icon goes back to tally_unplay.
        assertEquals(R.mipmap.tally_unplay, icon(record));

        // unlit, it starts again
        record.performClick();
        // With no tally lit, the click starts streaming straight away and shows no dialog.
        assertTrue(a.isConnected_);
        assertEquals(View.VISIBLE, a.mBroadcastTime.getVisibility());
    }

    @Test
    public void latencyBelowOneIsTakenAsSeconds() {
        // a version below 1.6 stored latencies in seconds: the update turns them into milliseconds
        prefs().edit().putString("app_version", "1.5").putString("pref_latency", "0.5").putString("pref_back_latency", "0.25").commit();
        MainActivity a = withSurface();
        assertEquals("500", prefs().getString("pref_latency", ""));
        assertEquals("250", prefs().getString("pref_back_latency", ""));
        // Each pair is stored value and expected ms: 0.25 gives 250, while 0, 1 and 120 are not
        // below one and stay as they are.
        String[][] cases = {{"0.25", "250"}, {"0", "0"}, {"1", "1"}, {"120", "120"}};
        for (String[] t : cases) {
            prefs().edit().putString("pref_latency", t[0]).commit();
            // The current connection is released first so that createConnection builds a new
            // SrtConfig, which ShadowConn.last then records.
            a.releaseConnection(a.connectionId_);
            assertTrue(a.createConnection());
            assertEquals(t[0], Integer.parseInt(t[1]), ShadowConn.last.latency);
        }
    }

    @Test
    public void reconnectsAfterConnectionFailureOnly() throws Exception {
        server = startServer();
        MainActivity a = streaming();
        int first = a.connectionId_;
        // A CONN_FAIL disconnect is fed straight to the listener; the wait needs a new connection
        // id, a live stream and the retry flag cleared.
        a.onConnectionStateChanged(first, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.CONN_FAIL, null);
        await(() -> a.connectionId_ != first && a.isConnected_ && !a.isRetrying_);

        // a disconnect that is no failure ends the stream without a retry
        a.onConnectionStateChanged(a.connectionId_, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.SUCCESS, null);
        assertFalse(a.isRetrying_);
        assertEquals("画面已停止推送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraButtons() throws Exception {
        server = startServer();
        // PNG is set so the screenshot file can be checked by its signature below.
        prefs().edit().putString("pref_snapshot_format", "PNG").putString("pref_videosize", "320x180").commit();
        MainActivity a = streaming();
        // No pref_grid is set here, so the grid stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.camera_grid).getVisibility());

        a.findViewById(R.id.btn_light).performClick();
        assertTrue(a.mStreamerGL_.isTorchOn());
        assertEquals(R.mipmap.light_on, icon(a.findViewById(R.id.btn_light)));

        a.findViewById(R.id.btn_silence).performClick();
        assertTrue(a.mStreamerGL_.isSilence());
        assertEquals(R.mipmap.mute, icon(a.findViewById(R.id.btn_silence)));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        a.findViewById(R.id.btn_screenshot).performClick();
        // Exactly one file is expected, so no other file may be in Pictures at this point.
        File[] shots = pictures.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png"));
        // Bytes 1 to 3 of the PNG file signature read "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(shots[0].toPath()), 1, 3, StandardCharsets.US_ASCII));

        // the front camera: continuous focus, torch off and not offered
        a.findViewById(R.id.btn_change).performClick();
        assertEquals("1", a.mStreamerGL_.getActiveCameraId());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, a.mStreamerGL_.getFocusMode().focusMode);
        assertEquals(R.mipmap.light_off, icon(a.findViewById(R.id.btn_light)));
        // On the front camera the light click changes nothing, and the icon stays light_off.
        a.findViewById(R.id.btn_light).performClick();
        assertEquals(R.mipmap.light_off, icon(a.findViewById(R.id.btn_light)));
        a.findViewById(R.id.btn_change).performClick();
        assertEquals("0", a.mStreamerGL_.getActiveCameraId());
    }

    /**
     * Builds a touch event from x,y pairs, one pointer per pair, with ids 0 upward; all events of
     * one gesture share the down time passed in.
     */
    static MotionEvent touch(long down, int action, float... xy) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Besides the pointers, the event has meta and button state 0, a precision of 1 on both
        // axes, device 0, no edge flags, a touchscreen source and no flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static int pixel(View v, int x, int y) {
        // Draws the view into an ARGB bitmap; real pixels need NATIVE graphics mode, which is why
        // the tests that use this are annotated with it.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraGesturesBarsGridAndLevelMeter() throws Exception {
        server = startServer();
        // pref_grid "1" turns the camera grid on, unlike in cameraButtons.
        prefs().edit().putString("pref_grid", "1").commit();
        MainActivity a = streaming();
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera_grid).getVisibility());
        View preview = a.surfaceViewmain_;
        // The same FocusMode object is read after each gesture, so the activity is expected to
        // change its fields in place.
        FocusMode focus = a.mStreamerGL_.getFocusMode();

        // pinch out, then the zoom bar
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1, shifted into the action, marks the second finger going down.
        preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
        // The second finger moves to x 400, 600, 800 and 1000, so the finger gap grows from 200 to
        // 900, a spread of 4.5, which should give a zoom of at least 2.
        for (int x = 400; x <= 1000; x += 200) {
            preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, 100, x, 100));
        }
        assertTrue(a.mStreamerGL_.getZoom() >= 2);
        ((com.jaygoo.widget.RangeSeekBar) a.findViewById(R.id.zoom_seek_bar)).setProgress(1.54f);
        // Bar progress 1.54 gives a zoom of 1.5, shown as "1.5x".
        assertEquals(1.5f, a.mStreamerGL_.getZoom(), 1e-6);
        assertEquals("1.5x", a.mMsgRatio.getText().toString());

        ((com.jaygoo.widget.RangeSeekBar) a.findViewById(R.id.ev_seek_bar)).setProgress(2);
        // An EV of 2 lies in the -3 to 3 range set in withSurface, and it is shown with a sign.
        assertEquals(2, focus.exposureCompensation);
        assertEquals("+2", a.mMsgRatio.getText().toString());

        // long press: manual focus, then the focus bar; double tap: auto focus
        preview.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 50));
        // Holding the finger down for 1000 ms makes this a long press, which switches focus to
        // manual.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        preview.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, focus.focusMode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.focus_layout).getVisibility());
        ((com.jaygoo.widget.RangeSeekBar) a.findViewById(R.id.focus_seek_bar)).setProgress(3.5f);
        assertEquals(3.5f, focus.focusDistance, 1e-6);
        // Two 50 ms taps close together make a double tap, which returns to continuous focus and
        // hides the focus bar.
        for (int i = 0; i < 2; i++) {
            t = SystemClock.uptimeMillis();
            preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 50));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 50, 50));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, focus.focusMode);
        assertEquals(View.GONE, a.findViewById(R.id.focus_layout).getVisibility());

        // the level meter shows the captured audio: full scale is red, a quiet one green
        View meter = a.findViewById(R.id.audio_level_meter);
        byte[] pcm = new byte[64];
        // Samples are 16-bit little-endian with the low byte left at zero, so the high bytes 0x7f
        // and 0x80 give 32512 and -32768, about full scale.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 4 == 0 ? 0x7f : 0x80);
        a.mAudioCallback.onAudioDelivered(0, pcm, pcm.length, 0, pcm.length, 0);
        // A pixel near the bottom middle of the meter takes the level colour.
        assertEquals(Color.RED, pixel(meter, meter.getWidth() / 2, meter.getHeight() - 2));
        // High bytes 0x04 and 0xfc give samples of 1024 and -1024, a quiet signal.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 4 == 0 ? 0x04 : 0xfc);
        a.mAudioCallback.onAudioDelivered(0, pcm, pcm.length, 0, pcm.length, 0);
        assertEquals(Color.GREEN, pixel(meter, meter.getWidth() / 2, meter.getHeight() - 2));
        // A quiet level does not reach the top, so that pixel stays transparent.
        assertEquals(0, pixel(meter, meter.getWidth() / 2, 2));
    }
}
