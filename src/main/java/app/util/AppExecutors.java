/*
 * Gives the app two shared static executors: one worker thread that runs tasks one at a time in
 * submission order, and a cached pool that starts or reuses threads so tasks may run in parallel.
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutors {
	public static final AppExecutors instance = new AppExecutors();

	private final static Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
	private final static Executor cachedExecutor = Executors.newCachedThreadPool();

	private AppExecutors() {}

	public static void runOnCachedPool(Runnable r) {
		cachedExecutor.execute(r);
	}

	public static void runOnSingleThread(Runnable r) {
		singleThreadExecutor.execute(r);
	}

}
