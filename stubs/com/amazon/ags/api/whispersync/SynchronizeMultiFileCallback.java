package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

/** Stand-in for the games service's client library: the answers to a Whispersync request. */
public interface SynchronizeMultiFileCallback {
	void onConflictDeferral();

	void onGameUploadSuccess();

	void onNewGameData();

	void onAlreadySynchronized();

	void onPlayerCancelled();

	void onSynchronizeFailure(ErrorCode error);
}
