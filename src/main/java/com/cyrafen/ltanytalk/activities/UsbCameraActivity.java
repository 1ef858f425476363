/*
 * Captures video from a USB camera, shows it on screen and streams it to an SRT server, with a
 * login view that must succeed before broadcasting is allowed. onCreate finds the first USB
 * device, asks for permission and builds the USB monitor and camera handler. When the preview
 * TextureView's surface appears, the streamer is built first and then the EGL surfaces, which wrap
 * the streamer's encoder input. The camera then previews into a texture, and each new frame is
 * drawn to both the screen and the encoder. Listener callbacks, the per-second statistics runnable
 * and the retry runnables all share three connection maps keyed by streamer connection id, plus a
 * pending-retry counter. On stop, the camera is closed, then the GL surfaces are released, then
 * the streamer.
 */
package com.cyrafen.ltanytalk.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.socket.LTSessStartCBIF;
import com.cyrafen.ltanytalk.socket.LTTallyCBIF;
import com.cyrafen.ltanytalk.socket.SAppInfo;
import com.cyrafen.ltanytalk.utils.EditTextUtils;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.libstream.StreamerSurfaceBuilder;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRect;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;
import com.dorsara.streamer.AspectFrameLayout;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionStatistics;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.SettingsUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One activity shows both the main streaming layout and the login layout; isLoginView records
 * which one is inflated, and onResume and finish branch on it.
 */
public class UsbCameraActivity extends LTBaseActivity implements View.OnClickListener {
	private static final String TAG = "UsbCameraActivity";

	/**
	 * The same action string is used for the PendingIntent given to requestPermission and for the
	 * receiver filter, so the system's permission answer comes back to
	 * mUsbPermissionActionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * These static sizes are reset to 1920x1080 in onCreate whatever the resolution preference
	 * holds. They size the camera texture buffer, the preview aspect ratio and the size text shown
	 * each second.
	 */
	private static int mPreviewWidth = 1920;
	private static int mPreviewHeight = 1080;
	/**
	 * Created in onCreate, opened in onConnect, closed on disconnect or stop, and released and
	 * nulled in onDestroy.
	 */
	private UVCCameraHandler mCameraHandler;
	/**
	 * Only one EGL context exists, and both window surfaces below are bound to it, so the single
	 * camera texture can be drawn to each in turn.
	 */
	private EglCore mEgl;
	/**
	 * Backed by texture mTexId; the camera writes frames into it through mCameraSurface.
	 */
	private SurfaceTexture mCameraTexture;
	private int mTexId;
	private FullFrameRect mFullFrameRect;
	/**
	 * mCameraSurface is the camera's output; mScreenSurface wraps the TextureView's texture;
	 * mStreamerSurface is the encoder input taken from the streamer.
	 */
	private Surface mCameraSurface, mScreenSurface, mStreamerSurface;
	private SurfaceTexture mScreenTexture;
	private WindowSurface mScreenOutputSurface, mStreamerOutputSurface;

	private StreamerSurface mStreamer;

	/**
	 * Set only by startRecord after at least one connection exists, and cleared first thing in
	 * releaseConnections; a RetryRunnable that finds it false stops retrying.
	 */
	protected boolean mBroadcastOn;

	/**
	 * Delay in milliseconds before a dropped connection is created again.
	 */
	protected static final int RETRY_TIMEOUT = 3000;
	/**
	 * Raised each time a scan or retry runnable is posted. Only RetryRunnable lowers it, and
	 * releaseConnections resets it to zero. A disconnect releases everything only when this is
	 * zero and no connection is left.
	 */
	protected AtomicInteger mRetryPending = new AtomicInteger();
	/**
	 * Bound to the main looper. It runs scans, retries and statistics updates, and it is handed to
	 * the streamer through the listener's getHandler.
	 */
	private Handler mHandler;

	/**
	 * The three maps share keys, which are ids from mStreamer.createConnection. createConnection
	 * fills the id and statistics maps, the first state callback fills the state map, and
	 * releaseConnection removes the id from all three. Concurrent maps let releaseConnections
	 * iterate keySet while entries are removed.
	 */
	private final Map<Integer, Connection> mConnectionId = new ConcurrentHashMap<Integer, Connection>();
	private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState =
			new ConcurrentHashMap<Integer, Streamer.CONNECTION_STATE>();
	private final Map<Integer, ConnectionStatistics> mConnectionStatistics =
			new ConcurrentHashMap<Integer, ConnectionStatistics>();

	/**
	 * A 4x4 texture transform matrix, refilled from the camera texture each frame and reused for
	 * both draws.
	 */
	private final float[] mTexMatrix = new float[16];

	/**
	 * Holds the first non-null device from the USB list, or the device onAttach reports; no device
	 * class is checked. A null value blocks login and broadcasting.
	 */
	UsbDevice mUsbCamera = null;
	UsbManager mUsbManager = null;
	/**
	 * Starts with the permission action; onCreate adds the attached and detached actions before
	 * registering.
	 */
	IntentFilter mUsbPermissionfilter = new IntentFilter(ACTION_USB_PERMISSION);
	PendingIntent mPermissionIntent = null;

	private USBMonitor mUSBMonitor;

	ToggleButton mCameraButton;
	AspectFrameLayout mPreviewFrame;
	TextureView mTextureView;

	/**
	 * True while the playback SurfaceHolder callback holds a holder.
	 */
	@Override
	protected boolean isSurfaceActive(){ return mHolder_ != null; }

