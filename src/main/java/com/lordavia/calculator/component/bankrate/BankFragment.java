/*
 * Lists the banks from FinanceHelper, carrying over the last update times stored locally, filtered
 * by a search view and interleaved with ad placeholder rows. Tapping a bank opens its rate screen
 * through the callbacks. Its calculate button loads the bank's rates, builds a calculation for the
 * bank's first unit code and passes it to onRateSelected. Rates come from the network when none
 * have been fetched or they are stale, and from the database otherwise. Loading runs through
 * AsyncTaskUtils and results are applied in onPostExecute. The full list is kept in banks, while
 * the adapter holds the filtered list plus ads, so adapter positions differ from indices in banks.
 */
package com.lordavia.calculator.component.bankrate;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.BankListAdapter;
import com.lordavia.calculator.adapter.BaseListAdapter;
import com.lordavia.calculator.adapter.BaseViewHolder;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankRateService;
import com.lordavia.calculator.service.BankServiceFactory;
import com.lordavia.calculator.util.AsyncTaskUtils;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of banks.
 */
public class BankFragment extends BaseFragment {

    private BankListAdapter adapter;
    private SearchView searchView;
    private ProgressDialog progressDialog = null;
    private RecyclerView recyclerView;
    private MenuItem searchMenuItem;
    private List<Bank> banks = new ArrayList<>();

    /**
     * The bank_name argument is set only for a non-empty name. showBanks uses it to select that
     * bank and scroll to it.
     */
    public final static BankFragment newInstance(String bankName) {
        BankFragment fragment = new BankFragment();

        if (!TextUtils.isEmpty(bankName)) {
            Bundle args = new Bundle();
            args.putString("bank_name", bankName);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * A refresh is needed when the bank was never updated (time 0) or the service reports the time
     * stale. A network fetch happens only when a refresh is needed and the network is up.
     * Otherwise cached rates are used even if stale, and nothing happens when the database holds
     * none. The analytics event is sent either way.
     */
    void calculateRates(final Bank bank) {
        final BankRateService bankRateService = BankServiceFactory.getBankService(getContext(), bank.getName());
        final boolean mustRefresh = bank.getLastUpdateTime() == 0
                || bankRateService.isStale(bank.getLastUpdateTime());

        if (mustRefresh && HttpHelper.isNetworkAvailable(getContext())) {
            AsyncTaskUtils.executeTask(new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return loadRates(params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onRatesLoaded((List<BankRate>) o);
                }

                protected void onRatesLoaded(List<BankRate> rates) {
                    super.onPostExecute(rates);

                    // Results that arrive after the fragment is detached are dropped.
                    if (!BankFragment.this.isAdded()) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    loadCalculations(bank, rates);
                }

                @Override
                protected void onPreExecute() {
                    // Created in onPreExecute on the UI thread and stored on the fragment, so
                    // onRatesLoaded can dismiss it.
                    BankFragment.this.progressDialog = new ProgressDialog(getContext());
                    BankFragment.this.progressDialog.setMessage(getString(R.string.processing));
                    BankFragment.this.progressDialog.show();
                }

                protected List<BankRate> loadRates(Object... params) {
                    // Runs on the background thread. The fetched list becomes the argument to
                    // onPostExecute.
                    final BankRateService bankRateService = BankServiceFactory.getBankService(getContext(), bank.getName());
                    return bankRateService.fetchRates();
                }
            });
        } else {

            List<BankRate> rates = getDatabase().getBankRates(bank.getName());
            if (rates != null && rates.size() > 0) {
                loadCalculations(bank, rates);
            }
        }

        getRemoteService().trackEvent("计算汇率", "银行界面-计算", null);
    }

    private void loadCalculations(Bank bank, List<BankRate> rates) {
        // With no callbacks, the calculation could not be delivered, so nothing is built. If a
        // calculation with the same key is already saved, its process list is reused. Otherwise
        // one is derived from the rates.
        if (callbacks == null) {
            return;
        }

        Calculation calculation = buildCalculation(bank);

        Calculation existingCalculation = getDatabase()
                .getCalculation(calculation.getKey());
        List<Calculation.Process> allowedProcesses = null;

        if (existingCalculation == null) {
            allowedProcesses = new ArrayList<>();
            int processes = 0;

            for (BankRate rate : rates) {
                // A rate qualifies when its source is the calculation's unit code, its target
                // differs, and its rate type matches. For example, with unit code USD, among
                // USD→EUR, USD→USD and EUR→USD only USD→EUR is kept.
                final boolean isDirect = !rate.getCodeSource().equals(rate.getCodeTarget())
                        && rate.getCodeSource().equals(calculation.getUnitCode());
                if (rate.getRateType() != calculation.getRateType() || !isDirect) {
                    continue;
                }

                // Caps the list at the calculation_size integer resource. Once the cap is reached
                // the loop stops.
                if (processes >= getResources().getInteger(R.integer.calculation_size)) {
                    break;
                } else {
                    processes++;
                }

                Calculation.Process process = new Calculation.Process();
                process.setCalculationKey(calculation.getKey());
                process.setCurrencyCode(rate.getCodeTarget());
                allowedProcesses.add(process);
            }
        } else {
            allowedProcesses = existingCalculation.getProcesses();
        }

        calculation.setProcesses(allowedProcesses);
        callbacks.onRateSelected(calculation, bank.getName());
    }

    private Calculation buildCalculation(Bank bank) {
        Calculation calculation = new Calculation();
        calculation.setPriceType(1);
        // A bank named YAHOO gets rate type 3 and all other banks get 2. The bank must have at
        // least one unit code, since the first one is read by index.
        calculation.setRateType(bank.getName().equals("YAHOO") ? 3 : 2);
        String[] unitCodes = bank.getUnitCodes().toArray(new String[0]);
        calculation.setUnitCode(unitCodes[0]);
        calculation.setBankName(bank.getName());
        calculation.setKey(calculation.getDefaultKey());
        return calculation;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_banks;
    }

    @Override
    @Nullable
    protected void onViewInitialized(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.banks);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        recyclerView = findView(R.id.list);

        adapter = new BankListAdapter(getContext());

        // Ad rows ignore taps. Real banks are passed to onBankSelected.
        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getCallbacks() == null) {
                    return;
                }

