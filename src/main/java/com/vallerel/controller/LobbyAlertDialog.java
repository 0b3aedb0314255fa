/*
 * Builds a small dialog in code that shows one status message, a Cancel button, and a confirm
 * button whose text and click action depend on the chosen state. A highlight image sits over
 * whichever button has focus; its position and size are copied from that button's window location.
 * While the dialog is shown it takes the lobby manager's input connection and offers each HID key
 * and motion event to the controller before normal dispatch. Confirm either opens the lobby or a
 * store page, and onStop then either reports connected devices or hands input back to the lobby.
 */
package com.vallerel.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

class LobbyAlertDialog extends AlertDialog {
	/**
	 * These are the codes taken by setState and show(int); any other value leaves the text and
	 * buttons unchanged, since the switch has no default.
	 */
	static final int STATE_PAIR = 0;
	static final int STATE_BLUETOOTH = 1;
	static final int STATE_DISCONNECT = 2;
	static final int STATE_LOADING = 3;
	static final int STATE_INCOMPATIBLE = 4;
	static final int STATE_HID = 5;

	/**
	 * Set just before this dialog is dismissed to open the lobby, so onStop does not treat
	 * that dismissal as the user leaving.
	 */
	boolean mLobbyIsOpening = false;

	LobbyDialog mLobby;
	String mError = "";

	private RelativeLayout mRootView;
	private TextView mInstructionText;

	private LinearLayout mMainWindow;
	private LinearLayout mButtonLayout;
	private LinearLayout.LayoutParams mExitParams;

	private ImageView mSelectionView;
	private RelativeLayout.LayoutParams mSelectionParams;

	private Button mButtonExit;
	private Button mButtonConfirm;

