package com.amazon.ags.api.profiles;

import com.amazon.ags.api.AGPendingResponse;

/** Stand-in for the games service's client library: the signed-in player's profile. */
public class ProfilesClient {
	private final Player mPlayer;

	public ProfilesClient(Player player) {
		mPlayer = player;
	}

	public AGPendingResponse<RequestPlayerProfileResponse> getLocalPlayerProfile() {
		return new AGPendingResponse<RequestPlayerProfileResponse>(new RequestPlayerProfileResponse(mPlayer));
	}
}
