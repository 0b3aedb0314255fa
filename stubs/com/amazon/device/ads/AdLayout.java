package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view: a plain blue placeholder with the word "Ad", at the
 * banner's size (the full width for SIZE_AUTO). A loaded banner expands to the height it is given
 * when clicked. Answers come on the main looper; after destroy the listener hears nothing more.
 */
public class AdLayout extends TextView {
	private final AdSize mSize;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mLoaded;
	private boolean mExpanded;
	private boolean mDestroyed;

	public AdLayout(Activity activity, AdSize size) {
		super(activity);
		mSize = size;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(25, 118, 210));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLoaded && !mExpanded && !mDestroyed) {
					mExpanded = true;
					requestLayout();
					mListener.onAdExpanded(AdLayout.this);
				}
			}
		});
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	/** With no app key registered the load fails; otherwise a plain image banner loads. */
	public boolean loadAd(AdTargetingOptions options) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDestroyed) {
					return;
				}
				if (AdRegistration.sAppKey == null || AdRegistration.sAppKey.length() == 0) {
					mListener.onAdFailedToLoad(AdLayout.this,
							new AdError(AdError.ErrorCode.REQUEST_ERROR, "No app key registered"));
				} else {
					mLoaded = true;
					mListener.onAdLoaded(AdLayout.this, new AdProperties(AdProperties.AdType.IMAGE_BANNER));
				}
			}
		});
		return true;
	}

	public void collapseAd() {
		if (mExpanded && !mDestroyed) {
			mExpanded = false;
			requestLayout();
			mListener.onAdCollapsed(this);
		}
	}

	public void destroy() {
		mDestroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mSize != AdSize.SIZE_AUTO) {
			width = Math.min(width, (int) (mSize.mWidth * density));
		}
		if (!mExpanded) {
			height = Math.min(height, (int) (mSize.mHeight * density));
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
