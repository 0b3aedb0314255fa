/*
 * Builds one square lobby tile for a controller slot from three stacked, centered image layers: a
 * ring, a gamepad and an action badge. The owning dialog drives the tile through setViewState. Its
 * state code and hasAction flag decide which layers show, which images they carry and which of
 * three click listeners is installed. Those listeners send taps to the shared LobbyManager.
 * setPressedState swaps the gamepad image for its highlighted variant and relies on mIsStd, which
 * only state 0 sets.
 */
package com.vallerel.controller;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

/**
 * An individual icon for a single player's profile.
 */
class LobbyControllerView extends RelativeLayout {

	// Icon elements
	ImageView	mControllerImage;
	ImageView	mRingView;
	ImageView	mActionView;
	
	// Layout parameters
	RelativeLayout.LayoutParams mLayout;
	/**
	 * True when the gamepad art is the standard kind rather than the pro kind; written only in
	 * state 0 of setViewState and read by setPressedState to pick the matching highlighted image.
	 */
	boolean mIsStd;
	
	// Assets
	LobbyAssets	mAssets;
	
	// Multiplayer controller manager
	LobbyManager mMultiplayerManager;
	
	// Icon listener
	private View.OnClickListener activateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps on an empty slot ask the manager to add a player; no slot index is passed from
			// here.
			mMultiplayerManager.addPlayer();
		}	
	};
	
	// Icon listener
	private View.OnClickListener deactivateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mMultiplayerManager.removePlayer();
		}	
	};
	
	// Icon listener
	private View.OnClickListener confirmSwitchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Hands this tile's zero-based slot index to the manager as the chosen switch slot.
			mMultiplayerManager.setSwitchId(mControllerId);
		}	
	};
	
	// Flags
	boolean				isPressed = false;
	int 				mViewState = 0;
	/**
	 * Zero-based slot index, fixed for the tile's lifetime; setViewState passes it to
	 * getControllerType with an offset of one.
	 */
	final int 			mControllerId;
	
	
	/**
	 * Assets and manager must be stored before setId and initializeView, which both read mAssets;
	 * the tile then starts in state 2 with an action, the empty add slot.
	 */
	protected LobbyControllerView(int controllerId, LobbyDialog gameDialog, Context context,
			LobbyManager mgr, ControllerViewValues values, LobbyAssets assets) {
		super(context);
		
		mControllerId = controllerId;
		
		if ( mAssets == null )
			mAssets = assets; 
		
		if ( mMultiplayerManager == null )
			mMultiplayerManager = mgr;
		
		// All controller icons require a unique ID
		setId(mAssets.generateNewViewId());
		
		// Setup each controller icon with basic properties
		initializeView(context, gameDialog, values);
		
		// Initialize the controller icon with an add icon.
		setViewState(2, true);
	}
	
	/**
	 * Creates the three layers, each with a fresh id and centered in the tile. The tile size comes
	 * from values and is kept in mLayout so the dialog can add corner rules to it later.
	 */
	private void initializeView(Context context, LobbyDialog gameDialog, ControllerViewValues values) {
		// General layout parameters that cover each icon
		mLayout = new RelativeLayout.LayoutParams(values.mViewWidth, values.mViewHeight);
		setLayoutParams(mLayout);
		
		// Center all view elements
		setGravity(Gravity.CENTER);
		
		///////////////////////////////////////////////////////
		mActionView = new ImageView(context);
		mActionView.setId(mAssets.generateNewViewId());
		
		RelativeLayout.LayoutParams actParams = new RelativeLayout.LayoutParams(
				values.mActionWidth, values.mActionHeight);
		actParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
		mActionView.setScaleType(ScaleType.FIT_XY);
		
		mControllerImage = new ImageView(context);
		mControllerImage.setId(mAssets.generateNewViewId());
		
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, values.mImgHeight);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageParams.setMargins(0, 0, 0, 0);
		
		mControllerImage.setImageDrawable(mAssets.mProGamepad);
		mControllerImage.setScaleType(ScaleType.FIT_XY);
	
		///////////////////////////////////////////////////////
		mRingView = new ImageView(context);
		mRingView.setId(mAssets.generateNewViewId());
		
		RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(
				values.mRingDiameter, values.mRingDiameter);
		ringParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRingView.setScaleType(ScaleType.FIT_XY);
		///////////////////////////////////////////////////////
		
		// Add each view element to the relative layout
		addView(mRingView, ringParams);
		addView(mControllerImage, imageParams);
		addView(mActionView, actParams);
		
		// Setup the layout parameters of the relative layout
		setPadding(0, 0, 0, 0);
		
		// Focusable so directional keys can move between tiles and the dialog's focus handler can
		// draw its selection frame.
		setFocusable(true);
	}
	
	void setPressedState(boolean state) {

		// Acts only on a change, so repeated events with the same state leave the drawable alone.
		// Example: with mIsStd true, true shows the standard orange image and false restores the
		// plain standard one.
		if(state != isPressed) {
			isPressed = state;
			
			if(mIsStd) {
				mControllerImage.setImageDrawable(state ? 
						mAssets.mStdOrange : mAssets.mStdGamepad);
				
			} else {
				mControllerImage.setImageDrawable(state ? 
						mAssets.mProOrange : mAssets.mProGamepad);
			}
		}
	}
	
	/**
	 * State codes: 0 connected, 1 connecting, 2 empty, 3 keep current images but hide the badge
	 * and accept a switch tap, 4 locked; any other value only installs the add listener. Pending
	 * fade animations are cleared first, so a state that doesn't restart them stops animating.
	 */
	void setViewState(int state, boolean hasAction) {
		clearAnimation();
		mRingView.clearAnimation();
		
		switch(state) {
		
		case 0:
			
			// Show both gamepad image and ring
			mControllerImage.setVisibility(View.VISIBLE);
			mRingView.setVisibility(View.VISIBLE);
			
			// Enable controller is ready to be used
			mRingView.setImageDrawable(mAssets.mConnectedRing);
			
			// Select appropriate image
			if(mMultiplayerManager.getControllerType(mControllerId + 1) 
					== 0) {
				mControllerImage.setImageDrawable(mAssets.mStdGamepad);
				mIsStd = true;
			} else {
				mControllerImage.setImageDrawable(mAssets.mProGamepad);
				mIsStd = false;
			}
			
			if ( hasAction ) {
				mActionView.setImageDrawable(mAssets.mShuffleIcon);
				mActionView.setVisibility( View.VISIBLE ); 
				
				
				// In switch mode the whole tile also fades to mark it as a switch target; both
				// branches install the switch listener.
				if ( mMultiplayerManager.mSwitchMode ) {
					setOnClickListener( confirmSwitchListener );
					// Animate controllers in switch mode.
					startAnimation(mAssets.mFadeAnimation);
				}
				else {
					setOnClickListener( confirmSwitchListener );
				}
			} else {
				mActionView.setVisibility( View.INVISIBLE );	
				setOnClickListener(null);
			}
				
			break;
		
		case 1:
			
			// Show only ring
			mControllerImage.setVisibility(View.GONE);
			mRingView.setVisibility(View.VISIBLE);
			
			// Enabling controller with animating light
			mRingView.setImageDrawable(mAssets.mConnectingRing);
			mRingView.startAnimation(mAssets.mFadeAnimation);
			
			if ( hasAction ) {
				mActionView.setVisibility( View.VISIBLE ); 
			
				// Outside switch mode a connecting slot offers removal; in switch mode it offers a
				// switch instead.
				if ( !mMultiplayerManager.mSwitchMode ) {
					mActionView.setImageDrawable(mAssets.mRemoveIcon);
					setOnClickListener( deactivateListener );
				}
				else {
					mActionView.setImageDrawable(mAssets.mShuffleIcon);
					setOnClickListener( confirmSwitchListener );
				}
			} else {
				mActionView.setVisibility( View.INVISIBLE );				
				setOnClickListener(null);
			}
	
			break;
		
		case 2:
			
			mActionView.setVisibility( View.GONE );
			mControllerImage.setVisibility(View.GONE);
			mRingView.setVisibility(View.GONE);
			
			if ( hasAction ) {

				// The add icon is shown in the ring layer, not the action layer, which stays gone
				// here.
				if ( !mMultiplayerManager.mSwitchMode ) {
					// Disabled controller in empty-slot mode, ready to be added.
					mRingView.setVisibility(View.VISIBLE);
					mRingView.setImageDrawable(mAssets.mAddIcon);
					setOnClickListener(activateListener);

				} else {
					mActionView.setVisibility(View.VISIBLE);
					mActionView.setImageDrawable(mAssets.mShuffleIcon);
					setOnClickListener(confirmSwitchListener);
				}
			} else {				
				setOnClickListener(null);
			}
			
			break;
		
		// Ring and gamepad visibility and images stay as the previous state left them.
		case 3:
			
			mActionView.setVisibility( View.INVISIBLE );
			setOnClickListener(confirmSwitchListener);
			break;
		
		case 4:
			
			mActionView.setVisibility( View.GONE );
			mControllerImage.setVisibility(View.GONE);
			mRingView.setVisibility(View.VISIBLE);
			
			// Locked slot.
			mRingView.setImageDrawable(mAssets.mLockedIcon);
			
			// Lock controller to prevent user interaction
			setOnClickListener(null);
			break;
		
		default:
			
			setOnClickListener(activateListener);
			break;
		}
	}
}
