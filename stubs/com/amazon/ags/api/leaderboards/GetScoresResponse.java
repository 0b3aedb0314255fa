package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponse;
import com.amazon.ags.api.ErrorCode;

import java.util.List;

/** Stand-in for the games service's client library: a page of a leaderboard's scores. */
public class GetScoresResponse extends AGResponse {
	private final Leaderboard mLeaderboard;
	private final List<Score> mScores;

	GetScoresResponse(ErrorCode error, Leaderboard leaderboard, List<Score> scores) {
		super(error);
		mLeaderboard = leaderboard;
		mScores = scores;
	}

	public String getLeaderboardId() {
		return mLeaderboard.getId();
	}

	public String getLeaderboardName() {
		return mLeaderboard.getName();
	}

	public String getDisplayText() {
		return mLeaderboard.getDisplayText();
	}

	public ScoreFormat getScoreFormat() {
		return mLeaderboard.getScoreFormat();
	}

	public int getNumScores() {
		return mScores.size();
	}

	public List<Score> getScores() {
		return mScores;
	}
}
