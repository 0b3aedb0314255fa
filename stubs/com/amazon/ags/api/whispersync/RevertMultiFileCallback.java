package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

/** Stand-in for the games service's client library: the answers to a Whispersync revert. */
public interface RevertMultiFileCallback {
	void onRevertFailure(ErrorCode error);

	void onRevertedGameData();
}
