package com.amazon.ags.api.leaderboards;

/**
 * Stand-in for the games service's client library: a leaderboard, which comes into being with its
 * first score; its name and display text are its id.
 */
public class Leaderboard {
	private final String mId;

	Leaderboard(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mId;
	}

	public String getDisplayText() {
		return mId;
	}

	public ScoreFormat getScoreFormat() {
		return ScoreFormat.NUMERIC;
	}
}
