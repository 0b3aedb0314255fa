package com.amazon.ags.api.leaderboards;

/** Stand-in for the games service's client library: how a leaderboard shows its scores. */
public enum ScoreFormat {
	NUMERIC
}
