package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB camera library's camera chooser, which can't be had here: no registry
 * serves that library. It lists the attached USB devices; the chosen one is asked of UsbManager,
 * whose answer reaches the activity's registered {@link USBMonitor}.
 */
public class CameraDialog {

    public static void showDialog(Activity activity) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("USB camera")
                .setItems(names, (dialog, which) -> USBMonitor.askPermission(activity, devices.get(which)))
                .show();
    }
}
