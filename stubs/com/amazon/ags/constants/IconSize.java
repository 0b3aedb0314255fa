package com.amazon.ags.constants;

/** Stand-in for the games service's client library: an icon's size in pixels. */
public enum IconSize {
	LARGE(64);

	public final int mPixels;

	IconSize(int pixels) {
		mPixels = pixels;
	}
}
