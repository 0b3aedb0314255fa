package com.amazon.device.ads;

/** Stand-in for the ad service's library: who an ad is meant for; the stand-in serves every ad alike. */
public class AdTargetingOptions {
	public enum Gender {
		FEMALE, MALE, UNKNOWN
	}

	private Gender mGender = Gender.UNKNOWN;
	private int mAge;
	private boolean mGeoLocation;

	public void setGender(Gender gender) {
		mGender = gender;
	}

	public void setAge(int age) {
		mAge = age;
	}

	public void enableGeoLocation(boolean geoLocation) {
		mGeoLocation = geoLocation;
	}
}
