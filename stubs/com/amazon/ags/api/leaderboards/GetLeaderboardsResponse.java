package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponse;

import java.util.List;

/** Stand-in for the games service's client library: the game's leaderboards. */
public class GetLeaderboardsResponse extends AGResponse {
	private final List<Leaderboard> mLeaderboards;

	GetLeaderboardsResponse(List<Leaderboard> leaderboards) {
		super(null);
		mLeaderboards = leaderboards;
	}

	public List<Leaderboard> getLeaderboards() {
		return mLeaderboards;
	}
}
