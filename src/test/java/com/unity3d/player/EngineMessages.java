package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Test rule: keeps the lines that the engine stand-in prints, "object.method: message", and runs
 * the main looper so that posted answers arrive.
 */
public class EngineMessages extends ExternalResource {
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private PrintStream mSystemOut;

	@Override
	protected void before() {
		mSystemOut = System.out;
		System.setOut(new PrintStream(mOut, true));
	}

	@Override
	protected void after() {
		// Restores the real output so that later prints are no longer captured.
		System.setOut(mSystemOut);
	}

	/** Runs the main looper, then gives the messages sent since the last call. */
	public List<String> take() {
		// idle runs only posts already due, not delayed ones.
		shadowOf(Looper.getMainLooper()).idle();
		String text = mOut.toString();
		// Reset so that each call gives only the lines printed since the last one.
		mOut.reset();
		// An empty capture gives an empty list; split would give one empty string.
		return text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
	}
}
