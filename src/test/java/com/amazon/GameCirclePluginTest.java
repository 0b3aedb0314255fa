/*
 * Tests the games plugin under Robolectric. Each test calls plugin methods and compares what comes
 * back: the lines sent to the engine, read through the EngineMessages rule, the toasts, and the
 * files under the activity's files and cache folders. setUp gives every test a fresh activity and
 * turns on automatic unpacking of synced data. It also runs init once, so each test starts with
 * the ready message already taken. The player alias comes from the system property
 * ags.player.alias, and each test that sets it clears it in a finally block so later tests see it
 * unset.
 */
package com.amazon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;

import com.unity3d.player.EngineMessages;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCirclePluginTest {
	@Rule
	public EngineMessages mEngine = new EngineMessages();

	private Activity mActivity;
	private GameCirclePlugin mPlugin;

	@Before
	public void setUp() {
		// currentActivity is set before the plugin is fetched and initialised, so every later call
		// in the test sees this test's activity.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = mActivity;
		mPlugin = GameCirclePlugin.instance();
		mPlugin.setShouldAutoUnpackSyncedData(true);
		mPlugin.init(false, true, true, true);
		// take() also empties the buffer, so each test's own assertions see only the messages that
		// the test itself caused.
		assertEquals(asList("GameCircleManager.serviceReady: "), mEngine.take());
	}

	/**
	 * With the alias property set to the empty string, init is expected to answer serviceNotReady
	 * with NOT_AUTHENTICATED instead of serviceReady.
	 */
	@Test
	public void initWithoutSignedInPlayerIsNotReady() {
		System.setProperty("ags.player.alias", "");
		try {
			mPlugin.init(false, true, true, true);
			assertEquals(asList("GameCircleManager.serviceNotReady: NOT_AUTHENTICATED"), mEngine.take());
		} finally {
			System.clearProperty("ags.player.alias");
		}
	}

	/**
	 * A save is uploaded, its local copy is deleted, and init is run again with true as its first
	 * argument. The test expects serviceReady followed by onNewGameData, with slot1.sav restored
	 * from the upload.
	 */
	@Test
	public void initWithoutLocalProgressPullsTheCloudFirst() throws Exception {
		write("slot1.sav", "level=3");
		mPlugin.whisperSyncSynchronizeProgress("save", "", "AUTO_RESOLVE_TO_CLOUD");
		// Drops the upload's own message so that the next take() holds only what init sends.
		mEngine.take();
		new File(mActivity.getFilesDir(), "slot1.sav").delete();

		mPlugin.init(true, true, true, true);
		assertEquals(asList("GameCircleManager.serviceReady: ", "GameCircleManager.onNewGameData: "),
				mEngine.take());
		assertEquals("level=3", read("slot1.sav"));
	}

	@Test
	public void playerAlias() {
		System.setProperty("ags.player.alias", "Trucker");
		try {
			mPlugin.init(false, true, true, true);
			mEngine.take();
			mPlugin.requestLocalPlayerProfile();
			assertEquals(asList("GameCircleManager.playerAliasReceived: Trucker"), mEngine.take());
		} finally {
			System.clearProperty("ags.player.alias");
		}
	}

	/**
	 * The second submit of 900 must not replace 1500 on "jump": each submit still reports success,
	 * but the local score payload carries 1500. The leaderboard list then holds "jump" and "speed"
	 * in that order, and "speed" has the NUMERIC score format.
	 */
	@Test
	public void submittedScoresKeepTheBest() throws Exception {
		mPlugin.submitScore("jump", 1500);
		mPlugin.submitScore("jump", 900);
		mPlugin.submitScore("speed", 80);
		assertEquals(asList("GameCircleManager.submitScoreSucceeded: ", "GameCircleManager.submitScoreSucceeded: ",
				"GameCircleManager.submitScoreSucceeded: "), mEngine.take());

		mPlugin.requestLocalPlayerScore("jump", 0);
		assertEquals(asList("GameCircleManager.requestLocalPlayerScoreSucceeded: 1|||1500"), mEngine.take());

		mPlugin.requestLeaderboards();
		JSONArray leaderboards = new JSONArray(payload(mEngine.take(), "requestLeaderboardsSucceeded"));
		assertEquals(2, leaderboards.length());
		assertEquals("jump", leaderboards.getJSONObject(0).getString("id"));
		assertEquals("speed", leaderboards.getJSONObject(1).getString("name"));
		assertEquals("NUMERIC", leaderboards.getJSONObject(1).getString("scoreFormat"));
	}

	/**
	 * After one score of 1500, a request with 0 as its third argument returns a page whose only
	 * entry has rank 1 and alias "Player". The same request with 1 as its third argument returns
	 * an empty scores array.
	 */
	@Test
	public void scoresPage() throws Exception {
		mPlugin.submitScore("jump", 1500);
		mEngine.take();
		mPlugin.requestScores("jump", 2, 0, 10);
		JSONObject page = new JSONObject(payload(mEngine.take(), "requestScoresSucceeded"));
		assertEquals("jump", page.getString("displayText"));
		JSONObject score = page.getJSONArray("scores").getJSONObject(0);
		assertEquals("Player", score.getString("playerAlias"));
		assertEquals(1, score.getInt("rank"));
		assertEquals("1500", score.getString("scoreString"));
		assertEquals(1500, score.getLong("scoreValue"));

		mPlugin.requestScores("jump", 0, 1, 10);
		page = new JSONObject(payload(mEngine.take(), "requestScoresSucceeded"));
		assertEquals(0, page.getJSONArray("scores").length());
	}

	/**
	 * Both requests fail with UNKNOWN_ID, and the failures arrive in the order the calls were
	 * made.
	 */
	@Test
	public void unknownLeaderboardFails() {
		mPlugin.requestLocalPlayerScore("nothing", 0);
		mPlugin.requestScores("nothing", 0, 0, 10);
		assertEquals(asList("GameCircleManager.requestLocalPlayerScoreFailed: UNKNOWN_ID",
				"GameCircleManager.requestScoresFailed: UNKNOWN_ID"), mEngine.take());
	}

	/**
	 * Progress 40 succeeds and 101 is rejected with DATA_VALIDATION_ERROR, and neither shows a
	 * toast. Only progress 100 shows the unlock toast, placed at BOTTOM_LEFT as set just before.
	 */
	@Test
	public void achievementProgressAndPopUp() {
		mPlugin.setPopUpLocation("BOTTOM_LEFT");
		mPlugin.updateAchievementProgress("first_jump", 40, "First Jump");
		mPlugin.updateAchievementProgress("first_jump", 101, "First Jump");
		assertEquals(asList("GameCircleManager.updateAchievementSucceeded: ",
				"GameCircleManager.updateAchievementFailed: DATA_VALIDATION_ERROR"), mEngine.take());
		assertEquals(0, ShadowToast.shownToastCount());

		mPlugin.updateAchievementProgress("first_jump", 100, "First Jump");
		mEngine.take();
		assertEquals("Achievement unlocked: First Jump", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
	}

	/**
	 * The overlays are shown as toasts that list the stored values. The achievement progress of 40
	 * is expected to print as 40.0.
	 */
	@Test
	public void overlaysListWhatTheyShow() {
		mPlugin.submitScore("jump", 1500);
		mPlugin.showLeaderboardsOverlay();
		assertEquals("Leaderboards: {jump=1500}", ShadowToast.getTextOfLatestToast());

		mPlugin.updateAchievementProgress("first_jump", 40, "First Jump");
		mPlugin.showAchievementsOverlay();
		assertEquals("Achievements: {first_jump=40.0}", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The icon is expected as "<id>.png" in the cache folder, and the success message carries its
	 * absolute path. An id with no achievement behind it fails with UNKNOWN_ID.
	 */
	@Test
	public void iconIsWrittenToTheCache() throws Exception {
		mPlugin.updateAchievementProgress("first_jump", 40, "First Jump");
		mEngine.take();
		mPlugin.loadIcon("first_jump");
		String path = new File(mActivity.getCacheDir(), "first_jump.png").getAbsolutePath();
		assertEquals(asList("GameCircleManager.loadIconSucceeded: " + path), mEngine.take());
		assertTrue(new File(path).length() > 0);

		mPlugin.loadIcon("unknown");
		assertEquals(asList("GameCircleManager.loadIconFailed: UNKNOWN_ID"), mEngine.take());
	}

	/**
	 * The two folders are created first so that they exist as directories when accept looks at
	 * them. With ".sav" as the extension, the "cache" folder and the .tmp file are rejected, while
	 * "saves" and the .sav file pass.
	 */
	@Test
	public void filterSkipsServiceFoldersAndOtherExtensions() throws Exception {
		File files = mActivity.getFilesDir();
		new File(files, "cache").mkdir();
		new File(files, "saves").mkdir();
		mPlugin.whisperSyncSynchronizeProgress("save", ".sav", "AUTO_RESOLVE_TO_CLOUD");
		assertFalse(mPlugin.accept(files, "cache"));
		assertTrue(mPlugin.accept(files, "saves"));
		assertTrue(mPlugin.accept(files, "slot1.sav"));
		assertFalse(mPlugin.accept(files, "slot1.tmp"));
	}

	/**
	 * The upload covers slot1.sav but not notes.tmp or cache/slot2.sav. A sync with no change
	 * reports onAlreadySynchronized. After slot1.sav is edited and cache/slot2.sav deleted, the
	 * sync brings back level=3, and slot2.sav stays gone because it was never uploaded.
	 */
	@Test
	public void uploadThenNewCloudDataIsUnpacked() throws Exception {
		write("slot1.sav", "level=3");
		write("notes.tmp", "draft");
		write("cache/slot2.sav", "cached");
		mPlugin.whisperSyncSynchronizeProgress("Level 3", ".sav", "AUTO_RESOLVE_TO_CLOUD");
		assertEquals(asList("GameCircleManager.onGameUploadSuccess: "), mEngine.take());

		mPlugin.whisperSyncSynchronize("AUTO_RESOLVE_TO_CLOUD");
		assertEquals(asList("GameCircleManager.onAlreadySynchronized: "), mEngine.take());

		write("slot1.sav", "level=1");
		new File(mActivity.getFilesDir(), "cache/slot2.sav").delete();
		mPlugin.whisperSyncSynchronize("AUTO_RESOLVE_TO_CLOUD");
		assertEquals(asList("GameCircleManager.onNewGameData: "), mEngine.take());
		assertEquals("level=3", read("slot1.sav"));
		assertFalse(new File(mActivity.getFilesDir(), "cache/slot2.sav").exists());
	}

	/**
	 * Under PLAYER_SELECT, a local edit made after the upload is expected to defer the conflict to
	 * the game. With auto unpack off, the cloud data is announced but the file keeps level=1 until
	 * unpackNewMultiFileGameData writes level=3.
	 */
	@Test
	public void conflictIsLeftToTheGameWithoutAutoUnpack() throws Exception {
		write("slot1.sav", "level=3");
		mPlugin.whisperSyncSynchronizeProgress("Level 3", "", "PLAYER_SELECT");
		write("slot1.sav", "level=1");
		mEngine.take();

		mPlugin.whisperSyncSynchronize("PLAYER_SELECT");
		assertEquals(asList("GameCircleManager.onConflictDeferral: "), mEngine.take());

		mPlugin.setShouldAutoUnpackSyncedData(false);
		mPlugin.whisperSyncSynchronize("AUTO_RESOLVE_TO_CLOUD");
		assertEquals(asList("GameCircleManager.onNewGameData: "), mEngine.take());
		assertEquals("level=1", read("slot1.sav"));

		mPlugin.unpackNewMultiFileGameData();
		mEngine.take();
		assertEquals("level=3", read("slot1.sav"));
	}

	/**
	 * Before any upload, a revert fails with NO_DATA. After the level=3 and level=4 uploads, a
	 * revert brings back the level=3 copy.
	 */
	@Test
	public void revertRestoresTheEarlierUpload() throws Exception {
		mPlugin.whisperSyncRequestRevert();
		assertEquals(asList("GameCircleManager.onRevertFailure: NO_DATA"), mEngine.take());

		write("slot1.sav", "level=3");
		mPlugin.whisperSyncSynchronizeProgress("Level 3", "", "AUTO_RESOLVE_TO_CLOUD");
		write("slot1.sav", "level=4");
		mPlugin.whisperSyncSynchronizeProgress("Level 4", "", "AUTO_RESOLVE_TO_CLOUD");
		mEngine.take();

		mPlugin.whisperSyncRequestRevert();
		assertEquals(asList("GameCircleManager.onRevertedGameData: "), mEngine.take());
		assertEquals("level=3", read("slot1.sav"));
	}

	/**
	 * Returns the text after "GameCircleManager.<method>: " in the first matching message. For
	 * example, "…requestScoresSucceeded: {…}" gives "{…}", which the tests then parse as JSON. If
	 * no message matches, it fails and lists all the messages.
	 */
	private static String payload(java.util.List<String> messages, String method) {
		String prefix = "GameCircleManager." + method + ": ";
		for (String message : messages) {
			if (message.startsWith(prefix))
				return message.substring(prefix.length());
		}
		throw new AssertionError(method + " not in " + messages);
	}

	/**
	 * The parent folders are created so that names such as "cache/slot2.sav" can be written. Text
	 * is stored in the platform's default charset.
	 */
	private void write(String name, String text) throws Exception {
		File file = new File(mActivity.getFilesDir(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(mActivity.getFilesDir(), name).toPath()));
	}
}
