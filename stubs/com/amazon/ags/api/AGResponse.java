package com.amazon.ags.api;

/** Stand-in for the games service's client library: a response, with its error or none. */
public class AGResponse {
	private final ErrorCode mError;

	public AGResponse(ErrorCode error) {
		mError = error;
	}

	public boolean isError() {
		return mError != null;
	}

	public ErrorCode getError() {
		return mError;
	}
}
