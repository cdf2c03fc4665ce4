package com.lordavia.calculator.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.lordavia.calculator.R;
import com.lordavia.calculator.component.bankrate.ExitDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Helper for providing a dialog that asking user to rate app
 */
public class RateDialogHelper {

	/**
	 * Process-wide flag that stops a second rating dialog from stacking while one is open.
	 */
	private static boolean commentDialogShowing = false;

	public static void showExitDialog(final Activity activity) {
		final ExitDialogFragment exitDailogFragment = new ExitDialogFragment();
		exitDailogFragment.show(activity.getFragmentManager(), "BottomExitDialogFragment");
	}

	/**
	 * Rate the app.
	 *
	 * @param context any context
	 */
	public static void rateApp(final Context context) {
		MarketLauncher.openMarketPage(context, context.getPackageName());
		// Marked as commented as soon as the store page is opened, whether or not a rating is
		// left.
		saveCommented(context, true);
	}

	private static void saveStartUpTimes(final Context context, final int startUpTimes) {
		getRatePreferences(context)
				.edit()
				.putInt("start_up_times", startUpTimes)
				.apply();
	}

	private static void saveCommented(final Context context, final boolean commented) {
		getRatePreferences(context)
				.edit()
				.putBoolean("is_commented", commented)
				.apply();
	}

	/**
	 * This method will automatically decides to show the rate dialog or not.
	 *
	 * @param context any context
	 */
	public static void maybeShowRatingDialog(final WeakReference<Context> context) {
		Context c = context.get();
		if (c == null) {
			return;
		}
		final int startUpTimes = getStartUpTimes(c);
		// Needs at least three recorded start-ups, no open dialog and no earlier rating.
		if (!commentDialogShowing && startUpTimes >= 3 && !isCommented(c)) {
			showCommentDialog(c);
		}
	}

	/**
	 * Check if the app has rated or not.
	 *
	 * @param context any context
	 * @return true if commented otherwise false
	 */
	public static boolean isCommented(final Context context) {
		return getRatePreferences(context).getBoolean("is_commented", false);
	}

	/**
	 * Get the start up times of the app.
	 *
	 * @param context any context
	 * @return start up times
	 */
	public static int getStartUpTimes(final Context context) {
		return getRatePreferences(context).getInt("start_up_times", 0);
	}

	/**
	 * Add the start up times of the app.
	 *
	 * @param context any context
	 */
	public static void incrementStartUpTimes(final Context context) {
		int startUpTimes = getStartUpTimes(context);
		// The count stops at 3, the threshold used by maybeShowRatingDialog, so it never grows
		// past it.
		if(startUpTimes < 3) {
			startUpTimes++;
			saveStartUpTimes(context, startUpTimes);
		}
	}

	private static SharedPreferences getRatePreferences(final Context context) {
		return context.getSharedPreferences("rate", Context.MODE_PRIVATE);
	}

	private static void showCommentDialog(final Context context) {
		final View commentPromptView = LayoutInflater.from(context).inflate(R.layout.layout_comment_dialog, null);
		new AlertDialog.Builder(context).setView(commentPromptView)
				.setPositiveButton(R.string.goto_now, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						rateApp(context);
					}
				})
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Nothing
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Cleared on any dismissal, including both buttons, so the dialog can be
						// shown again on a later call.
						commentDialogShowing = false;
					}
				})
				.show();
		// Set after show(); the check and set are not atomic, so callers are expected to be on the
		// UI thread.
		commentDialogShowing = true;
	}
}
