package com.amazon.ags.api.leaderboards;

import android.content.Context;
import android.widget.Toast;

import com.amazon.ags.api.AGPendingResponse;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the games service's leaderboards: the local player's best score on each
 * leaderboard, in memory. With one player, a leaderboard's only score ranks first.
 */
public class LeaderboardsClient {
	private final Context mContext;
	private final Player mPlayer;
	private final Map<String, Long> mBestScores = new LinkedHashMap<String, Long>();

	public LeaderboardsClient(Context context, Player player) {
		mContext = context;
		mPlayer = player;
	}

	public AGPendingResponse<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
		Long best = mBestScores.get(leaderboardId);
		if (best == null || score > best) {
			mBestScores.put(leaderboardId, score);
		}
		// Always answers success, with no check of the id or the score, unlike the real client,
		// whose request can come back with an error from the service.
		return new AGPendingResponse<SubmitScoreResponse>(new SubmitScoreResponse());
	}

	public AGPendingResponse<GetLeaderboardsResponse> getLeaderboards() {
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		for (String id : mBestScores.keySet()) {
			leaderboards.add(new Leaderboard(id));
		}
		return new AGPendingResponse<GetLeaderboardsResponse>(new GetLeaderboardsResponse(leaderboards));
	}

	public AGPendingResponse<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId,
			LeaderboardFilter filter) {
		List<Score> scores = scores(leaderboardId);
		return new AGPendingResponse<GetPlayerScoreResponse>(scores == null
				? new GetPlayerScoreResponse(ErrorCode.UNKNOWN_ID, null)
				: new GetPlayerScoreResponse(null, scores.get(0)));
	}

	/** The scores from startIndex on, best first, maxResults at the most. */
	public AGPendingResponse<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter,
			int startIndex, int maxResults) {
		List<Score> scores = scores(leaderboardId);
		if (scores == null) {
			return new AGPendingResponse<GetScoresResponse>(
					new GetScoresResponse(ErrorCode.UNKNOWN_ID, null, null));
		}
		int from = Math.min(startIndex, scores.size());
		List<Score> page = scores.subList(from, Math.min(scores.size(), from + maxResults));
		return new AGPendingResponse<GetScoresResponse>(
				new GetScoresResponse(null, new Leaderboard(leaderboardId), page));
	}

	/**
	 * Shows a toast with the raw map of best scores, where the real client opens the games
	 * service's leaderboards overlay.
	 */
	public void showLeaderboardsOverlay() {
		Toast.makeText(mContext, "Leaderboards: " + mBestScores, Toast.LENGTH_LONG).show();
	}

	/** The leaderboard's scores ranked best first, or null for a leaderboard with no score. */
	private List<Score> scores(String leaderboardId) {
		Long best = mBestScores.get(leaderboardId);
		return best == null ? null : Collections.singletonList(new Score(mPlayer, 1, best));
	}
}
