package com.amazon.device.ads;

/** Stand-in for the ad service's library: a banner's size in dp; SIZE_AUTO takes the full width. */
public enum AdSize {
	SIZE_AUTO(0, 50), SIZE_300x50(300, 50), SIZE_320x50(320, 50), SIZE_300x250(300, 250),
	SIZE_600x90(600, 90), SIZE_728x90(728, 90), SIZE_1024x50(1024, 50);

	final int mWidth;
	final int mHeight;

	AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
