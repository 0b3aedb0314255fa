package com.amazon.device.ads;

/** Stand-in for the ad service's library: why an ad did not load. */
public class AdError {
	public enum ErrorCode {
		REQUEST_ERROR
	}

	private final ErrorCode mCode;
	private final String mMessage;

	AdError(ErrorCode code, String message) {
		mCode = code;
		mMessage = message;
	}

	public ErrorCode getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
