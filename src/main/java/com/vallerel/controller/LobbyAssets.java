/*
 * Loads and holds the images, typeface, fade animation and grayscale filter used by the lobby
 * views, reading images from a mid- or high-resolution folder picked once by density. The
 * constructor loads what the alert dialog needs, and loadMainLobbyAssets loads the rest once,
 * guarded by isLoaded. releaseMainLobbyAssets nulls those fields and mFontMain and clears the
 * flag, so a later load reads the images again. It also hands out view ids not yet used in the
 * lobby.
 */
package com.vallerel.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.io.IOException;
import java.io.InputStream;

class LobbyAssets {
	static final String DEFAULT_ERROR = "MOGA Pivot Error";

	static final String INFO_ADD = "Add MOGA (+) to begin";
	static final String INFO_READY = "Connection Complete!";
	static final String INFO_CONNECTING = "Connecting...";
	static final String INFO_LOADING = "Loading...";
	static final String INFO_SWITCHING = "Select MOGA to switch.";

	Drawable mRemoveIcon;
	Drawable mAddIcon;
	Drawable mShuffleIcon;
	Drawable mLockedIcon;
	Drawable mProGamepad;
	Drawable mStdGamepad;
	Drawable mProOrange;
	Drawable mStdOrange;
	Drawable mConnectingRing;
	Drawable mConnectedRing;
	Drawable mSelectionIcon;
	Drawable mBtnDialog;
	Drawable mBtnPlay;
	Drawable mBtnExit;
	Drawable mMiniBackground;
	Drawable mMainBackground;

	Animation mFadeAnimation;
	ColorMatrixColorFilter mGrayMatrix;
	Typeface mFontMain;

	private final String TAG = "MOGA_LOBBY";
	private String mFolder = "bda_multicontroller_assets/mid_res/";
	private Resources res;
	private AssetManager mAssetMan;

	boolean isLoaded = false;
	int mTextColor = Color.rgb(255, 255, 255);
	private int mTmpId = 1000;

	private LobbyDialog mLobby = null;

	LobbyAssets(LobbyDialog lobby, Context mContext, float density) {
		if (mLobby == null) {
			mLobby = lobby;
		}

		// Loading assets
		res = mContext.getApplicationContext().getResources();
		mAssetMan = mContext.getAssets();

		// The high-res set is probed only at density 1.2 and above, by opening and closing one
		// known file; if that fails, mid_res stays. Density 1.5 with the file present selects
		// high_res.
		if (density >= 1.2) {
			try {
				mAssetMan
						.open("bda_multicontroller_assets/high_res/dark_pro.png").close();
				mFolder = "bda_multicontroller_assets/high_res/";
			} catch (IOException e) {
				Log.w(TAG, "High res assets not found");
				mFolder = "bda_multicontroller_assets/mid_res/";
			}
		}

		mFontMain = loadTypeface("font.ttf");
		mBtnDialog = loadNinePatchDrawable(res, "btn_orange.9.png");
		mMiniBackground = loadNinePatchDrawable(res, "mini_background.9.png");

		// Pulses alpha between 0.4 and 1.0, taking 800 ms each way and repeating forever.
		mFadeAnimation = new AlphaAnimation(0.4f, 1.0f);
		mFadeAnimation.setDuration(800);
		mFadeAnimation.setInterpolator(new LinearInterpolator());
		mFadeAnimation.setRepeatCount(Animation.INFINITE);
		mFadeAnimation.setRepeatMode(Animation.REVERSE);

		ColorMatrix desatMatrix = new ColorMatrix();
		desatMatrix.setSaturation(0);
		mGrayMatrix = new ColorMatrixColorFilter(desatMatrix);
	}

	/**
	 * Returns a BitmapDrawable in both branches: the decoded file, or on IOException a 5 by 5
	 * placeholder, so callers get a drawable instead of null.
	 */
	private Drawable loadBitmapDrawable(Resources res, String assetName) {
		Drawable mReturn;
		Bitmap mBitmap = null;

		try {
			InputStream is = mAssetMan.open(mFolder + assetName);
			mBitmap = BitmapFactory.decodeStream(is);
			is.close();
			mReturn = new BitmapDrawable(res, mBitmap);
		} catch (IOException e) {
			Log.w(TAG, "Failed to load bitmap: " + e.getMessage());
			mReturn = new BitmapDrawable(res, Bitmap.createBitmap(5, 5,
					Config.RGB_565));
		}
		return mReturn;
	}

