package com.amazon.device.ads;

/** Stand-in for the ad service's library: what happens to a banner. */
public interface AdListener {
	void onAdCollapsed(AdLayout adLayout);

	void onAdExpanded(AdLayout adLayout);

	void onAdFailedToLoad(AdLayout adLayout, AdError adError);

	void onAdLoaded(AdLayout adLayout, AdProperties adProperties);
}
