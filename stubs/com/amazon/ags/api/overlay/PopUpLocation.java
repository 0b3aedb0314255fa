package com.amazon.ags.api.overlay;

import android.view.Gravity;

/** Stand-in for the games service's client library: where pop-ups show on the screen. */
public enum PopUpLocation {
	TOP_LEFT(Gravity.TOP | Gravity.LEFT), TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
	TOP_RIGHT(Gravity.TOP | Gravity.RIGHT), BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
	BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

	public final int mGravity;

	PopUpLocation(int gravity) {
		mGravity = gravity;
	}
}
