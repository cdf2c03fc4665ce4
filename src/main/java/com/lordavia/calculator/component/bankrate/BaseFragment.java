/*
 * Base for the app's fragments. It inflates the subclass layout, paints the page background,
 * installs an optional toolbar as the action bar, and then calls onViewInitialized, so subclass
 * setup always runs on a view that exists. Lifecycle callbacks are forwarded to the ad manager,
 * keyed by the fragment's simple class name. The database accessor is created lazily, and the host
 * activity is kept as the callback listener when it implements that interface.
 */
package com.lordavia.calculator.component.bankrate;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lordavia.calculator.R;
import com.lordavia.calculator.util.ToastUtils;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.dblib.FinanceDbHelper;
import com.lordavia.calculator.service.AnalyticsTracker;
import com.lordavia.calculator.service.CountryCodeProvider;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.lordavia.calculator.service.impl.GoogleAnalyticsTracker;
import com.lordavia.calculator.ads.AdManager;

/**
 * <p>
 * This class provides shared reusable functions for other fragments,
 * such as showing messages, setting up the toolbar and accessing the database and services.
 */
public abstract class BaseFragment extends Fragment {

    private FinanceDao database;

    protected RateFragmentListener callbacks;

    protected abstract int getLayoutId();

    /**
     * Unchecked cast to whatever type the caller expects; it needs a created view and returns null
     * when the id is absent, as callers such as onViewCreated rely on.
     */
    protected <V extends View> V findView(@IdRes int viewId) {
        return (V) getView().findViewById(viewId);
    }

    protected void showMessageWithDuration(@StringRes int message, int duration) {
        // Any duration other than the two toast constants, such as 5000, falls back to the short
        // duration.
        switch (duration) {
            case Toast.LENGTH_LONG:
            case Toast.LENGTH_SHORT:
                ToastUtils.showToastResId(getActivity(), message, duration);
                break;
            default:
                ToastUtils.showToastResId(getActivity(), message, Toast.LENGTH_SHORT);
        }
    }

    @Nullable
    protected abstract void onViewInitialized(Bundle savedInstanceState);

    protected void showMessage(@StringRes int message) {
        showMessageWithDuration(message, Toast.LENGTH_SHORT);
    }

    public void onDataChanged() {
        // Do not do anything by default
    }

    protected RateFragmentListener getCallbacks() {
        return callbacks;
    }

    protected ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected FinanceDao getDatabase() {
        // Built on first use and reused for the life of this fragment instance.
        if (database == null) {
            database = new FinanceDao(FinanceDbHelper.getInstance(getActivity()));
        }

        return database;
    }

    protected AnalyticsTracker getRemoteService() {
        return GoogleAnalyticsTracker.getInstance(getContext());
    }

    protected CountryCodeProvider getGeoCodeService() {
        return GeoCodeServiceImpl.getInstance(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Left null when the host activity does not implement the listener, so subclasses must
        // check before calling it.
        if (context instanceof RateFragmentListener) {
            callbacks = (RateFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for this fragment to receive onOptionsItemSelected, including the home item
        // handled below.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // All instances of one fragment class share the same ad key.
        AdManager.getInstance(getContext()).destroy(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as the back button; any other item is reported as not handled.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();

            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        AdManager.getInstance(getContext()).pause(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the ads for this key, then asks for fresh content.
        AdManager.getInstance(getContext()).resume(this.getClass().getSimpleName());
        AdManager.getInstance(getContext()).refresh(this.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();

        AdManager.getInstance(getContext()).countInterstitial();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {
            getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.page_background, null));
        }

        // The toolbar is optional; when present it becomes the action bar with its home icon
        // hidden.
        View actionBarView = findView(R.id.toolbar);
        if (actionBarView != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) actionBarView);

            getActionBarCompat().setDisplayShowHomeEnabled(false);
        }

        // Called last, so subclasses find the background and toolbar already set up.
        onViewInitialized(savedInstanceState);
    }
}
