/*
 * Runs tasks on a fixed-size pool of daemon threads fed by an unbounded queue, so at most
 * maxThreads tasks run at once and the rest wait their turn.
 */
package com.valsalia.global;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the background work of one workbook, such as loading its sheets, on up to a number of
 * threads; the lists it fills spill on its behalf.
 */
public class BufferPool implements Owner, ResourceResolver {
	private final ThreadPoolExecutor executor;

	public BufferPool(int minThreads, int maxThreads) {
		// daemon threads, so that a program may end while a workbook is still open
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), task -> {
					Thread thread = new Thread(task, "workbook loader");
					thread.setDaemon(true);
					return thread;
				});
		// With minThreads 0, idle threads end after 60 seconds; otherwise the threads stay once
		// started.
		executor.allowCoreThreadTimeOut(minThreads == 0);
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/** Lets running work end and takes no more. */
	public void close() {
		// Tasks already queued still run, and execute after this throws
		// RejectedExecutionException.
		executor.shutdown();
	}
}
