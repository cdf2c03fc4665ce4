/*
 * Shows one bank's exchange rates in a searchable list and lets the user pick a base currency, a
 * note type and a buy or sell side, then either start a calculation or, when opened for an
 * existing calculation, return a tapped rate to the opener. After the view is set up,
 * loadInitialRates reads favorites, excluded currencies and locally held rates on a background
 * thread. applyRates then builds the shared rates list, and fetchRates refreshes it from the
 * bank's service when it is stale or on demand. filterRates turns rates into adapter rows by
 * filtering on the spinners and search text, putting favorites first, optionally prepending the
 * selected currency and inserting ad rows. Spinner, search, favorite and copy actions all feed
 * back into filterRates or the adapter, so the currency spinner must be populated before any
 * filtering reads its selection.
 */
package com.lordavia.calculator.component.bankrate;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.calculator.R;
import com.lordavia.calculator.ads.AdManager;
import com.lordavia.calculator.adapter.BaseListAdapter;
import com.lordavia.calculator.adapter.BaseViewHolder;
import com.lordavia.calculator.adapter.CurrencyAdapter;
import com.lordavia.calculator.adapter.RateListAdapter;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.provider.SearchableBankRate;
import com.lordavia.calculator.service.BankRateService;
import com.lordavia.calculator.service.BankServiceFactory;
import com.lordavia.calculator.service.impl.GoogleAnalyticsTracker;
import com.lordavia.calculator.util.AsyncTaskUtils;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RecyclerViewUtils;
import com.lordavia.calculator.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 银行汇率界面
 */
public class BankRateFragment extends BaseFragment {
    /**
     * Starts submitCalculation; it is enabled only when the list has at least two rows, and it is
     * hidden when a calculation was passed in.
     */
    private View calculateButton;

    /**
     * Base currency, note type (0 banknotes, 1 telegraphic transfer) and side (0 buy, 1 sell)
     * selectors; their positions drive filterRates and buildCalculation.
     */
    private Spinner currencySpinner;
    private Spinner noteTypeSpinner;
    private Spinner sideSpinner;

    private CurrencyAdapter currencyAdapter;
    private ArrayAdapter noteTypeAdapter;
    private ArrayAdapter sideAdapter;

    private RateListAdapter adapter;
    private RecyclerView list;
    private Calculation calculation;
    private Bank bank;

    /**
     * Every displayable rate for the bank after exclusions; stays null until applyRates first
     * runs, and filterRates does nothing while it is null.
     */
    private List<SearchableBankRate> rates = null;
    /**
     * Target currency codes already used by the calculation being edited; loadInitialRates fills
     * it on the background thread before applyRates drops these codes.
     */
    private Set<String> excludedCodes = new HashSet<>();

    /**
     * Set by readArguments; the calculation key is used to load exclusions, and a request type of
     * single makes row taps return a rate to the opener.
     */
    private String calculationId = null;
    private String openerName = null;
    private String requestType = null;
    private TextView noticeView;

    private MenuItem refreshItem;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Time of the last rate update as reported by the rate service; fetchRates asks the service
     * whether this time is stale.
     */
    private long lastRefreshTime;
    /**
     * Shared by the currency and note type spinners: either change refilters the rates with no
     * search query. It is attached only at the end of filterRates.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            getRemoteService().trackEvent("计算汇率", "汇率界面-汇率类型选择", null);
            filterRates(null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    /**
     * Created only when a fetch starts with an empty list or a forced refresh, and dismissed when
     * the fetch returns.
     */
    private ProgressDialog progressDialog = null;
    /**
     * One listener serves every popup; showItemMenu stores the row position in it just before
     * showing the menu.
     */
    private PopupMenuItemListener menuClickListener = new PopupMenuItemListener();

    public static BankRateFragment newInstance(Bank bank) {
        return newInstance(null, null, bank);
    }

