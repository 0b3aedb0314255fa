package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.profiles.Player;

/** Stand-in for the games service's client library: a player's score and rank. */
public class Score {
	private final Player mPlayer;
	private final int mRank;
	private final long mValue;

	Score(Player player, int rank, long value) {
		mPlayer = player;
		mRank = rank;
		mValue = value;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public int getRank() {
		return mRank;
	}

	public String getScoreString() {
		return String.valueOf(mValue);
	}

	public long getScoreValue() {
		return mValue;
	}
}
