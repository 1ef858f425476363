/*
 * Keeps one control block per device name, made on the first connect and reused after, so
 * onConnect's createNew is true only the first time; a detach drops the block, reporting
 * onDisconnect, if it had one, before onDettach.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB camera library's device monitor, which can't be had here: no registry
 * serves that library. It reports to the listener what Android's UsbManager tells: the attached
 * devices on register, attach and detach broadcasts, and onConnect once UsbManager grants a
 * device (onCancel when it refuses).
 */
public class USBMonitor {
    static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The open device a camera handler is given. */
    public static class UsbControlBlock {
        /**
         * Only the device is held; the library's block opens it through UsbManager, while here
         * nothing is opened or closed.
         */
        final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (mUsbManager.hasPermission(device)) {
                        connect(device);
                    } else {
                        mListener.onCancel(device);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    mListener.onAttach(device);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                    if (ctrlBlock != null) {
                        mListener.onDisconnect(device, ctrlBlock);
                    }
                    mListener.onDettach(device);
                    break;
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mReceiver, filter);
        mRegistered = true;
        // Devices are reported at once on this thread; the library reports them later from its own
        // handler.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            mListener.onAttach(device);
        }
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    /** Connects the device if UsbManager has granted it, else asks UsbManager for it. */
    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            askPermission(mContext, device);
        }
    }

    /** The answer comes back to a registered monitor as an ACTION_USB_PERMISSION broadcast. */
    static void askPermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        if (usbManager.hasPermission(device)) {
            context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } else {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, 0));
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(device);
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        mListener.onConnect(device, ctrlBlock, createNew);
    }

    public void destroy() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        mCtrlBlocks.clear();
    }
}
