package com.amazon.device.ads;

/** Stand-in for the ad service's library: what a loaded ad can do. */
public class AdProperties {
	public enum AdType {
		IMAGE_BANNER, MRAID_1, MRAID_2
	}

	private final AdType mAdType;

	AdProperties(AdType adType) {
		mAdType = adType;
	}

	public AdType getAdType() {
		return mAdType;
	}

	/** Every banner of the stand-in expands when clicked. */
	public boolean canExpand() {
		return true;
	}

	public boolean canPlayAudio() {
		return mAdType != AdType.IMAGE_BANNER;
	}

	public boolean canPlayVideo() {
		return mAdType != AdType.IMAGE_BANNER;
	}
}
