package com.vallerel.controller;

import android.app.Activity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The game's way into the multi-controller lobby.
 */
public class Controller {

	// The game's activity, which owns the lobby window
	private final Activity mActivity;

	// The lobby, created when it is first opened
	private LobbyDialog mLobby;

	public Controller(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Open the lobby; the listener hears when it closes. Until the
	 * controller service has answered, the loading alert shows first.
	 */
	public void openLobby(ControllerDialogListener listener) {
		// The lobby and its service binding are kept across opens; only the listener is replaced
		// each time.
		if (mLobby == null)
			mLobby = new LobbyDialog(mActivity, this);
		mLobby.setDialogListener(listener);

		// While the bound service has not answered, the loading alert stands in for the lobby.
		if (mLobby.mLobbyManager.isLoading())
			mLobby.mDeviceAlert.show(LobbyAlertDialog.STATE_LOADING);
		else
			mLobby.showLobby();
	}

	/**
	 * Close the lobby and let the controller service go.
	 */
	public void kill() {
		if (mLobby != null) {
			mLobby.kill();
			// Unbinding after the lobby closes, and dropping it, means the next open builds a new
			// lobby and binds again.
			mLobby.mLobbyManager.release();
			mLobby = null;
		}
	}

	/**
	 * A controller in HID mode can't be used by the lobby: its
	 * events bring up the HID alert and are consumed.
	 */
	public boolean onHidKeyEvent(KeyEvent event) {
		return onHidEvent(event);
	}

	public boolean onHidMotionEvent(MotionEvent event) {
		return onHidEvent(event);
	}

	private boolean onHidEvent(InputEvent event) {
		// With no lobby, or an event from neither a gamepad nor a joystick, the event goes back to
		// the caller unconsumed.
		if (mLobby == null || !(event.isFromSource(InputDevice.SOURCE_GAMEPAD)
				|| event.isFromSource(InputDevice.SOURCE_JOYSTICK)))
			return false;

		mLobby.showHidAlert();
		return true;
	}
}
