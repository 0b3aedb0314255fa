package com.amazon.ags.constants.whispersync;

/** Stand-in for the games service's client library: what to do when the cloud data differs. */
public enum ConflictStrategy {
	PLAYER_SELECT, AUTO_RESOLVE_TO_CLOUD
}
