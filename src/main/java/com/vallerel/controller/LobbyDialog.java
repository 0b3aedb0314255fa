/*
 * Hosts the multiplayer lobby window. It sizes everything from a screen scale and builds a view
 * tree of four corner tiles, an info line and two buttons, and it owns the LobbyManager, the
 * assets and a separate alert dialog. Redraws go through refresh, which pulls each slot's state
 * and action flag from the manager; animated swaps and pressed highlights also arrive as calls
 * here. Focus changes on tiles and buttons move one shared selection image over the focused view.
 * onStart loads assets and resumes the manager; onStop pauses it, releases assets and reports
 * connected devices unless the exit button already did.
 */
package com.vallerel.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The dialog window used to add controllers in a multiplayer
 * game.
 *
 */
final class LobbyDialog extends Dialog {
	
	// Scale applied to any window element, relative to a
	// reference screen size (900px, or 1000px on large screens).
	private float mScreenScale = 1f;
	
	// The current context
	private final Context mContext;
	
	// The top layout of the dialog
	private RelativeLayout mRootView;
	
	// The base window layout
	private LinearLayout mWindowView; 
	
	// The highlight view which is visible as the profile
	// icons are selected
	private ImageView mSelectionView;
	/**
	 * Layout params of the selection image; updateSelection rewrites its width, height and
	 * top-left margins on every focus gain.
	 */
	private RelativeLayout.LayoutParams mSelectionParams;
	
	// The layout which houses each controller icon
	private RelativeLayout mControllerLayout;
	
	// The 4 controller icons to add to the dialog
	private LobbyControllerView mControllerView[] = new LobbyControllerView[4];
	
	// Window description text and it's next step button
	private Button mButtonPlay;
	private Button mButtonExit;
	private TextView mInfoText;
	
	// Layout that combines the play & exit button
	private RelativeLayout mButtonLayout;
	
	// Set when the dialog was closed through the exit button
	private boolean manualExit = false;
	
	private LobbyAssets mAssets;
	
	// The controller manager that handles all multiplayer 
	// operations.
	LobbyManager mLobbyManager;
	
	// Handler created to delay certain actions on the 
	// dialog window.
	Handler mHandler;
	
	//Controller Alert Dialog
	LobbyAlertDialog mDeviceAlert;
	
	/**
	 * Optional listener; each use checks it for null first.
	 */
	ControllerDialogListener mDialogCallback = null;
	
	/**
	 * Create a new dialog window which can manage the 
	 * connectivity of any external controllers.
	 * 
	 * @param context			The owning context.
	 * @param activeController	The main class that implements the wrapper.
	 */
	LobbyDialog(Context context, Controller activeController)
	{
		// Order matters: the scale needs mContext, the assets need the scale, and setLayouts must
		// run before setButtons and setControllerWindows, which add views into the layouts it
		// creates.
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = getContext();
		mScreenScale = calculateScreenScale();
		mAssets = new LobbyAssets(this, context, mScreenScale);
		mAssets.loadMainLobbyAssets();
	
		//Create Alert Dialog Window
		mDeviceAlert = new LobbyAlertDialog(this, mAssets, mScreenScale);
		mLobbyManager = new LobbyManager(this, activeController);
		// Bound to the main looper, so posted work runs on the UI thread whichever thread posts
		// it.
		mHandler = new Handler(Looper.getMainLooper());
		
		// All parameter values for this dialog
		LobbyParams params = new LobbyParams(mScreenScale);
		
		setLayouts(params);
		setButtons(params);
		setControllerWindows(params);
		
		// Transparent window background, so only the window layout's own background drawable is
		// visible.
		getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
	}
	
	@SuppressLint("NewApi")
	private float calculateScreenScale() {
		final int baseScreenSize;
		WindowManager winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		int S_width, S_height;
		
		if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE) {					
			// Tablet sized device... 
			baseScreenSize = 1000;
		} else
			baseScreenSize = 900;
		
		// Display.getSize exists from API 13; older releases use the separate width and height
		// getters.
		if( Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			S_width = size.x;
			S_height = size.y;
		} else {
			S_width = display.getWidth();
			S_height = display.getHeight();
		}
		
		int S_size = Math.min(S_width, S_height);
		
