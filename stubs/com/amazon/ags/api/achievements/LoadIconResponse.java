package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponse;
import com.amazon.ags.api.ErrorCode;

/** Stand-in for the games service's client library: an achievement's icon as PNG bytes. */
public class LoadIconResponse extends AGResponse {
	private final byte[] mImage;

	LoadIconResponse(ErrorCode error, byte[] image) {
		super(error);
		mImage = image;
	}

	public byte[] getImage() {
		return mImage;
	}
}
