package com.amazon.ags.api;

/** Stand-in for the games service's client library: the features a game asks for. */
public enum AmazonGamesFeature {
	Leaderboards, Achievements, Whispersync
}
