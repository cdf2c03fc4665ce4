/*
 * Shows toasts through two reused Toast objects: a centered one for showToast and a plain one for
 * the rest. Each show cancels the pending timer and reposts a shared runnable on the main looper.
 * That runnable cancels both toasts after 1000 ms, or 3000 ms for LENGTH_LONG, so rapid calls swap
 * the text in place and the last call sets when both disappear.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	private static Toast toast;
	private static Toast toastWithGravity;
	private static Handler handler;
	private static Runnable r;

	static{
		// Bound to the main looper, whichever thread first loads the class.
		handler = new Handler(Looper.getMainLooper());
		r = new Runnable() {
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				if (toastWithGravity != null) {
					toastWithGravity.cancel();
				}
			}
		};
	}

	public static void showToastResId(final Context context, final int id, int duration) {
		if (context == null) {
			throw new NullPointerException("The context is null!");
		}
		// LENGTH_SHORT is 0, so this only turns negative values into it.
		if (duration <= 0) {
			duration = Toast.LENGTH_SHORT;
		}
		// Unlike this method, the others ignore a null context instead of throwing.
		showToastInternal(context, context.getResources().getString(id), duration);
	}

	public static void showToast(final Context context, final CharSequence text) {
		showToastWithGravityAndMargins(context, text, Toast.LENGTH_SHORT,
				Gravity.CENTER, 0, 0);
	}

	public static void showToastWithDuration(final Context context, final CharSequence text, final int duration) {
		showToastInternal(context, text, duration);
	}

	private static void showToastWithGravityAndMargins(
			final Context context,
			final CharSequence text,
			final int duration,
			final int gravity,
			final int xOffset,
			final int yOffset) {
		if (context != null) {
			final long durationInMillis;
			handler.removeCallbacks(r);
			switch (duration) {
				case Toast.LENGTH_LONG:
					durationInMillis = 3000L;
					break;
				case Toast.LENGTH_SHORT:
				default:
					durationInMillis = 1000L;
					break;
			}
			if (toastWithGravity == null) {
				// The toast is reused, so later calls only change the text; it holds the application
				// context, not the caller's.
				toastWithGravity = Toast.makeText(context.getApplicationContext(), text, duration);
			} else {
				toastWithGravity.setText(text);
			}
			// Gravity and offsets are reapplied on every call. The duration given to makeText on
			// the first call stays with the reused toast, so later durations only set the timer.
			toastWithGravity.setGravity(gravity, xOffset, yOffset);
			handler.postDelayed(r, durationInMillis);
			toastWithGravity.show();
		}
	}

	private static void showToastInternal(final Context context, final CharSequence text, final int duration) {
		if (context != null) {
			final long durationInMillis;
			handler.removeCallbacks(r);
			switch (duration) {
				case Toast.LENGTH_LONG:
					durationInMillis = 3000L;
					break;
				case Toast.LENGTH_SHORT:
				default:
					durationInMillis = 1000L;
					break;
			}
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), text, duration);
			} else {
				toast.setText(text);
			}
			handler.postDelayed(r, durationInMillis);
			toast.show();
		}
	}


}
