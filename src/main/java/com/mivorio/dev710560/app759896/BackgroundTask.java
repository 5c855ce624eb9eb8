package com.mivorio.dev710560.app759896;

/**
 * A track-info task running off the main thread; AsyncTask's cancel(boolean) implements it.
 */
public interface BackgroundTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
