/*
 * Keeps a first-in, first-out queue per key and passes only its head to the wrapped executor. Each
 * task submits the next task of its key when it ends, so at most one task per key is running. The
 * same object's lock guards both the idle check and the removal.
 */
package com.selderia.playlist.utils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the given executor so that tasks of the same key run one at a time, in the order
 * they came; tasks of different keys may run side by side.
 */
public class SerialExecutor {
	private final Executor executor;
	/** The waiting tasks of each key that has one running. */
	private final HashMap<String, ArrayDeque<Runnable>> queues = new HashMap<String, ArrayDeque<Runnable>>();

	public SerialExecutor(Executor executor) {
		this.executor = executor;
	}

	public synchronized void execute(final String key, final Runnable r) {
		ArrayDeque<Runnable> queue = queues.get(key);
		boolean idle = queue == null;
		if (idle) {
			queue = new ArrayDeque<Runnable>();
			queues.put(key, queue);
		}
		queue.offer(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					// This runs in finally, so a task that throws still passes control to the next
					// one; without it the rest of that key's tasks would never run.
					scheduleNext(key);
				}
			}
		});
		if (idle) {
			scheduleNext(key);
		}
	}

	private synchronized void scheduleNext(String key) {
		Runnable next = queues.get(key).poll();
		if (next != null) {
			executor.execute(next);
		} else {
			// An empty queue is dropped, so the next execute for this key sees the key as idle and
			// starts its task at once.
			queues.remove(key);
		}
	}
}
