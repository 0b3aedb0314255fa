package com.vallerel.controller;

import android.app.Dialog;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import com.vallerel.pivot.mogapgp.ControllerListener;
import com.vallerel.pivot.mogapgp.ControllerService;

/**
 * The rules of the lobby. Slots 0 to 3 hold the controller
 * service's controller ids 1 to 4; the manager listens to the
 * service for the life of the lobby.
 */
class LobbyManager implements ControllerListener {

	// Slot states, as LobbyControllerView.setViewState shows them
	static final int CONNECTED = 0;
	static final int CONNECTING = 1;
	static final int EMPTY = 2;
	static final int PICKED = 3;
	static final int LOCKED = 4;

	// The oldest controller service that can run the lobby
	static final int SERVICE_VERSION = 2;

	// The main class that implements the wrapper
	final Controller mController;

	// Set while the user picks two slots to switch
	boolean mSwitchMode = false;

	// The lobby's info text
	String mStateMessage = LobbyAssets.INFO_LOADING;

	private final LobbyDialog mLobby;
	private final ControllerService mService;

	// Whether the service could be bound, and whether it has
	// answered since
	private final boolean mBound;
	/**
	 * Set only by update after all four states were read, never reset.
	 */
	private boolean mAnswered = false;

	// Set when a call to the service failed
	private boolean mError = false;

	// Each slot's connection state as the service last gave it
	private final int[] mStates = { EMPTY, EMPTY, EMPTY, EMPTY };

	// The slot picked first in switch mode, or -1
	private int mSwitchId = -1;

	// The controller whose buttons drive the dialog on screen
	private int mControllingId = 0;
	private Dialog mInputDialog;

	/**
	 * One Runnable serves every state event, so each posts the same full re-read.
	 */
	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	LobbyManager(LobbyDialog lobby, Controller controller) {
		mLobby = lobby;
		mController = controller;
		mService = ControllerService.getInstance(lobby.getContext());
		// If binding fails, isLoading is never true and openLobby shows the lobby at once.
		mBound = mService.bind(this);
	}

	/**
	 * True while the bound service has not answered yet.
	 */
	boolean isLoading() {
		return mBound && !mAnswered;
	}

	void release() {
		mService.unbind();
	}

	/**
	 * 0 connected, 1 connecting, 2 empty, 3 the slot picked first
	 * in switch mode, 4 locked: outside switch mode only the first
	 * empty slot takes a controller, and none while one connects.
	 */
	int getControllerState(int slot) {
		if (mSwitchMode)
			return slot == mSwitchId ? PICKED : mStates[slot];

		// Outside switch mode, with states {CONNECTED, EMPTY, EMPTY, EMPTY}, slot 1 reads 2 and
		// slots 2 and 3 read 4 (locked); while any slot connects, every empty slot is locked.
		if (mStates[slot] == EMPTY && (slot != find(EMPTY) || find(CONNECTING) >= 0))
			return LOCKED;

		return mStates[slot];
	}

	boolean controllerHasAction(int slot) {
		int state = getControllerState(slot);

		// In switch mode empty slots are never locked, so any slot but the picked one can be a
		// target.
		if (mSwitchMode)
			return state != PICKED && state != LOCKED;

		// A connected slot has an action only when switching is possible.
		return state == EMPTY || state == CONNECTING || (state == CONNECTED && canSwitch());
	}

	boolean canSwitch() {
		return getConnectedDevices() > 0 && find(CONNECTING) < 0;
	}

	int getConnectedDevices() {
		int count = 0;
		for (int state : mStates) {
			if (state == CONNECTED)
				count++;
		}
		return count;
	}

	/**
	 * 0 standard, 1 pro.
	 */
	int getControllerType(int id) {
		try {
			return mService.getType(id);
		} catch (RemoteException e) {
			// A failed call reads as a standard controller.
			return 0;
		}
	}

	void addPlayer() {
		try {
			// The slot index plus one is the service's id; with no empty slot this asks for id 0.
			if (!mService.isBluetoothEnabled())
				mLobby.mDeviceAlert.show(LobbyAlertDialog.STATE_BLUETOOTH);
			else if (!mService.connect(find(EMPTY) + 1))
				mLobby.mDeviceAlert.show(LobbyAlertDialog.STATE_PAIR);
		} catch (RemoteException e) {
			mError = true;
		}
		refresh();
	}

	void removePlayer() {
		try {
			// Disconnects the first connecting slot; with none it asks for id 0.
			mService.disconnect(find(CONNECTING) + 1);
		} catch (RemoteException e) {
			mError = true;
		}
		refresh();
	}

	void toggleSwitchMode() {
		// Leaving switch mode is always allowed; entering needs a connected controller and none
		// connecting.
		if (mSwitchMode || canSwitch()) {
			mSwitchMode = !mSwitchMode;
			mSwitchId = -1;
			refresh();
		}
	}

