package com.amazon.ags.api;

/** Stand-in for the games service's client library: receives a response on the main looper. */
public interface AGResponseCallback<T> {
	void onComplete(T response);
}
