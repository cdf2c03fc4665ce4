/*
 * Keeps a list of currency rows in proportion through each row's price, so typing an amount into
 * the edited row recomputes every other row that has a nonzero price. applyCalculation turns a
 * Calculation into EditableCurrency rows through FinanceHelper, fills the header views and
 * highlights the edited row. The calculation is either reapplied or first read from the database
 * under "__default__", and changes go back to the database in AsyncTasks. To replace a row, the
 * user swipes it, taps its replace button or uses its menu: selectForExchange records the row and
 * hands a calculation copy to the callbacks, and selectCurrency later swaps in the chosen
 * currency. onViewInitialized must run first, because it creates the adapter, layout manager and
 * header views that the other methods use.
 */
package com.lordavia.calculator.component.bankrate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mc2.AnimationFinishedListener;
import com.android.mc2.RevealColorView;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.lordavia.calculator.R;
import com.lordavia.calculator.adapter.CurrencyEditAdapter;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.EditableCurrency;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankRateService;
import com.lordavia.calculator.service.BankServiceFactory;
import com.lordavia.calculator.util.AsyncTaskUtils;
import com.lordavia.calculator.util.HttpHelper;
import com.lordavia.calculator.util.RecyclerViewUtils;
import com.lordavia.calculator.util.ToastUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrencyRateFragment extends BaseCalculatorFragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CurrencyEditAdapter adapter;
    /**
     * Swipe manager's wrapper around adapter. The RecyclerView holds this wrapper rather than
     * adapter, and onDestroyView releases it.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    private View priceContainer;
    private TextView noticeView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView rateTypeView;
    private TextView priceTypeView;

    private String bankCode;
    private Calculation calculation;
    /**
     * Rate and price types of the last applied calculation, -1 before the first one.
     * onPriceTypeChanged compares the header choices with these, so it only reapplies on a real
     * change.
     */
    private int lastTransferType = -1;
    private int lastPriceType = -1;
    /**
     * Created once in bindViews and shared by the rate type and price type labels, which it tells
     * apart by view id.
     */
    private View.OnClickListener priceTypeClickListener = null;
    private ItemMenuListener menuListener = new ItemMenuListener();
    /**
     * Row picked for replacement, separate from the adapter's selected (edited) row. It is -1
     * until selectForExchange sets it, and selectCurrency reads it.
     */
    private int selectedPosition = -1;
    /**
     * Running reveal feedback, or null once it has finished. onUserInteraction ends it early.
     */
    private Animator feedbackAnimator;


    /**
     * Pairs a currency code with the calculation key. The result is used both to look up a row's
     * price and to record a row replacement.
     */
    private Calculation.Process newProcess(String calculationKey, Currency currency) {
        Calculation.Process process = new Calculation.Process();
        process.setCurrencyCode(currency.getCode());
        process.setCalculationKey(calculationKey);
        return process;
    }

    /**
     * Sets the typed text on the row, then divides the row's value by its price to get a base
     * amount. Every other row with a nonzero price gets price × base. Example: an edited row with
     * price 2 and value 100 gives a base of 50, and a row priced 0.5 becomes 25. A zero price on
     * the edited row gives a base of 0, which zeroes the others. Positions outside the list do
     * nothing.
     */
    private void updateCurrencyAt(int selectedPosition, String value) {
        if (selectedPosition >= 0 && selectedPosition < adapter.getItemCount()) {
            EditableCurrency currency = adapter.getCurrency(selectedPosition);
            currency.setTextValue(value);
            double numInBase = currency.getPrice() == 0 ? 0 : currency.getValue() / currency.getPrice();
            for(EditableCurrency c : adapter.getCurrencies()) {
                // The edited row keeps its typed value. Rows priced 0 keep their old value instead
                // of becoming 0.
                if (!c.equals(currency) && c.getPrice() != 0) {
                    c.setValue(c.getPrice() * numInBase);
                }
            }
        }
    }

    /**
     * Writes the replacement, old process then new process, off the UI thread. The length check
     * skips the write unless both processes were passed.
     */
    private void saveProcesses(Calculation.Process local, Calculation.Process current) {
        AsyncTaskUtils.executeTaskWithParams(new AsyncTask<Calculation.Process, Object, Object>() {
            @Override
            protected Object doInBackground(Calculation.Process... params) {
                if (params.length >= 2)
                    getDatabase().updateProcess(params[0], params[1]);
                return null;
            }
        }, local, current);
    }

    /**
     * In the background, saves the calculation with asDefault as its flag, then makes it the
     * active calculation.
     */
    private void saveCalculation(Calculation calculation, boolean asDefault) {
        AsyncTaskUtils.executeTaskWithParams(new AsyncTask<Calculation, Object, Object>() {
            @Override
            protected Object doInBackground(Calculation... params) {
                if (params.length > 0) {
                    Calculation calculation = params[0];
                    getDatabase().saveCalculation(calculation, asDefault);
                    getDatabase().setActiveCalculation(calculation);
                }
                return null;
            }
        }, calculation);
    }

    /**
     * Numbers rows 0, 1, 2… in list order so each row has its own swipe id. applyCalculation runs
     * this on every new list before handing it to the adapter.
     */
    private void assignSwipeIds(List<EditableCurrency> currencies) {
        int id = 0;
        for(EditableCurrency c : currencies) {
            c.setSwipeDataId(id++);
        }
    }

    /**
     * Recomputes all rows from the given row, then rebinds only the rows on screen, leaving the
     * given row itself unbound. Rows off screen pick up their new values when they are next bound.
     */
    private void updateAndRefresh(int selectedPosition, String value) {
        updateCurrencyAt(selectedPosition, value);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        while (first <= last) {
            if (first != selectedPosition)
                adapter.notifyItemChanged(first);
            first++;
        }
    }

    /**
     * Stores the pressed row's adapter position in the shared menuListener before showing the
     * popup, so the chosen item acts on that row. The copy item is shown only where
     * adapter.canSwipe allows.
     */
    private void showItemMenu(View v) {
        View container = adapter.findContainer(v);
        int position = recyclerView.getChildAdapterPosition(container);
        menuListener.setPosition(position);
        PopupMenu popup = new PopupMenu(getContext(), container);
        popup.setOnMenuItemClickListener(menuListener);
        popup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        popup.inflate(R.menu.menu_edit_item);
        popup.getMenu().findItem(R.id.action_copy).setVisible(adapter.canSwipe(position));
        popup.show();
    }


    /**
     * Tapping a row's mask makes that row the edited row and rebinds the old one so it loses its
     * highlight. Tapping the already edited row, or a view no longer bound (position -1), changes
     * nothing. The replace button starts replacing the row.
     */
    private void handleItemClick(View v) {
        View parent = RecyclerViewAdapterUtils.getParentViewHolderItemView(v);
        int position = recyclerView.getChildAdapterPosition(parent);
        if (v.getId() == R.id.mask) {
            int oldPosition = adapter.getSelectedPosition();
            if (position != -1 && position != oldPosition) {
                highlightRow(position);
                if (oldPosition != -1)
                    adapter.notifyItemChanged(oldPosition);
            }
        } else if (v.getId() == R.id.btn_replace){
            replaceAt(position);
        }
    }

    /**
     * A position of -1 means the view is no longer bound to an adapter row, so the request is
     * dropped.
     */
    private void replaceAt(int position) {
        if (position == -1) {
            return;
        }
        selectForExchange(position);
    }

    private void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * Turns the row's display into the live input, switches to showing the result and marks the
     * row selected in the adapter. Out-of-range positions, including -1, are ignored.
     */
    private void highlightRow(int position) {
        if (position >= 0 && position <adapter.getItemCount()) {
            updateRowDisplays(position);
            setState(DisplayState.RESULT);
            adapter.setSelectedPosition(position);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Only rows on screen have views. The selected row gets setupDisplay and all others get
     * resetFormula, so at most one visible display takes input.
     */
    private void updateRowDisplays(int selectedPosition) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        while (first <= last) {
            // toggle active row display
            View row = layoutManager.findViewByPosition(first);
            if (row != null) {
                View display = row.findViewById(R.id.display);
                if (first == selectedPosition)
                    setupDisplay(display);
                else
                    resetFormula(display);
            }
            first++;
        }
    }


    private void refreshRow(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Records the row for selectCurrency to read, passes a copy of the calculation to the
     * callbacks with the action name, and tracks an event.
     */
    private void selectForExchange(int position) {
        selectedPosition = position;
        if (getCallbacks() != null) {
            Calculation calculation = Calculation.copy(getCalculation());
            getCallbacks().onCalculationSaved("CalculatorFragment", calculation);
        }
        getRemoteService().trackEvent("计算汇率", "汇率滑动切换", null);


    }

    /**
     * One instance serves every row. Its position must be set right before the menu opens.
     */
    final class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {

        int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean result = true;
            switch (menuItem.getItemId()) {
                case R.id.action_copy:
                    // Puts the row's text value on the clipboard as plain text and shows a toast
                    // with the system copy label followed by the value.
                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    String val = adapter.getCurrency(position).getTextValue();
                    ClipData clipData = ClipData.newPlainText("", val);
                    cm.setPrimaryClip(clipData);
                    ToastUtils.showToastWithDuration(getContext(),
                            String.format("%1$s %2$s", getString(android.R.string.copy), val),
                            0);
                    break;
                case R.id.action_exchange:
                    replaceAt(position);
                    break;
                default:
                    // Items this listener doesn't know return false, leaving them unhandled.
                    result = false;
            }

            return result;
        }
    }

    public static final CurrencyRateFragment newInstance() {
        return new CurrencyRateFragment();
    }

    private String getBankCode() {
        return bankCode;
    }

    private Calculation getCalculation() {
        return calculation;
    }


    /**
     * A calculation already held is reapplied at once. Otherwise the background task reads the
     * default one, or creates one with the configured size, and loads its bank's rates before the
     * UI is updated.
     */
    private void loadCalculation() {
        if (getCalculation() != null) {
            reloadCalculation(getCalculation());
        } else {
            AsyncTaskUtils.executeTask(new AsyncTask(){
                @Override
                protected Object doInBackground(Object... params) {
                    Calculation calculation = getDatabase().getCalculation("__default__");
                    if (calculation == null) {
                        calculation = Calculation.createDefault(getResources().getInteger(R.integer.calculation_size));
                    }
                    // load bank rates in background
                    FinanceHelper.getInstance(getContext()).loadBankRates(calculation.getBankName());
                    return calculation;
                }

                @Override
                protected void onPostExecute(Object o) {
                    Calculation c = (Calculation) o;
                    super.onPostExecute(c);
                    // The fragment may have been detached while the task ran, and its views and
                    // adapter are only used while it is added.
                    if (isAdded()) {
                        updateLocalCurrency();
                        // reloadData is c.isDefault(), so only a default calculation is saved
                        // again and made active.
                        applyCalculation(c, c.isDefault(), false);
                        // Yahoo rates are refreshed over the network in a separate task.
                        if ("YAHOO".equals(c.getBankName()))
                            fetchYahooRates();
                        if (getCallbacks() != null) {
                            getCallbacks().onRatesRefreshed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches only when the rates were never fetched (timestamp 0) or the service reports them
     * stale, and a network is available.
     */
    private void fetchYahooRates(){
        BankRateService service = BankServiceFactory.getBankService(getContext(), "YAHOO");
        long timestamp = service.getLastUpdateTime();
        boolean stale = timestamp == 0 || service.isStale(timestamp);
        if (!stale)
            return;
        if (!HttpHelper.isNetworkAvailable(getContext()))
            return;
        AsyncTaskUtils.executeTask(new AsyncTask<Object, Object, List<BankRate>>(){

            @Override
            protected List<BankRate> doInBackground(Object... params) {
                return BankServiceFactory.getBankService(getContext(), "YAHOO").fetchRates();
            }
        });
    }

    /**
     * The base currency is the one FinanceHelper maps to the device's local country code.
     */
    private void updateLocalCurrency(){
        String localCountry = getGeoCodeService().getLocalCountryCode();
        String code = FinanceHelper.getInstance(getContext()).getCurrencyCode(localCountry);
        adapter.setBaseCurrencyCode(code);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_calculator;
    }

    /**
     * Builds the list with the swipe wrapper, touch guard and swipe-dismiss animator, then binds
     * the header views, then loads the calculation. bindViews must come before loadCalculation,
     * because applyCalculation writes to the header views.
     */
    @Nullable
    @Override
    protected void onViewInitialized(Bundle savedInstanceState) {
        super.onViewInitialized(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Vertical scrolling is blocked while a swipe animation runs.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        swipeManager = new RecyclerViewSwipeManager();

        adapter = new CurrencyEditAdapter(getContext());
        adapter.setListener(new CurrencyEditAdapter.ItemActionListener() {
            @Override
            public void onItemRemoved(int position) {
                // A swiped-away row is not removed; it becomes the row to replace.
                replaceAt(position);
            }

            @Override
            public void onItemClick(View v) {
                handleItemClick(v);
            }

            @Override
            public void onItemLongClick(View v) {
                showItemMenu(v);
            }
        });

        // The RecyclerView is given this wrapper, not the raw adapter, so the swipe manager can
        // intercept item gestures.
        wrappedAdapter = swipeManager.createWrappedAdapter(adapter);
        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Input calls notifyItemChanged on every visible row, and with this off those rows are
        // rebound without a change animation.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        RecyclerViewUtils.addListDivider(getContext(), recyclerView);
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);

        noticeView = (TextView) findView(R.id.notice);
        // The notice is visible only while offline.
        showNotice(HttpHelper.isNetworkAvailable(getContext()));

        bindViews();

        loadCalculation();

        getRemoteService().trackScreen("计算器界面");
    }

    void onBindHolder(View display, int position, com.android.mc2.Callback holder) {
        holder.call();
    }

    void setCalculation(Calculation calculation) {
        this.calculation = calculation;
    }

    /**
     * A title different from the current bank code makes applyCalculation save the calculation.
     */
    public void showCalculation(Calculation calculation, String title) {
        boolean bankChanged = !getBankCode().equals(title);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) findView(R.id.toolbar));
        applyCalculation(calculation, bankChanged, false);
    }

    /**
     * Calculations with a null key are ignored. lightUpdate leaves the header labels alone, and
     * reloadData saves the calculation afterwards, marking it default only if its key differs from
     * the one held before.
     */
    void applyCalculation(Calculation calculation, boolean reloadData, boolean lightUpdate) {
        int pos = 0;
        if (calculation.getKey() != null) {

            boolean calculationChanged = (calculation != null && getCalculation() == null) || (!getCalculation().getKey().equals(calculation.getKey()));
            setCalculation(calculation);
            setBankCode(calculation.getBankName());
            if (!lightUpdate) {
                // Rate type 3 shows only the title. Other types show the rate type (2 means
                // banknotes, anything else telegraphic transfer) and the price type (1 means buy,
                // anything else sell).
                if (calculation.getRateType() == 3) {
                    priceContainer.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                    priceContainer.setVisibility(View.VISIBLE);
                    rateTypeView.setText(calculation.getRateType() == 2 ? R.string.banknotes : R.string.telegraphic_transfer);
                    priceTypeView.setText(calculation.getPriceType() == 1 ? R.string.buy : R.string.sell);
                }
            }
            // If the bank lookup fails, the subtitle keeps its old text.
            try {
                Bank bank = FinanceHelper.getInstance(getContext()).getBank(getBankCode());
                if (bank != null)
                    setProvider(bank.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
            lastTransferType = getCalculation().getRateType();
            lastPriceType = getCalculation().getPriceType();

            FinanceHelper finance = FinanceHelper.getInstance(getContext());
            List<EditableCurrency> data = finance.getEditableCurrencies(calculation, getBankCode());
            assignSwipeIds(data);
            String value = null;
            // The edited row's value is read before setCurrencies replaces the rows, so the amount
            // carries over to the same position in the new list. For example, if row 2 showed 250,
            // the new row 2 gets "250.0" and the others follow it. With no selected row, row 0
            // gets 100.
            int selectedPostion = adapter.getSelectedPosition();
            if (adapter.getItemCount() > 0 && selectedPostion >= 0 && selectedPostion < adapter.getItemCount())
                value = Double.toString(adapter.getCurrency(selectedPostion).getValue());
            pos = selectedPostion >= 0 ? selectedPostion : pos;
            value = TextUtils.isEmpty(value) ? Integer.toString(100) : value;
            adapter.setCurrencies(data);
            updateCurrencyAt(pos, value);
            // For a new calculation, the highlight is applied again on the next layout pass, when
            // row views exist for updateRowDisplays to reach.
            if (calculationChanged) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
            adapter.notifyDataSetChanged();
            highlightRow(adapter.getSelectedPosition());

            if (reloadData) {
                saveCalculation(calculation, calculationChanged);
            }
        }
    }

    /**
     * Runs once: highlights the edited row, or row 0 when none is selected, then removes itself.
     * Releases before Jelly Bean only have removeGlobalOnLayoutListener.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int position = adapter.getSelectedPosition();
            position = position == -1 ? 0 : position;
            highlightRow(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * Returns without change if the currency is already in another row. With a rate and a picked
     * row, the row takes the new currency and price but keeps its base amount. Example: old price
     * 2 and value 100 give a base of 50, so a new price of 8 gives 400. Then all rows are
     * recomputed from the edited row, and the replacement is saved.
     */
    public void selectCurrency(Currency currency, BankRate rate) {
        if (currency == null)
            return;
        Set<String> codes = new HashSet<>();
        int index = -1;
        for(EditableCurrency c : adapter.getCurrencies()){
            // The row being replaced is skipped, so picking the currency it already holds is still
            // allowed; a row without a currency holds no code.
            if (++index == this.selectedPosition || c.getCurrency() == null)
                continue;
            codes.add(c.getCurrency().getCode());
        }
        if (codes.contains(currency.getCode())) {
            return;
        }

        codes.clear();
        boolean exchange = selectedPosition >= 0 && selectedPosition < adapter.getItemCount();
        EditableCurrency selected = exchange ? adapter.getCurrency(selectedPosition) : null;
        if (rate != null && selected != null){

            Calculation.Process local = newProcess(getCalculation().getKey(), selected.getCurrency());
            Calculation.Process current = newProcess(getCalculation().getKey(), currency);
            double numInBase = selected.getPrice() == 0 ? 0 : selected.getValue() / selected.getPrice();
            FinanceHelper finance = FinanceHelper.getInstance(getContext());

            EditableCurrency currentC = finance.getEditableCurrency(getCalculation(), current, getBankCode());
            selected.setCurrency(currentC.getCurrency());
            selected.setPrice(currentC.getPrice());
            selected.setValue(selected.getPrice() * numInBase);

            // A zero base means the old row had no amount or price. If the replaced row is the
            // edited one it starts at 100; otherwise it takes the base of the edited row.
            if (numInBase == 0) {
                if (selectedPosition == adapter.getSelectedPosition()) {
                    selected.setValue(100);
                } else {
                    EditableCurrency base = adapter.getCurrency(adapter.getSelectedPosition());
                    numInBase = base.getPrice() == 0 ? 0 : base.getValue() / base.getPrice();
                    selected.setValue(selected.getPrice() * numInBase);
                }
            }
            if (selected.isPinned())
                selected.setPinned(false);
            String text = adapter.getCurrency(adapter.getSelectedPosition()).getTextValue();
            // All rows are recomputed from the edited row's value, so they agree with the edited
            // row even if the replaced row was the one edited.
            updateAndRefresh(adapter.getSelectedPosition(), text);
            // updateAndRefresh skips the edited row, so when the replaced row is the edited row it
            // is rebound here to show its new currency.
            if (selectedPosition == adapter.getSelectedPosition()) {
                refreshRow(selectedPosition);
            }
            setState(DisplayState.RESULT);
            // Swaps the process at the replaced row so the calculation held in memory matches what
            // saveProcesses writes.
            if (getCalculation() != null && selectedPosition != -1) {
                 getCalculation().getProcesses().set(selectedPosition, current);
            }
            saveProcesses(local, current);
        }
    }

    @Override
    void showExpression(String msg) {
        if (resultDisplay.getVisibility() == View.GONE) {
            resultDisplay.setVisibility(View.VISIBLE);
        }
        resultDisplay.setText(msg);
        setState(DisplayState.RESULT);
    }

    /**
     * Plays the feedback in that colour from the centre of the pressed key over the list, then
     * tells the listener.
     */
    @Override
    void animateFeedback(View view, int colorRes, final AnimationFinishedListener listener) {
        RevealColorView revealView = findView(R.id.reveal);
        int[] keyLocation = new int[2];
        int[] revealLocation = new int[2];
        view.getLocationInWindow(keyLocation);
        revealView.getLocationInWindow(revealLocation);
        // The reveal is centred on the key's centre, taken relative to the reveal view. Example: a
        // key at window x 300 and 100 wide, over a reveal view at x 0, gives x 350.
        feedbackAnimator = revealView.reveal(keyLocation[0] - revealLocation[0] + view.getWidth() / 2,
                keyLocation[1] - revealLocation[1] + view.getHeight() / 2,
                ContextCompat.getColor(getContext(), colorRes));
        feedbackAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the listener runs, so a later touch doesn't try to end a finished
                // animation.
                feedbackAnimator = null;
                listener.onAnimationFinished();
            }
        });
        feedbackAnimator.start();
    }

    /**
     * MainActivity calls this on every touch: a feedback still running ends at once, so its action
     * has taken place before the touch acts.
     */
    public void onUserInteraction() {
        if (feedbackAnimator != null) {
            feedbackAnimator.end();
        }
    }

    /**
     * Offline, the network-required notice is shown. Online, the view is hidden even though the
     * rate notice text is set.
     */
    public void showNotice(boolean hasNetwork) {
        int resId = hasNetwork ? R.string.rate_notice : R.string.network_required;
        noticeView.setText(resId);
        noticeView.setVisibility(hasNetwork ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onInputVisible() {
        // Aligns the cursor's top and bottom with the formula view so it spans the formula line.
        View cursor = ((RelativeLayout) resultDisplay.getParent()).findViewById(R.id.view_cursor);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.formula);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.formula);
        cursor.setLayoutParams(params);

    }

    void reloadCalculation(Calculation calculation) {
        // Always saves the calculation after applying it.
        applyCalculation(calculation, true, false);
    }

    @Override
    void onValidInput(String result) {
        // Each valid input recomputes every row from the edited row.
        updateAndRefresh(adapter.getSelectedPosition(), result);
    }

    /**
     * Reads back the labels the popup just set: banknotes gives rate type 2 and anything else 1,
     * while buy gives price type 1 and anything else 2. Only a change from the last applied types
     * triggers a light reapply with a save. With rate type 3 the selectors are hidden and nothing
     * happens. The id picks the tracked event.
     */
    void onPriceTypeChanged(int id) {
        int priceType = -1;
        int rateType = -1;
        if (getCalculation().getRateType() != 3) {
            String priceString = priceTypeView.getText().toString();
            String rateString = rateTypeView.getText().toString();
            rateType = getString(R.string.banknotes).equals(rateString) ? 2 : 1;
            priceType = getString(R.string.buy).equals(priceString) ? 1 : 2;
            boolean changed = priceType != lastPriceType || rateType != lastTransferType;
            if (changed) {
                getCalculation().setPriceType(priceType);
                getCalculation().setRateType(rateType);
                applyCalculation(getCalculation(), true, true);
                String desc = id == R.id.tvPriceType ? "计算器界面-价格类型选择" : "计算器界面-汇率类型选择";
                getRemoteService().trackEvent("计算汇率", desc, null);
            }
        }
    }

    void setProvider(String name) {
        // The subtitle combines the bank name with the calculation's unit code.
        String text = getString(R.string.provide_by, name, getCalculation().getUnitCode());
        subTitleView.setText(text);
    }

    @Override
    public void prepareSaveState() {}

    void setTitleRes(int titleRes) {
        titleView.setText(getString(titleRes));
    }

    /**
     * Acts only for the bank on screen. Re-reads each row's price, then recomputes the rows from
     * the edited row's current value, so the amounts follow the new prices.
     */
    public void refreshPrices(String bankCode) {
        if (!isAdded())
            return;
        if (!TextUtils.isEmpty(bankCode) && bankCode.equals(getBankCode())){
            List<EditableCurrency> currencies = adapter.getCurrencies();
            FinanceHelper finance = FinanceHelper.getInstance(getContext());
            for(EditableCurrency currency : currencies){
                EditableCurrency c = finance.getEditableCurrency(getCalculation(), newProcess(getCalculation().getKey(), currency.getCurrency()), getBankCode());
                currency.setPrice(c.getPrice());
            }
            int pos = adapter.getSelectedPosition();
            String value = Double.toString(adapter.getCurrency(pos).getValue());
            updateCurrencyAt(pos, value);
            adapter.notifyDataSetChanged();
        }
    }

    void bindViews() {

        titleView = (TextView) findView(R.id.title);
        subTitleView = (TextView) findView(R.id.subTitle);
        rateTypeView = (TextView) findView(R.id.tvRateType);
        priceTypeView = (TextView) findView(R.id.tvPriceType);

        priceContainer = findView(R.id.tvPriceContainer);

        // Created on the first call only, then reused by both labels.
        if (priceTypeClickListener == null) {
            priceTypeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    int menuRes = v.getId() == R.id.tvRateType ? R.menu.menu_rate_type : R.menu.menu_price;
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(menuRes, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            String selection = menuItem.getTitle().toString();
                            ((TextView) v).setText(selection);
                            onPriceTypeChanged(v.getId());
                            return true;
                        }
                    });

                    popup.show();
                }
            };
        }

        findView(R.id.btn_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onBankInfoRequested(getBankCode());
                }
            }
        });

        findView(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onShareRequested();
                }
            }
        });

        findView(R.id.btn_get_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCallbacks() != null) {
                    getCallbacks().onGetMoreRequested();
                }
            }
        });
        // Tapping the title sends the current bank to the callbacks. If the lookup fails or finds
        // no bank, nothing is sent.
        findView(R.id.title_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    Bank bank = null;
                    try {
                        bank = FinanceHelper.getInstance(getContext()).getBank(getBankCode());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bank != null) {
                        callbacks.onBankSelected(bank);
                    }
                }
            }
        });

        rateTypeView.setOnClickListener(priceTypeClickListener);
        priceTypeView.setOnClickListener(priceTypeClickListener);
        setTitleRes(R.string.app_name);
    }

    public void refresh() {
        // Recomputes the base currency from the local country and rebinds every row.
        updateLocalCurrency();
        adapter.notifyDataSetChanged();
    }



    @Override
    public void onDestroyView() {
        // Releases the swipe and touch managers and detaches the adapters before the view goes,
        // and clears the fields so the old view tree is not kept.
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        adapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

}
