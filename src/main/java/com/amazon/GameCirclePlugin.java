/*
 * Connects a Unity game to the GameCircle games client. Public methods start initialization,
 * leaderboard, achievement, overlay and Whispersync requests, and each asynchronous result goes
 * back as a string message to the "GameCircleManager" object through a UnitySendMessage method
 * found by reflection. One instance, created lazily by instance(), keeps the reflected UnityPlayer
 * members in static fields and uses the static _activity when they are missing. The same object is
 * the sync and revert callback and the file filter for progress sync, so _filenameFilterExtension
 * and _shouldAutoUnpackSyncedData, set by callers, shape later callbacks.
 */
package com.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.achievements.LoadIconResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetLeaderboardsResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.Leaderboard;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest;
import com.amazon.ags.constants.IconSize;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the callback to sync, progress-sync and revert requests and as the file filter for
 * progress sync, so one object receives every Whispersync outcome.
 */
public class GameCirclePlugin implements SynchronizeMultiFileCallback, RevertMultiFileCallback,
		FilenameFilter {
	/**
	 * The reflected UnityPlayer.currentActivity field, or null when the lookup in instance()
	 * failed.
	 */
	private static Field _unityPlayerActivityField;
	private static Class<?> _unityPlayerClass;
	/**
	 * Null when the lookup failed; UnitySendMessage then only logs the message instead of
	 * delivering it.
	 */
	private static Method _unitySendMessageMethod;
	private static GameCirclePlugin _instance;
	private static String TAG = "Amazon";
	/**
	 * Read by onNewGameData and onRevertedGameData to decide whether to unpack before notifying
	 * the game.
	 */
	private boolean _shouldAutoUnpackSyncedData = true;
	/**
	 * An empty value turns off the extension check in accept, so every file in a non-excluded
	 * place is accepted.
	 */
	private String _filenameFilterExtension = "";
	/**
	 * Not assigned in this class; getActivity returns it only when the reflected field is missing
	 * or reading it throws.
	 */
	public static Activity _activity;
	public String packageName;

	/**
	 * Every result for the game passes through here. Reflection failures are logged and swallowed,
	 * so a lost message never reaches the caller as an exception.
	 */
	private void UnitySendMessage(String gameObject, String methodName, String message) {
        if(_unitySendMessageMethod != null) {
            try {
                // The null receiver works only because the looked-up method is static.
                _unitySendMessageMethod.invoke(null, gameObject, methodName, message);
            } catch(IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            Log.i(TAG, "UnitySendMessage: " + gameObject + ", " + methodName + ", " + message);
        }
	}

	private static Activity getActivity() {
		// try to get currentActivity
		if(_unityPlayerActivityField != null) {
			try {
				// For a static field Field.get ignores its argument, so passing the class object
				// reads the current activity.
				return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
			} catch(Exception e) {
				Log.i(TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}

		// fall back to the static Activity if we have one
		return _activity;
	}

	/**
	 * The first call resolves the reflected members in order, so a failure stops the ones after
	 * it. If forName fails, all three stay null; if getField fails, the method stays null too.
	 * Later calls return the cached instance without retrying.
	 */
	public static GameCirclePlugin instance() {
		if (_instance == null) {
			try {
				_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
				_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
			} catch(ClassNotFoundException e) {
				Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage() );
			} catch(NoSuchFieldException e) {
				Log.i(TAG, "could not find currentActivity field: " + e.getMessage() );
			} catch (Exception e) {
				Log.i(TAG, "unknown exception occurred locating getActivity(): " + e.getMessage() );
			}

			_instance = new GameCirclePlugin();
			// Reads the package name from whichever activity getActivity returns at this moment.
			_instance.packageName = getActivity().getPackageName();
		}

		return _instance;
	}

	public void setShouldAutoUnpackSyncedData(boolean shouldAutoUnpackSyncedData) {
		_shouldAutoUnpackSyncedData = shouldAutoUnpackSyncedData;
	}

	/**
	 * With extension ".sav", "slot1.sav" is accepted, "slot1.txt" is rejected, a directory "saves"
	 * is accepted, and a directory "cache" is rejected whatever the extension.
	 */
	public boolean accept(File dir, String name) {
		boolean accept = true;
		if (new File(dir, name).isDirectory()) {
			// Only these three directory names are excluded; other directories are accepted
			// without looking at their names.
			if (name.equals(".amazonGamesService") || name.equals("cache")
					|| name.equals("lib")) {
				accept = false;
			}
		} else if (!(new File(dir, name)).isDirectory()) {
			// An empty extension skips this check, so every plain file passes.
			if (_filenameFilterExtension.length() != 0
					&& !name.endsWith(_filenameFilterExtension)) {
				accept = false;
			}
		}

		return accept;
	}

	/**
	 * Returns right away; the client is set up later on the UI thread, and readiness arrives as
	 * "serviceReady" or "serviceNotReady".
	 */
	public void init(final boolean hasNoLocalGameProgress,
			final boolean supportsLeaderboards, final boolean supportsAchievements,
			final boolean supportsWhisperSync) {
		getActivity().runOnUiThread(new Runnable() { public void run() {

			// With all three flags false the feature set stays empty and initialize still runs.
			EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);

			if(supportsLeaderboards) {
				myGameFeatures.add(AmazonGamesFeature.Leaderboards);
			}

			if(supportsAchievements) {
				myGameFeatures.add(AmazonGamesFeature.Achievements);
			}

			if(supportsWhisperSync) {
				myGameFeatures.add(AmazonGamesFeature.Whispersync);
			}

			AmazonGamesCallback gamesCallback = new AmazonGamesCallback() {
				@Override
				public void onServiceNotReady(final AmazonGamesStatus status) {
					UnitySendMessage("GameCircleManager", "serviceNotReady", status.name());
				}

				@Override
				public void onServiceReady () {
					// When the game reports no local progress, a sync that resolves conflicts
					// toward the cloud is started first, so cloud data can fill the empty local
					// state. "serviceReady" is sent without waiting for that sync; its outcome
					// comes through the callbacks below.
					if(hasNoLocalGameProgress) {
						GameCirclePlugin.instance().whisperSyncSynchronize(
		                        ConflictStrategy.AUTO_RESOLVE_TO_CLOUD.name());
					}
					UnitySendMessage("GameCircleManager", "serviceReady", "");
				}
			};

			AmazonGamesClient.initialize(getActivity().getApplication(), gamesCallback, myGameFeatures);
		}});
	}

	public void requestLocalPlayerProfile() {
		// Success sends the player's alias; failure sends the error's string form.
		getActivity().runOnUiThread(new Runnable() { public void run() {
			final AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
			gamesClient.getProfilesClient().getLocalPlayerProfile().setCallback(
				new AGResponseCallback<RequestPlayerProfileResponse>() {
					@Override
					public void onComplete(RequestPlayerProfileResponse response) {
						if (response.isError()) {
							UnitySendMessage("GameCircleManager", "playerAliasFailed", response.getError().toString());
						} else {
							UnitySendMessage("GameCircleManager", "playerAliasReceived", response.getPlayer().getAlias());
						}
					}
				}
			);
		}});
	}
	
	/**
	 * Runs on the calling thread, unlike init and the Whispersync methods. A leaderboard whose
	 * JSON fails to build is logged and left out, so the sent array can be shorter than the
	 * response list.
	 */
	public void requestLeaderboards() {
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getLeaderboardsClient().getLeaderboards().setCallback(
			new AGResponseCallback<GetLeaderboardsResponse>() {
				@Override
				public void onComplete(GetLeaderboardsResponse response) {
					if(!response.isError()) {
						JSONArray leaderboardsArray = new JSONArray();
						for(Leaderboard leaderboard : response.getLeaderboards()) {
							JSONObject leaderboardJSON = new JSONObject();
							try {
								leaderboardJSON.put("id", leaderboard.getId());
								leaderboardJSON.put("name", leaderboard.getName());
								leaderboardJSON.put("displayText", leaderboard.getDisplayText());
								leaderboardJSON.put("scoreFormat", leaderboard.getScoreFormat().name());
								leaderboardsArray.put(leaderboardJSON);
							} catch (JSONException e) {
								Log.i(TAG, "error creating JSON for leaderboard: " + e.getMessage());
							}
						}
						UnitySendMessage("GameCircleManager", "requestLeaderboardsSucceeded", leaderboardsArray.toString());
					} else {
						UnitySendMessage("GameCircleManager", "requestLeaderboardsFailed", response.getError().toString());
					}
				}
			}
		);
	}

	public void requestLocalPlayerScore(final String leaderboardId, final int leaderboardFilterOrdinal) {
		// The caller passes the filter as a number, which fromOrdinal turns into the enum.
		LeaderboardFilter leaderboardFilter = LeaderboardFilter.fromOrdinal(leaderboardFilterOrdinal);
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getLeaderboardsClient().getLocalPlayerScore(leaderboardId, leaderboardFilter).setCallback(
			new AGResponseCallback<GetPlayerScoreResponse>() {
				@Override
				public void onComplete(GetPlayerScoreResponse response) {
					if(response.isError()) {
						UnitySendMessage("GameCircleManager", "requestLocalPlayerScoreFailed", response.getError().toString());
					} else {
						// The two values are joined with "|||" for the game to split, e.g. rank 3
						// and value 1500 give "3|||1500".
						String playerScoreString = response.getRank() + "|||" + response.getScoreValue();
						UnitySendMessage("GameCircleManager", "requestLocalPlayerScoreSucceeded", playerScoreString);
					}
				}
			}
		);
	}

	/**
	 * startIndex and maxResults are passed through unchanged to page through the leaderboard.
	 */
	public void requestScores(final String leaderboardId, final int leaderboardFilterOrdinal, int startIndex, int maxResults) {
		LeaderboardFilter leaderboardFilter = LeaderboardFilter.fromOrdinal(leaderboardFilterOrdinal);
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getLeaderboardsClient().getScores(leaderboardId, leaderboardFilter, startIndex, maxResults).setCallback(
			new AGResponseCallback<GetScoresResponse>() {
				@Override
				public void onComplete(GetScoresResponse response) {
					if(response.isError()) {
						UnitySendMessage("GameCircleManager", "requestScoresFailed", response.getError().toString());
					} else {
						// One JSONException anywhere here drops the whole reply: it is only
						// logged, and neither a success nor a failure message reaches the game.
						try {
							JSONObject leaderboardJSON = new JSONObject();
							leaderboardJSON.put("id", response.getLeaderboardId());
							leaderboardJSON.put("name", response.getLeaderboardName());
							leaderboardJSON.put("displayText", response.getDisplayText());
							leaderboardJSON.put("scoreFormat", response.getScoreFormat().name());

							JSONArray scoresArray = new JSONArray();
							Log.i(TAG, "total scores retrieved: " + response.getNumScores());
							for(Score score : response.getScores()) {
								JSONObject scoreJSON = new JSONObject();
								scoreJSON.put("playerAlias", score.getPlayer().getAlias());
								scoreJSON.put("rank", score.getRank());
								scoreJSON.put("scoreString", score.getScoreString());
								scoreJSON.put("scoreValue", score.getScoreValue());
								scoresArray.put(scoreJSON);
							}

							// Scores are nested under the leaderboard's own fields, so one message
							// carries both.
							leaderboardJSON.put("scores", scoresArray);

							UnitySendMessage("GameCircleManager", "requestScoresSucceeded", leaderboardJSON.toString());
						} catch (JSONException e) {
							Log.i(TAG, "error creating JSON for GetScoresResponse: " + e.getMessage());
						}
					}
				}
			}
		);
	}

	public void submitScore(final String leaderboardId, long score) {
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getLeaderboardsClient().submitScore(leaderboardId, score).setCallback(
			new AGResponseCallback<SubmitScoreResponse>() {
				@Override
				public void onComplete(SubmitScoreResponse response) {
					if(response.isError()) {
						UnitySendMessage("GameCircleManager", "submitScoreFailed", response.getError().toString());
                    } else {
                        // Success carries no payload, only the method name.
                        UnitySendMessage("GameCircleManager", "submitScoreSucceeded", "");
                    }
				}
			}
		);
	}

	public void loadIcon(final String achievementId) {
        AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();

        // Always requests the large icon size.
        gamesClient.getAchievementsClient().loadIcon(achievementId, IconSize.LARGE, true).setCallback(
            new AGResponseCallback<LoadIconResponse>() {
                @Override
                public void onComplete(LoadIconResponse response) {
                    if(response.isError()) {
                        UnitySendMessage("GameCircleManager", "loadIconFailed", response.getError().toString());
                    } else {
                        try {
                            String cacheDir = getActivity().getCacheDir().getAbsolutePath();
                            // Achievement "ach1" gives "<cache dir>/ach1.png"; loading the same id
                            // again overwrites that file.
                            String imageFileUri = cacheDir + "/" + achievementId + ".png";
                            FileOutputStream fileOutputStream = new FileOutputStream(imageFileUri);
                            // The finally block closes the stream even when the write throws, and
                            // the IOException still reaches the handler below.
                            try {
                                fileOutputStream.write(response.getImage());
                            } finally {
                                fileOutputStream.close();
                            }
                            UnitySendMessage("GameCircleManager", "loadIconSucceeded", imageFileUri);
                        } catch (FileNotFoundException e) {
                            Log.i(TAG, "error creating file: " + e.getMessage());
                            UnitySendMessage("GameCircleManager", "loadIconFailed", e.getMessage());
                        } catch (IOException e) {
                            Log.i(TAG, "error writing file: " + e.getMessage());
                            UnitySendMessage("GameCircleManager", "loadIconFailed", e.getMessage());
                        }
                    }
                }
            }
        );
    }
    
    /**
     * percentComplete and achievementName are passed through unchanged; the result comes back as
     * updateAchievementSucceeded or updateAchievementFailed.
     */
    public void updateAchievementProgress(final String achievementId, float percentComplete, String achievementName) {
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getAchievementsClient().updateProgress(achievementId, percentComplete, achievementName).setCallback(
			new AGResponseCallback<UpdateProgressResponse>() {
				@Override
				public void onComplete(UpdateProgressResponse response) {
					if(response.isError()) {
						UnitySendMessage("GameCircleManager", "updateAchievementFailed", response.getError().toString());
					} else {
						UnitySendMessage("GameCircleManager", "updateAchievementSucceeded", "");
					}
				}
			}
		);
	}

	/**
	 * Shows the overlay without a callback, so no message is sent to the game.
	 */
	public void showAchievementsOverlay() {
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getAchievementsClient().showAchievementsOverlay();
	}

	public void showLeaderboardsOverlay() {
		AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
		gamesClient.getLeaderboardsClient().showLeaderboardsOverlay();
	}

	public void setPopUpLocation(String popupLocation) {
		// valueOf needs the exact enum constant name; any other string throws
		// IllegalArgumentException back to the caller.
		AmazonGamesClient.getInstance().setPopUpLocation(PopUpLocation.valueOf(popupLocation));
	}

	public void whisperSyncSynchronizeProgress(final String description,
			String fileFilterExtension, final String conflictStrategy) {
		// Set before the request is posted, so accept already uses it when the sync reads files;
		// the value also stays for later progress syncs.
		_filenameFilterExtension = fileFilterExtension;
		getActivity().runOnUiThread(new Runnable() { public void run() {
			AmazonGamesClient gamesClient = AmazonGamesClient
					.getInstance();
			SynchronizeMultiFileProgressRequest smfpr = new SynchronizeMultiFileProgressRequest(
					GameCirclePlugin.this);
			// An unknown strategy name makes valueOf throw inside the runnable on the UI thread,
			// and the request is never sent.
			smfpr.setConflictStrategy(ConflictStrategy.valueOf(conflictStrategy));
			smfpr.setFilter(GameCirclePlugin.this);
			smfpr.setDescription(description);
			gamesClient.getWhisperSyncClient().synchronizeProgress(smfpr);
		}});
	}

	/**
	 * Unlike the progress variant, sets no filter or description and leaves the stored extension
	 * unchanged.
	 */
	public void whisperSyncSynchronize(final String conflictStrategy) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AmazonGamesClient gamesClient = AmazonGamesClient
						.getInstance();
				SynchronizeMultiFileProgressRequest smfpr = new SynchronizeMultiFileProgressRequest(
						GameCirclePlugin.this);
				smfpr.setConflictStrategy(ConflictStrategy.valueOf(conflictStrategy));
				gamesClient.getWhisperSyncClient().synchronize(smfpr);
			}
		});
	}

	public void whisperSyncRequestRevert() {
		getActivity().runOnUiThread(new Runnable() { public void run() {
			AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
			// This object receives the result as onRevertedGameData or onRevertFailure.
			gamesClient.getWhisperSyncClient().requestRevert(GameCirclePlugin.this);
		}});
	}

	/**
	 * Lets the game unpack on request when auto unpacking is turned off. A failure is only logged,
	 * and no message is sent to the game.
	 */
	public void unpackNewMultiFileGameData() {
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
				gamesClient.getWhisperSyncClient().unpackNewMultiFileGameData();
			} catch (IOException e) {
				Log.i(TAG, "error unpacking new game data: " + e.getMessage());
			}

		}});
	}

	@Override
	public void onConflictDeferral() {
		UnitySendMessage("GameCircleManager", "onConflictDeferral", "");
	}

	@Override
	public void onGameUploadSuccess() {
		UnitySendMessage("GameCircleManager", "onGameUploadSuccess", "");
	}

	@Override
	public void onNewGameData() {
		// Unpacks before notifying, so the game can read the new files when the message arrives.
		// "onNewGameData" is still sent if unpacking failed.
		if (_shouldAutoUnpackSyncedData) {
			try {
				Log.i(TAG, "auto unpacking new game data");
				AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
				gamesClient.getWhisperSyncClient().unpackNewMultiFileGameData();
			} catch (IOException e) {
				Log.i(TAG, "error unpacking new game data: " + e.getMessage());
			}
		}

		UnitySendMessage("GameCircleManager", "onNewGameData", "");
	}

	@Override
	public void onAlreadySynchronized() {
		UnitySendMessage("GameCircleManager", "onAlreadySynchronized", "");
	}

	@Override
	public void onPlayerCancelled() {
		UnitySendMessage("GameCircleManager", "onPlayerCancelled", "");
	}

	@Override
	public void onSynchronizeFailure(ErrorCode error) {
		// The error code's string form is the only payload.
		UnitySendMessage("GameCircleManager", "onSynchronizeFailure", error.toString());
	}

	@Override
	public void onRevertFailure(ErrorCode error) {
		UnitySendMessage("GameCircleManager", "onRevertFailure", error.toString());
	}

	@Override
	public void onRevertedGameData() {
		// Same order as onNewGameData: unpack first when enabled, then notify even if unpacking
		// threw.
		if (_shouldAutoUnpackSyncedData) {
			try {
				Log.i(TAG, "auto unpacking reverted game data");
				AmazonGamesClient gamesClient = AmazonGamesClient.getInstance();
				gamesClient.getWhisperSyncClient().unpackNewMultiFileGameData();
			} catch (IOException e) {
				Log.i(TAG, "error unpacking new game data: " + e.getMessage());
			}
		}

		UnitySendMessage("GameCircleManager", "onRevertedGameData", "");
	}
}
