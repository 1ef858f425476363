/*
 * Exercises SettingsActivity as btn_config opens it: a header list of five pages, each a
 * PreferenceFragmentCompat shown in the content view and left again with onSupportNavigateUp.
 * Tests tap preferences and answer their dialogs as a user would. They then idle the main looper
 * so fragment changes and listeners run before the "data" preferences and summaries are read. A
 * @Before step registers two cameras and gives camera 0 a list of video sizes, which the video
 * page checks values against.
 */
package com.cyrafen.ltanytalk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.settings.SettingsAudioFragment;
import com.cyrafen.ltanytalk.settings.SettingsCameraFragment;
import com.cyrafen.ltanytalk.settings.SettingsConFragment;
import com.cyrafen.ltanytalk.settings.SettingsRecordFragment;
import com.cyrafen.ltanytalk.settings.SettingsVideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen opened by btn_config, its five pages, their summaries, checks, restart prompts and resets. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions of the five entries in the header list, in the order the pages appear.
     */
    private static final int CONNECTION = 0, VIDEO = 1, AUDIO = 2, RECORD = 3, CAMERA = 4;

    private SharedPreferences data;
    private SettingsActivity settings;

    @Before
    public void twoCameras() {
        // Two camera1 cameras; camera 0 records at most 1280 wide, at 15 or 10-30 fps (Robolectric's ranges).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        camera.getParameters().set("video-size-values", "1280x720,640x480");
        camera.release();
        data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps btn_config in the main view and starts the screen it asks for. */
    private void openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_config).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps entry n of the settings list and returns the page it opens. */
    private PreferenceFragmentCompat page(int n) {
        // The header list and each page both live in android.R.id.content, so the fragment found
        // there after the tap is the opened page.
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        headers.getPreferenceScreen().getPreference(n).performClick();
        // The page switch is a fragment transaction, completed only once the main looper runs.
        idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the preference and answers its dialog with the value, as the user would. */
    private static void choose(PreferenceFragmentCompat page, String key, String value) {
        Preference pref = page.findPreference(key);
        pref.performClick();
        idle();
        if (pref instanceof ListPreference) {
            // The value must be one of the list's entry values; its index is the row clicked in
            // the choice dialog.
            int index = ((ListPreference) pref).findIndexOfValue(value);
            dialog().getListView().performItemClick(null, index, index);
        } else {
            ((EditText) dialog().findViewById(android.R.id.edit)).setText(value);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private static String summary(PreferenceFragmentCompat page, String key) {
        // String.valueOf turns a missing summary into "null", so the comparisons stay plain string
        // checks.
        return String.valueOf(page.findPreference(key).getSummary());
    }

    @Test
    public void pagesOpenWithStoredSummaries() {
        // Values stored before the screen opens must show as summaries. Bitrates gain a " Kbps"
        // suffix, and app mode "1" shows its entry label.
        data.edit().putString("pref_app_mode", "1").putString("pref_dm_address", "127.0.0.9")
                .putString("pref_video_bitrate", "3000").putString("pref_audio_bitrate", "64")
                .putString("pref_snapshot_format", "PNG").apply();
        openSettings();
        Class<?>[] pages = {SettingsConFragment.class, SettingsVideoFragment.class, SettingsAudioFragment.class,
                SettingsRecordFragment.class, SettingsCameraFragment.class};
        String[][] summaries = {{"pref_app_mode", "Tally模式", "pref_dm_address", "127.0.0.9"},
                {"pref_video_bitrate", "3000 Kbps"}, {"pref_audio_bitrate", "64 Kbps"}, {"pref_snapshot_format", "PNG"}, {}};
        for (int n = CONNECTION; n <= CAMERA; n++) {
            PreferenceFragmentCompat page = page(n);
            assertEquals(pages[n], page.getClass());
            for (int i = 0; i < summaries[n].length; i += 2)
                assertEquals(summaries[n][i + 1], summary(page, summaries[n][i]));
            if (n == CAMERA) // the camera page keeps its switches in "data", where SettingsUtils reads them
                page.findPreference(settings.getString(R.string.pref_devopts_key)).performClick();
            // Navigating up from a page returns to the header list, ready for the next page(n)
            // call.
            settings.onSupportNavigateUp();
        }
        assertTrue(data.getBoolean(settings.getString(R.string.pref_devopts_key), false));
        // Navigating up from the header list itself finishes the activity.
        settings.onSupportNavigateUp();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void videoChecks() {
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        // An exposure range of -3 to 3 with a step of 1.0 makes the EV entries start at "-3".
        p.set("min-exposure-compensation", -3);
        p.set("max-exposure-compensation", 3);
        p.set("exposure-compensation-step", "1.0");
        camera.release();
        openSettings();
        PreferenceFragmentCompat video = page(VIDEO);
        // the EV labels follow the camera's range: -3 to +3 in steps of 1
        assertEquals("-3", ((ListPreference) video.findPreference("pref_EV")).getEntries()[0]);
        // In each case the refused value shows its toast and leaves the summary and stored value
        // as they were. The accepted value is then stored, shown as the summary and raises no
        // toast.
        String[][] cases = { // key, refused value, its message, accepted value, its summary
                {"pref_videosize", "3840x2160", "设备不支持该分辨率", "1280x720", "1280x720"},
                {"pref_fps", "60", "设备不支持该帧率", "25", "25"},
                {"pref_video_monitor_bitrate", "2500", "监看码率不能大于直播码率", "2000", "2000 Kbps"},
                {"pref_video_monitor_bitrate", "", "码率须为正整数", "1500", "1500 Kbps"},
                {"pref_video_bitrate", "-5", "码率须为正整数", "3000", "3000 Kbps"}};
        // 3840x2160 is not among camera 0's sizes, and 60 fps is above its 10-30 range while 25
        // fits. The monitor bitrate is compared with the live one, which only the last case
        // changes. An empty or negative bitrate is not a positive integer.
        for (String[] c : cases) {
            String before = summary(video, c[0]);
            choose(video, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(c[0], before, summary(video, c[0]));
            assertNotEquals(c[0], c[1], data.getString(c[0], null));
            // The toast is cleared so the check below can prove the accepted value raises none.
            ShadowToast.reset();
            choose(video, c[0], c[3]);
            assertEquals(c[0], null, ShadowToast.getTextOfLatestToast());
            assertEquals(c[3], data.getString(c[0], null));
            assertEquals(c[4], summary(video, c[0]));
        }
    }

    /** Answers the restart prompt, which must be showing, and returns the activity it starts. */
    private Intent answerRestart() {
        assertTrue(dialog().isShowing());
        assertEquals(settings.getString(R.string.service_restart_info),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts a new activity, which is returned so the caller can check which one it
        // is and its flags.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void restartPrompts() {
        openSettings();
        choose(page(CONNECTION), "pref_app_mode", "1");
        Intent restart = answerRestart();
        // A changed app mode restarts from LaunchActivity with FLAG_ACTIVITY_CLEAR_TASK, and the
        // new mode is kept.
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("1", data.getString("pref_app_mode", null));
        settings.onSupportNavigateUp();

        // Toggling the USB camera switch on the video page prompts the same restart and stores
        // true.
        page(VIDEO).findPreference("pref_usb_camera").performClick();
        idle();
        assertEquals(LaunchActivity.class.getName(), answerRestart().getComponent().getClassName());
        assertTrue(data.getBoolean("pref_usb_camera", false));
    }

    /** Taps the page's reset entry and confirms. */
    private static void reset(PreferenceFragmentCompat page, int key) {
        // The reset entry's key is a string resource, read through the page.
        page.findPreference(page.getString(key)).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void resetsToDefaults() {
        // Non-default values are set for keys on the connection, video and audio pages; each reset
        // is checked on its own page's keys and summary.
        data.edit().putString("pref_dm_address", "127.0.0.9").putString("pref_app_mode", "1")
                .putString("pref_video_bitrate", "3000").putString("pref_grid", "1")
                .putString("pref_audio_bitrate", "64").putBoolean("pref_bluetooth", true).apply();
        openSettings();
        PreferenceFragmentCompat page = page(CONNECTION);
        reset(page, R.string.connect_reset_key);
        assertEquals("127.0.0.1", data.getString("pref_dm_address", null));
        assertEquals("0", data.getString("pref_app_mode", null));
        assertEquals("127.0.0.1", summary(page, "pref_dm_address"));
        settings.onSupportNavigateUp();

        page = page(VIDEO);
        reset(page, R.string.video_reset_key);
        // The video reset restores a live bitrate of 2000 and grid "0".
        assertEquals("2000", data.getString("pref_video_bitrate", null));
        assertEquals("0", data.getString("pref_grid", null));
        assertEquals("2000 Kbps", summary(page, "pref_video_bitrate"));
        settings.onSupportNavigateUp();

        page = page(AUDIO);
        reset(page, R.string.audio_reset_key);
        assertEquals("128", data.getString("pref_audio_bitrate", null));
        // The audio reset restores 128 Kbps, turns Bluetooth off and ends with the toast checked
        // below.
        assertFalse(data.getBoolean("pref_bluetooth", true));
        assertEquals("128 Kbps", summary(page, "pref_audio_bitrate"));
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
    }
}
