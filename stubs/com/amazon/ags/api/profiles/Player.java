package com.amazon.ags.api.profiles;

/** Stand-in for the games service's client library: a player. */
public class Player {
	private final String mAlias;

	public Player(String alias) {
		mAlias = alias;
	}

	public String getAlias() {
		return mAlias;
	}
}
