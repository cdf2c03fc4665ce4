/*
 * Shares the app to Facebook, Twitter or Google+. share stores the text and link in static fields
 * and dispatches on a platform code, and buildShareText builds a message from the stored text plus
 * an optional store link. Each route starts an activity, then logs an analytics event. The fields
 * persist between calls, so later reads see the last share.
 */
package com.lordavia.calculator.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.lordavia.calculator.R;
import com.lordavia.calculator.component.FacebookShareActivity;
import com.lordavia.calculator.component.GooglePlusShareActivity;
import com.lordavia.calculator.component.TwitterShareActivity;
import com.lordavia.calculator.service.impl.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareHelper {

	public static String shareText;
	public static String shareLink;

	/**
	 * With needLink false and shareText null the result is empty. Otherwise each part ends in a
	 * newline: share_start with the text, then share_content and the store URL on their own lines.
	 */
	public static String buildShareText(Context context, boolean needLink) {
		final StringBuffer sb = new StringBuffer();
		if (shareText != null) {
			sb.append(context.getString(R.string.share_start)).append(shareText).append("\n");
		}
		if (needLink) {
			sb.append(context.getString(R.string.share_content)).append("\n" + FormatUtils.getAppStoreUrl(context)).append("\n");
		}
		return sb.toString();
	}


	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("URLEncoder.encode() failed for " + value);
		}
	}

	private static void shareToFacebook(Context context) {
		final Intent i = new Intent(context, FacebookShareActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		trackShare("通过Facebook分享", context);
	}

	public static void share(Context context, int sharePlatform, String text, String link) {
		shareText = text;
		shareLink = link;
		// Only codes 3, 4 and 5 do anything; other codes just update the stored text and link.
		switch (sharePlatform) {
			case 3:
				shareToFacebook(context);
				break;
			case 4:
				shareToTwitter(context);
				break;
			case 5:
				shareToGooglePlus(context);
				break;
		}
	}

	private static void trackShare(final String name, final Context context) {
		final GoogleAnalyticsTracker tracker = new GoogleAnalyticsTracker(context);
		tracker.trackEvent("分享", "分享", name);
	}

	private static void shareToGooglePlus(final Context context) {
		final Intent i = new Intent(context, GooglePlusShareActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		trackShare("通过google+分享", context);
	}

	/**
	 * 分享内容到twitter
	 *
	 * @param context 上下文
	 */

	private static void shareToTwitter(Context context) {
		String tweetText = buildShareText(context, true);
		try {
			final Intent intentTwitter = new Intent(Intent.ACTION_SEND);
			intentTwitter.setType("text/plain");
			final PackageManager manager = context.getPackageManager();
			final List<ResolveInfo> list = manager.queryIntentActivities(
					intentTwitter, PackageManager.MATCH_DEFAULT_ONLY);
			boolean ret = false;
			// MATCH_DEFAULT_ONLY keeps to activities that accept implicit intents. The Twitter
			// app, if present, is then addressed by its exact class so it receives the full text
			// with the link.
			for (final ResolveInfo resolveInfo : list) {
				if (resolveInfo.activityInfo.packageName.toLowerCase().equals("com.twitter.android")) {
					intentTwitter.setClassName(resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name);
					ret = true;
					break;
				}
			}
			if (ret) {
				intentTwitter.putExtra(Intent.EXTRA_TEXT, tweetText);
				context.startActivity(intentTwitter);
			} else {
				// Without the app, the text omits the link, which travels as the url parameter,
				// and share_content is appended. The page opens in TwitterShareActivity under the
				// SHARE_URL extra.
				tweetText = buildShareText(context, false);
				tweetText += context.getString(R.string.share_content);
				String url = String.format("https://twitter.com/intent/tweet?url=%s&text=%s", FormatUtils.getAppStoreUrl(context), tweetText);

				final Intent i = new Intent(context, TwitterShareActivity.class);
				i.putExtra("SHARE_URL", url);
				if (context instanceof FragmentActivity) {
					((FragmentActivity) context).startActivity(i);
				} else {
					context.startActivity(i);
				}
			}
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
			// If a start in the try throws ActivityNotFoundException, the tweet page opens in
			// whatever handles web URLs, using the most recently built text URL-encoded.
			String url = String.format("https://twitter.com/intent/tweet?text=%s", urlEncode(tweetText));
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)));
		}
		trackShare("通过Twitter分享", context);
	}
}
