package com.amazon.ags.api;

/** Stand-in for the games service's client library: the answer to initialize. */
public interface AmazonGamesCallback {
	void onServiceNotReady(AmazonGamesStatus status);

	void onServiceReady();
}
