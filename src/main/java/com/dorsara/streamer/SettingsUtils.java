package com.dorsara.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.settings.PreferenceConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the settings the settings screens write to the "data" preferences, falling back to the
 * same resource defaults as the screens.
 */
public class SettingsUtils {

    /**
     * The white balance values are camera1's names. Camera2's CONTROL_AWB_MODE constants run
     * AUTO = 1 to SHADE = 8 in the order of this list.
     */
    private static final List<String> WHITE_BALANCE_16 = Arrays.asList(
            Camera.Parameters.WHITE_BALANCE_AUTO,
            Camera.Parameters.WHITE_BALANCE_INCANDESCENT,
            Camera.Parameters.WHITE_BALANCE_FLUORESCENT,
            Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT,
            Camera.Parameters.WHITE_BALANCE_DAYLIGHT,
            Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT,
            Camera.Parameters.WHITE_BALANCE_TWILIGHT,
            Camera.Parameters.WHITE_BALANCE_SHADE);

    /**
     * The anti-flicker values are camera1's names. Camera2's CONTROL_AE_ANTIBANDING_MODE constants
     * are their positions here: OFF 0, 50HZ 1, 60HZ 2, AUTO 3.
     */
    private static final List<String> ANTIBANDING_16 = Arrays.asList(
            Camera.Parameters.ANTIBANDING_OFF,
            Camera.Parameters.ANTIBANDING_50HZ,
            Camera.Parameters.ANTIBANDING_60HZ,
            Camera.Parameters.ANTIBANDING_AUTO);

    private static SharedPreferences prefs(Context context) {
        // The preference file is "data", not the default preference file, so the settings screens
        // must write there too.
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, int defaultId) {
        // Defaults come from string resources, so numeric settings are stored and defaulted as
        // text.
        return prefs(context).getString(key, context.getString(defaultId));
    }

    private static int getInt(Context context, String key, int defaultId) {
        // A non-numeric stored value throws NumberFormatException.
        return Integer.parseInt(getString(context, key, defaultId));
    }

    /**
     * Camera2 is worth using only when every camera does more than the LEGACY level, which is
     * camera1 behind the camera2 API. A camera that reports no level counts as LEGACY.
     */
    public static boolean allowCamera2Support(Context context) {
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // With no cameras there is nothing to gain from camera2.
            if (ids.length == 0) {
                return false;
            }
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A single LEGACY camera is enough to keep camera1 for all of them.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (CameraAccessException e) {
            // An access error falls back to camera1.
            return false;
        }
    }

    /**
     * Same choice as the video settings page: with developer options on, the user's camera2
     * switch decides, otherwise allowCamera2Support.
     */
    public static boolean isUsingCamera2(Context context) {
        SharedPreferences sp = prefs(context);
        boolean devOpts = sp.getBoolean(context.getString(R.string.pref_devopts_key),
                Boolean.parseBoolean(context.getString(R.string.pref_devopts_default)));
        if (devOpts) {
            return sp.getBoolean(context.getString(R.string.pref_camera2_key),
                    Boolean.parseBoolean(context.getString(R.string.pref_camera2_default)));
        }
        return allowCamera2Support(context);
    }

    /**
     * The live bitrate in bits per second; the preference holds kbps, so "2000" gives 2000000.
     */
    public static int videoBitRate(Context context) {
        // Above 2147483 kbps the product overflows int.
        return getInt(context, PreferenceConfig.VIDEO_BITRATE, R.string.video_bitrate_default_value) * 1000;
    }

    /** A MediaRecorder.AudioSource constant. */
    public static int audioSource(Context context) {
        return getInt(context, PreferenceConfig.AUDIO_SRC, R.string.audio_src_default_value);
    }

    /** In Hz. */
    public static int sampleRate(Context context) {
        return getInt(context, PreferenceConfig.AUDIO_SAMPLE_RATE, R.string.audio_sample_rate_default_value);
    }

    /** In bits per second; the preference holds kbps. */
    public static int audioBitRate(Context context) {
        return getInt(context, PreferenceConfig.AUDIO_BITRATE, R.string.audio_bitrate_default_value) * 1000;
    }

    public static int awbMode21(Context context) {
        // indexOf gives 0 for auto through 7 for shade, and +1 turns that into camera2's 1..8. An
        // unlisted name gives -1 + 1 = 0, which is camera2's AWB OFF.
        return WHITE_BALANCE_16.indexOf(awbMode16(context)) + 1;
    }

    public static String awbMode16(Context context) {
        return getString(context, PreferenceConfig.VIDEO_WHITE_BALANCE, R.string.video_white_balance_default_value);
    }

    public static int antibandingMode21(Context context) {
        // An unlisted name gives -1.
        return ANTIBANDING_16.indexOf(antibandingMode16(context));
    }

    public static String antibandingMode16(Context context) {
        return getString(context, PreferenceConfig.VIDEO_ANTI_FLICKER, R.string.video_anti_flicker_default_value);
    }

    /** CONTROL_VIDEO_STABILIZATION_MODE_OFF (0) or _ON (1). */
    public static int videoStabilizationMode21(Context context) {
        return getInt(context, PreferenceConfig.VIDEO_EIS, R.string.video_eis_default_value);
    }

    public static boolean videoStabilizationMode16(Context context) {
        // Any value but 0 turns stabilization on.
        return videoStabilizationMode21(context) != 0;
    }