		return S_size / (float) baseScreenSize;
	}

	private void setButtons(LobbyParams params) {
		
		// Create the exit button which closes the dialog.
		mButtonExit = new Button(mContext) {
			@Override
			protected void onFocusChanged(boolean gainFocus, int direction,
					Rect previouslyFocusedRect) {
					// Gaining focus moves the selection frame over this button; losing it hides
					// the frame until the next focused view shows it again.
					if(gainFocus) {
						updateSelection(this);
					} else {
						mSelectionView.setVisibility(View.INVISIBLE);
					}
			}
		};
		mButtonExit.setId(mAssets.generateNewViewId());
		
		RelativeLayout.LayoutParams rpExit = new RelativeLayout.LayoutParams(
				params.mButtonWidth, params.mButtonHeight);
		rpExit.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rpExit.addRule(RelativeLayout.CENTER_VERTICAL);
		
		mButtonExit.setBackgroundDrawable(mAssets.mBtnExit);
		mButtonExit.setText("Exit");
		mButtonExit.setTextColor(mAssets.mTextColor);
		mButtonExit.setTypeface(mAssets.mFontMain);
		mButtonExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.mButtonTextSize);
		mButtonExit.setShadowLayer(2, -1, -1, Color.BLACK);
		
		mButtonExit.setOnClickListener(mExitClickListener);
		mButtonExit.setFocusable(true);
		
		// Create the button which toggles switch mode.
		mButtonPlay = new Button(mContext) {
			@Override
			protected void onFocusChanged(boolean gainFocus, int direction,
					Rect previouslyFocusedRect) {
					if(gainFocus)
						updateSelection(this);
					else
						mSelectionView.setVisibility(View.INVISIBLE);
			}
		};
		mButtonPlay.setId(mAssets.generateNewViewId());
		
		RelativeLayout.LayoutParams rpPlay = new RelativeLayout.LayoutParams(
				params.mButtonWidth, params.mButtonHeight);
		rpPlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rpPlay.addRule(RelativeLayout.CENTER_VERTICAL);
		
		mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
		// Initial label only; refresh replaces it with Switch or Cancel depending on switch mode.
		mButtonPlay.setText("Connect MOGA");
		mButtonPlay.setTextColor(mAssets.mTextColor);
		mButtonPlay.setTypeface(mAssets.mFontMain);
		mButtonPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.mButtonTextSize);
		mButtonPlay.setShadowLayer(3, -1, -1, Color.BLACK);
		
		mButtonPlay.setOnClickListener(mPlayClickListener);
		mButtonPlay.setFocusable(true);
	
		// Allow our Layout to compact both buttons side by side.
		mButtonLayout.addView(mButtonPlay, rpPlay);
		mButtonLayout.addView(mButtonExit, rpExit);
	}
	
	private void setControllerWindows(LobbyParams params) {
	
		// Generate all our LobbyControllerView elements.
		// Give each player view its corner.
		for(int i = 0; i < 4; i++) {			
			
			final LobbyControllerView view = new LobbyControllerView(i, this, mContext, mLobbyManager, 
					params.mControllerValues, mAssets) {
				
				@Override
				protected void onFocusChanged(boolean gainFocus, int direction,
						Rect previouslyFocusedRect) {
					if(gainFocus)
						updateSelection(this);
					else
						mSelectionView.setVisibility(View.INVISIBLE);
				}
				
			};
			
			mControllerView[i] = view;
			
			mControllerLayout.addView(mControllerView[i]);
		}
			
		// Ready all our views
		mControllerView[0].mLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mControllerView[0].mLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mControllerView[1].mLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mControllerView[1].mLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mControllerView[2].mLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mControllerView[2].mLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mControllerView[3].mLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mControllerView[3].mLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// Keep focus from leaving the icons at the outer edges
		mControllerView[0].setNextFocusLeftId(mControllerView[0].getId());
		mControllerView[1].setNextFocusRightId(mControllerView[1].getId());
		mControllerView[2].setNextFocusLeftId(mControllerView[2].getId());
		mControllerView[3].setNextFocusRightId(mControllerView[3].getId());
		
	}
	
	private void setLayouts(LobbyParams params) {
		
		mRootView = new RelativeLayout(mContext);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		mRootView.setBackgroundDrawable(null);
		mRootView.setBackgroundColor(0);
		mRootView.setGravity(Gravity.CENTER);
		mRootView.setFocusable(false);
		
		mWindowView = new LinearLayout(mContext);
		mWindowView.setId(mAssets.generateNewViewId());
		mWindowView.setOrientation(LinearLayout.VERTICAL);
		// The window is square: mMainWidth is used for both sides.
		mWindowView.setLayoutParams(new ViewGroup.LayoutParams(params.mMainWidth, params.mMainWidth));
		mWindowView.setGravity(Gravity.CENTER_HORIZONTAL);
		mWindowView.setPadding( params.mMainPadding, params.mMainPadding, 
								params.mMainPadding, params.mMainPadding );
		mWindowView.setBackgroundDrawable(mAssets.mMainBackground);
		mWindowView.setFocusable(false);
		
		mControllerLayout = new RelativeLayout(mContext);
		mControllerLayout.setId(mAssets.generateNewViewId());
		mControllerLayout.setLayoutParams(new ViewGroup.LayoutParams(
				params.mControllerLayoutWidth, params.mControllerLayoutHeight));
		mControllerLayout.setFocusable(false);
		
		mButtonLayout = new RelativeLayout(mContext);
		mButtonLayout.setId(mAssets.generateNewViewId());
		LinearLayout.LayoutParams llButton = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 17.0f);
		llButton.setMargins(0, params.mMainPadding, 0, 0);
		mButtonLayout.setFocusable(false);
		
		
		
		mSelectionView = new ImageView(mContext);
		mSelectionView.setId(mAssets.generateNewViewId());
		mSelectionView.setImageDrawable(mAssets.mSelectionIcon);
		mSelectionView.setScaleType(ScaleType.FIT_XY);
		mSelectionView.setVisibility(View.INVISIBLE);
		mSelectionView.setFocusable(false);
		
		// Zero size until the first focus gain. Aligning to the root's top-left lets the margins
		// set by updateSelection act as window coordinates.
		mSelectionParams = new RelativeLayout.LayoutParams(0, 0);
		mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		LinearLayout.LayoutParams llInfo = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llInfo.setMargins(0, (int) (params.mMainPadding * 1.5), 0, 0);
		
		mInfoText = new TextView(mContext);
		mInfoText.setId(mAssets.generateNewViewId());
		mInfoText.setGravity(Gravity.CENTER);
		mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.mInfoTextSize);
		mInfoText.setTypeface(mAssets.mFontMain);
		mInfoText.setTextColor(mAssets.mTextColor);
		mInfoText.setShadowLayer(5, 1, 1, 0xff000000);
		
		mWindowView.addView(mControllerLayout);
		mWindowView.addView(mInfoText, llInfo);
		mWindowView.addView(mButtonLayout, llButton);
		mRootView.addView(mWindowView);
		// Added last, so the selection frame draws above the whole window.
		mRootView.addView(mSelectionView, mSelectionParams);
	}
	
	/**
	 * Copies the view's window position and size into the frame's params. Example: a 200×200 tile
	 * at (40, 60) gives a 200×200 frame with left and top margins 40 and 60. This assumes the root
	 * begins at the window origin.
	 */
	private void updateSelection(View view) {
		
		final int[] location = new int[2];
		
		view.getLocationInWindow(location);
		mSelectionParams.width = view.getWidth();
		mSelectionParams.height = view.getHeight();
		mSelectionParams.setMargins(location[0], location[1], 0, 0);
		mSelectionView.requestLayout();
		mSelectionView.setVisibility(View.VISIBLE);
	}

	@TargetApi(12)
	@Override
	public boolean dispatchGenericMotionEvent(android.view.MotionEvent event)
	{
		// The controller sees HID motion first; only events it does not consume reach the dialog's
		// own views.
		if (mLobbyManager.mController.onHidMotionEvent(event))
		{
			return true;
		}

		return super.dispatchGenericMotionEvent(event);
	}

	
	@TargetApi(12)
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event) 
	{
		// Key events follow the same rule: the controller gets first refusal.
		if (mLobbyManager.mController.onHidKeyEvent(event))
			return true;

		return super.dispatchKeyEvent(event);
	}  
	
	final void setDialogListener(ControllerDialogListener adapter) {
		mDialogCallback = adapter;
	}
	
	private View.OnClickListener mPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Toggling changes only manager state; the label and tiles show the new mode once
			// refresh runs.
			mLobbyManager.toggleSwitchMode();
		}
	};
	
	private View.OnClickListener mExitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Devices are reported before closing. manualExit is set before cancel, so the onStop
			// that closing triggers doesn't report them a second time.
			if ( mDialogCallback != null )
				mDialogCallback.onDialogExit(mLobbyManager.getConnectedDevices());
			manualExit = true;
			cancel();
		}
	};
	
	/**
	 * Closes the lobby and the alert, each only if it is showing.
	 */
	public void kill()
	{
		if (isShowing())
			dismiss();
		if (mDeviceAlert.isShowing())
			mDeviceAlert.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The view tree was built in the constructor and is only attached here.
		setContentView(mRootView);
	}
	
	@Override
	public void onStart() {
		
		// Hide the controller alert if it is showing
		if(mDeviceAlert.isShowing())
			mDeviceAlert.hide();
		
		// Reloaded on every start because onStop releases them.
		mAssets.loadMainLobbyAssets();
		
		super.onStart();
		
		// The manager is connected and resumed before refresh, so the tiles show current states.
		mLobbyManager.setInputConnection(this);
		mLobbyManager.onResume();
		refresh();

		// Focus starts on slot 0, and the selection frame is then hidden until a later focus
		// change shows it.
		mControllerView[0].requestFocus();
		mSelectionView.setVisibility(View.INVISIBLE);
		
		// Send a state event after a short delay.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				try {
					// After two seconds a state event with all-zero arguments is sent; a
					// RemoteException is ignored.
					mLobbyManager.onStateEvent(0, 0, 0);
				} catch (RemoteException e) {}
			}
		}, 2000);

		// Cleared for this session, so a later stop that doesn't come through the exit button
		// still reports devices.
		manualExit = false;
	}
	
	@Override
	public void onStop() {
		
		// The manager is paused before assets are released; the exit callback fires here only when
		// the exit button did not already send it.
		mLobbyManager.onPause();
		
		if(mDeviceAlert.isShowing())
			mDeviceAlert.dismiss();
		
		if ( mDialogCallback != null && !manualExit )
			mDialogCallback.onDialogExit(mLobbyManager.getConnectedDevices());
		
		mAssets.releaseMainLobbyAssets();
		
		super.onStop();
	}
	
	final void refresh() {

		// Does nothing until assets are loaded, since every tile state and the button tint draw
		// from them.
		if(mAssets.isLoaded == false)
			return;
		
		// Each slot's state code and action flag come from the manager by zero-based index.
		for(int i = 0; i < 4; i++)
			mControllerView[i].setViewState(mLobbyManager.getControllerState(i), 
					mLobbyManager.controllerHasAction(i));
		
		if(mLobbyManager.mSwitchMode) {
			mButtonPlay.setText("Cancel");
			mInfoText.startAnimation(mAssets.mFadeAnimation);
			
		} else {
			mButtonPlay.setText("Switch");

			// Switch is 'greyed' out unless it can be used.
			if ( mLobbyManager.canSwitch() ) {
				mAssets.mBtnPlay.clearColorFilter();
				mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
			}
			else {
				// The shared play drawable is tinted gray when no switch is possible and its tint
				// cleared otherwise; it is assigned to the button again after each change.
				mAssets.mBtnPlay.setColorFilter(mAssets.mGrayMatrix);
				mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
			}	
		}
		
		mInfoText.setText(mLobbyManager.mStateMessage);
	}
	
	final void showDisconnectAlert() {
		// Visibility is checked now, but the alert is shown later through the handler, which also
		// tells the listener an alert is up.
		if(mDeviceAlert.isShowing() == false) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceAlert.show(LobbyAlertDialog.STATE_DISCONNECT);
					// tell parent dialog that an alert is being shown
					if ( mDialogCallback != null )
						mDialogCallback.onDialogShow(true);
				}
			});
		}
	}
	
	final void showHidAlert() {
		// The lobby is dismissed before the alert appears, so only one of the two is visible.
		dismiss();
		mDeviceAlert.show(LobbyAlertDialog.STATE_HID);
	}
	
	final void showIncompatibleAlert() {
		dismiss();
		mDeviceAlert.show(LobbyAlertDialog.STATE_INCOMPATIBLE);
	}
	
	final void showLobby() {
		// tell parent dialog that an alert is being dismissed.
		if ( mDialogCallback != null )
			mDialogCallback.onDialogShow(false);

		// The listener learns the alert is gone, then the base class shows the lobby.
		super.show();
	}
	
	/**
	 * Slides the two tiles toward each other's current position over 500 ms. Example: from at (0,
	 * 0) and to at (300, 300) gives ta offsets (300, 300) and tb (-300, -300). Only ta has a
	 * listener, and when it ends it calls refresh so both tiles redraw from manager state.
	 */
	final void switchViews(int from, int to) {
		
		final int fl = mControllerView[from].getLeft();
		final int tl = mControllerView[to].getLeft();
		final int ft = mControllerView[from].getTop();
		final int tt = mControllerView[to].getTop();
		
		TranslateAnimation ta = new TranslateAnimation(
				0, tl - fl, 0, tt - ft);
		
		TranslateAnimation tb = new TranslateAnimation(
				0, fl - tl, 0, ft - tt);
		
		ta.setDuration(500);
		tb.setDuration(500);
		
		ta.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				refresh();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
			
			}
		});
		
		mControllerView[from].startAnimation(ta);
		mControllerView[to].startAnimation(tb);
	}
	
	final void updateButtonState(final int id, final boolean isPressed) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Ids are one-based here: id 1 highlights mControllerView[0]. The change is posted
				// to the main looper.
				mControllerView[id-1].setPressedState(isPressed);
			}
		});
	}
}
