/*
 * Runs a task a fixed number of times on one timer thread, which the first schedule call creates
 * and later calls reuse.
 */
package com.valsalia.global;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks later on a timer thread of its own.
 */
public class Scheduler {
	private Timer timer;

	/**
	 * Runs task times times, the first after delayMillis and the rest delayMillis apart; the
	 * timer thread is a daemon when daemon is true, so it does not keep the JVM running.
	 */
	public synchronized void schedule(final Runnable task, final int times, int delayMillis, boolean daemon) {
		// Only the first call's daemon flag takes effect; later calls reuse the timer it made.
		if (timer == null) {
			timer = new Timer("Scheduler", daemon);
		}
		// The period is kept at least 1 ms because Timer rejects a period of 0.
		timer.schedule(new TimerTask() {
			private int left = times;

			public void run() {
				task.run();
				// The count drops after each run, so a times value of 0 or less still runs the
				// task once; cancel stops only this task, not the timer thread.
				if (--left <= 0) {
					cancel();
				}
			}
		}, delayMillis, Math.max(delayMillis, 1));
	}
}
