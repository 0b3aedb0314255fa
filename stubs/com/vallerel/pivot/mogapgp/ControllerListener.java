package com.vallerel.pivot.mogapgp;

import android.os.RemoteException;

/**
 * Stand-in for the controller app's remote listener: its calls throw RemoteException as a remote
 * callback does.
 */
public interface ControllerListener {
	/** Controller id (1 to 4, or 0 for the service itself), the kind of state, its new value. */
	void onStateEvent(int id, int state, int action) throws RemoteException;

	/** A button of controller id went down or up (KeyEvent key code and action). */
	void onKeyEvent(int id, int keyCode, int action) throws RemoteException;
}
