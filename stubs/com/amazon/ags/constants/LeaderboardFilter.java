package com.amazon.ags.constants;

/**
 * Stand-in for the games service's client library: which scores a leaderboard request covers.
 * With one local player every filter covers the same scores.
 */
public enum LeaderboardFilter {
	GLOBAL_ALL_TIME, GLOBAL_WEEK, GLOBAL_DAY, FRIENDS_ALL_TIME;

	public static LeaderboardFilter fromOrdinal(int ordinal) {
		return values()[ordinal];
	}
}
