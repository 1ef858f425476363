package com.serenegiant.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the USB camera library's base activity, which can't be had here: no registry
 * serves that library. A working replacement: an AppCompatActivity that runs queued tasks off the
 * UI thread and shows formatted string toasts on it.
 */
public class BaseActivity extends AppCompatActivity {
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    /** Runs the task on a worker thread after delayMillis. */
    protected synchronized void queueEvent(Runnable task, long delayMillis) {
        if (mWorkerHandler == null) {
            mWorkerThread = new HandlerThread(getClass().getSimpleName());
            mWorkerThread.start();
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
        }
        mWorkerHandler.postDelayed(task, delayMillis);
    }

    /** Shows the string msgResId, formatted with args, on the UI thread. */
    protected void showToast(int msgResId, Object... args) {
        runOnUiThread(() -> Toast.makeText(this, getString(msgResId, args), Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            if (mWorkerThread != null) {
                mWorkerThread.quitSafely();
                mWorkerThread = null;
                mWorkerHandler = null;
            }
        }
        super.onDestroy();
    }
}
