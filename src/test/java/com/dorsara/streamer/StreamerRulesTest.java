/*
 * Exercises the app's streamer helpers under Robolectric, using settings held in the "data" shared
 * preferences. It covers SRT settings built from a connection, video size and fps range choice,
 * flip sizes, connection statistics, text formatting that ignores the locale, the adaptive bitrate
 * conditioner, and the camera list from camera1 and camera2 data. Timed behaviour is driven by
 * idling the main looper for set durations, with CountingStreamer supplying scripted byte counts.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.settings.PreferenceConfig;
import com.dorsara.libstream.CountingStreamer;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the app's streamer helpers: settings conversions, statistics texts, bitrate conditioner, camera list. */
@RunWith(RobolectricTestRunner.class)
public class StreamerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the helpers read. A test that expects a default relies on no earlier write
     * in the same test.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);

    private static Streamer.FpsRange range(int min, int max) {
        return new Streamer.FpsRange(min, max);
    }

    /**
     * Shows a range as "min-max" and null as null, so assertions can compare plain text.
     */
    private static String text(Streamer.FpsRange r) {
        return r == null ? null : r.fpsMin + "-" + r.fpsMax;
    }

    @Test
    public void settingsConversions() {
        // Host and port come from the url, and the other fields copy across unchanged. A url
        // without a port gives port -1.
        Connection c = new Connection();
        c.url = "srt://127.0.0.1:9000";
        c.passphrase = "secret";
        c.pbkeylen = 16;
        c.latency = 500;
        c.maxbw = 1000;
        c.streamid = "sid";
        SrtConfig srt = SettingsUtils.toSrtConfig(c);
        assertEquals("127.0.0.1 9000 secret 16 500 1000 sid",
                srt.host + " " + srt.port + " " + srt.passphrase + " " + srt.pbkeylen + " " + srt.latency + " " + srt.maxbw + " " + srt.streamid);
        c.url = "srt://127.0.0.1";
        assertEquals(-1, SettingsUtils.toSrtConfig(c).port);

        // With no saved size the default is 1920x1080. A saved "WxH" string is parsed into width
        // and height.
        assertEquals("1920x1080", SettingsUtils.getSettingVideoSize(context).toString());
        prefs.edit().putString(PreferenceConfig.VIDEO_SIZE, "1280x720").commit();
        Streamer.Size size = SettingsUtils.getSettingVideoSize(context);
        assertEquals(1280, size.width);
        assertEquals(720, size.height);

        // fps setting 30 by default: the range topping at 30 with the highest bottom; a saved range wins
        Streamer.FpsRange[] ranges = {range(15, 30), range(30, 30), range(24, 24), range(7, 30)};
        // With the default 30, the ranges topping at 30 are 15-30, 30-30 and 7-30, and the highest
        // bottom picks 30-30. With 25 no range tops at 25, so the result is null. Saved min and
        // max keys override the fps setting and pick 7-30. Null ranges give null.
        assertEquals("30-30", text(SettingsUtils.findFpsRange(context, ranges)));
        prefs.edit().putString(PreferenceConfig.VIDEO_FPS, "25").commit();
        assertNull(SettingsUtils.findFpsRange(context, ranges));
        prefs.edit().putInt(context.getString(R.string.fps_range_min_key), 7)
                .putInt(context.getString(R.string.fps_range_max_key), 30).commit();
        assertEquals("7-30", text(SettingsUtils.findFpsRange(context, ranges)));
        assertNull(SettingsUtils.findFpsRange(context, null));

        // flip: the same size, else the largest that fits, else the other camera's first
        CameraInfo other = new CameraInfo();
        other.recordSizes = new Streamer.Size[]{new Streamer.Size(3840, 2160), new Streamer.Size(640, 480),
                new Streamer.Size(1280, 720), new Streamer.Size(1920, 1080)};
        // 1920x1080 is in the list, so it is returned as is. 1600x900 is absent, and the largest
        // size within it is 1280x720. Nothing fits within 320x240, so the list's first, 3840x2160,
        // is returned.
        assertEquals("1920x1080", SettingsUtils.findFlipSize(other, new Streamer.Size(1920, 1080)).toString());
        assertEquals("1280x720", SettingsUtils.findFlipSize(other, new Streamer.Size(1600, 900)).toString());
        assertEquals("3840x2160", SettingsUtils.findFlipSize(other, new Streamer.Size(320, 240)).toString());
    }

    @Test
    public void statisticsAndTexts() {
        // Statistics start from the 1000 bytes sent at init. 250000 more bytes over 2 idled
        // seconds give 250000 × 8 / 2 = 1000000 bits per second. Traffic is the total sent,
        // 251000.
        CountingStreamer streamer = new CountingStreamer(context);
        streamer.sent = 1000;
        ConnectionStatistics statistics = new ConnectionStatistics();
        statistics.init(streamer, 1);
        streamer.sent = 251000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        statistics.update(streamer);
        assertEquals(1000000, statistics.getBandwidth()); // 250000 bytes in 2 s
        assertEquals(251000, statistics.getTraffic());
        assertEquals(30, statistics.getFps(), 0);

        // texts reported to the server keep plain digits whatever the device's language
        Locale locale = Locale.getDefault();
        // Switches to an Arabic locale so locale-dependent digit formatting would show, and the
        // finally block restores the old default for later tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            Formatter f = new Formatter(context);
            assertEquals("30fps 29.97fps", f.fpsToString(30) + " " + f.fpsToString(29.97));
            // 3725 s is 1 h 2 min 5 s. Traffic uses decimal units: 500 bytes rounds to 0KB,
            // 12345678 to 12MB, and 2345678901 / 10^9 is about 2.35GB.
            assertEquals("01:02:05", f.timeToString(3725));
            assertEquals("800kbps 2.5Mbps", f.bandwidthToString(800000) + " " + f.bandwidthToString(2500000));
            assertEquals("0KB 12MB 2.35GB", f.trafficToString(500) + " " + f.trafficToString(12345678) + " " + f.trafficToString(2345678901L));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Runs n checks of the conditioner, the streamer's backlog growing by grow bytes each time. */
    private static void checks(CountingStreamer streamer, int n, long grow) {
        // Each round, delivered gains grow bytes more than sent. The 2 s of clock let the
        // conditioner's timed check fire once per round.
        for (int i = 0; i < n; i++) {
            streamer.delivered += 100000 + grow;
            streamer.sent += 100000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void conditionerLowersAndRaisesBitrate() {
        // Null while adaptive bitrate is off; the value "1" makes newInstance return a
        // conditioner.
        assertNull(StreamConditionerBase.newInstance(context)); // off by default
        prefs.edit().putString(PreferenceConfig.VIDEO_ADAPTIVE_BITRATE, "1").commit();
        StreamConditionerBase conditioner = StreamConditionerBase.newInstance(context);
        CountingStreamer streamer = new CountingStreamer(context);
        streamer.changeBitRate(2000000);
        conditioner.start(streamer, 2000000, Collections.singleton(1));
        // Start at 2000000. After two checks the backlog is 2 × 200000 = 400000 bytes, above
        // 125000 (half a second at 2000000 / 8 bytes per second) and growing, so the rate drops by
        // a quarter to 1500000. The next check gives 1500000 × 0.75 = 1125000.
        checks(streamer, 2, 200000); // the first only sets the backlog to compare with
        assertEquals(1500000, streamer.getBitRate()); // more than half a second (125000 bytes) and growing
        checks(streamer, 1, 200000);
        assertEquals(1125000, streamer.getBitRate());
        checks(streamer, 20, 200000);
        // Twenty more growing checks hit the floor of 250000, which is 2000000 / 8.
        assertEquals(250000, streamer.getBitRate()); // an eighth of the start
        checks(streamer, 2, 0);
        assertEquals(250000, streamer.getBitRate());
        checks(streamer, 1, 0);
        // Once the backlog stops growing, two checks change nothing. The third adds a tenth of the
        // start rate, 200000, so 250000 + 200000 = 450000.
        assertEquals(450000, streamer.getBitRate()); // a tenth up after three good checks
        checks(streamer, 40, 0);
        // Forty more good checks climb and stop at the start rate of 2000000. After stop, growing
        // backlog no longer lowers it.
        assertEquals(2000000, streamer.getBitRate());
        conditioner.stop();
        checks(streamer, 3, 200000);
        assertEquals(2000000, streamer.getBitRate());
    }

    /**
     * Flattens a CameraInfo into id, facing, sizes, fps ranges, exposure range and step, and
     * minimum focus distance, so each camera compares as one line.
     */
    private static String describe(CameraInfo info) {
        StringBuilder sb = new StringBuilder(info.cameraId + (info.lensFacingBack ? " back " : " front ")
                + Arrays.toString(info.recordSizes));
        for (Streamer.FpsRange r : info.fpsRanges) {
            sb.append(' ').append(text(r));
        }
        return sb + " ev " + info.minExposure + ".." + info.maxExposure + " x" + info.exposureStep + " lens " + info.minimumLens;
    }

    @Test
    public void cameraList() {
        // Camera1 path: two cameras in the shadow, one facing back and one facing front. Fps
        // values come back divided by 1000, so 15000-15000 becomes 15-15.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Robolectric's camera1 parameters: preview sizes 320x240 and 640x480 (no video sizes), fps 15000-15000
        // and 10000-30000, exposure -6..6 in steps of 0.5
        List<CameraInfo> list = CameraManager.getCameraList(context, false);
        assertEquals(2, list.size());
        assertEquals("0 back [320x240, 640x480] 15-15 10-30 ev -6..6 x0.5 lens 0.0", describe(list.get(0)));
        assertEquals("1 front [320x240, 640x480] 15-15 10-30 ev -6..6 x0.5 lens 0.0", describe(list.get(1)));

        // Camera2 path: camera 0 faces back with two AE fps ranges, compensation -4..4 in steps of
        // 1/2, and a focus distance of 9.5. Camera 1 has empty characteristics and comes out as
        // front with no fps ranges, ev 0..0 and step 0.0. Neither camera lists sizes.
        CameraCharacteristics full = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(full);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 9.5f);
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera("0", full);
        manager.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        list = CameraManager.getCameraList(context, true);
        assertEquals(2, list.size());
        assertEquals("0 back [] 15-30 30-30 ev -4..4 x0.5 lens 9.5", describe(list.get(0)));
        assertEquals("1 front [] ev 0..0 x0.0 lens 0.0", describe(list.get(1))); // reports nothing
    }
}
