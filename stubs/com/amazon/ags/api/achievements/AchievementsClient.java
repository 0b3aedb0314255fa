package com.amazon.ags.api.achievements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Toast;

import com.amazon.ags.api.AGPendingResponse;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.constants.IconSize;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the games service's achievements: the highest progress of each achievement, in
 * memory. An achievement's icon is a square of one colour, gold once it is complete, gray before.
 */
public class AchievementsClient {
	private final Context mContext;
	private final AmazonGamesClient mGamesClient;
	private final Map<String, Float> mProgress = new LinkedHashMap<String, Float>();

	public AchievementsClient(Context context, AmazonGamesClient gamesClient) {
		mContext = context;
		mGamesClient = gamesClient;
	}

	/** A percentage outside 0..100 is refused; reaching 100 shows a pop-up with the name. */
	public AGPendingResponse<UpdateProgressResponse> updateProgress(String achievementId,
			float percentComplete, String achievementName) {
		if (!(percentComplete >= 0 && percentComplete <= 100)) {
			return new AGPendingResponse<UpdateProgressResponse>(
					new UpdateProgressResponse(ErrorCode.DATA_VALIDATION_ERROR));
		}
		Float progress = mProgress.get(achievementId);
		if (progress == null || percentComplete > progress) {
			mProgress.put(achievementId, percentComplete);
			if (percentComplete == 100) {
				Toast toast = Toast.makeText(mContext, "Achievement unlocked: " + achievementName,
						Toast.LENGTH_LONG);
				toast.setGravity(mGamesClient.getPopUpLocation().mGravity, 0, 0);
				toast.show();
			}
		}
		return new AGPendingResponse<UpdateProgressResponse>(new UpdateProgressResponse(null));
	}

	/** The third argument is taken and not used by this stand-in. */
	public AGPendingResponse<LoadIconResponse> loadIcon(String achievementId, IconSize size,
			boolean unused) {
		Float progress = mProgress.get(achievementId);
		if (progress == null) {
			return new AGPendingResponse<LoadIconResponse>(new LoadIconResponse(ErrorCode.UNKNOWN_ID, null));
		}
		Bitmap icon = Bitmap.createBitmap(size.mPixels, size.mPixels, Bitmap.Config.ARGB_8888);
		icon.eraseColor(progress == 100 ? Color.rgb(255, 193, 7) : Color.GRAY);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new AGPendingResponse<LoadIconResponse>(new LoadIconResponse(null, png.toByteArray()));
	}

	public void showAchievementsOverlay() {
		Toast.makeText(mContext, "Achievements: " + mProgress, Toast.LENGTH_LONG).show();
	}
}
