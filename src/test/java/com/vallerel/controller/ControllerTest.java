/*
 * Drives the controller lobby from start to finish under Robolectric. The test methods of the
 * shared ControllerService (pair, press, switchOff, install, setBluetoothEnabled) play the
 * devices, and the checks read back the shown dialogs: their visible texts, buttons and slot
 * views, and LobbyManager's slot states. Listener calls are recorded in mHeard as "show <flag>"
 * and "exit <count>". Most steps are followed by idle or idleFor, so that posted updates and timed
 * connections finish before the next check. assertSlots compresses the four slots into one string
 * such as "0+ 2+ 4 4".
 */
package com.vallerel.controller;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.vallerel.pivot.mogapgp.ControllerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	private final List<String> mHeard = new ArrayList<String>();
	private Activity mActivity;
	private ControllerService mDevice;
	private Controller mController;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mDevice = ControllerService.getInstance(mActivity);
		mController = new Controller(mActivity);
	}

	/**
	 * The service has not answered yet, so the loading alert is the latest dialog. After idle, the
	 * first update swaps it for the lobby: slot 0 is the first empty slot (2 with an action), and
	 * slots 1 to 3 are empty but not first, so they read as locked (4).
	 */
	@Test
	public void openShowsLoadingThenTheLobby() {
		open();
		assertEquals(asList("LOADING"), texts(ShadowDialog.getLatestDialog()));
		idle();
		LobbyDialog lobby = lobby();
		assertTrue(lobby.isShowing());
		assertFalse(lobby.mDeviceAlert.isShowing());
		assertEquals(asList("Add MOGA (+) to begin", "Switch", "Exit"), texts(lobby));
		assertSlots("2+ 4 4 4");
		assertEquals(asList("show false"), mHeard);
	}

	/**
	 * With two controllers paired, only id 1 gets connected, and the lowest connected id drives
	 * the dialog, so the press from id 2 moves nothing. When id 1 presses A on slot 1, the lobby
	 * connects id 2 there. The result is "0 1+ 4 4", where slot 0 loses its action because
	 * switching is off while a controller connects.
	 */
	@Test
	public void padMovesTheFocusHighlightAndAPresses() {
		mDevice.pair(ControllerService.TYPE_PRO);
		mDevice.pair(ControllerService.TYPE_STANDARD);
		openAndConnect();
		// The second child of the content root is expected to be the focus highlight, whose width
		// follows the focused slot.
		View selection = ((ViewGroup) ((ViewGroup) lobby().findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(1);
		assertTrue(slot(0).isFocused());

		press(2, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(slot(0).isFocused());
		press(1, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(slot(1).isFocused());
		assertEquals(View.VISIBLE, selection.getVisibility());
		assertEquals(slot(1).getWidth(), selection.getLayoutParams().width);
		press(1, KeyEvent.KEYCODE_BUTTON_A);
		assertSlots("0 1+ 4 4");
	}

	/**
	 * Clicking the open slot connects the paired controller: it reads "1+" with the other slots
	 * locked until CONNECT_TIME has passed. After that the next slot opens, and slot 0 shows the
	 * standard gamepad image.
	 */
	@Test
	public void addConnectsTheNextPairedController() {
		mDevice.pair(ControllerService.TYPE_STANDARD);
		open();
		idle();
		slot(0).performClick();
		idle();
		assertSlots("1+ 4 4 4");
		assertEquals("Connecting...", info());
		idleFor(ControllerService.CONNECT_TIME);
		assertSlots("0+ 2+ 4 4");
		assertEquals("Connection Complete!", info());
		assertSame(slot(0).mAssets.mStdGamepad, slot(0).mControllerImage.getDrawable());
	}

	/**
	 * A second click while slot 0 is still connecting disconnects that controller. The slots go
	 * back to the opening state, and a fresh click can still connect it.
	 */
	@Test
	public void cancelStopsTheConnectingController() {
		mDevice.pair(ControllerService.TYPE_PRO);
		open();
		idle();
		slot(0).performClick();
		idle();
		slot(0).performClick();
		idleFor(ControllerService.CONNECT_TIME);
		assertSlots("2+ 4 4 4");
		assertEquals("Add MOGA (+) to begin", info());
		slot(0).performClick();
		idleFor(ControllerService.CONNECT_TIME);
		assertSlots("0+ 2+ 4 4");
	}

	/**
	 * In switch mode, states are shown without locking, so empty slot 3 reads 2, and every slot
	 * but the picked one has an action. Picking slot 0 twice drops it. Picking 0 and then 1 swaps
	 * ids 1 and 2 in the service, and slot 0 starts a translate animation. After 600 ms the types,
	 * the image, the button label and the info text are all expected to reflect the swap.
	 */
	@Test
	public void switchSwapsTwoControllers() throws Exception {
		mDevice.pair(ControllerService.TYPE_PRO);
		mDevice.pair(ControllerService.TYPE_STANDARD);
		openAndConnect();
		slot(1).performClick();
		idleFor(ControllerService.CONNECT_TIME);
		assertSlots("0+ 0+ 2+ 4");

		button("Switch").performClick();
		assertEquals("Select MOGA to switch.", info());
		assertSlots("0+ 0+ 2+ 2+");
		slot(0).performClick();
		assertSlots("3 0+ 2+ 2+");
		slot(0).performClick();
		assertSlots("0+ 0+ 2+ 2+");
		slot(0).performClick();
		slot(1).performClick();
		assertTrue(slot(0).getAnimation() instanceof TranslateAnimation);
		idleFor(600);
		assertEquals(ControllerService.TYPE_STANDARD, mDevice.getType(1));
		assertEquals(ControllerService.TYPE_PRO, mDevice.getType(2));
		assertSame(slot(0).mAssets.mStdGamepad, slot(0).mControllerImage.getDrawable());
		assertEquals("Switch", button("Switch").getText().toString());
		assertEquals("Connection Complete!", info());
	}

	/**
	 * Switch does nothing while nothing is connected. Clicking a connected slot enters switch mode
	 * with that slot picked, and the button then reads Cancel. Cancel leaves switch mode, and the
	 * normal locking returns.
	 */
	@Test
	public void switchButtonIsCancelAndNeedsAConnectedController() {
		mDevice.pair(ControllerService.TYPE_PRO);
		open();
		idle();
		button("Switch").performClick();
		assertFalse(lobby().mLobbyManager.mSwitchMode);

		slot(0).performClick();
		idleFor(ControllerService.CONNECT_TIME);
		slot(0).performClick();
		assertEquals(asList("Select MOGA to switch.", "Cancel", "Exit"), texts(lobby()));
		assertSlots("3 2+ 2+ 2+");
		button("Cancel").performClick();
		assertSlots("0+ 2+ 4 4");
	}

	/**
	 * Pressing X on controller 1 shows the orange pro image on its slot, and releasing it brings
	 * back the plain pro image.
	 */
	@Test
	public void buttonLightsItsSlot() {
		mDevice.pair(ControllerService.TYPE_PRO);
		openAndConnect();
		mDevice.press(1, KeyEvent.KEYCODE_BUTTON_X, true);
		idle();
		assertSame(slot(0).mAssets.mProOrange, slot(0).mControllerImage.getDrawable());
		mDevice.press(1, KeyEvent.KEYCODE_BUTTON_X, false);
		idle();
		assertSame(slot(0).mAssets.mProGamepad, slot(0).mControllerImage.getDrawable());
	}

	/**
	 * Exit closes the lobby and reports the one connected controller, after the single "show
	 * false" from opening.
	 */
	@Test
	public void exitTellsTheConnectedCount() {
		mDevice.pair(ControllerService.TYPE_PRO);
		openAndConnect();
		button("Exit").performClick();
		idle();
		assertFalse(lobby().isShowing());
		assertEquals(asList("show false", "exit 1"), mHeard);
	}

	/**
	 * Losing id 2 while the lobby shows raises no alert. Once the lobby is closed, losing id 1
	 * brings up the reconnect alert, and the listener hears "show true". Open Lobby then shows the
	 * lobby again with both controllers gone.
	 */
	@Test
	public void lostControllerAsksToReopenTheLobby() {
		mDevice.pair(ControllerService.TYPE_PRO);
		mDevice.pair(ControllerService.TYPE_PRO);
		openAndConnect();
		slot(1).performClick();
		idleFor(ControllerService.CONNECT_TIME);
		LobbyDialog lobby = lobby();
		mDevice.switchOff(2);
		idle();
		assertFalse(lobby.mDeviceAlert.isShowing());

		button("Exit").performClick();
		mDevice.switchOff(1);
		idle();
		idle();
		assertEquals(asList("Controller Disconnected. \nReconnect?", "Cancel", "Open Lobby"),
				texts(lobby.mDeviceAlert));
		assertEquals(asList("show false", "exit 1", "show true"), mHeard);

		button("Open Lobby").performClick();
		idle();
		assertTrue(lobby.isShowing());
		assertFalse(lobby.mDeviceAlert.isShowing());
		assertSlots("2+ 4 4 4");
	}

	/**
	 * An installed service version of 0 keeps the info text at loading, and a click then turns it
	 * to the error text. After 2000 ms the lobby is hidden and the store alert shows. Its third
	 * button starts a market intent for the service's package.
	 */
	@Test
	public void missingAppAsksForTheStore() {
		mDevice.install(0);
		open();
		idle();
		assertEquals("Loading...", info());
		LobbyDialog lobby = lobby();
		slot(0).performClick();
		assertEquals("MOGA Pivot Error", info());

		idleFor(2000);
		assertFalse(lobby.isShowing());
		assertEquals(asList("Latest MOGA Pivot App.\nrequired for multicontroller", "Cancel", "Get Pivot!"),
				texts(lobby.mDeviceAlert));
		button("Get Pivot!").performClick();
		Intent store = shadowOf(mActivity.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.vallerel.pivot.mogapgp", store.getDataString());
	}

	/**
	 * Version 1 is below SERVICE_VERSION, 2, so the store button is expected once the service has
	 * answered.
	 */
	@Test
	public void oldAppIsIncompatibleOnceItAnswers() {
		mDevice.install(1);
		open();
		idle();
		assertEquals("Get Pivot!", texts(ShadowDialog.getLatestDialog()).get(2));
	}

	/**
	 * A gamepad-sourced key sent to the lobby is consumed, the lobby hides, and the HID alert
	 * shows with only Cancel. The two-argument KeyEvent is not from a gamepad or joystick source,
	 * so onHidKeyEvent lets it through and returns false.
	 */
	@Test
	public void hidControllerGetsTheHidAlert() {
		open();
		idle();
		LobbyDialog lobby = lobby();
		long now = SystemClock.uptimeMillis();
		KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
				InputDevice.SOURCE_GAMEPAD);
		assertTrue(lobby.dispatchKeyEvent(key));
		idle();
		assertFalse(lobby.isShowing());
		assertEquals(asList("Please Disconnect\nMode B Controllers.", "Cancel"), texts(lobby.mDeviceAlert));
		assertFalse(mController.onHidKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
	}

	/**
	 * With nothing paired, adding a player shows the pair alert. With Bluetooth off, the Bluetooth
	 * alert shows instead even though a controller is paired, and the slots keep their opening
	 * state.
	 */
	@Test
	public void pairAndBluetoothAlerts() {
		open();
		idle();
		slot(0).performClick();
		idle();
		assertEquals(asList("Please Pair More MOGAs", "Cancel"), texts(lobby().mDeviceAlert));
		button("Cancel").performClick();

		mDevice.setBluetoothEnabled(false);
		mDevice.pair(ControllerService.TYPE_PRO);
		slot(0).performClick();
		idle();
		assertEquals(asList("Please Activate Bluetooth", "Cancel"), texts(lobby().mDeviceAlert));
		assertSlots("2+ 4 4 4");
	}

	/**
	 * A on the empty slot 1 opens the pair alert, since no second controller is paired. B reaches
	 * it as BACK and closes it. After that the pad moves focus in the lobby again, down from slot
	 * 1 to slot 3.
	 */
	@Test
	public void controllerInputReturnsToTheLobbyAfterAnAlert() {
		mDevice.pair(ControllerService.TYPE_PRO);
		openAndConnect();
		press(1, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(1, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(lobby().mDeviceAlert.isShowing());
		press(1, KeyEvent.KEYCODE_BUTTON_B);
		assertFalse(lobby().mDeviceAlert.isShowing());
		press(1, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(slot(3).isFocused());
	}

	/**
	 * The listener only records what it hears, so tests can compare the order of show and exit
	 * calls.
	 */
	private void open() {
		mController.openLobby(new ControllerDialogListener() {
			@Override
			public void onDialogExit(int connectedDevices) {
				mHeard.add("exit " + connectedDevices);
			}

			@Override
			public void onDialogShow(boolean alertShowing) {
				mHeard.add("show " + alertShowing);
			}
		});
	}

	/**
	 * Leaves controller id 1 connected in slot 0. The first idle lets the service answer, so that
	 * the click reaches the lobby and not the loading alert.
	 */
	private void openAndConnect() {
		open();
		idle();
		slot(0).performClick();
		idleFor(ControllerService.CONNECT_TIME);
	}

	/**
	 * Each press sends key down and key up, then idles. Controller keys reach the dialog through
	 * posted work, and focus moves only on the down event.
	 */
	private void press(int id, int keyCode) {
		mDevice.press(id, keyCode, true);
		mDevice.press(id, keyCode, false);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the first shown dialog that is a LobbyDialog; loading and other alerts are skipped.
	 */
	private static LobbyDialog lobby() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof LobbyDialog)
				return (LobbyDialog) dialog;
		}
		throw new AssertionError("no lobby");
	}

	/** Each slot's state, with + where it has an action. */
	private static void assertSlots(String expected) {
		// The digit is getControllerState (0 connected, 1 connecting, 2 empty, 3 picked, 4
		// locked), and "+" marks controllerHasAction.
		LobbyManager manager = lobby().mLobbyManager;
		StringBuilder slots = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			slots.append(i == 0 ? "" : " ").append(manager.getControllerState(i))
					.append(manager.controllerHasAction(i) ? "+" : "");
		}
		assertEquals(expected, slots.toString());
	}

	/**
	 * Finds the slot view by its mControllerId, not by its position in the layout.
	 */
	private static LobbyControllerView slot(int index) {
		List<View> views = new ArrayList<View>();
		collect(lobby().getWindow().getDecorView(), views);
		for (View view : views) {
			if (view instanceof LobbyControllerView && ((LobbyControllerView) view).mControllerId == index)
				return (LobbyControllerView) view;
		}
		throw new AssertionError("no slot " + index);
	}

	/**
	 * The lobby's first visible text view is taken as its info text.
	 */
	private static String info() {
		return texts(lobby()).get(0);
	}

	/**
	 * All shown dialogs are searched, so buttons on alerts can be found as well as lobby buttons.
	 * Only visible buttons count.
	 */
	private static Button button(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			List<View> views = new ArrayList<View>();
			collect(dialog.getWindow().getDecorView(), views);
			for (View view : views) {
				if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString()))
					return (Button) view;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The texts that the dialog shows. */
	private static List<String> texts(Dialog dialog) {
		// Buttons are TextViews too, so their labels appear in the list after the texts before
		// them in the view tree.
		assertNotNull(dialog);
		List<View> views = new ArrayList<View>();
		collect(dialog.getWindow().getDecorView(), views);
		List<String> texts = new ArrayList<String>();
		for (View view : views) {
			if (view instanceof TextView && view.isShown())
				texts.add(((TextView) view).getText().toString());
		}
		return texts;
	}

	/**
	 * Collects the views depth first, each parent before its children, which fixes the order that
	 * texts() and slot() see.
	 */
	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
		}
	}
}