    /**
     * A calculation also sets the request type to single, and the opener name is stored only when
     * it is non-empty. A null bank throws IllegalArgumentException, because getBank later reads it
     * from these arguments without a fallback.
     */
    public static BankRateFragment newInstance(String openerName, Calculation calculation, Bank bank) {
        if (bank == null) {
            throw new IllegalArgumentException();
        }
        BankRateFragment fragment = new BankRateFragment();
        Bundle args = new Bundle();
        if (calculation != null) {
            args.putParcelable("request_calculation", calculation);
            args.putString("request_type", "single");
        }
        if (!TextUtils.isEmpty(openerName)) {
            args.putString("opener_name", openerName);
        }
        args.putParcelable("_bank", bank);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lowercases the name and turns each whitespace character into an underscore, so "Sample Bank"
     * gives BankRateFragment_sample_bank. A null name throws.
     */
    public static final String makeFragmentTag(String bankName) {
        return "BankRateFragment_" + bankName.toLowerCase().replaceAll("\\s", "_");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bank_rate;
    }

    /**
     * Builds the list, spinners and button, restores the selections from any passed calculation,
     * and starts loadInitialRates after a 300 ms delay; that delayed start is skipped when getView
     * returns null.
     */
    @Nullable
    @Override
    protected void onViewInitialized(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(getBank().getTitle());
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        // Must run before updateSpinners and loadInitialRates, which read the calculation and key
        // that it stores.
        readArguments();

        noticeView = (TextView) findView(R.id.notice);
        list = (RecyclerView) findView(R.id.list);
        adapter = new RateListAdapter(getContext());
        // Only the like icon changes state: the favorite is saved with the negation of the icon's
        // current selected flag, and then the icon is toggled so both agree. The tracking event is
        // sent for every click routed here.
        adapter.setItemClickListener(new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onSelect(View v) {
                View holderView = adapter.findRelativeLayoutParent(v);
                int position = list.getChildAdapterPosition(holderView);
                if (v.getId() == R.id.list_item_like) {
                    setFavorite(position, !v.isSelected());
                    v.setSelected(!v.isSelected());
                }
                getRemoteService().trackEvent("计算汇率", "汇率收藏", null);
            }
        });
        // A row tap returns its currency and rate to the opener only in single-request mode with
        // callbacks present; otherwise taps do nothing.
        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getCallbacks() != null && isSingleRequest()) {
                    SearchableBankRate sbr = adapter.getItem(position);
                    getCallbacks().onCurrencyChanged(openerName,
                            sbr.getCurrency(), sbr.getBankRate());
                }
            }
        });
        // A long press opens the copy menu for that row and always consumes the event.
        adapter.setItemLongClickListener(new BaseViewHolder.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                showItemMenu(view, position);
                return true;
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        currencySpinner = (Spinner) findView(R.id.spinner1);
        noteTypeSpinner = (Spinner) findView(R.id.spinner2);
        sideSpinner = (Spinner) findView(R.id.spinner3);
        calculateButton = findView(R.id.btn_calculate);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCalculation();
            }
        });

        RecyclerViewUtils.addListDivider(getContext(), list);

        // Both the list and the currency spinner show rates for an amount of 100 units.
        adapter.setAmount(100);
        currencyAdapter = new CurrencyAdapter(getContext());
        currencyAdapter.setAmount(100);
        currencySpinner.setAdapter(currencyAdapter);
        // Index 0 is banknotes and index 1 is telegraphic transfer, the order that
        // getSelectedNoteType and updateSpinners rely on.
        noteTypeAdapter = new ArrayAdapter(getContext(), R.layout.item_spinner_simple,
                new String[]{getString(R.string.banknotes), getString(R.string.telegraphic_transfer)});
        noteTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        noteTypeSpinner.setAdapter(noteTypeAdapter);

        // Index 0 is buy and index 1 is sell; getSelectedSide maps these to 1 and 2.
        sideAdapter = new ArrayAdapter(getContext(), R.layout.item_spinner_simple,
                new String[]{getString(R.string.buy), getString(R.string.sell)});
        sideAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sideSpinner.setAdapter(sideAdapter);
        // Applies the passed calculation's note type and side before any spinner listener exists,
        // so these selections do not trigger filtering.
        updateSpinners();
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInitialRates();
                }
            }, 300);
        }
        // When the network is available the notice is hidden; otherwise it shows the
        // network-required text.
        setNoticeVisible(HttpHelper.isNetworkAvailable(getContext()));
        GoogleAnalyticsTracker.getInstance(getContext()).trackScreen("银行汇率界面");
    }


    /**
     * Passing true hides the notice view; passing false shows it with the network-required
     * message.
     */
    public void setNoticeVisible(boolean visible) {
        int resId = visible ? R.string.rate_notice : R.string.network_required;
        noticeView.setText(resId);
        noticeView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the currency spinner with one entry per bank unit code that FinanceHelper recognises,
     * each holding a default rate from that code to itself. The selection is the position, among
     * the kept entries, of the calculation's unit code, or 0. For example, codes USD, an unknown
     * code and EUR with unit code EUR give index 1, because unknown codes do not advance i.
     */
    void populateCurrencies() {
        int selectedIndex = 0;
        String selectedCode = (getCalculation() == null) ? null : getCalculation().getUnitCode();
        List<SearchableBankRate> rates = new ArrayList<>();

        int i = 0;
        for (String code : getBank().getUnitCodes()) {
            Currency currency = FinanceHelper.getInstance(getContext()).getCurrency(code);
            if (currency != null) {
                SearchableBankRate sbr = new SearchableBankRate();
                BankRate rate = BankRate.createDefault();
                rate.setCodeSource(code);
                rate.setCodeTarget(code);
                sbr.setCurrency(currency);
                sbr.setBankRate(rate);
                rates.add(sbr);
                selectedIndex = code.equals(selectedCode) ? i : selectedIndex;
                i++;
            }
        }
        currencyAdapter.setRates(rates);
        currencyAdapter.notifyDataSetChanged();
        currencySpinner.setSelection(selectedIndex);
    }

    /**
     * Drops keyboard focus from the search box, if the menu has created it.
     */
    @Override
    public void onDataChanged() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Re-marks the local currency in the list and redraws the rows.
     */
    public void onCurrencyChanged() {
        updateLocalCurrency();
        adapter.notifyDataSetChanged();
    }

    /**
     * The favorite is written on a background thread; the adapter is updated when the task
     * finishes.
     */
    private void setFavorite(int position, boolean isFavorite) {
        AsyncTaskUtils.executeTask(new SetFavoriteTask(position, isFavorite));
    }

    /**
     * Shows the given time, formatted by FormatUtils, as the action bar subtitle.
     */
    private void updateSubtitle(long lastRefreshTime) {
        getActionBarCompat().setSubtitle(FormatUtils.formatDateTime(lastRefreshTime));
    }

    /**
     * The exchange action of the shared item menu is hidden, so the listener only has to handle
     * copy.
     */
    private void showItemMenu(View view, int position) {
        menuClickListener.setPosition(position);
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.setOnMenuItemClickListener(menuClickListener);
        popup.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // 显示在对应的view下方，如果屏幕空间不够，则向上移动。
        popup.inflate(R.menu.menu_edit_item);
        popup.getMenu().findItem(R.id.action_exchange).setVisible(false);
        popup.show();
    }

    /**
     * Rebuilds the rates field in place. Only rates whose target code is not excluded and is a
     * currency FinanceHelper knows are kept, each with its country and currency names attached for
     * searching. The currency spinner is refilled before filterRates runs, because filtering reads
     * the selected spinner entry. In single-request mode the currency spinner is hidden, since the
     * base currency comes from the calculation.
     */
    private void applyRates(List<BankRate> rates) {
        if (this.rates == null) {
            this.rates = new ArrayList<>();
        }
        this.rates.clear();
        for (BankRate rate : rates) {
            String countryCode = rate.getCodeTarget();
            if (!excludedCodes.contains(countryCode)) {
                SearchableBankRate sbr = new SearchableBankRate();
                sbr.setBankRate(rate);
                Currency currency = FinanceHelper.getInstance(getContext()).getCurrency(countryCode);
                if (currency != null) {
                    sbr.setCountryName(Currency.getCountryName(getContext(), currency.getCountryCode()));
                    sbr.setCurrencyName(Currency.getCurrencyName(getContext(), currency.getCode()));
                    sbr.setCurrency(currency);
                    this.rates.add(sbr);
                }
            }
        }
        populateCurrencies();
        if (isSingleRequest()) {
            currencySpinner.setVisibility(View.GONE);
        } else {
            currencySpinner.setVisibility(View.VISIBLE);
        }
        filterRates(null);
    }

    private void filterRates(String query) {
        // Nothing is shown until the first rates are applied, which filters again.
        if (rates == null) {
            return;
        }
        // The spinners get listeners only at the end of this method, so selection changes made
        // before any rates exist are not handled.
        currencySpinner.setOnItemSelectedListener(null);
        noteTypeSpinner.setOnItemSelectedListener(null);
        sideSpinner.setOnItemSelectedListener(null);
        boolean isEmptyQuery = TextUtils.isEmpty(query);
        List<SearchableBankRate> NormalFilteredRates = new ArrayList();
        // When isYahoo holds, the spinners are not used and every rate is a candidate, limited
        // only by the query.
        if (!isYahoo()) {
            String currencyCode = getSelectedBankCode();
            int rateType = getSelectedNoteType();
            for (SearchableBankRate rate : rates) {
                BankRate br = rate.getBankRate();
                String queryString = rate.getCurrency().getCountryCode() + " " + rate.getCurrency().getCode() + " " +
                        rate.getCurrencyName() + " " + rate.getCountryName();

                // A rate must convert from the selected base currency to a different one; the
                // entry from a currency to itself is dropped.
                boolean add = !br.getCodeSource().equals(br.getCodeTarget()) && br.getCodeSource().equals(currencyCode);
                if (br.getRateType() == rateType && add) {
                    // With an empty query, selected is true and the rate is kept. With a query,
                    // selected is true only when the search text does not contain it, and such
                    // rates are nulled and skipped. For example, the query usd keeps a row whose
                    // text starts with "us usd" and drops one starting with "eu eur".
                    boolean selected = (isEmptyQuery || !queryString.toLowerCase().contains(query.toLowerCase()));
                    if (selected && !isEmptyQuery) {
                        rate = null;
                    }
                    if (rate != null) {
                        NormalFilteredRates.add(rate);
                    }
                }
            }
            // Side position 0 (getSelectedSide 1) makes the list show buy rates.
            adapter.setBuyRate(getSelectedSide() == 1);
        } else {
            if (!isEmptyQuery) {
                for (SearchableBankRate rate : rates) {
                    String queryString = rate.getCurrency().getCountryCode() + " " + rate.getCurrency().getCode() + " " +
                            rate.getCurrencyName() + " " + rate.getCountryName();
                    queryString = queryString.toLowerCase();
                    if (queryString.contains(query.toLowerCase())) {
                        NormalFilteredRates.add(rate);
                    }
                }
            } else {
                NormalFilteredRates.addAll(rates);
            }
        }
        // Splits the matches into favorites and the rest by target code, keeping the original
        // order in each part, so favorites are listed first.
        List<SearchableBankRate> favoriteList = new ArrayList<>();
        List<SearchableBankRate> normalList = new ArrayList<>();
        Set<String> codes = adapter.getFavorites();
        for (SearchableBankRate rate : NormalFilteredRates) {
            if (codes.contains(rate.getBankRate().getCodeTarget())) {
                favoriteList.add(rate);
            } else {
                normalList.add(rate);
            }
        }
        // 加入收藏
        adapter.setItems(favoriteList);
        adapter.addAll(normalList);

        NormalFilteredRates.clear();
        favoriteList.clear();
        normalList.clear();

        // In single-request mode the selected currency's rate to itself is put at row 0, above the
        // favorites.
        if (isSingleRequest()) {
            int selectedPosition = currencySpinner.getSelectedItemPosition();
            SearchableBankRate sbr = currencyAdapter.getRate(selectedPosition);
            adapter.addItem(0, sbr);
        }
        // A calculation needs at least two rows; in single mode the prepended row counts toward
        // this.
        calculateButton.setEnabled(adapter.getItemCount() >= 2);

        // 原生广告
        int interval = ConfigManager.getListNativeAdInterval(getContext());
        // count is taken before any ad is added, and ad i goes to i*interval+i, so each ad is
        // followed by interval rows. For example, interval 5 with 12 rows gives count 2 and ads at
        // 0, 6 and 12, around rows 1-5, 7-11 and 13-14. An interval of 0 turns ads off, which also
        // avoids dividing by zero.
        if (ConfigManager.isShowAd(getContext()) && interval != 0) {
            int count = adapter.getItems().size() / interval;
            for (int i = 0; i <= count; i++) {
                SearchableBankRate adBankRate = new SearchableBankRate();
                adBankRate.setAdName("_AD_" + (i + 1));
                adBankRate.setAd(true);
                adapter.addItem(i * interval + i, adBankRate);
            }
        }
        adapter.notifyDataSetChanged();
        currencySpinner.setOnItemSelectedListener(spinnerListener);
        noteTypeSpinner.setOnItemSelectedListener(spinnerListener);
        // The side spinner only switches the adapter between buy and sell values and redraws the
        // rows; it does not refilter.
        sideSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getRemoteService().trackEvent("计算汇率", "汇率界面-价格类型选择", null);
                adapter.setBuyRate(position == 0);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_bank_rate, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterRates(s.toLowerCase());
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                fetchRates(true);
                AdManager.getInstance(getContext()).countInterstitial();
                getRemoteService().trackEvent("计算汇率", "汇率刷新", null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Without force, it returns when the rate service says lastRefreshTime is not stale. Without a
     * network it shows a message instead of fetching. The download runs on a background thread
     * through the bank's service, and the result comes back through onFetched.
     */
    private void fetchRates(final boolean force) {
        if (!getRateService().isStale(lastRefreshTime) && !force) {
            return;
        }
        if (!HttpHelper.isNetworkAvailable(getContext())) {
            showMessage(R.string.network_required);
            return;
        }
        AsyncTaskUtils.executeTask(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] unused) {
                BankRateService service = BankServiceFactory.getBankService(getContext(),
                        getBank().getName());
                return service.fetchRates();
            }

            @Override
            protected void onPostExecute(Object result) {
                onFetched((List) result);
            }

            @Override
            protected void onPreExecute() {
                // The blocking dialog appears only when nothing is listed yet or the refresh was
                // forced; otherwise only the subtitle and the spinning refresh icon show progress.
                if (adapter.getItemCount() == 0 || force) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                }
                getActionBarCompat().setSubtitle(R.string.loading);
                // rotating refresh icon in the menu
                ImageView iv = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.item_action_refresh, null);
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clockwise);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                refreshItem.setActionView(iv);
            }

            // Returns early once the fragment is detached, so no view is touched. A null or empty
            // result clears the subtitle and leaves the current rows; otherwise the subtitle shows
            // the current time and the rows are rebuilt.
            protected void onFetched(List rates) {
                super.onPostExecute(rates);
                if (!isAdded()) return;
                if (refreshItem.getActionView() != null) {
                    refreshItem.getActionView().clearAnimation();
                    refreshItem.setActionView(null);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // show records
                if (rates != null && rates.size() > 0) {
                    updateSubtitle(System.currentTimeMillis());
                    applyRates(rates);
                } else {
                    getActionBarCompat().setSubtitle("");
                }
            }
        });
    }

    /**
     * Read from the arguments on first use; it is null when the fragment was opened without a
     * calculation, and newInstance sets single mode only when one is given.
     */
    private Calculation getCalculation() {
        if (calculation == null) {
            calculation = getArguments().getParcelable("request_calculation");
        }
        return calculation;
    }

    /**
     * Read from the arguments on first use; newInstance always stores it.
     */
    private Bank getBank() {
        if (bank == null) {
            bank = getArguments().getParcelable("_bank");
        }
        return bank;
    }

    /**
     * Hide unnecessary UI objects for Yahoo!
     */
    private void updateSpinners() {
        if (isYahoo()) {
            noteTypeSpinner.setVisibility(View.GONE);
            sideSpinner.setVisibility(View.GONE);
        } else {
            // With a passed calculation, its note and price types are shown in disabled spinners
            // and the calculate button is hidden. Values other than 1 and 2 leave a spinner at its
            // current position.
            if (getCalculation() != null) {
                int noteType = getCalculation().getRateType();
                int priceType = getCalculation().getPriceType();
                if (noteType == 1) { // 现汇
                    noteTypeSpinner.setSelection(1);
                } else if (noteType == 2) {  // 现钞
                    noteTypeSpinner.setSelection(0);
                }
                // 1: buy, 2: sell
                if (priceType == 1) { // 买入
                    sideSpinner.setSelection(0);
                } else if (priceType == 2) { // 卖出
                    sideSpinner.setSelection(1);
                }
                calculateButton.setVisibility(View.GONE);
                sideSpinner.setEnabled(false);
                noteTypeSpinner.setEnabled(false);
            } else {
                calculateButton.setVisibility(View.VISIBLE);
                sideSpinner.setEnabled(true);
                noteTypeSpinner.setEnabled(true);
            }
            noteTypeSpinner.setVisibility(View.VISIBLE);
            sideSpinner.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSingleRequest() {
        return "single".equals(requestType);
    }

    /**
     * The calculation key is kept so the background load can fetch the stored calculation and
     * exclude its currencies.
     */
    private void readArguments() {
        if (getCalculation() != null) {
            calculationId = getCalculation().getKey();
        }
        openerName = getArguments().getString("opener_name");
        requestType = getArguments().getString("request_type");
    }

    /**
     * Compares the bank name exactly, case included.
     */
    private boolean isYahoo() {
        return getBank().getName().equals("YAHOO");
    }

    /**
     * The selected spinner entry holds a rate from a code to itself, so its target code is the
     * base currency code; this needs populateCurrencies to have filled the spinner first.
     */
    private String getSelectedBankCode() {
        return currencyAdapter.getRate(currencySpinner.getSelectedItemPosition()).getBankRate().getCodeTarget();
    }

    /**
     * @return 1: telegraphic transfer, 2: banknotes, 3: note type spinner hidden
     */
    private int getSelectedNoteType() {
        return (noteTypeSpinner.getVisibility() == View.VISIBLE) ?
                (noteTypeSpinner.getSelectedItemPosition() == 1 ? 1 : 2) : 3;
    }

    /**
     * Position 0 gives 1 (buy) and any other position gives 2 (sell), the values stored as a
     * calculation's price type.
     */
    private int getSelectedSide() {
        return (sideSpinner.getSelectedItemPosition() == 0) ? 1 : 2;
    }

    /**
     * Runs the first load off the main thread: it reads the last update time, adds the currencies
     * of the calculation being edited to excludedCodes, loads favorite codes into the adapter, and
     * returns the rates FinanceHelper holds for this bank. The exclusions are in place before
     * applyRates runs on the main thread.
     */
    private void loadInitialRates() {
        AsyncTaskUtils.executeTask(new AsyncTask() {
            @Override
            protected List<BankRate> doInBackground(Object[] unused) {
                return loadRatesInBackground(unused);
            }

            protected List<BankRate> loadRatesInBackground(Object[] unused) {
                // load favorites and rates
                lastRefreshTime = getRateService().getLastUpdateTime();
                if (!TextUtils.isEmpty(calculationId)) {
                    Calculation calculation = getDatabase().getCalculation(calculationId);
                    if (calculation != null) {
                        for (Calculation.Process proc : calculation.getProcesses()) {
                            excludedCodes.add(proc.getCurrencyCode());
                        }
                    }
                }
                // The currencies stored under __favorite__ by setFavoriteCurrency are the favorites.
                List<Calculation.Process> records = getDatabase().getFavoriteProcesses();
                Set<String> codes = new HashSet<String>();
                for (Calculation.Process proc : records) {
                    codes.add(proc.getCurrencyCode());
                }
                adapter.setFavorites(codes);
                return FinanceHelper.getInstance(getContext())
                        .getBankSupportedRates(getBank().getName());
            }

            @Override
            protected void onPostExecute(Object result) {
                onRatesLoaded((List) result);
            }

            // After the stored rates are shown, fetchRates(false) downloads new ones only when
            // they are stale. The stored time is shown as the subtitle only when it is greater
            // than 0.
            protected void onRatesLoaded(List rates) {
                if (!isAdded()) return;
                super.onPostExecute(rates);
                updateLocalCurrency();
                if (rates != null) {
                    applyRates(rates);
                }
                if (lastRefreshTime > 0) {
                    updateSubtitle(lastRefreshTime);
                }
                fetchRates(false);
            }
        });
    }

    /**
     * The service is looked up by bank name on each call.
     */
    private BankRateService getRateService() {
        return BankServiceFactory.getBankService(getContext(), getBank().getName());
    }

    /**
     * If a calculation with the same default key already exists, its processes are reused.
     * Otherwise processes are built from the first calculation_size rates of the list, in display
     * order, so favorites come first.
     */
    private void submitCalculation() {
        if (callbacks != null) {
            Calculation newCalculation = buildCalculation();
            Calculation oldCalculation = getDatabase().getCalculation(newCalculation.getKey());
            List<Calculation.Process> processes;
            if (oldCalculation != null) {
                processes = oldCalculation.getProcesses();
            } else {
                processes = new ArrayList<>();
                List<BankRate> bankRates = new ArrayList<BankRate>();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // calculation_size caps the number of rate rows, and ad rows are skipped
                    // without counting. With a size of 3 and rows ad, A, B, ad, C, D, the
                    // processes get A, B and C.
                    if (bankRates.size() >= getResources().getInteger(R.integer.calculation_size)) {
                        break;
                    }
                    SearchableBankRate row = adapter.getItem(i);
                    // Ad rows carry no rate.
                    if (!row.isAd()) {
                        bankRates.add(row.getBankRate());
                    }
                }
                for (BankRate rate : bankRates) {
                    Calculation.Process process = new Calculation.Process();
                    process.setCalculationKey(newCalculation.getKey());
                    process.setCurrencyCode(rate.getCodeTarget());
                    processes.add(process);
                }
            }
            newCalculation.setProcesses(processes);
            callbacks.onRateSelected(newCalculation, getBank().getName());
        }
        getRemoteService().trackEvent("计算汇率", "汇率界面-计算", null);
    }

    /**
     * The local currency, found from the device's country code, is marked in both the list and the
     * currency spinner.
     */
    private void updateLocalCurrency() {
        String localCountryCode = getGeoCodeService().getLocalCountryCode();
        String localCurrencyCode = FinanceHelper.getInstance(getContext()).getCurrencyCode(localCountryCode);
        adapter.setSelectedCode(localCurrencyCode);
        currencyAdapter.setSelectedCode(localCurrencyCode);
    }

    /**
     * Builds a calculation from the current bank, currency, note type and price type selection.
     */
    private Calculation buildCalculation() {
        // The key is set last from getDefaultKey, and submitCalculation looks up a stored
        // calculation by it. When isYahoo holds, the hidden note type spinner gives rate type 3.
        Calculation calculation = new Calculation();
        calculation.setPriceType(getSelectedSide()); // 1: buy, 2: sell
        calculation.setRateType(getSelectedNoteType()); // 1: telegraphic transfer, 2: banknotes
        calculation.setUnitCode(getSelectedBankCode());
        calculation.setBankName(getBank().getName());
        calculation.setKey(calculation.getDefaultKey());
        return calculation;
    }

    /**
     * Saves a favorite change off the main thread, then updates the adapter's favorite set on the
     * main thread. Both steps look up the row by the position taken when the icon was clicked.
     */
    private final class SetFavoriteTask extends AsyncTask {
        private int position;
        private boolean favorite;

        SetFavoriteTask(int position, boolean favorite) {
            this.position = position;
            this.favorite = favorite;
        }

        @Override
        protected Object doInBackground(Object[] unused) {
            BankRate rate = adapter.<SearchableBankRate>getItem(position).getBankRate();
            if (rate != null) {
                // Only the code is set on this Currency; that code is what setFavoriteCurrency
                // receives.
                Currency format = new Currency();
                format.setCode(rate.getCodeTarget());
                getDatabase().setFavoriteCurrency(format, favorite);
            }
            return favorite;
        }

        @Override
        protected void onPostExecute(Object result) {
            String currencyCode = adapter.<SearchableBankRate>getItem(position).getBankRate().getCodeTarget();
            adapter.setFavorite(currencyCode, favorite);
        }
    }

    /**
     * position stays -1 until showItemMenu sets it. Copy places the row's buy or sell comparison
     * rate on the clipboard, following the side spinner, and shows a toast of the copy label with
     * the value; other items are reported as not handled.
     */
    final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
        int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_copy: {
                    ClipboardManager clipboardManager = (ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    BankRate bankRate = adapter.<SearchableBankRate>getItem(position).getBankRate();
                    String contents;
                    if (getSelectedSide() == 1) {
                        contents = bankRate.getComparisonBuyRate();
                    } else {
                        contents = bankRate.getComparisonSellRate();
                    }

                    ClipData clipData = ClipData.newPlainText("", contents);
                    clipboardManager.setPrimaryClip(clipData);
                    ToastUtils.showToastWithDuration(getContext(),
                            String.format("%1$s %2$s", getString(android.R.string.copy), contents), Toast.LENGTH_SHORT);
                    break;
                }
                default:
                    result = false;
            }
            return result;
        }
    }
}
