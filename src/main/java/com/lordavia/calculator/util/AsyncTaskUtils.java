package com.lordavia.calculator.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Helper class providing methods to execute AsyncTasks.
 */
public class AsyncTaskUtils {


	/**
	 * Execute the task.
	 *
	 * @param task the task.
	 */
	public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(final T task) {
		// A null params array is passed on as execute's varargs.
		executeTaskWithParams(task, (P[]) null);
	}

	/**
	 * Execute a task with its attached params.
	 *
	 * @param task   the task.
	 * @param params the params.
	 */
	@SuppressLint("NewApi")
	public static <P, T extends AsyncTask<P, ?, ?>> void executeTaskWithParams(final T task, final P... params) {
		// From API 11, execute runs tasks serially, so the thread pool is chosen explicitly for
		// parallel runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
