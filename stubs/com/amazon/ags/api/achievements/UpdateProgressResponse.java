package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponse;
import com.amazon.ags.api.ErrorCode;

/** Stand-in for the games service's client library: the answer to an achievement's progress. */
public class UpdateProgressResponse extends AGResponse {
	UpdateProgressResponse(ErrorCode error) {
		super(error);
	}
}