	protected LobbyAlertDialog(LobbyDialog lobby, LobbyAssets assets,
			float density) {
		super(lobby.getContext());
		Context context = lobby.getContext();

		mLobby = lobby;
		mRootView = new RelativeLayout(context);
		mRootView.setGravity(Gravity.CENTER);

		mMainWindow = new LinearLayout(context);
		mMainWindow.setOrientation(LinearLayout.VERTICAL);
		mMainWindow.setGravity(Gravity.CENTER);
		mMainWindow.setBackgroundDrawable(assets.mMiniBackground);
		// 30 scaled to pixels serves as the window padding and as the gap above the buttons, and
		// is halved for each button's inner margin; at density 2 that is 60, with 30 on each side
		// of the gap.
		int pad = (int) (30 * density);
		mMainWindow.setPadding(pad, pad, pad, pad);

		mButtonLayout = new LinearLayout(context);
		mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		mButtonLayout.setPadding(0, pad, 0, 0);
		mButtonLayout.setGravity(Gravity.CENTER);

		mInstructionText = new TextView(context);

		mButtonExit = new Button(context) {
			@Override
			protected void onFocusChanged(boolean focused, int direction,
					Rect previouslyFocusedRect) {
				// Gaining focus moves the highlight onto this button, and losing focus hides it
				// until a button gains focus again.
				if (focused)
					updateSelection(this);
				else
					mSelectionView.setVisibility(View.INVISIBLE);
			}
		};
		mButtonConfirm = new Button(context) {
			@Override
			protected void onFocusChanged(boolean focused, int direction,
					Rect previouslyFocusedRect) {
				if (focused)
					updateSelection(this);
				else
					mSelectionView.setVisibility(View.INVISIBLE);
			}
		};

		mInstructionText.setGravity(Gravity.CENTER);
		mInstructionText.setTypeface(assets.mFontMain);
		mInstructionText.setTextColor(assets.mTextColor);
		mInstructionText.setShadowLayer(3f, -1f, -1f, Color.BLACK);

		mButtonExit.setBackgroundDrawable(assets.mBtnDialog);
		mButtonExit.setTextColor(assets.mTextColor);
		mButtonExit.setTypeface(assets.mFontMain);
		mButtonExit.setShadowLayer(3f, -1f, -1f, Color.BLACK);
		mButtonExit.setText("Cancel");
		mButtonExit.setFocusable(true);
		mButtonExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mButtonConfirm.setBackgroundDrawable(assets.mBtnDialog);
		mButtonConfirm.setTextColor(assets.mTextColor);
		mButtonConfirm.setTypeface(assets.mFontMain);
		mButtonConfirm.setShadowLayer(3f, -1f, -1f, Color.BLACK);
		mButtonConfirm.setText("Open Lobby");
		// showLobbyListener is a field whose initializer runs before this constructor body, so it
		// is already set here even though it is declared further down.
		mButtonConfirm.setOnClickListener(showLobbyListener);
		mButtonConfirm.setFocusable(true);

		mInstructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * density);
		mButtonExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * density);
		mButtonConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * density);

		// Begin setting layout parameters
		LayoutParams paramFill = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		LayoutParams paramMaintainCenter = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17.0f);
		mExitParams = new LayoutParams((int) (160 * density),
				(int) (60 * density));
		mExitParams.setMargins(0, 0, pad / 2, 0);
		LayoutParams paramConfirm = new LayoutParams(
				(int) (160 * density), (int) (60 * density));
		paramConfirm.setMargins(pad / 2, 0, 0, 0);

		mSelectionView = new ImageView(context);
		mSelectionView.setId(assets.generateNewViewId());
		mSelectionView.setImageDrawable(assets.mSelectionIcon);
		mSelectionView.setScaleType(ImageView.ScaleType.FIT_XY);
		mSelectionView.setVisibility(View.INVISIBLE);
		mSelectionView.setFocusable(false);

		// The highlight starts at zero size and is pinned to the top-left, so updateSelection can
		// set its size and use the margins as an x, y offset.
		mSelectionParams = new RelativeLayout.LayoutParams(0, 0);
		mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mButtonLayout.addView(mButtonExit, mExitParams);
		mButtonLayout.addView(mButtonConfirm, paramConfirm);

		mMainWindow.setLayoutParams(paramFill);
		mMainWindow.addView(mInstructionText, paramMaintainCenter);
		mMainWindow.addView(mButtonLayout, paramFill);

		mRootView.addView(mMainWindow);
		mRootView.addView(mSelectionView, mSelectionParams);
	}

	/**
	 * Treats the view's window coordinates as offsets from mRootView's top-left, which onCreate
	 * sizes to fill the window; a 160 by 60 button at (120, 300) gives a 160 by 60 highlight with
	 * margins 120 and 300.
	 */
	private void updateSelection(View v) {
		int[] pos = new int[2];
		v.getLocationInWindow(pos);
		mSelectionParams.width = v.getWidth();
		mSelectionParams.height = v.getHeight();

		mSelectionParams.setMargins(pos[0], pos[1], 0, 0);
		// The params object is changed in place, so a new layout pass must be requested before the
		// new size and margins take effect.
		mSelectionView.requestLayout();
		mSelectionView.setVisibility(View.VISIBLE);
	}

	@Override
	@TargetApi(12)
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// The controller sees every generic motion event first; when it consumes one, the dialog's
		// views never get it.
		if (mLobby.mLobbyManager.mController.onHidMotionEvent(ev))
			return true;

		return super.dispatchGenericMotionEvent(ev);
	}

	@Override
	@TargetApi(12)
	public boolean dispatchKeyEvent(KeyEvent ev) {
		if (mLobby.mLobbyManager.mController.onHidKeyEvent(ev))
			return true;

		return super.dispatchKeyEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mRootView, new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Routes manager input to this dialog while it is shown; onStop hands input back to the
		// lobby when the lobby stays open or is opening.
		mLobby.mLobbyManager.setInputConnection(this);
		mLobby.mLobbyManager.setControllingDevice();
		mLobbyIsOpening = false;
		// Focusing Exit runs the focus override, which may place the highlight using coordinates
		// taken before layout; the next line hides it again.
		mButtonExit.requestFocus();
		mSelectionView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStop() {
		// Closing both this dialog and the lobby ends the flow, so the callback gets the final
		// device list; if the lobby is open or about to open, input is handed back to it instead.
		if (!mLobby.isShowing() && !mLobbyIsOpening) {
			// If lobby was closed, report the connected devices to the callback
			if (mLobby.mDialogCallback != null) {
				mLobby.mDialogCallback.onDialogExit(mLobby.mLobbyManager
						.getConnectedDevices());
			}
		} else {
			// Ensure manager has correct input switched back when this view
			// stops
			mLobby.mLobbyManager.setInputConnection(mLobby);
		}

		super.onStop();
	}

	/**
	 * Both buttons are shared across states, so each case sets their visibility, and only cases
	 * that show confirm also reset its text and listener; going from STATE_INCOMPATIBLE to
	 * STATE_DISCONNECT, for example, restores Open Lobby and the lobby listener.
	 */
	void setState(int state) {
		switch (state) {
		case STATE_PAIR:
			mInstructionText.setText("Please Pair More MOGAs");
			mButtonConfirm.setVisibility(View.GONE);
			mButtonExit.setVisibility(View.VISIBLE);
			break;
		case STATE_BLUETOOTH:
			mInstructionText.setText("Please Activate Bluetooth");
			mButtonConfirm.setVisibility(View.GONE);
			mButtonExit.setVisibility(View.VISIBLE);
			break;
		case STATE_DISCONNECT:
			mInstructionText.setText("Controller Disconnected. \nReconnect?");
			mButtonConfirm.setVisibility(View.VISIBLE);
			mButtonConfirm.setText("Open Lobby");
			mButtonConfirm.setOnClickListener(showLobbyListener);
			mButtonExit.setVisibility(View.VISIBLE);
			break;
		case STATE_INCOMPATIBLE:
			mInstructionText.setText("Latest MOGA Pivot App.\n"
					+ "required for multicontroller");
			mButtonConfirm.setVisibility(View.VISIBLE);
			mButtonConfirm.setText("Get Pivot!");
			mButtonConfirm.setOnClickListener(showMarketListener);
			mButtonExit.setVisibility(View.VISIBLE);
			break;
		case STATE_HID:
			mInstructionText
					.setText("Please Disconnect\nMode B Controllers.");
			mButtonConfirm.setVisibility(View.GONE);
			mButtonExit.setVisibility(View.VISIBLE);
			break;
		case STATE_LOADING:
			mInstructionText.setText("LOADING");
			mButtonConfirm.setVisibility(View.GONE);
			mButtonExit.setVisibility(View.GONE);
			break;
		}
	}

	void show(int state) {
		setState(state);
		show();
	}

	private View.OnClickListener showMarketListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tries the store app's market scheme first; if no activity handles it, the same page
			// opens through a web URL.
			try {
				mLobby.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=com.vallerel.pivot.mogapgp")));
			} catch (ActivityNotFoundException anfe) {
				mLobby.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.vallerel.pivot.mogapgp")));
			}
		}
	};

	private View.OnClickListener showLobbyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before dismiss because dismissing runs onStop, which would otherwise see the
			// lobby not yet showing and send the exit callback.
			mLobbyIsOpening = true;
			dismiss();
			mLobby.show();
		}
	};
}
