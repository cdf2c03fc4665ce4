/*
 * Hosts the currency calculator and moves between its screens, finding each fragment by tag
 * ("CalculatorFragment", "BankFragment", "BankRateFragment") and casting it to its concrete type.
 * Fragment callbacks from RateFragmentListener push bank, rate and bank-info screens onto the back
 * stack through showFragment, or clear the stack and pass a chosen calculation back to the
 * calculator. Two receivers bring in outside events: rate and country-code broadcasts, registered
 * from onCreate to onDestroy, and connectivity changes, registered from onStart to onStop. Back
 * handling calls onDataChanged on the top back-stack fragment before popping it, and shows an exit
 * dialog when the stack is empty.
 */
package com.lordavia.calculator.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.lordavia.calculator.R;
import com.lordavia.calculator.ads.AdManager;
import com.lordavia.calculator.component.bankrate.BankFragment;
import com.lordavia.calculator.component.bankrate.BankRateFragment;
import com.lordavia.calculator.component.bankrate.BaseFragment;
import com.lordavia.calculator.component.bankrate.CurrencyRateFragment;
import com.lordavia.calculator.component.bankrate.RateFragmentListener;
import com.lordavia.calculator.component.bankrate.ShareDialogFragment;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.launcher.GetMoreLauncher;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.impl.GeoCodeServiceImpl;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RateDialogHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity implements RateFragmentListener {
    /** Set by SplashActivity when a "vlion" splash ad was shown on a resume launch. */
    public static boolean vlionSplashShown;

    /**
     * Bound to the main looper, so the delayed rating-dialog runnable in onResume runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handles two custom actions. rate_changed refreshes the named bank's prices and update time,
     * and is ignored when it carries no bank_name extra. country_code_changed refreshes every
     * visible rate screen.
     */
    private BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if ("com.lordavia.calculator.rate_changed".equals(action)) {
                if (extras.containsKey("bank_name")) {
                    String bankName = intent.getStringExtra("bank_name");
                    notifyRateChanged(bankName);
                }
            } else if ("com.lordavia.calculator.country_code_changed".equals(action)) {
                refreshRates();
            }

        }

    };


    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Starts false, so the first broadcast received while online reports connected, and one
        // received while offline reports nothing. Only changes of state are forwarded.
        private boolean lastState = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = HttpHelper.isNetworkAvailable(context);
            if (connected != lastState) {
                lastState = connected;
                onConnectivityChanged(lastState);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onBankSelected(Bank bank) {
        // Uses the fixed tag "BankRateFragment". If a fragment with that tag already exists,
        // showFragment shows it and this new instance is dropped.
        showFragment(R.id.container, BankRateFragment.newInstance(bank),
                "BankRateFragment", true, true);
    }

    @Override
    public void onRateSelected(Calculation calculation, String owner) {
        // A calculation with no processes has nothing to show, so the method returns before the
        // back stack is touched. This includes the empty list that BankFragment builds when no
        // rate qualifies.
        if (calculation.getProcesses() == null || calculation.getProcesses().size() == 0)
            return;

        // Here, we clear the back stack, so if current fragment is not the "CalculatorFragment",
        // current fragment will be destroyed.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The immediate pop runs synchronously, so the count in the loop condition drops on
            // each pass. A scheduled popBackStack would leave the count unchanged and the loop
            // would never end.
            getSupportFragmentManager().popBackStackImmediate();
        }

        Fragment calculator = findFragment("CalculatorFragment");
        // The stack is already cleared at this point, so a missing or detached calculator leaves
        // the user on the root screen with nothing shown.
        if (calculator == null || !calculator.isAdded())
            return;

        AdManager.getInstance(this).countInterstitial();

        ((CurrencyRateFragment) calculator).showCalculation(calculation, owner);
    }

    /**
     * Called from rateReceiver. Each fragment is updated only if the fragment manager currently
     * holds one under that tag.
     */
    void notifyRateChanged(String bankName) {
        Fragment calculator = findFragment("CalculatorFragment");
        if (calculator != null) {
            ((CurrencyRateFragment) calculator).refreshPrices(bankName);
        }

        Fragment banksFragment = findFragment("BankFragment");
        if (banksFragment != null) {
            ((BankFragment) banksFragment).updateBankTime(bankName);
        }
    }

    @Override
    public void onCalculationSaved(String title, Calculation calculation) {
        // If the lookup fails with IOException or finds no bank, the Yahoo bank is used instead,
        // so a rate screen always opens. The tag is derived from the bank name, so an existing
        // screen with that tag is shown, and the new instance carrying title and calculation is
        // dropped.
        Bank bank = null;
        try {
            bank = FinanceHelper.getInstance(this).getBank(calculation.getBankName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bank == null) {
            bank = Bank.getYahooBank();
        }

        String tag = BankRateFragment.makeFragmentTag(bank.getName());
        showFragment(R.id.container,
                BankRateFragment.newInstance(title, calculation, bank),
                tag, true, true);
    }

    @Override
    public void onCurrencyChanged(String tag, Currency currency, BankRate rate) {
        // popBackStack only schedules the pop, so the owner is looked up by the caller's tag
        // before the top entry is actually removed.
        popBackStackSafely();
        Fragment owner = findFragment(tag);
        if (owner != null && owner.isAdded()) {
            ((CurrencyRateFragment) owner).selectCurrency(currency, rate);
        }
    }

    /**
     * Both screens are told the new state only if they are currently held by the fragment manager.
     */
    void onConnectivityChanged(boolean connected) {
        Fragment calculator = findFragment("CalculatorFragment");
        if (calculator != null) {
            ((CurrencyRateFragment) calculator).showNotice(connected);
        }

        Fragment ratesFragment = findFragment("BankRateFragment");
        if (ratesFragment != null) {
            ((BankRateFragment) ratesFragment).setNoticeVisible(connected);
        }
    }

    Fragment findFragment(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // Returns the lookup result unchanged, which is null when no fragment carries the tag.
        return fragment == null ? null : fragment;
    }

    /**
     * Runs on the country-code broadcast and reloads both the calculator and the bank rate screen,
     * if each is present.
     */
    void refreshRates() {
        Fragment calculator = findFragment("CalculatorFragment");
        if (calculator != null) {
            ((CurrencyRateFragment) calculator).refresh();
        }

        Fragment ratesFragment = findFragment("BankRateFragment");
        if (ratesFragment != null) {
            ((BankRateFragment) ratesFragment).onCurrencyChanged();
        }
    }

    /**
     * showFragment uses the tag as the back-stack entry name, so the top entry's name finds the
     * fragment about to be popped. That fragment gets onDataChanged before it leaves. Every
     * back-stacked fragment must therefore extend BaseFragment, or the cast fails.
     */
    void onBackStackPopped() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count <= 0) {
            return;
        }
        Fragment fragment = findFragment(getSupportFragmentManager()
                .getBackStackEntryAt(count - 1)
                .getName());
        if (fragment != null) {
            ((BaseFragment) fragment).onDataChanged();
        }
    }

    @Override
    public void onBankInfoRequested(String bankName) {
        showFragment(R.id.container, BankFragment.newInstance(bankName),
                "BankFragment", true, true);
    }

    /**
     * Pops only when there is an entry. The pop is scheduled, not run immediately.
     */
    public void popBackStackSafely() {
        final int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onRatesRefreshed() {
        // 获取国家
        GeoCodeServiceImpl geocodeService = new GeoCodeServiceImpl(this);
        // Starts a country-code lookup each time rates are refreshed, creating a new service
        // object on every call.
        geocodeService.getGeoCountryCode();
    }

    @Override
    public void onShareRequested() {
        ShareDialogFragment.newInstance().show(getSupportFragmentManager(), "ShareDialogFragment");
    }

    @Override
    public void onGetMoreRequested() {
        GetMoreLauncher.getInstance().openGetMore(this);
    }

    @Override
    public void onBackPressed() {
        // The top fragment is notified first. Default handling then pops it or, when the stack is
        // empty, finishes the activity.
        onBackStackPopped();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // CalculatorFragment, and adding it again would duplicate it. It stays off the back stack,
        // so it remains the root screen.
        if (savedInstanceState == null) {
            showFragment(R.id.container, CurrencyRateFragment.newInstance(),
                    "CalculatorFragment", false, false);
        }

        RateDialogHelper.incrementStartUpTimes(this);

        // Update config
        ConfigManager.getInstance(this).refreshRemoteConfig();

        IntentFilter filter = new IntentFilter("com.lordavia.calculator.rate_changed");
        filter.addAction("com.lordavia.calculator.country_code_changed");
        // Registered for both actions together. This registration is paired with the unregister in
        // onDestroy.
        registerReceiver(rateReceiver, new IntentFilter(filter));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(rateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With back-stack entries, the top fragment is notified and popped, and the key is
            // consumed. With an empty stack and no rating given yet, the exit dialog is shown
            // instead of closing. Otherwise default handling applies.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                onBackStackPopped();
                getSupportFragmentManager().popBackStack();
                return true;
            }

            if (!RateDialogHelper.isCommented(this)) {
                RateDialogHelper.showExitDialog(this);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs one second after every resume. The activity is passed inside a WeakReference, so
        // the helper holds no strong reference to it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RateDialogHelper.maybeShowRatingDialog(new WeakReference<Context>(MainActivity.this));
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are received only between onStart and onStop, matching the
        // unregister there.
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key interaction is forwarded to the calculator, if it is present.
        Fragment calculator = findFragment("CalculatorFragment");
        if (calculator != null) {
            ((CurrencyRateFragment) calculator).onUserInteraction();
        }
    }
}