	/**
	 * The listener is detached while the checked state is set, so this change does not run
	 * mOnCheckedChangeListener, which would open the picker dialog or close the camera. The
	 * finally block reattaches it even if setChecked throws. Posting to the UI thread lets USB
	 * monitor callbacks call this.
	 */
	private void setCameraButton(final boolean isOn) {
		runOnUiThread(() -> {
			try {
				mCameraButton.setOnCheckedChangeListener(null);
				mCameraButton.setChecked(isOn);
			} finally {
				mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});
	}

	/**
	 * Runs for each camera frame. The camera image is latched once with the screen surface
	 * current, because updateTexImage needs the context that owns mTexId. That texture and matrix
	 * are drawn to the screen, then the same frame is drawn again into the encoder surface. Any
	 * exception, for example after the surfaces are released and nulled, is logged and that frame
	 * is dropped.
	 */
	private void drawFrame() {
		try {
			// update texture(came from camera)
			mScreenOutputSurface.makeCurrent();
			mCameraTexture.updateTexImage();
			mCameraTexture.getTransformMatrix(mTexMatrix);
			// draw to preview screen
			mFullFrameRect.drawFrame(mTexId, mTexMatrix);
			// Each output gets the current monotonic time in nanoseconds before its buffers are
			// swapped.
			mScreenOutputSurface.setPresentationTime(System.nanoTime());
			mScreenOutputSurface.swapBuffers();

			// draw to encoder surface
			mStreamerOutputSurface.makeCurrent();
			mFullFrameRect.drawFrame(mTexId, mTexMatrix);
			mStreamerOutputSurface.setPresentationTime(System.nanoTime());
			mStreamerOutputSurface.swapBuffers();
		} catch (Exception e) {
			Log.w(TAG, "Draw did not performed");
		}
	}

	/**
	 * Stores the playback holder in mHolder_ for isSurfaceActive. A second create while a holder
	 * is still held is rejected with a log and a toast; destroy clears the holder so a later
	 * create is accepted.
	 */
	protected
	SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (mHolder_ != null) {
				Log.e(TAG, "SurfaceHolder already exists");
				showToast("SurfaceHolder already exists!");
			} else {
				mHolder_=holder;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mHolder_ = null;
		}
	};

