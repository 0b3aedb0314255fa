package com.amazon.ags.api;

/** Stand-in for the games service's client library: why a request failed. */
public enum ErrorCode {
	UNKNOWN_ID, DATA_VALIDATION_ERROR, NO_DATA, IO_ERROR
}
