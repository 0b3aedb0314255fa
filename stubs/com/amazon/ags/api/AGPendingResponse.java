package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the games service's client library: a request already answered in memory, whose
 * response reaches the callback on the main looper, as from the service.
 */
public class AGPendingResponse<T> {
	private final T mResponse;

	public AGPendingResponse(T response) {
		mResponse = response;
	}

	public void setCallback(final AGResponseCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onComplete(mResponse);
			}
		});
	}
}