	/**
	 * ButterKnife is bound again after every inflation because the activity swaps between the main
	 * and login layouts.
	 */
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ButterKnife.bind(this);
	}

	/**
	 * Posted to the main handler once a second by the timer from onResume, and does nothing after
	 * releaseStreamer nulls mStreamer. It shows the size and fps, then for each connection in
	 * RECORD state updates its statistics and shows bandwidth and traffic when bandwidth is above
	 * zero. Last it shows elapsed broadcast time and sends the collected info to the session
	 * manager. With no connections it returns after the fps text, so the time and the status
	 * update are skipped.
	 */
	protected Runnable mUpdateStatistics = new Runnable() {

		public void run() {

			if (mStreamer == null) {
				return;
			}

			SAppInfo sAppInfo = new SAppInfo();
			SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
			sAppInfo.NickName = pref.getString("pref_nickname", "");

			// The size comes from the static preview fields, not from the streamer's configured
			// video size.
			Streamer.Size videoSize = new Streamer.Size(mPreviewWidth, mPreviewHeight);
			sAppInfo.VideoSize = String.format("%1$s %2$s",
					videoSize.toString(), mFormatter.fpsToString(mStreamer.getFps()));
			mFpsView.setText(sAppInfo.VideoSize);

			if (mConnectionId.keySet().isEmpty()) {
				return;
			}

			for (int id : mConnectionId.keySet()) {
				Streamer.CONNECTION_STATE state = mConnectionState.get(id);

				// A connection has no state until its first callback, so it is skipped until then.
				if (state == null) {
					continue;
				}

				if (state == Streamer.CONNECTION_STATE.RECORD) {

					ConnectionStatistics statistics = mConnectionStatistics.get(id);
					if (statistics != null) {
						statistics.update(mStreamer);

						long bandwidth = statistics.getBandwidth();

						if (bandwidth > 0) {
							sAppInfo.Bitrate = String.format("%1$s, %2$s",
									mFormatter.bandwidthToString(bandwidth),
									mFormatter.trafficToString(statistics.getTraffic()));
							mConnectionStatus.setVisibility(View.VISIBLE);
							mConnectionStatus.setText(sAppInfo.Bitrate);
						}
					}
				}
			}

			// The value is whole seconds since createConnections set the start time; for example,
			// 125400 ms becomes 125.
			long duration = System.currentTimeMillis() - mBroadcastStartTime;
			mBroadcastTime.setText(mFormatter.timeToString(duration / 1000));
			mSessMgr.updateStatusInfo(sAppInfo);
		}
	};

	/**
	 * Checking the button while the camera is closed opens the device picker dialog. Every other
	 * change, including unchecking and checking while the camera is open, releases connections,
	 * closes the camera and forces the button off without running this listener again.
	 */
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			if (isChecked && !mCameraHandler.isOpened()) {
				CameraDialog.showDialog(UsbCameraActivity.this);
			} else {
				releaseConnections();
				mCameraHandler.close();
				setCameraButton(false);
			}
		}
	};

	/**
	 * Drives setup once the TextureView has a surface, and ignores a second texture while one is
	 * still held.
	 */
	private final TextureView.SurfaceTextureListener mScreenTextureListener =
			new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
					if (mScreenTexture != null) {
						Log.e(TAG, "SurfaceTexture already exists");
					} else {
						mScreenTexture = texture;

						// The streamer must exist first, because createIntermediateSurface wraps
						// the encoder surface that createStreamer stores in mStreamerSurface.
						createStreamer();
						createIntermediateSurface();

						// start UVC camera preview if USB device attached
						if (mUsbCamera != null) {
							// Without permission nothing is opened here; the permission broadcast
							// path handles that case.
							if (mUsbManager.hasPermission(mUsbCamera)) {
								openUsbCamera();
							}
						} else {
							showToast("未检测到外置摄像机，请先接入外置摄像机后再重新打开应用程序！");
						}

						// Playback starts only after a successful login.
						if(isLogin) startPlayback(!bShowPlayBack_);
					}
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning true lets the TextureView release the SurfaceTexture itself;
					// clearing the field lets the next available texture rebuild everything.
					mScreenTexture = null;

					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			};


	/**
	 * Each new camera frame triggers both the screen draw and the encoder draw.
	 */
	private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = (surfaceTexture) -> drawFrame();

	/**
	 * Only the permission action is handled; attached and detached broadcasts reach this receiver
	 * but match no branch. Granted permission with a device, and denied permission, both show a
	 * dialog whose dismissal relaunches the app. The positive button has no listener, so pressing
	 * it simply dismisses the dialog and triggers the relaunch. Granted permission with no device
	 * extra does nothing.
	 */
	private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))  // User accepted our USB connection.
					{
						if (usbDevice != null) { // ask the user to restart the app
							AlertDialog.Builder dialog = new AlertDialog.Builder(context)
									.setTitle(R.string.devopts_restart_title)
									.setMessage(R.string.service_restart_info)
									.setPositiveButton(R.string.restart_app, null)
									.setCancelable(true)
									.setOnDismissListener(dialog1 -> {
										// The package's launch intent with CLEAR_TOP and
										// CLEAR_TASK restarts the task from its launcher activity.
										Intent it = context.getPackageManager().
												getLaunchIntentForPackage(context.getPackageName());
										it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(it);
									});
							showDialog(dialog);
						}
					} else { // User didn't accept our USB connection request. Notify the user.
						AlertDialog.Builder dialog = new AlertDialog.Builder(context)
								.setTitle(R.string.cant_use_usb)
								.setMessage(R.string.retry_get_usb_perssion)
								.setPositiveButton(R.string.restart_app, null)
								.setCancelable(true)
								.setOnDismissListener(dialog1 -> {
									Intent it = context.getPackageManager().
											getLaunchIntentForPackage(context.getPackageName());
									it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(it);
								});
						showDialog(dialog);
					}
				}
			}
		}
	};

	/**
	 * Polls for a device every 2000 ms. The first non-null device is stored and permission is
	 * requested, and polling stops. If none is found, the runnable reposts itself and raises
	 * mRetryPending. onDestroy removes it from the handler.
	 */
	protected class ScanUsbCameraRunnable implements Runnable {

		@Override
		public void run() {
			for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
				if (device == null)
					continue;

				mUsbCamera = device;
				tryGetUsbPermission(device);
				return;
			}

			mHandler.postDelayed(new ScanUsbCameraRunnable(), 2000);
			mRetryPending.incrementAndGet();
		}
	}

	/**
	 * onAttach only records the device. The camera is opened on connect and only with permission
	 * held, and a disconnect or a cancelled pick leaves the camera button unchecked.
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(UsbDevice device) {
			Log.v(TAG, "onAttach:");
			mUsbCamera = device;
		}

		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			Log.v(TAG, "onConnect:");
			if (mUsbManager.hasPermission(device)) {
				// The camera is opened with the monitor's control block, and preview starts into
				// the intermediate surface right after.
				mCameraHandler.open(ctrlBlock);
				Toast.makeText(UsbCameraActivity.this, "外置摄像机已连接", Toast.LENGTH_SHORT).show();
				startPreview();
			} else {
				Toast.makeText(UsbCameraActivity.this, "无访问外置摄像机权限", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			Log.v(TAG, "onDisconnect:");
			if (mCameraHandler != null) {
				// The close is queued with no delay instead of being run inside the disconnect
				// callback.
				queueEvent(() -> mCameraHandler.close(), 0);
			}
			setCameraButton(false);
		}

		@Override
		public void onDettach(final UsbDevice device) {
			Log.v(TAG, "onDettach:");
			Toast.makeText(UsbCameraActivity.this, "外置摄像机断开", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(final UsbDevice device) {
			Log.v(TAG, "onCancel:");
			setCameraButton(false);
		}
	};

	/**
	 * Preview needs createIntermediateSurface to have run. If the camera connects before the
	 * TextureView surface exists, only a toast is shown and the camera is not started.
	 */
	private void startPreview() {
		if (mCameraSurface == null) {
			showToast("StartPreview: mCameraSurface is null!");
		} else {
			mCameraHandler.startPreview(mCameraSurface);
		}
	}

	/**
	 * Reacts to streamer events. Connection events update the maps and decide on release and
	 * retry, a capture failure stops that capture, and a record failure is reported.
	 */
	private final Streamer.Listener mListener = new Streamer.Listener() {
		@Override
		public Handler getHandler() {
			return mHandler;
		}

		@Override
		public void onConnectionStateChanged(int connectionId,
											 Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject stats) {
			Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId +
					", state=" + state + ", status=" + status);

			if (mStreamer == null) {
				return;
			}

			// Events for ids already removed are ignored, so a late disconnect of a released
			// connection schedules no second retry.
			if (!mConnectionId.containsKey(connectionId)) {
				return;
			}

			mConnectionState.put(connectionId, state);

			switch (state) {
				// record success
				case CONNECTED:
					// A successful connect ends retry mode and starts the statistics baseline for
					// this id.
					stopRetryTask();
					showToast("画面推送中...");
					ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
					if (statistics != null) {
						statistics.init(mStreamer, connectionId);
					}
					bClickConnected_ = true;
					break;
				case INITIALIZED:
				case SETUP:
				case RECORD:
					break;
				// record stopped
				case DISCONNECTED:
					boolean doRetry = false;

					switch (status) {
						case CONN_FAIL:
						case UNKNOWN_FAIL:
							doRetry = true;
							break;
					}

					if (!bRecording_ || !doRetry) {
						if (isRetrying_) {
							break;
						}
					} else {
						startRetryTask();
						break;
					}

					showToast("画面已停止推送");
					// The Connection settings are read before releaseConnection removes the entry,
					// so RetryRunnable can recreate the same connection.
					Connection connection = mConnectionId.get(connectionId);
					releaseConnection(connectionId);

					if (status != Streamer.STATUS.AUTH_FAIL) {
						showToast("画面推送，重新连接中...");
						mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
						mRetryPending.incrementAndGet();
					}

					// Full release happens only when no connection is left and no scan or retry is
					// pending.
					if (mConnectionId.isEmpty() && mRetryPending.get() == 0) {
						releaseConnections();
					}
					break;
				// Any other state gets the same release and delayed recreate as a disconnect,
				// without the retryable-status check.
				default:
					showToast("画面已停止推送");
					connection = mConnectionId.get(connectionId);
					releaseConnection(connectionId);

					if (status != Streamer.STATUS.AUTH_FAIL) {
						showToast("画面推送，重新连接中...");
						mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
						mRetryPending.incrementAndGet();
					}

					if (mConnectionId.isEmpty() && mRetryPending.get() == 0) { // no more connections
						releaseConnections();
					}
			}
		}

		@Override
		public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
			Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);

			// This state feeds isVideoCaptureStarted, so after a failure canConnect refuses new
			// connections.
			mVideoCaptureState = state;

			switch (state) {
				case STARTED:
					break;
				case STOPPED:
					break;
				default:
					// Any state other than STARTED or STOPPED is treated as a failure, and
					// recording and video capture are stopped.
					if (mStreamer != null) {
						mStreamer.stopRecord();
						mStreamer.stopVideoCapture();
					}
			}
		}

		@Override
		public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
			Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);

			mAudioCaptureState = state;

			switch (state) {
				case STARTED:
					break;
				case STOPPED:
					break;
				default:
					// Same handling as video: a failure stops recording and audio capture, and
					// canConnect then returns false.
					if (mStreamer != null) {
						mStreamer.stopRecord();
						mStreamer.stopAudioCapture();
					}
			}
		}

		@Override
		public void onRecordStateChanged(Streamer.RECORD_STATE state) {
			Log.d(TAG, "onRecordStateChanged, state=" + state);

			switch (state) {
				case STARTED:
					break;
				case STOPPED:
					break;
				// Only FAILED is shown to the user; STARTED and STOPPED are only logged.
				case FAILED:
					showToast(R.string.err_record_failed);
					break;
			}

		}
	};

	/**
	 * Sets up the window, permissions and USB discovery, and builds the USB monitor and camera
	 * handler. Views are inflated later, in onResume or after login.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate:");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The window feature has to be requested before any content is set, which happens later in
		// initMainView.
		requestWindowFeature( Window.FEATURE_NO_TITLE);

		//request camera permission.
		getPermissions();

		// get usb camera.
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// The permission result for this intent arrives at the receiver registered just below.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		mUsbPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mUsbPermissionfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbPermissionActionReceiver, mUsbPermissionfilter);
		// Only the first non-null device is used, and permission is requested only if it is not
		// already held.
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (device != null) {
				mUsbCamera = device;
				tryGetUsbPermission(device);
				break;
			}
		}

		// The handler is created only after the device loop, and before the scan is posted below.
		mHandler = new Handler(Looper.getMainLooper());
		mFormatter = new Formatter(this);

		// With no device at startup, polling starts and the pending count goes up to 1.
		if (mUsbCamera == null) {
			mHandler.postDelayed(new ScanUsbCameraRunnable(), 2000);
			mRetryPending.incrementAndGet();
		}

		//set resolution.
		SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
		// An empty preference becomes "1", and text that does not parse also gives 1. Either way
		// the preview stays 1920x1080, and the number is passed only to the camera handler.
		String strResolution = pref.getString("pref_usb_videotype", "1");
		if(strResolution.isEmpty())
			strResolution = "1";
		int nResolution;
		try {
			nResolution =  Integer.parseInt(strResolution);
			mPreviewWidth = 1920;
			mPreviewHeight = 1080;
		}catch(NumberFormatException ex)
		{
			nResolution	= 1;
			mPreviewWidth = 1920;
			mPreviewHeight = 1080;
		}

		// The monitor reports device events to mOnDeviceConnectListener; it is registered in
		// onStart only when permission is already held.
		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		mCameraHandler = UVCCameraHandler.createHandler(this, null,
					0, mPreviewWidth, mPreviewHeight, nResolution);


	}

	/**
	 * Runs from onResume while the login view is not shown, after the first successful login, and
	 * from finish when leaving the login view. Attaching the texture listener is what later builds
	 * the streamer and the GL surfaces.
	 */
	protected void initMainView() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_usb);

		mFpsView = findViewById(R.id.fps);
		mBroadcastTime = findViewById(R.id.broadcast_time);
		mConnectionStatus = findViewById(R.id.connection_status);
		mPreviewFrame = findViewById(R.id.preview_afl);
		mTextureView = findViewById(R.id.texture_view);
		btn_record_ = findViewById(R.id.btn_record);
		btn_record_.setOnClickListener(this);
		mCameraButton = findViewById(R.id.camera_button);
		btn_record_.setOnClickListener(this);
		mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);

		btn_silence_ = findViewById(R.id.btn_silence);
		btn_silence_.setOnClickListener(this);

		btn_config_ = findViewById(R.id.btn_config);
		btn_config_.setOnClickListener(this);

		// With 1920x1080 the ratio is about 1.78.
		mPreviewFrame.setAspectRatio((float) mPreviewWidth / mPreviewHeight);

		mTextureView.setSurfaceTextureListener(mScreenTextureListener);

		btn_playback_ = findViewById(R.id.btn_playback);
		btn_playback_.setOnClickListener(this);
		surfaceViewPlayback_ = findViewById(R.id.surfaceview_playback);
		btn_voice_ = findViewById(R.id.btn_voice);
		btn_voice_.setOnClickListener(this);

		//set camera button state.
		setCameraButton(true);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		isLoginView = false;
	}

	/**
	 * Refuses to run without a device. The camera and streamer are torn down before inflating,
	 * because the main layout's TextureView goes away. Saved fields are restored, and the dropdown
	 * button is hidden when no device id list is saved.
	 */
	protected void initLoginView() {
		if (mUsbCamera == null) {
			showToast("当前未检测到外置摄像机，无法使用应用，请先将USB外置摄像机连接至手机后，再重新打开应用程序！");
			return;
		}

		stopCameraAndStream();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_login);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.hide();
		}

		mDeviceId = findViewById(R.id.device_id);
		mCaptcha = findViewById(R.id.captcha);
		mNickname = findViewById(R.id.nickname);
		mPassphrase = findViewById(R.id.passphrase);

		ImageView deviceIdIcon = findViewById(R.id.device_id_clear);
		ImageView captchaIcon = findViewById(R.id.captcha_clear);
		ImageView nicknameIcon = findViewById(R.id.nickname_clear);
		ImageView passphraseIcon = findViewById(R.id.passphrase_clear);

		ImageButton btnLoginBack = findViewById(R.id.btn_login_back);
		btnLoginBack.setOnClickListener(this);

		findViewById(R.id.btn_scan_code).setOnClickListener(this);

		ImageButton btnIdDropdown = findViewById(R.id.btn_login_dropdown);
		btnIdDropdown.setOnClickListener(this);

		deviceIdLayout = findViewById(R.id.device_id_layout);

		TextView tvPrivacyPolicy = findViewById(R.id.privacy_policy);
		tvPrivacyPolicy.setOnClickListener(this);

		mBtnLogin = findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);

		btn_config_ = findViewById(R.id.btn_config);
		btn_config_.setOnClickListener(this);

		mAgreeCheckBox = findViewById(R.id.checkbox_agree);

		//edit text listener
		EditTextUtils.clearButtonListener(mDeviceId, deviceIdIcon);
		EditTextUtils.clearButtonListener(mCaptcha, captchaIcon);
		EditTextUtils.clearButtonListener(mNickname, nicknameIcon);
		EditTextUtils.clearButtonListener(mPassphrase, passphraseIcon);

		// restore saved values
		SharedPreferences sharedPref = getSharedPreferences("data", MODE_PRIVATE);
		String strNickname = sharedPref.getString("pref_nickname", "");
		String strDeviceId = sharedPref.getString("pref_device_id", "");
		String strCaptcha = sharedPref.getString("pref_captcha", "");
		strSRTPassphrase_ = sharedPref.getString("pref_passphrase", "");
		String strDeviceIds = sharedPref.getString("pref_device_ids", "");
		boolean bCheckBoxAgree = sharedPref.getBoolean("check_box_agree", false);

		if(!strDeviceIds.isEmpty()) {
			dropdownAdapter = new DropdownAdapter(this, getDeviceIdData());
			listView = new ListView(this);
			listView.setAdapter(dropdownAdapter);
		}else{
			btnIdDropdown.setVisibility(View.GONE);
		}

		if(!strNickname.isEmpty())
			mNickname.setText(strNickname);
		if(!strDeviceId .isEmpty())
			mDeviceId.setText(strDeviceId);
		if(!strCaptcha .isEmpty())
			mCaptcha.setText(strCaptcha);

		mPassphrase.setText(strSRTPassphrase_);

		if(bCheckBoxAgree)  mAgreeCheckBox.setChecked(true);

		isLoginView = true;
	}

	/**
	 * Toggles from the current bSilence_; mute only applies while audio capture has started.
	 */
	void onMuteClick() { mute(!bSilence_); }
	/**
	 * The record button's icon acts as the state. With the idle icon, the user goes to login if
	 * not logged in, or recording toggles on mBroadcastOn. With any other icon, a confirmation
	 * dialog releases connections and restores the idle icon.
	 */
	void onBroadcastClick() {
		// check that the usb camera is still connected.
		if(mUsbCamera == null){
			showToast("当前未检测到外置摄像机，无法使用应用，请先将USB外置摄像机连接至手机后，再重新打开应用程序！");
			return;
		}

		if(btnRecordIcon_ == R.mipmap.tally_unplay) {
			if(!isLogin) {
				initLoginView();
				return;
			}

			if (mStreamer == null) {
				return;
			}

			// Cleared so that a CONNECTED callback can mark this click as connected again.
			bClickConnected_ = false;

			if (!mBroadcastOn) {
				startRecord();
			} else {
				stopRetryTask();
				stopRecord();
			}
			return;
		}

		new AlertDialog.Builder(this)
			.setTitle("确认要退出直播?")
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					releaseConnections();
					enableSettingsButton(btn_config_, true);

					btnRecordIcon_ = R.mipmap.tally_unplay;


					btn_record_.setBackgroundResource(btnRecordIcon_);
				}
			})
			.setNegativeButton("取消", null)
			.show();

		return;

	}

	/**
	 * Leaves the login view by calling onStart and onResume directly. With isLoginView false,
	 * onResume inflates the main layout again and replaces the statistics timer.
	 */
	private void onClickLoginBack(){
		//隐藏弹出菜单列表
		if(pop != null && pop.isShowing())
		{
			pop.dismiss();
		}

		isLoginView = false;

		//重新设置屏幕方向为landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		onStart();
		onResume();
	}

	/**
	 * Runs the login. The network is checked first, and a second click while the button shows the
	 * logging-in label cancels the session instead. Then device id, captcha and nickname must be
	 * non-empty and the privacy box must be checked. Results come back on the UI thread: a failure
	 * clears isLogin, and a success saves the connection settings. Only the first success switches
	 * to the main view and starts the countdown timer.
	 */
	private void connDM() {
		if(!isConnected()){
			showToast(getString(R.string.not_connected));
			return;
		}

		//正在登录时再次点击则取消登录
		if(mBtnLogin.getText().toString().equals(getString(R.string.logining_label))){
			mSessMgr.stop();
			mBtnLogin.setText(R.string.login_label);
			return;
		}

		//get params
		SharedPreferences sharedPref = getSharedPreferences("data", MODE_PRIVATE);
		String strDMAddr = sharedPref.getString("pref_dm_address", getString(R.string.connection_dm_address_default_value));

		String deviceId = mDeviceId.getText().toString().trim();
		String captcha = mCaptcha.getText().toString().trim();
		String nickname = mNickname.getText().toString().trim();

		if(deviceId.isEmpty()){
			showToast("设备ID不能为空");
			return;
		}

		if(captcha.isEmpty()){
			showToast("验证码不能为空");
			return;
		}

		if(nickname.isEmpty()){
			showToast("昵称不能为空");
			return;
		}

		if (!mAgreeCheckBox.isChecked()) {
			showToast("请先阅读并同意《隐私政策》");
			return;
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("check_box_agree", true);
		editor.apply();

		//设置login为connecting状态
		mBtnLogin.setText(R.string.logining_label);

		// 调用启动直播API
		mSessMgr.start(strDMAddr, deviceId, captcha, nickname, new LTSessStartCBIF() {
			@Override
			public void execute(boolean bSucc, String strErrInfo, String strVixAddr, int nSrtPort, int nSrtBackPort) {
				UsbCameraActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mBtnLogin.setText(R.string.login_label); //设置login为login状态

						if(!bSucc) {
							showToast(strErrInfo);
							isLogin = false;
						} else {
							//save connection parameters after DM success.
							saveConnectionPref(strVixAddr, nSrtPort, nSrtBackPort, deviceId, captcha, nickname);

							if(!isLogin) {
								isLogin = true;
								initMainView();
								mSessMgr.updateHeadPic(UsbCameraActivity.this, nickname);
								mCountDownTimer.start();
							}
						}
					}
				});
			}
		}, new LTTallyCBIF() {
			// The tally status is always saved, but applied only while broadcasting. startRecord
			// reads the saved value, so a status that arrives earlier is applied when the
			// broadcast starts.
			public void execute(String strTallyStatus) {
				UsbCameraActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//保存tally状态
						SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("pref_tally", strTallyStatus);
						editor.apply();

						if(mBroadcastOn){
							setTallyStatus(strTallyStatus);
						}
					}
				});

			}
		});
	}

	/**
	 * Returns true only when it actually switches. The flag flips even without a streamer, so a
	 * later createStreamer picks the matching bitrate preference.
	 */
	@Override
	protected boolean setHighBitrate(int bitRate) {
		if (isLowBitrate) {
			if (mStreamer != null) {
				mStreamer.changeBitRate(bitRate);
			}
			isLowBitrate = false;
			return true;
		}
		return false;
	}

	/**
	 * Mirror of setHighBitrate: a true result means the mode changed, and repeated calls return
	 * false.
	 */
	@Override
	protected boolean setLowBitrate(int bitRate) {
		if (!isLowBitrate) {
			if (mStreamer != null) {
				mStreamer.changeBitRate(bitRate);
			}
			isLowBitrate = true;
			return true;
		}
		return false;
	}

	/**
	 * Buttons from both the main and login layouts route here; unknown ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_record:
				onBroadcastClick();
				break;
			case R.id.btn_silence:
				onMuteClick();
				break;
			case R.id.btn_config:
				onSettingsClick();
				break;
			case R.id.btn_playback:
				onClickPlayback();
				break;
			case R.id.btn_voice:
				onClickVoice();
				break;
			case R.id.btn_scan_code:
				onClickScanCode();
				break;
			case R.id.btn_login_back:
				onClickLoginBack();
				break;
			case R.id.btn_login:
				connDM();
				break;
			case R.id.privacy_policy:
				viewPrivacyPolicy();
				break;
			case R.id.btn_login_dropdown:
				dropDown();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart:");

		// The monitor is registered only for a known device with permission held; a
		// SecurityException is printed and onStart goes on.
		try{
			if (mUsbCamera != null && mUsbManager.hasPermission(mUsbCamera))
				mUSBMonitor.register();	// デバイスのアタッチ・デタッチのコールバック登録
		} catch(SecurityException ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop:");
		// Camera and stream are torn down before super.onStop, while the activity's views and
		// surfaces still exist.
		stopCameraAndStream();
		super.onStop();
	}

	/**
	 * The camera is closed first so no more frames enter mCameraSurface. The GL surfaces that wrap
	 * the encoder input are released next, and the streamer last. Finally the button is shown
	 * unchecked.
	 */
	private void stopCameraAndStream() {
		if (mCameraHandler != null)
			mCameraHandler.close();

		releaseIntermediateSurface();
		releaseStreamer();
		stopPlayback();
		setCameraButton(false);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy:");

		unregisterReceiver(mUsbPermissionActionReceiver);
		// A null token removes every pending runnable on this handler, including scans and
		// connection retries.
		mHandler.removeCallbacksAndMessages(null); // stops the USB device scan

		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}

		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}

		super.onDestroy();
	}

	/**
	 * The main view is inflated again unless the login view is showing. The statistics timer's
	 * first tick comes after 1000 ms and then every 1000 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(!isLoginView)
		{
			initMainView();
		}

		// A new timer is made on each resume and cancelled in onPause, or here when
		// onClickLoginBack resumes without a pause, so at most one ticks while the activity is in
		// front.
		if (mUpdateStatisticsTimer != null) {
			mUpdateStatisticsTimer.cancel();
		}
		mUpdateStatisticsTimer = new Timer();
		mUpdateStatisticsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer thread only posts; mUpdateStatistics runs on the main looper, where it
				// may touch views.
				mHandler.post(mUpdateStatistics);
			}
		}, 1000, 1000);

	}

	/**
	 * Asks the monitor for permission only when a device is known and the monitor is registered.
	 * The camera is opened in onConnect, not here.
	 */
	private void openUsbCamera() {
		if (mUsbCamera != null) {
			if(mUSBMonitor != null && mUSBMonitor.isRegistered()){
				try {
					mUSBMonitor.requestPermission(mUsbCamera);
				}catch(SecurityException ex) {
					 showToast("无访问USB设备权限(Resume)");
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the timer here halts the per-second status updates while the activity is not in
		// front.
		if ( mUpdateStatisticsTimer != null) {
			mUpdateStatisticsTimer.cancel();
			mUpdateStatisticsTimer = null;
		}
	}

	@Override
	public void finish(){
		// Back from the login view returns to the main view instead of finishing. From the main
		// view, the user must confirm, and the session is stopped before the activity really
		// finishes.
		if(isLoginView){
			if(pop != null && pop.isShowing()){
				pop.dismiss();
			}

			initMainView();
		}else{
			new AlertDialog.Builder(this)
					.setTitle("确认退出")
					.setPositiveButton("确认", (dialog, whichButton) -> {
						//退出时，调用直播停止。
						mSessMgr.stop();
						super.finish();
					})
					.setNegativeButton("取消", null)
					.show();
		}
	}
	/**
	 * Needs mScreenTexture from the TextureView and mStreamerSurface from createStreamer. The
	 * screen surface is made current before the program and texture are created, because GL calls
	 * need a current context. The camera texture buffer matches the preview size.
	 */
	void createIntermediateSurface() {
		Log.v(TAG, "createIntermediateSurface:");

		mEgl = new EglCore(null, 1);
		mScreenSurface = new Surface(mScreenTexture);
		mScreenOutputSurface = new WindowSurface(mEgl, mScreenSurface, false);
		mScreenOutputSurface.makeCurrent();
		mFullFrameRect = new FullFrameRect(
				new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
		// This external texture id ties the camera's SurfaceTexture to the draw program used by
		// drawFrame.
		mTexId = mFullFrameRect.createTextureObject();

		mCameraTexture = new SurfaceTexture(mTexId);
		mCameraTexture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);

		mCameraTexture.setOnFrameAvailableListener(mFrameAvailableListener);
		mCameraSurface = new Surface(mCameraTexture);

		// The encoder's input is wrapped on the same EGL context so drawFrame can reuse the camera
		// texture.
		mStreamerOutputSurface = new WindowSurface(mEgl, mStreamerSurface, false);
	}

	/**
	 * The encoder's window surface is released here with the screen's, before the EGL context;
	 * the streamer's input surface itself is released with the streamer in releaseStreamer.
	 */
	void releaseIntermediateSurface() {
		Log.v(TAG, "releaseIntermediateSurface:");

		if (mStreamerOutputSurface != null) {
			mStreamerOutputSurface.release();
			mStreamerOutputSurface = null;
		}

		if (mCameraSurface != null) {
			mCameraSurface.release();
			mCameraSurface = null;
		}

		if (mCameraTexture != null) {
			mCameraTexture.release();
			mCameraTexture = null;
		}

		if (mScreenOutputSurface != null) {
			mScreenOutputSurface.release();
			mScreenOutputSurface = null;
		}

		if (mScreenSurface != null) {
			mScreenSurface.release();
			mScreenSurface = null;
		}

		if (mEgl != null) {
			mEgl.release();
			mEgl = null;
		}
	}

	/**
	 * Builds the streamer from saved settings: video size, a bitrate chosen by isLowBitrate, video
	 * type, and mono microphone audio. Capture starts right after building, and the encoder
	 * surface is kept for createIntermediateSurface. The stream conditioner is created even when
	 * build returns null.
	 */
	private void createStreamer() {
		final StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
		builder.setContext(this);
		builder.setListener(mListener);

		SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
		VideoConfig videoConfig = new VideoConfig();
		videoConfig.videoSize = SettingsUtils.getSettingVideoSize(this);

		String strBitRateMonitor = pref.getString("pref_video_monitor_bitrate", getString(R.string.video_monitor_bitrate_default_value));
		String strBitRate = pref.getString("pref_video_bitrate", getString(R.string.video_bitrate_default_value));
		// Preferences hold kilobits per second, so "2000" becomes 2,000,000.
		videoConfig.bitRate = Integer.parseInt(isLowBitrate ? strBitRateMonitor : strBitRate) * 1000;

		videoConfig.type = SettingsUtils.videoType(this);
		AudioConfig audioConfig = new AudioConfig();
		audioConfig.sampleRate = SettingsUtils.sampleRate(this);
		audioConfig.channelCount = 1;
		audioConfig.audioSource = SettingsUtils.audioSource(this);
		audioConfig.bitRate = SettingsUtils.audioBitRate(this);
		audioConfig.type = AudioConfig.INPUT_TYPE.MIC;
		builder.setAudioConfig(audioConfig);
		builder.setVideoConfig(videoConfig);

		mStreamer = builder.build();
		if (mStreamer != null) {
			mStreamer.startAudioCapture();
			mStreamer.startVideoCapture();
			mStreamerSurface = mStreamer.getEncoderSurface();
		}
		createStreamConditioner(null);
	}

	/**
	 * Needs canConnect to be true, then builds one SRT connection from the saved host, port, key
	 * length, max bandwidth, latency and passphrase. It returns false if the streamer rejected the
	 * connection. On success it records the start time and shows 00:00:00.
	 */
	protected boolean createConnections() {
		if (!canConnect()) {
			showToast(R.string.no_usb_preview);
			return false;
		}

		SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);

		String serverAddress = pref.getString("pref_serveraddr", getString(R.string.connection_server_address_default_value));
		String srtPort = pref.getString("pref_srtport", getString(R.string.connection_srt_port_default_value));

		String latencyStr = pref.getString("pref_latency", getString(R.string.connection_latency_default_value));

		// SRT parameters
		String strPBKeyLen = pref.getString("pref_srt_pbkeylen", getString(R.string.connection_srt_pbkeylen_default_value));
		String strMaxbw = pref.getString("pref_srt_maxbw", getString(R.string.connection_srt_maxbw_default_value));
		strSRTPassphrase_ = pref.getString("pref_passphrase", "");

		// Create connection
		Connection c = new Connection();
		c.name = "SRT1";
		c.url = "srt://" + serverAddress + ":" + srtPort;
		c.mode = 0;
		c.username = "";
		c.password = "";
		c.passphrase = strSRTPassphrase_;

		if (strPBKeyLen != null)
			c.pbkeylen = Integer.parseInt(strPBKeyLen);

		int nLatency = 0;
		if(latencyStr != null) {
			float fLatency = Float.parseFloat(latencyStr);
			// Values below 1 are read as seconds and scaled to milliseconds: "0.12" gives 120,
			// "0.5" gives 500, while "200" stays 200.
			if (fLatency < 1) fLatency *= 1000;

			nLatency = Math.round(fLatency);
		}

		c.latency = nLatency;

		if (strMaxbw != null)
			c.maxbw = Integer.parseInt(strMaxbw);

		c.streamid = "";
		c.active = true;

		createConnection(c);

		if (mConnectionId.isEmpty()) {
			return false;
		}

		mBroadcastStartTime = System.currentTimeMillis();

		setConnectionInfo(true);

		return true;
	}

	protected int createConnection(Connection c) {
		String scheme = Uri.parse(c.url).getScheme();

		if (scheme == null) {
			return -1;
		}

		if ( !scheme.toLowerCase(Locale.US).equals("srt")) {
			return -1;
		}

		int connectionId = mStreamer.createConnection(SettingsUtils.toSrtConfig(c));

		if (connectionId != -1) {
			mConnectionId.put(connectionId, c);
			mConnectionStatistics.put(connectionId, new ConnectionStatistics());
		}

		return connectionId;
	}

	/**
	 * Clears mBroadcastOn first so pending RetryRunnables exit. Then every connection is released,
	 * the pending count is reset, the idle icon is restored, recording stops and the timer text is
	 * hidden.
	 */
	protected void releaseConnections() {
		mBroadcastOn = false;

		for (Integer connectionId : mConnectionId.keySet()) {
			releaseConnection(connectionId);
		}

		mRetryPending.set(0);

		btn_record_.setBackgroundResource(R.mipmap.tally_unplay);
		mStreamer.stopRecord();
		setConnectionInfo(false);
	}

	/**
	 * Does nothing for -1 or without a streamer; otherwise it removes the id from all three maps
	 * before the streamer releases the connection.
	 */
	protected void releaseConnection(int connectionId) {

		if (mStreamer == null || connectionId == -1) {
			return;
		}

		mConnectionId.remove(connectionId);
		mConnectionState.remove(connectionId);
		mConnectionStatistics.remove(connectionId);
		mStreamer.releaseConnection(connectionId);
	}

	/**
	 * Recreates a dropped connection from its saved settings. If canConnect fails or the streamer
	 * returns -1, the retry is rescheduled after RETRY_TIMEOUT.
	 */
	protected class RetryRunnable implements Runnable {
		private final Connection connection;

		public RetryRunnable(Connection c) {
			connection = c;
		}

		@Override
		public void run() {
			// Decrement first so the pending count stays balanced even when this retry gives up
			// early; callers compare the count with zero to decide whether to release everything.
			// releaseConnections may have reset it to zero already, so it never goes below zero.
			if (mRetryPending.get() > 0) {
				mRetryPending.decrementAndGet();
			}

			if (!mBroadcastOn) { // user could release connections by clicking on
				// Broadcast (Stop Broadcast) button
				return;
			}

			int connectionId = -1;

			if (canConnect()) {
				connectionId = createConnection(connection);
			}

			if (connectionId == -1) {
				mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
				mRetryPending.incrementAndGet();
			}
		}
	}

	/**
	 * Showing the timer resets its text to 00:00:00; hiding it clears the text and removes it from
	 * the layout.
	 */
	protected void setConnectionInfo(boolean isVisible) {
		int iVisible = (isVisible) ? View.VISIBLE : View.GONE;
		mBroadcastTime.setText( isVisible ? "00:00:00" : "");
		mBroadcastTime.setVisibility(iVisible);
	}

	/**
	 * Alpha shows the state: disabled buttons are drawn with unSelectedAlpha.
	 */
	protected void enableSettingsButton(ImageButton button, boolean enabled) {
		button.setEnabled(enabled);
		button.setAlpha(enabled ? selectedAlpha : unSelectedAlpha);
	}

	protected boolean isAudioCaptureStarted() {
		return (mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED);
	}

	protected boolean isVideoCaptureStarted() {
		return (mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED);
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	protected boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null && ni.isConnected();
	}

	/**
	 * A connection is attempted only with a streamer, both captures in STARTED state, and an
	 * active network.
	 */
	protected boolean canConnect() {
		if (mStreamer == null) {
			return false;
		}
		if (!isAudioCaptureStarted()
				|| !isVideoCaptureStarted()
				|| !isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * Runs only if createConnections succeeded. It marks the broadcast on, locks settings, applies
	 * the saved tally status and starts the stream conditioner for the current connection ids.
	 */
	protected void startRecord() {
		boolean result = createConnections();

		if (result) {
			mBroadcastOn = true;
			enableSettingsButton(btn_config_, false);
			SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
			String strTallyStatus = pref.getString("pref_tally","");
			if(strTallyStatus != null)
			{
				setTallyStatus(strTallyStatus);
			}

			startStreamConditioner(mStreamer, mConnectionId.keySet());
		}
	}

	/**
	 * Undoes startRecord: connections are released, settings are unlocked and the conditioner
	 * stops.
	 */
	protected void stopRecord() {
		releaseConnections();
		enableSettingsButton(btn_config_, true);
		stopStreamConditioner();
	}

	/**
	 * Connections are released before capture stops and the streamer is released. Nulling
	 * mStreamer makes the listener callbacks and the statistics runnable return early.
	 */
	protected void releaseStreamer() {

		if (mStreamer == null) {
			return;
		}

		releaseConnections();
		mStreamer.stopRecord();

		mStreamer.stopAudioCapture();
		mStreamer.stopVideoCapture();
		mStreamer.release();
		mStreamer = null;

		stopPlayback();
	}

	/**
	 * The flag and icon change only while audio capture has started; otherwise the click has no
	 * effect.
	 */
	protected void mute(boolean bSilence) {

		if (mStreamer == null) {
			return;
		}

		if (isAudioCaptureStarted()) {
			bSilence_ = bSilence;
			mStreamer.setSilence(bSilence_);
			if (bSilence_) {
				btn_silence_.setBackgroundResource(R.mipmap.mute_on);
			}
			else{
				btn_silence_.setBackgroundResource(R.mipmap.mute);
			}
		}
	}

	/**
	 * Requests permission only when it is not held; the answer goes to
	 * mUsbPermissionActionReceiver through mPermissionIntent.
	 */
	private void tryGetUsbPermission(UsbDevice device){
		if(device == null)
			return;

		if(!mUsbManager.hasPermission(device)){
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}
}
