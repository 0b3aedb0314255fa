/*
 * Holds controller-view sizes as base values that the constructor scales once by display density
 * into pixels.
 */
package com.vallerel.controller;

class ControllerViewValues {
	int mViewWidth = 240;
	int mViewHeight = 205;
	int mActionHeight = 80;
	int mActionWidth = 80;
	int mImgWidth = 240;
	int mImgHeight = 200;
	int mRingDiameter = 205;
	int mIdWidth = 70;
	int mIdHeight = 70;
	int mIdMargin = 2;
	float mIdFontSize = 35;

	ControllerViewValues(float density) {
		// Compound assignment casts each int back down and drops the fraction, so 205 at density
		// 1.5 gives 307.
		mViewWidth *= density;
		mViewHeight *= density;
		mActionHeight *= density;
		mActionWidth *= density;
		mImgHeight *= density;
		mImgWidth *= density;
		mRingDiameter *= density;
		mIdWidth *= density;
		mIdHeight *= density;
		mIdMargin *= density;
		mIdFontSize *= density;
	}
}
