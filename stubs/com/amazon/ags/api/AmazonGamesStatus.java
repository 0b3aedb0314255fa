package com.amazon.ags.api;

/** Stand-in for the games service's client library: why the service is not ready. */
public enum AmazonGamesStatus {
	NOT_AUTHENTICATED
}