    /** LENS_OPTICAL_STABILIZATION_MODE_OFF (0) or _ON (1). */
    public static int opticalStabilizationMode21(Context context) {
        return getInt(context, PreferenceConfig.VIDEO_OIS, R.string.video_ois_default_value);
    }

    /** The preference holds "widthxheight", e.g. "1920x1080". */
    public static Streamer.Size getSettingVideoSize(Context context) {
        // The split is on lowercase x; a value without it throws on size[1].
        String[] size = getString(context, PreferenceConfig.VIDEO_SIZE, R.string.video_size_default_value).split("x");
        return new Streamer.Size(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
    }

    /** The encoder MIME type, e.g. "video/avc". */
    public static String videoType(Context context) {
        return getString(context, PreferenceConfig.VIDEO_ENCODER_FORMAT, R.string.video_encoder_format_default_value);
    }

    public static float findSettingFps(Context context) {
        // Fractional rates such as 29.97 are kept.
        return Float.parseFloat(getString(context, PreferenceConfig.VIDEO_FPS, R.string.video_fps_default_value));
    }

    /** In seconds. */
    public static int keyFrameInterval(Context context) {
        return getInt(context, PreferenceConfig.VIDEO_KEYFRAME_FREQUENCY, R.string.video_keyframe_frequency_default_value);
    }

    /** The preference holds a Bitmap.CompressFormat name: JPEG, PNG or WEBP. */
    public static Bitmap.CompressFormat snapshotFormat(Context context) {
        // valueOf is case-sensitive and throws IllegalArgumentException on any other name.
        return Bitmap.CompressFormat.valueOf(getString(context, PreferenceConfig.SCREENSHOT_FORMAT, R.string.screenshot_format_default_value));
    }

    /** 0 to 100. */
    public static int snapshotQuality(Context context) {
        return getInt(context, PreferenceConfig.SCREENSHOT_QUALITY, R.string.screenshot_quality_default_value);
    }

    /**
     * The fps range saved under fps_range_min_key / fps_range_max_key, or null when none is saved.
     */
    public static Streamer.FpsRange fpsRange(Context context) {
        SharedPreferences sp = prefs(context);
        String minKey = context.getString(R.string.fps_range_min_key);
        String maxKey = context.getString(R.string.fps_range_max_key);
        // Both keys must be present; half a saved range counts as none.
        if (!sp.contains(minKey) || !sp.contains(maxKey)) {
            return null;
        }
        // These two are stored as ints, unlike the string settings.
        return new Streamer.FpsRange(sp.getInt(minKey, 0), sp.getInt(maxKey, 0));
    }

    /**
     * The saved range when the camera has it, else the range whose top is the fps setting and whose
     * bottom is highest (the steadiest), else null to leave the choice to the camera.
     */
    public static Streamer.FpsRange findFpsRange(Context context, Streamer.FpsRange[] fpsRanges) {
        if (fpsRanges == null) {
            return null;
        }
        Streamer.FpsRange saved = fpsRange(context);
        float fps = findSettingFps(context);
        Streamer.FpsRange found = null;
        for (Streamer.FpsRange range : fpsRanges) {
            // The saved range wins as soon as it is reached, even over a better fps match earlier
            // in the list.
            if (range.equals(saved)) {
                return range;
            }
            // This is an exact float compare. The ranges from CameraManager are whole numbers, so
            // a 29.97 setting matches none of them. With 30, the ranges [15,30] and [30,30] give
            // [30,30].
            if (range.fpsMax == fps && (found == null || range.fpsMin > found.fpsMin)) {
                found = range;
            }
        }
        return found;
    }

    /**
     * The other camera's size for flipping: videoSize itself when that camera records it, else its
     * largest size that fits within videoSize, else its first size.
     */
    public static Streamer.Size findFlipSize(CameraInfo cameraInfo, Streamer.Size videoSize) {
        Streamer.Size found = null;
        for (Streamer.Size size : cameraInfo.recordSizes) {
            if (size.width == videoSize.width && size.height == videoSize.height) {
                return size;
            }
            if (size.width <= videoSize.width && size.height <= videoSize.height
                    && (found == null || size.width * size.height > found.width * found.height)) {
                found = size;
            }
        }
        // If nothing fits, the first listed size is used; the result is null only when the camera
        // lists no sizes.
        if (found == null && cameraInfo.recordSizes.length > 0) {
            found = cameraInfo.recordSizes[0];
        }
        return found;
    }

    /**
     * The first encoder for the MIME type, or null when the device has none.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        // The codecs come in the order the platform lists them, and the first matching encoder
        // wins.
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                // MIME types are compared ignoring case.
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * "srt://host:port" gives host and port; a url without them leaves host null and port -1,
     * which createConnection refuses.
     */
    public static SrtConfig toSrtConfig(Connection connection) {
        // Only host and port are taken from the url; any path or query is ignored.
        Uri uri = Uri.parse(connection.url);
        SrtConfig config = new SrtConfig();
        config.host = uri.getHost();
        config.port = uri.getPort();
        config.passphrase = connection.passphrase;
        config.pbkeylen = connection.pbkeylen;
        config.latency = connection.latency;
        config.maxbw = connection.maxbw;
        config.streamid = connection.streamid;
        return config;
    }
}
