package com.vallerel.controller;

/**
 * What the game hears from the lobby.
 */
public interface ControllerDialogListener {

	/**
	 * The lobby has closed.
	 * 
	 * @param connectedDevices	The number of connected controllers.
	 */
	void onDialogExit(int connectedDevices);

	/**
	 * @param alertShowing	True when an alert replaces the lobby, false when the lobby shows.
	 */
	void onDialogShow(boolean alertShowing);
}
