package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.FilenameFilter;

/** Stand-in for the games service's client library: a Whispersync request. */
public class SynchronizeMultiFileProgressRequest {
	final SynchronizeMultiFileCallback mCallback;
	ConflictStrategy mConflictStrategy;
	FilenameFilter mFilter;
	String mDescription;

	public SynchronizeMultiFileProgressRequest(SynchronizeMultiFileCallback callback) {
		mCallback = callback;
	}

	public void setConflictStrategy(ConflictStrategy conflictStrategy) {
		mConflictStrategy = conflictStrategy;
	}

	public void setFilter(FilenameFilter filter) {
		mFilter = filter;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
}