                final Bank bank = adapter.getItem(position);
                if (!bank.isAd()) {
                    getCallbacks().onBankSelected(bank);
                }
            }
        });

        adapter.setItemClickListener(new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onSelect(View view) {
                if (getCallbacks() == null) {
                    return;
                }

                // The view is the button inside a row, so its parent gives the adapter position.
                // Only the calculate button on a non-ad row starts a calculation.
                int position = recyclerView.getChildAdapterPosition((View) view.getParent());
                final Bank bank = adapter.getItem(position);
                if (!bank.isAd() && view.getId() == R.id.btn_calculate) {
                    calculateRates(bank);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerViewUtils.addListDivider(getContext(), recyclerView);

        loadBanks();

        getRemoteService().trackScreen("银行列表界面");
    }

    /**
     * Scans the adapter items, ads included, so the result is an adapter position usable with
     * notifyItemChanged. Items with a null name are skipped, and -1 means not found.
     */
    int indexOfBank(String name) {
        int index = 0;

        for (Bank bank : (List<Bank>) adapter.getItems()) {
            if (bank.getName() != null)
                if (bank.getName().equals(name))
                    return index;

            index++;
        }

        return -1;
    }

    void loadBanks() {
        AsyncTaskUtils.executeTask(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadBanksInBackground(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showBanks((List<Bank>) o);
            }

            protected List<Bank> loadBanksInBackground(Object... params) {
                List<Bank> banks = new ArrayList<Bank>();

                try {
                    final FinanceHelper helper = FinanceHelper.getInstance(getContext());
                    // A failure fetching remote banks is logged and leaves the list empty, not
                    // aborting the load.
                    List<Bank> remoteBanks = helper.getBanks();

                    if (remoteBanks != null) {
                        banks.addAll(remoteBanks);
                    }
                } catch (Exception e) {
                    DebugLog.logCurrency(e.getMessage());
                }

                final List<Bank> localBanks = getDatabase().getBanks();
                final Map<String, Long> times = new HashMap<>();

                // cache the last update times
                for (Bank bank : localBanks) {
                    // Local update times are keyed by bank name and copied onto matching remote
                    // banks, so a fresh list keeps when each bank was last refreshed.
                    times.put(bank.getName(), bank.getLastUpdateTime());
                }

                // restore the last update time
                for (Bank bank : banks) {
                    if (times.containsKey(bank.getName())) {
                        bank.setLastUpdateTime(times.get(bank.getName()));
                    }
                }

                times.clear();
                return banks;
            }

            // Stores the full list, rebuilds the adapter with no filter, then selects and scrolls
            // to the bank named in the arguments, if it is found.
            protected void showBanks(List<Bank> banks) {
                super.onPostExecute(banks);
                BankFragment.this.banks = banks;
                filterBanks(null);

                int scrollTo = -1;

                if (getArguments() != null && getArguments().containsKey("bank_name")) {
                    String bankName = getArguments().getString("bank_name");
                    int index = indexOfBank(bankName);
                    if (index != -1) {
                        scrollTo = index;
                        adapter.setSelectedIndex(index);
                        adapter.notifyItemChanged(index);
                    }
                }

                if (scrollTo != -1) {
                    recyclerView.getLayoutManager().scrollToPosition(scrollTo);
                }
            }

        });
    }

    @Override
    public void onDataChanged() {
        // MainActivity calls this just before this fragment is popped, and clearing focus drops
        // the search view's input focus.
        if (searchView != null)
            searchView.clearFocus();
    }

    void filterBanks(String query) {
        // A null or empty query shows every bank. Otherwise the query is matched as a substring of
        // the name, local display title and title, joined with spaces and lowercased. Callers pass
        // the query already lowercased.
        if (TextUtils.isEmpty(query)) {
            adapter.setItems(banks);
        } else {
            List<Bank> filtered = new ArrayList<>();

            for (Bank bank : banks) {
                String keywords = bank.getName() + " " + bank.getLocalDisplayTitle() + " " + bank.getTitle();
                keywords = keywords.toLowerCase();

                if (keywords.contains(query)) {
                    filtered.add(bank);
                }
            }

            adapter.setItems(filtered);
        }

        int viewCount = ConfigManager.getListNativeAdInterval(getContext());
        if (ConfigManager.isShowAd(getContext()) && viewCount != 0) {
            // An interval of 0 turns ads off. Each ad goes in at i*(interval+1) to account for the
            // ads already added. For example, with interval 3 and 7 banks, adCount is 2 and ads go
            // in at 0, 4 and 8, so each ad is followed by up to three banks.
            int adCount = adapter.getItems().size() / viewCount;
            for (int i = 0; i <= adCount; i++) {
                int pos = i * viewCount;
                Bank adBank = new Bank();
                adBank.setAdName("_AD_" + (i + 1));
                adBank.setAd(true);
                adapter.addItem(pos + i, adBank);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Called on a rate_changed broadcast. It sets the adapter item's update time to now and
     * redraws that row.
     */
    public void updateBankTime(String bankName) {
        if (!isAdded()) {
            return;
        }
        int index = indexOfBank(bankName);
        if (index != -1) {
            Bank bank = adapter.getItem(index);

            if (!bank.isAd()) {
                bank.setLastUpdateTime(System.currentTimeMillis());
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the menu holds only this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.menu_bank, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. Submit returns false, so the search view's default
                // handling applies.
                filterBanks(newText.toLowerCase());
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
}
