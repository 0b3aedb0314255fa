package com.vallerel.pivot.mogapgp;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the controller app's service and the controllers paired to it, which are a device
 * and not rebuilt here: one per application, in memory. The methods under "the person" do what a
 * person does with the hardware; the others are what the lobby asks of the service, and while no
 * app is installed they throw as a dead remote service does. Events reach the listener on the
 * main looper.
 */
public final class ControllerService {
	public static final int VERSION = 2;

	public static final int STATE_CONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_DISCONNECTED = 2;

	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_PRO = 1;

	/** The kind of state that onStateEvent reports for a controller. */
	public static final int STATE_CONNECTION = 1;

	/** How long a controller takes to connect, in milliseconds. */
	public static final long CONNECT_TIME = 1000;

	private static ControllerService sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mVersion = VERSION;
	private boolean mBluetooth = true;
	// Types of the paired controllers not in use
	private final List<Integer> mPaired = new ArrayList<Integer>();
	private final int[] mState = { STATE_DISCONNECTED, STATE_DISCONNECTED, STATE_DISCONNECTED,
			STATE_DISCONNECTED };
	private final int[] mType = new int[4];
	private ControllerListener mListener;

	private ControllerService(Context context) {
		mContext = context;
	}

	public static ControllerService getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new ControllerService(application);
		}
		return sInstance;
	}

	// The person

	/** The installed app's version; 0 takes the app away. */
	public void install(int version) {
		mVersion = version;
	}

	public void setBluetoothEnabled(boolean enabled) {
		mBluetooth = enabled;
	}

	public void pair(int type) {
		mPaired.add(type);
	}

	public void press(final int id, final int keyCode, boolean down) {
		final int action = down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		if (mState[id - 1] == STATE_CONNECTED) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						if (mListener != null) {
							mListener.onKeyEvent(id, keyCode, action);
						}
					} catch (RemoteException e) {
						mListener = null;
					}
				}
			});
		}
	}

	/** The controller turns off; it stays paired. */
	public void switchOff(int id) {
		drop(id);
	}

	// The lobby

	/** Whether the app's service could be reached; it answers with onStateEvent(0, 0, 0). */
	public boolean bind(ControllerListener listener) {
		if (mVersion == 0) {
			return false;
		}
		mListener = listener;
		report(0);
		return true;
	}

	public void unbind() {
		mListener = null;
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean isBluetoothEnabled() throws RemoteException {
		check();
		return mBluetooth;
	}

	/** Connects the next paired controller as id; false when none is left. */
	public boolean connect(final int id) throws RemoteException {
		check();
		if (mPaired.isEmpty()) {
			return false;
		}
		mType[id - 1] = mPaired.remove(0);
		mState[id - 1] = STATE_CONNECTING;
		report(id);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mState[id - 1] == STATE_CONNECTING) {
					mState[id - 1] = STATE_CONNECTED;
					report(id);
				}
			}
		}, CONNECT_TIME);
		return true;
	}

	public void disconnect(int id) throws RemoteException {
		check();
		drop(id);
	}

	/** The controllers of the two ids trade ids; no connection changes, so no event. */
	public void swap(int id, int other) throws RemoteException {
		check();
		int state = mState[id - 1];
		int type = mType[id - 1];
		mState[id - 1] = mState[other - 1];
		mType[id - 1] = mType[other - 1];
		mState[other - 1] = state;
		mType[other - 1] = type;
	}

	public int getState(int id) throws RemoteException {
		check();
		return mState[id - 1];
	}

	public int getType(int id) throws RemoteException {
		check();
		return mType[id - 1];
	}

	private void check() throws RemoteException {
		if (mVersion == 0) {
			throw new DeadObjectException();
		}
	}

	private void drop(int id) {
		if (mState[id - 1] != STATE_DISCONNECTED) {
			mState[id - 1] = STATE_DISCONNECTED;
			mPaired.add(mType[id - 1]);
			report(id);
		}
	}

	private void report(final int id) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (mListener != null) {
						mListener.onStateEvent(id, id == 0 ? 0 : STATE_CONNECTION, id == 0 ? 0 : mState[id - 1]);
					}
				} catch (RemoteException e) {
					mListener = null;
				}
			}
		});
	}
}
