package com.vallerel.controller;

/**
 * The sizes of the lobby window: the four slot views two by two, the info text and the buttons
 * below them, inside a square window. Base sizes are for a 900px screen and scaled like
 * ControllerViewValues.
 */
class LobbyParams {
	int mMainWidth = 660;
	int mMainPadding = 30;
	int mControllerLayoutWidth = 560;
	int mControllerLayoutHeight = 410;
	int mButtonWidth = 220;
	int mButtonHeight = 60;
	float mButtonTextSize = 28;
	float mInfoTextSize = 30;
	ControllerViewValues mControllerValues;

	/**
	 * Compound assignment casts back to int and drops the fraction: at scale 0.45, mMainPadding 30
	 * becomes 13 and mMainWidth 660 becomes 297.
	 */
	LobbyParams(float scale) {
		mMainWidth *= scale;
		mMainPadding *= scale;
		mControllerLayoutWidth *= scale;
		mControllerLayoutHeight *= scale;
		mButtonWidth *= scale;
		mButtonHeight *= scale;
		mButtonTextSize *= scale;
		mInfoTextSize *= scale;
		mControllerValues = new ControllerViewValues(scale);
	}
}