	/**
	 * There are three outcomes: a placeholder nine-patch when the file cannot be opened, a real
	 * nine-patch when the decoded bitmap carries chunk data, and null when it does not.
	 */
	private NinePatchDrawable loadNinePatchDrawable(Resources res,
			String assetName) {
		NinePatchDrawable mReturn;
		Bitmap mBitmap = null;

		try {
			InputStream is = mAssetMan.open(mFolder + assetName);
			mBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.w(TAG, "Failed to load bitmap: " + e.getMessage());
			return new NinePatchDrawable(res, Bitmap.createBitmap(5, 5,
					Config.RGB_565), new byte[32], new Rect(), null);
		}

		byte[] chunk = mBitmap.getNinePatchChunk();

		if (chunk != null) {
			mReturn = new NinePatchDrawable(res, mBitmap, chunk, new Rect(),
					null);
		} else {
			Log.w(TAG, "Failed to resolve nine patch" + assetName);
			mReturn = null;
		}

		return mReturn;
	}

	/**
	 * The font is read from the assets root rather than mFolder; any RuntimeException from
	 * creating it falls back to the system default typeface.
	 */
	private Typeface loadTypeface(String assetName) {
		Typeface mReturn;

		try {
			mReturn = Typeface.createFromAsset(mAssetMan,
					"bda_multicontroller_assets/" + assetName);
		} catch (RuntimeException e) {
			Log.w(TAG, "Typeface not present in assets");
			mReturn = Typeface.DEFAULT;
		}

		return mReturn;
	}

	/**
	 * Ids only move upward and skip any id already found in the lobby, so calls on one instance
	 * return distinct ids; starting from 1000 with 1001 taken, the call returns 1002.
	 */
	int generateNewViewId() {
		mTmpId++;

		// Skip ids already taken by views in the lobby
		while (mLobby.findViewById(mTmpId) != null) {
			mTmpId++;
		}

		return mTmpId;
	}

	/**
	 * mBtnPlay and mBtnExit decode the same file separately, so each gets its own drawable and its
	 * own state.
	 */
	void loadMainLobbyAssets() {
		if (!isLoaded) {
			mProGamepad = loadBitmapDrawable(res, "dark_pro.png");
			mStdGamepad = loadBitmapDrawable(res, "dark_moga.png");
			mProOrange = loadBitmapDrawable(res, "orange_pro.png");
			mStdOrange = loadBitmapDrawable(res, "orange_moga.png");
			mConnectingRing = loadBitmapDrawable(res, "blue_ring.png");
			mConnectedRing = loadBitmapDrawable(res, "green_ring.png");
			mRemoveIcon = loadBitmapDrawable(res, "remove.png");
			mAddIcon = loadBitmapDrawable(res, "add.png");
			mShuffleIcon = loadBitmapDrawable(res, "shuffle.png");
			mLockedIcon = loadBitmapDrawable(res, "lock.png");

			mSelectionIcon = loadNinePatchDrawable(res, "selection.9.png");
			mBtnPlay = loadNinePatchDrawable(res, "btn_orange.9.png");
			mBtnExit = loadNinePatchDrawable(res, "btn_orange.9.png");

			mMainBackground = loadBitmapDrawable(res, "background.png");

			isLoaded = true;
		}
	}

	/**
	 * Dropping these references lets the images be collected once no view holds them; mFontMain is
	 * cleared too, and loadMainLobbyAssets does not reload it.
	 */
	void releaseMainLobbyAssets() {
		isLoaded = false;
		mProGamepad = null;
		mStdGamepad = null;
		mProOrange = null;
		mStdOrange = null;
		mConnectingRing = null;
		mConnectedRing = null;
		mRemoveIcon = null;
		mAddIcon = null;
		mShuffleIcon = null;
		mLockedIcon = null;

		mSelectionIcon = null;
		mBtnPlay = null;
		mBtnExit = null;

		mMainBackground = null;

		mFontMain = null;
	}
}
