package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponse;

/** Stand-in for the games service's client library: the answer to a submitted score. */
public class SubmitScoreResponse extends AGResponse {
	SubmitScoreResponse() {
		super(null);
	}
}
