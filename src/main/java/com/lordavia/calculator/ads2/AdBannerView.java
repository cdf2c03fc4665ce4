package com.lordavia.calculator.ads2;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerView extends RelativeLayout {

	private AdView adView;
	

	private AdRequest adRequest;
	private boolean requested;


	private int adSize;

	// Maps the configured size index to an AdMob banner size.
	private AdSize getAdMobSize() {
		AdSize adMobSize;
		switch (adSize) {
		case 0:
			adMobSize = AdSize.BANNER;
			break;
		case 1:
			adMobSize = AdSize.LARGE_BANNER;
			break;
		case 2:
			adMobSize = AdSize.MEDIUM_RECTANGLE;
			break;
		case 3:
			adMobSize = AdSize.FULL_BANNER;
			break;
		case 4:
			adMobSize = AdSize.LEADERBOARD;
			break;
		case 5:
			adMobSize = AdSize.SMART_BANNER;
			break;
		// Any index outside 0 to 5 falls back to the same size as index 0.
		default:
			adMobSize = AdSize.BANNER;
			break;
		}
		return adMobSize;
	}

	public void resume() {
	
			adView.resume();
	}

	public void pause() {
		
		adView.pause();
	}

	public void destroy() {
		adView.destroy();
	}

	protected AdBannerView() {
		super(null);
		adView = new AdView(getContext());
		addView(adView);
	}

	/**
	 * The first call sends adRequest; once requested is set, later calls destroy the view instead
	 * of sending a fresh request.
	 */
	public void loadAd() {
		if (!requested) {
			adView.loadAd(adRequest);
		}else {
			adView.destroy();
		}
	}

}
