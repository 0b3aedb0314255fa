package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponse;
import com.amazon.ags.api.ErrorCode;

/** Stand-in for the games service's client library: the local player's rank and score. */
public class GetPlayerScoreResponse extends AGResponse {
	private final Score mScore;

	GetPlayerScoreResponse(ErrorCode error, Score score) {
		super(error);
		mScore = score;
	}

	public int getRank() {
		return mScore.getRank();
	}

	public long getScoreValue() {
		return mScore.getScoreValue();
	}
}
