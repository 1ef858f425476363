/*
 * Builds one CameraInfo per camera, and getCameraList picks the API from the camera2 flag. The
 * camera1 path opens each camera to read its Parameters and releases it in a finally block, while
 * the camera2 path reads CameraCharacteristics without opening anything. Both convert sizes and
 * fps ranges to Streamer types, but camera1 fps values arrive in thousandths and are divided by
 * 1000, and only camera2 fills minimumLens.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cameras that Android reports, through android.hardware.Camera or camera2.
 */
public class CameraManager {

    /**
     * In the order Android reports them. Camera1 ids are "0", "1", ...; its cameras are opened one
     * by one to read their parameters, so none may be held by someone else meanwhile.
     */
    public static List<CameraInfo> getCameraList(Context context, boolean camera2) {
        return camera2 ? getCameraList2(context) : getCameraList1();
    }

    private static List<CameraInfo> getCameraList1() {
        List<CameraInfo> list = new ArrayList<>();
        // Camera1 ids are the indices 0 to count − 1, and each id is turned into its string for
        // cameraId.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            // Camera.open throws a RuntimeException when the camera is busy or disabled; nothing
            // here catches it, so the call fails and the list built so far is lost.
            Camera camera = Camera.open(i);
            try {
                Camera.Parameters parameters = camera.getParameters();
                CameraInfo info = new CameraInfo();
                info.cameraId = Integer.toString(i);
                info.lensFacingBack = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;

                // null means the video sizes are the preview sizes
                List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
                if (sizes == null) {
                    sizes = parameters.getSupportedPreviewSizes();
                }
                // When both size lists are null the array has length 0, so the loop never calls
                // sizes.get.
                info.recordSizes = new Streamer.Size[sizes == null ? 0 : sizes.size()];
                for (int j = 0; j < info.recordSizes.length; j++) {
                    info.recordSizes[j] = new Streamer.Size(sizes.get(j).width, sizes.get(j).height);
                }

                List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
                info.fpsRanges = new Streamer.FpsRange[ranges == null ? 0 : ranges.size()];
                for (int j = 0; j < info.fpsRanges.length; j++) {
                    int[] range = ranges.get(j);
                    // For example {15000, 30000} becomes 15–30, and integer division turns 29970
                    // into 29.
                    info.fpsRanges[j] = new Streamer.FpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000,
                            range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
                }

                // Camera1 reports 0 for both bounds when exposure compensation is unsupported.
                info.minExposure = parameters.getMinExposureCompensation();
                info.maxExposure = parameters.getMaxExposureCompensation();
                info.exposureStep = parameters.getExposureCompensationStep();
                list.add(info);
            } finally {
                // Released in finally, so an exception from reading parameters still frees the
                // camera before it propagates.
                camera.release();
            }
        }
        return list;
    }

    /**
     * Keys a device leaves out read as empty lists and zeros.
     */
    private static List<CameraInfo> getCameraList2(Context context) {
        List<CameraInfo> list = new ArrayList<>();
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The catch sits outside the loop, so one CameraAccessException ends the listing, and
            // the cameras added before it are still returned.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                CameraInfo info = new CameraInfo();
                info.cameraId = cameraId;
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The null check comes first because comparing a null Integer with == would throw
                // while unboxing; a missing facing counts as not back.
                info.lensFacingBack = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Sizes the camera can deliver to a MediaRecorder surface; a missing map gives an
                // empty array.
                Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
                info.recordSizes = new Streamer.Size[sizes == null ? 0 : sizes.length];
                for (int j = 0; j < info.recordSizes.length; j++) {
                    info.recordSizes[j] = new Streamer.Size(sizes[j].getWidth(), sizes[j].getHeight());
                }

                Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                info.fpsRanges = new Streamer.FpsRange[ranges == null ? 0 : ranges.length];
                for (int j = 0; j < info.fpsRanges.length; j++) {
                    // Camera2 ranges are already in whole frames per second, so they are copied as
                    // they are.
                    info.fpsRanges[j] = new Streamer.FpsRange(ranges[j].getLower(), ranges[j].getUpper());
                }

                Range<Integer> exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                // Missing keys leave the fields at their default 0.
                if (exposure != null) {
                    info.minExposure = exposure.getLower();
                    info.maxExposure = exposure.getUpper();
                }
                Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                if (step != null) {
                    // A Rational step such as 1/3 becomes about 0.333.
                    info.exposureStep = step.floatValue();
                }
                Float minimumFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minimumFocus != null) {
                    info.minimumLens = minimumFocus;
                }
                list.add(info);
            }
        } catch (CameraAccessException e) {
            // The error is only printed, and the partial list is returned.
            e.printStackTrace();
        }
        return list;
    }
}
