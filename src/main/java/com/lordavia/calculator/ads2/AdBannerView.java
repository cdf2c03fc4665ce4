package com.lordavia.calculator.ads2;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;

public class AdBannerView extends RelativeLayout {

	private e_2 adView;
	

	private c_2 adRequest;
	private boolean requested;


	private int adSize;

	// Maps the configured size index to an AdMob banner size.
	private d_2 getAdMobSize() {
		d_2 adMobSize;
		switch (adSize) {
		case 0:
			adMobSize = d_2.a;
			break;
		case 1:
			adMobSize = d_2.c;
			break;
		case 2:
			adMobSize = d_2.e;
			break;
		case 3:
			adMobSize = d_2.b;
			break;
		case 4:
			adMobSize = d_2.d;
			break;
		case 5:
			adMobSize = d_2.g;
			break;
		// Any index outside 0 to 5 falls back to the same size as index 0.
		default:
			adMobSize = d_2.a;
			break;
		}
		return adMobSize;
	}

	public void resume() {
	
			adView.c();
	}

	public void pause() {
		
		adView.b();
	}

	public void destroy() {
		adView.destroy();
	}

	protected AdBannerView() {
		super(null);
		adView = new e_2(getContext());
		addView(adView);
	}

	/**
	 * The first call sends adRequest; once requested is set, later calls use the no-argument
	 * reload instead of a fresh request.
	 */
	public void loadAd() {
		if (!requested) {
			adView.a(adRequest);
		}else {
			adView.a();
		}
	}

}
