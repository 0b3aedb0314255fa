package com.caltetro.monsterTruck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.GameCirclePlugin;
import com.unity3d.player.UnityPlayer;
import com.vallerel.controller.Controller;
import com.vallerel.controller.ControllerDialogListener;
import com.vallerel.pivot.mogapgp.ControllerService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welrenia.amazonads.AmazonAdsPlugin;

/**
 * The start: does what the game's scripts do, under Robolectric (the Android host here), and
 * prints what the bridges send to the engine and what the lobby tells the game. It asserts
 * nothing and is not part of the test run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Runs this class through JUnit so that Robolectric can host Android; any failure prints its
	 * trace and exits with 1.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Example.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;

		// The games service: sign in, a score, its leaderboard, an achievement, a save uploaded
		GameCirclePlugin games = GameCirclePlugin.instance();
		games.init(true, true, true, true);
		// Answers are posted to the main looper, so each step runs it before the next call reads
		// their results.
		runLooper();
		games.requestLocalPlayerProfile();
		games.submitScore("longest_jump", 1500);
		games.requestScores("longest_jump", 0, 0, 10);
		games.updateAchievementProgress("first_jump", 100, "First Jump");
		games.loadIcon("first_jump");
		// The save is written before the upload so that the ".sav" filter has a file to take.
		writeSave(activity, "slot1.sav");
		games.whisperSyncSynchronizeProgress("Level 3", ".sav", "AUTO_RESOLVE_TO_CLOUD");
		runLooper();

		// A banner at the bottom of the screen
		AmazonAdsPlugin ads = AmazonAdsPlugin.initialise("example-app-key", true, false);
		ads.showBanner(0, 1, false, 30, 2, false);
		runLooper();

		// The lobby, with one controller paired to the phone
		ControllerService.getInstance(activity).pair(ControllerService.TYPE_PRO);
		Controller controller = new Controller(activity);
		controller.openLobby(new ControllerDialogListener() {
			@Override
			public void onDialogExit(int connectedDevices) {
				System.out.println("Controller.onDialogExit: " + connectedDevices);
			}

			@Override
			public void onDialogShow(boolean alertShowing) {
				System.out.println("Controller.onDialogShow: " + alertShowing);
			}
		});
		runLooper();
		// Killed only after the looper has run, so the lobby has shown and its service answers
		// have arrived.
		controller.kill();
		runLooper();
	}

	private static void writeSave(Activity activity, String name) {
		// Mode 0 is Context.MODE_PRIVATE, which overwrites an existing file.
		try (FileOutputStream save = activity.openFileOutput(name, 0)) {
			save.write("level=3".getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * idleFor moves Robolectric's clock on by 3 seconds, so delayed posts run as well as those
	 * already due.
	 */
	private static void runLooper() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}
}