	/**
	 * Outside switch mode, enters it with the slot picked. The
	 * second of two picked slots swaps their controllers; picking
	 * the picked slot again drops it.
	 */
	void setSwitchId(int slot) {
		if (!mSwitchMode) {
			mSwitchMode = true;
			mSwitchId = slot;
		} else if (mSwitchId == slot) {
			mSwitchId = -1;
		} else if (mSwitchId < 0) {
			mSwitchId = slot;
		} else {
			// The service swaps first; local states swap only when that call returned, otherwise
			// the error shows through refresh.
			int from = mSwitchId;
			mSwitchMode = false;
			mSwitchId = -1;
			try {
				mService.swap(from + 1, slot + 1);
				int state = mStates[from];
				mStates[from] = mStates[slot];
				mStates[slot] = state;

				// The views redraw once they have traded places.
				updateMessage();
				mLobby.switchViews(from, slot);
				return;
			} catch (RemoteException e) {
				mError = true;
			}
		}
		refresh();
	}

	void setInputConnection(Dialog dialog) {
		mInputDialog = dialog;
	}

	/**
	 * The lowest connected id drives the dialogs.
	 */
	void setControllingDevice() {
		// With none connected this is 0, which matches no controller id, so no controller drives
		// the dialogs.
		mControllingId = find(CONNECTED) + 1;
	}

	void onResume() {
		update();
	}

	void onPause() {
		// Drops any pick so the lobby resumes outside switch mode.
		mSwitchMode = false;
		mSwitchId = -1;
	}

	@Override
	public void onStateEvent(int id, int state, int action) throws RemoteException {
		// The event's values are not used; update reads all four states again on the lobby's
		// handler.
		mLobby.mHandler.post(mUpdate);
	}

	@Override
	public void onKeyEvent(int id, final int keyCode, final int action) throws RemoteException {
		// The button light follows every controller; only the controlling one's keys reach the
		// dialog.
		mLobby.updateButtonState(id, action == KeyEvent.ACTION_DOWN);

		if (id == mControllingId && mInputDialog != null) {
			mLobby.mHandler.post(new Runnable() {
				@Override
				public void run() {
					sendKey(keyCode, action);
				}
			});
		}
	}

	/**
	 * Reads the service again and refreshes the lobby.
	 */
	private void update() {
		boolean lost = false;

		try {
			// A missing or old controller app can't run the lobby.
			if (mService.getVersion() < SERVICE_VERSION) {
				// Returns before the states are read, so mAnswered stays false and a bound lobby
				// stays loading.
				if (mLobby.isShowing() || mLobby.mDeviceAlert.isShowing())
					mLobby.showIncompatibleAlert();
				return;
			}

			for (int i = 0; i < 4; i++) {
				int state = mService.getState(i + 1);
				// Only a slot going from connected to empty counts as lost; a cancelled connection
				// does not.
				lost |= mStates[i] == CONNECTED && state == EMPTY;
				mStates[i] = state;
			}
			mError = false;

			// The first answer brings up the lobby that the loading
			// alert stands in for.
			boolean opening = isLoading() && mLobby.mDeviceAlert.isShowing();
			mAnswered = true;
			if (opening) {
				mLobby.mDeviceAlert.mLobbyIsOpening = true;
				mLobby.mDeviceAlert.dismiss();
				mLobby.showLobby();
			}
		} catch (RemoteException e) {
			mError = true;
		}

		// A controller lost during the game asks to reopen the lobby.
		if (lost && !mLobby.isShowing())
			mLobby.showDisconnectAlert();

		// Runs after a failed read too, with the states as last read.
		setControllingDevice();
		refresh();
	}

	private void refresh() {
		updateMessage();
		mLobby.refresh();
	}

	private void updateMessage() {
		// The order sets priority: an error hides everything, loading hides switch mode, and so
		// on.
		if (mError)
			mStateMessage = LobbyAssets.DEFAULT_ERROR;
		else if (!mAnswered)
			mStateMessage = LobbyAssets.INFO_LOADING;
		else if (mSwitchMode)
			mStateMessage = LobbyAssets.INFO_SWITCHING;
		else if (find(CONNECTING) >= 0)
			mStateMessage = LobbyAssets.INFO_CONNECTING;
		else if (getConnectedDevices() > 0)
			mStateMessage = LobbyAssets.INFO_READY;
		else
			mStateMessage = LobbyAssets.INFO_ADD;
	}

	/**
	 * A presses the focused button, B backs out and the pad moves
	 * the focus.
	 */
	private void sendKey(int keyCode, int action) {
		if (keyCode == KeyEvent.KEYCODE_BUTTON_A)
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
			keyCode = KeyEvent.KEYCODE_BACK;

		// The dialog gets the key first; focus moves only on a key down it did not use.
		if (mInputDialog.dispatchKeyEvent(new KeyEvent(action, keyCode))
				|| action != KeyEvent.ACTION_DOWN)
			return;

		int direction;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			direction = View.FOCUS_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			direction = View.FOCUS_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			direction = View.FOCUS_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			direction = View.FOCUS_DOWN;
			break;
		default:
			return;
		}

		View focus = mInputDialog.getCurrentFocus();
		View next = focus == null ? null : focus.focusSearch(direction);
		if (next != null)
			next.requestFocus(direction);
	}

	/**
	 * The first slot in the given state, or -1.
	 */
	private int find(int state) {
		for (int i = 0; i < 4; i++) {
			if (mStates[i] == state)
				return i;
		}
		return -1;
	}
}
