/*
 * Looks up a string or drawable resource by name at run time in this app's package, lowercasing
 * the name first. Each method returns null for a null or empty name, a name with no resource, or a
 * NotFoundException.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

public class ResourceUtils {

	public static final String getStringResource(final Context context, final String resourceName) {
		String stringResource = null;
		if (!TextUtils.isEmpty(resourceName)) {
			final int resourceId = context.getResources().getIdentifier(
					resourceName.toLowerCase(), "string", context.getPackageName());
			// getIdentifier returns 0 for unknown names, so no lookup is tried then.
			if (resourceId != 0) {
				try {
					stringResource = context.getResources().getString(resourceId);
				} catch (final Resources.NotFoundException e) {
					// ignored
				}
			}
		}
		return stringResource;
	}

	public static final Drawable getDrawableResource(final Context context, final String resourceName) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(resourceName)) {
			final int resourceId = context.getResources().getIdentifier(
					resourceName.toLowerCase(), "drawable", context.getPackageName());
			if (resourceId != 0) {
				try {
					// A null theme is passed, so theme attributes inside the drawable are not
					// resolved.
					drawable = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
				} catch (final Resources.NotFoundException e) {
					// ignored
				}
			}
		}
		return drawable;
	}
}
