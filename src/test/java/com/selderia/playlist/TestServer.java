/*
 * Starts the replacement server lazily and shares it through a static field. It waits on the app
 * by turning the main looper in 20 ms steps until a condition holds or 30 seconds pass.
 */
package com.selderia.playlist;

import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import server.ReplacementServer;

/**
 * Test helper: the replacement server, started once per JVM (surefire forks a JVM for each test class) with the
 * setting playlist.server pointed at it, and a wait for the app's background work.
 */
public final class TestServer {

	private static ReplacementServer server;

	private TestServer() {
	}

	public static synchronized ReplacementServer start() throws IOException {
		// Synchronized and guarded by the null check, so the server and the playlist.server
		// property are set only once and later calls return the same server.
		if (server == null) {
			server = ReplacementServer.start(0);
			System.setProperty("playlist.server", server.url());
		}
		return server;
	}

	/** Runs the main looper, where AsyncTasks deliver their results, until {@code done} holds (30 s at most). */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		// fail throws and ends the wait; after the condition holds, one more idle runs anything
		// the last step posted.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until its AsyncTasks have ended (on three checks running) and what they posted has run. */
	public static void waitForTasks() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] idleChecks = { 0 };
		// Counts consecutive checks where no pool thread is active and the looper is idle,
		// resetting to 0 otherwise: idle, busy, idle, idle, idle gives 1, 0, 1, 2, 3 and ends the
		// wait.
		waitFor("the app's tasks", () -> (idleChecks[0] = tasks.getActiveCount() == 0
				&& Shadows.shadowOf(Looper.getMainLooper()).isIdle() ? idleChecks[0] + 1 : 0) == 3);
	}
}
