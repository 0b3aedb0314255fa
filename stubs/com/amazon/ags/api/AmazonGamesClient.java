package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

import java.util.EnumSet;

/**
 * Stand-in for the games service's client: the service and its sign-in are not rebuilt. One local
 * player, whose alias is the system property "ags.player.alias" ("Player" when unset; an empty
 * alias means nobody is signed in), and all data in memory in the app's process, but for the
 * Whispersync cloud, which is a folder of the app's own.
 */
public class AmazonGamesClient {
	private static AmazonGamesClient sInstance;

	private final ProfilesClient mProfilesClient;
	private final LeaderboardsClient mLeaderboardsClient;
	private final AchievementsClient mAchievementsClient;
	private final WhisperSyncClient mWhisperSyncClient;
	private PopUpLocation mPopUpLocation = PopUpLocation.TOP_CENTER;

	private AmazonGamesClient(Application application, Player player) {
		mProfilesClient = new ProfilesClient(player);
		mLeaderboardsClient = new LeaderboardsClient(application, player);
		mAchievementsClient = new AchievementsClient(application, this);
		mWhisperSyncClient = new WhisperSyncClient(application);
	}

	public static void initialize(Application application, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		String alias = System.getProperty("ags.player.alias", "Player");
		final boolean signedIn = alias.length() > 0;
		if (signedIn) {
			sInstance = new AmazonGamesClient(application, new Player(alias));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (signedIn) {
					callback.onServiceReady();
				} else {
					callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
				}
			}
		});
	}

	public static AmazonGamesClient getInstance() {
		return sInstance;
	}

	public ProfilesClient getProfilesClient() {
		return mProfilesClient;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return mLeaderboardsClient;
	}

	public AchievementsClient getAchievementsClient() {
		return mAchievementsClient;
	}

	public WhisperSyncClient getWhisperSyncClient() {
		return mWhisperSyncClient;
	}

	public void setPopUpLocation(PopUpLocation location) {
		mPopUpLocation = location;
	}

	public PopUpLocation getPopUpLocation() {
		return mPopUpLocation;
	}
}
