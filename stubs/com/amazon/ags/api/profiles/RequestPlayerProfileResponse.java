package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGResponse;

/** Stand-in for the games service's client library: the local player's profile. */
public class RequestPlayerProfileResponse extends AGResponse {
	private final Player mPlayer;

	RequestPlayerProfileResponse(Player player) {
		super(null);
		mPlayer = player;
	}

	public Player getPlayer() {
		return mPlayer;
	}
}
