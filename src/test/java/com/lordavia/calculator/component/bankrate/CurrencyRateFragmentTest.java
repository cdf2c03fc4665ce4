/*
 * Exercises the calculator screen of MainActivity end to end under Robolectric. It covers key
 * presses on the two pads, the converted amount in every row of the currency list, the row popup
 * menus, and the swipe and replace flows that open a rate list. It also covers the rate and price
 * type pickers and the offline notice. The private helpers press keys by label, read rows by
 * adapter position and click entries of the topmost popup window. Each action is followed by a
 * one-second idle of the main looper, so posted work settles before an assertion. Tests that
 * switch banks hand a Calculation straight to onRateSelected.
 */
package com.lordavia.calculator.component.bankrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.adapter.CurrencyEditAdapter;
import com.lordavia.calculator.component.MainActivity;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.dblib.FinanceDao;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrencyRateFragmentTest {
    private HttpServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Background tasks run at once; outside hosts (quote feed, IP lookup) answer 404 locally.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With Runnable::run as the executor, each background task runs on the calling thread, so
        // its result is in place when the call that started it returns.
        server = TestSupport.startProxy();
        server.createContext("/", exchange -> TestSupport.respond(exchange, 404, ""));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(server);
        TestSupport.resetSingletons();
    }

    /**
     * Builds and starts a new MainActivity; every test calls it, and the restart test calls it
     * twice to read back what was saved.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = activity.findViewById(R.id.list);
    }

    /**
     * Advances the main looper's clock by one second and runs whatever falls due in that time,
     * delayed posts included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses keys by their labels, e.g. "25+3=" or "L" (long del), "D" (del), "C" (clr). */
    private void type(String keys) {
        for (char k : keys.toCharArray()) {
            int id = Character.isDigit(k) ? activity.getResources().getIdentifier("digit_" + k, "id", activity.getPackageName())
                    : "+-*/=DCL".indexOf(k) >= 0
                    ? new int[]{R.id.op_add, R.id.op_sub, R.id.op_mul, R.id.op_div, R.id.eq, R.id.del, R.id.clr, R.id.del}["+-*/=DCL".indexOf(k)]
                    : R.id.dec_point;
            View key = activity.findViewById(R.id.pad_numeric).findViewById(id);
            // A key lives on one of the two pads, so the numeric pad is searched first and the
            // operator pad when that gives null.
            key = key != null ? key : activity.findViewById(R.id.pad_operator).findViewById(id);
            // L is the del key pressed long, which clears the whole formula instead of one key.
            if (k == 'L') key.performLongClick(); else key.performClick();
            idle();
        }
    }

    private View row(int position) {
        // Works only for positions with a bound view holder; for any other position, the call on
        // the null holder throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    private void assertRows(String... values) {
        for (int i = 0; i < values.length; i++) assertEquals("row " + i, values[i], text(i, R.id.result));
    }

    private CharSequence view(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** Clicks an entry of the popup menu on top (the support PopupMenu's list). */
    private void pickFromPopup(int index) {
        // The support PopupMenu shows its list in a window of its own, so the last view added to
        // the window manager is the menu just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        // No row view is passed; the entry is picked by its position alone.
        menu.performItemClick(null, index, 0);
        idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the subtree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** In the rate list opened for an exchange, clicks the row of that currency. */
    private void pickRate(String code) {
        BankRateFragment rates = (BankRateFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BankRateFragment.makeFragmentTag(Bank.BANK_YAHOO));
        // Every exchange path must open the YAHOO rate list as a single request from
        // CalculatorFragment.
        assertEquals("single", rates.getArguments().getString("request_type"));
        assertEquals("CalculatorFragment", rates.getArguments().getString("opener_name"));
        RecyclerView rateList = rates.getView().findViewById(R.id.list);
        // Only attached children are scanned, so the wanted code must be among the rows laid out.
        for (int i = 0; i < rateList.getChildCount(); i++) {
            TextView name = rateList.getChildAt(i).findViewById(R.id.currency_name);
            if (name != null && code.contentEquals(name.getText())) rateList.getChildAt(i).performClick();
        }
        idle();
        // An empty back stack shows that the pick closed the rate list and returned to the
        // calculator.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void opensTheDefaultYahooCalculationWithTheFirstRowAt100() {
        open();
        // The default calculation has five rows; only the first three codes are checked.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("USD", "EUR", "CNY"), Arrays.asList(text(0, R.id.currency_name),
                text(1, R.id.currency_name), text(2, R.id.currency_name)));
        assertTrue(row(0).findViewById(R.id.list_item).isSelected());
        assertFalse(row(1).findViewById(R.id.list_item).isSelected());
        // the bundled quotes: 1 USD is 0.92 EUR and 7.1 CNY
        assertRows("100", "92", "710");
        // The price type container stays hidden for the YAHOO feed, unlike the BEA calculation
        // later in this file.
        assertEquals(View.GONE, activity.findViewById(R.id.tvPriceContainer).getVisibility());
        assertEquals("Rates by YAHOO, in USD", view(R.id.subTitle).toString());
    }

    @Test
    public void keysEvaluateInTheSelectedRowAndConvertEveryOtherRow() {
        open();
        type("25+3");
        assertEquals("25+3", text(0, R.id.formula));
        // The formula is evaluated live, before "=": 25+3 = 28 USD, 28 × 0.92 = 25.76 EUR and 28 ×
        // 7.1 = 198.8 CNY.
        assertRows("28", "25.76", "198.8");
        type("=");
        assertRows("28", "25.76", "198.8");
        // After "=", clr takes the place of del on the pad.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.del).getVisibility());

        // an operator after the result goes on from it; del takes back one key
        type("*2");
        // The formula becomes 25+3×2, and multiplication binds first: 25 + 6 = 31, so 31 × 0.92 =
        // 28.52 and 31 × 7.1 = 220.1.
        assertRows("31", "28.52", "220.1");
        type("D");
        // The formula shows × for the * key.
        assertEquals("25+3×", text(0, R.id.formula));
        // a dangling operator cannot be evaluated: the error text in the error colour
        type("=");
        TextView result = row(0).findViewById(R.id.result);
        assertEquals(activity.getString(R.string.error_syntax), result.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.calculator_error_color), result.getCurrentTextColor());
        type("C");
        assertEquals("", text(0, R.id.formula));

        // Each function key is followed by its argument: sin, cos and tan of 0 give 0, 1 and 0, ln
        // 100 shows as 4.605170186, and log 100 gives 2, so log is base 10.
        int[] functions = {R.id.fun_sin, R.id.fun_cos, R.id.fun_tan, R.id.fun_ln, R.id.fun_log};
        String[] results = {"0", "1", "0", "4.605170186", "2"};
        for (int i = 0; i < functions.length; i++) {
            activity.findViewById(R.id.pad_operator).findViewById(functions[i]).performClick();
            type(i < 3 ? "0" : "100");
            assertEquals(results[i], text(0, R.id.result));
            // A long del clears the formula between functions, so each one starts from empty.
            type("L");
            assertEquals("", text(0, R.id.formula));
        }

        // the pad pager enables the keys of the page shown only
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pad_numeric).getParent()).setCurrentItem(1);
        idle();
        assertFalse(activity.findViewById(R.id.digit_1).isEnabled());
        assertTrue(activity.findViewById(R.id.op_add).isEnabled());
    }

    @Test
    public void clearingWaitsForTheFeedbackAndATouchEndsIt() {
        open();
        type("7");
        // A paused choreographer holds frame callbacks, so the feedback started by the long del
        // cannot end by itself.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.del).performLongClick();
        // idle() without a duration runs only what is due now; the formula stays 7 because the
        // clearing waits for the feedback to end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", text(0, R.id.formula));
        // a touch anywhere ends the feedback, and the clearing it waited for takes place
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("", text(0, R.id.formula));
    }

    @Test
    public void tappingAnotherRowMovesTheCalculatorAndKeepsTheAmount() {
        open();
        type("25+3");
        // Clicking the row's mask moves the selection; the amounts stay as they were.
        row(1).findViewById(R.id.mask).performClick();
        idle();
        assertTrue(row(1).findViewById(R.id.list_item).isSelected());
        assertFalse(row(0).findViewById(R.id.list_item).isSelected());
        assertRows("28", "25.76", "198.8");
        // Keys typed after the move start a new formula in the EUR row: 46 EUR, so 46 / 0.92 = 50
        // USD and 50 × 7.1 = 355 CNY.
        type("46");
        assertRows("50", "46", "355");
    }

    @Test
    public void copyExchangeSwipeAndReplaceButton() {
        open();
        type("25+3");
        // A long press on the mask opens the row's popup; entry 0 copies the row's result and
        // entry 1 opens the exchange.
        row(2).findViewById(R.id.mask).performLongClick();
        idle();
        pickFromPopup(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("198.8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy 198.8", ShadowToast.getTextOfLatestToast());

        // Exchange opens the Yahoo rate list as a single request; the pick replaces the row
        row(2).findViewById(R.id.mask).performLongClick();
        idle();
        pickFromPopup(1);
        pickRate("TWD");
        assertEquals("TWD", text(2, R.id.currency_name));
        // Row 2 now shows TWD, and the unchanged 28 USD gives 896 in it, which is 32 per USD.
        assertRows("28", "25.76", "896");

        // a swipe does the same; a currency shown in another row is refused
        CurrencyEditAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), CurrencyEditAdapter.class);
        // The swipe is driven through the adapter's own calls: onSwipeItem for a left swipe on row
        // 1, then the returned action's performAction and slideAnimationEnd.
        SwipeResultAction swipe = adapter.onSwipeItem((CurrencyEditAdapter.CurrencyViewHolder)
                list.findViewHolderForAdapterPosition(1), 1, SwipeableItemConstants.RESULT_SWIPED_LEFT);
        swipe.performAction();
        swipe.slideAnimationEnd();
        idle();
        // USD is already in row 0, so this pick is refused and row 1 keeps EUR.
        pickRate("USD");
        assertEquals("EUR", text(1, R.id.currency_name));

        // the replace button of the selected row keeps the amount in the new currency
        row(0).findViewById(R.id.btn_replace).performClick();
        idle();
        pickRate("SGD");
        assertEquals("SGD", text(0, R.id.currency_name));
        // Row 0 becomes SGD holding the same 28 USD converted, 37.52, while the EUR and TWD rows
        // keep their values.
        assertRows("37.52", "25.76", "896");
    }

    /**
     * Builds an HKD-based BankRate for one target; in the picker test, type 1 shows as telegraphic
     * transfer and type 2 as banknotes.
     */
    private static BankRate rate(String target, int type, double buy, double sell) {
        BankRate rate = new BankRate();
        rate.setCodeSource("HKD");
        rate.setCodeTarget(target);
        rate.setRateType(type);
        rate.setBuyRate(buy);
        rate.setSellRate(sell);
        return rate;
    }

    /** What the bank's rate screen hands over: the default key, the currencies kept, TT buy rates. */
    private Calculation beaCalculation() {
        Calculation bea = new Calculation();
        bea.setKey(bea.getDefaultKey());
        bea.setBankName(Bank.BANK_BEA);
        bea.setUnitCode("HKD");
        bea.setRateType(1);
        bea.setPriceType(1);
        // The list is a new ArrayList, but its Process objects are the ones returned for the
        // default calculation.
        bea.setProcesses(new ArrayList<>(FinanceDao.getInstance(activity).getCalculation("__default__").getProcesses()));
        return bea;
    }

    @Test
    public void aCurrencyTheAppDoesNotKnowShowsWithoutANameAndWithTheErrorText() {
        open();
        Calculation gold = beaCalculation();
        // XAU has no name in the app, so row 1 must show an empty name and its error view.
        gold.getProcesses().get(1).setCurrencyCode("XAU");
        activity.onRateSelected(gold, Bank.BANK_BEA);
        idle();
        assertEquals("", text(1, R.id.currency_name));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.display_error).getVisibility());
    }

    @Test
    public void rateAndPriceTypePickersRepriceAndTheCalculationOutlivesARestart() throws Exception {
        // Saved before the activity opens, so the BEA calculation has rates to price with from the
        // start.
        FinanceDao.getInstance(RuntimeEnvironment.getApplication()).saveBankRates(Bank.BANK_BEA, Arrays.asList(
                rate("USD", 1, 0.125, 0.25), rate("EUR", 1, 0.1, 0.1),
                rate("USD", 2, 0.1, 0.2), rate("EUR", 2, 0.05, 0.3)));
        open();
        activity.onRateSelected(beaCalculation(), Bank.BANK_BEA);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPriceContainer).getVisibility());
        assertEquals(activity.getString(R.string.telegraphic_transfer), view(R.id.tvRateType).toString());
        assertEquals(activity.getString(R.string.buy), view(R.id.tvPriceType).toString());
        // TT buy rates: 100 USD / 0.125 = 800 HKD, and 800 × 0.1 = 80 EUR.
        assertRows("100", "80");

        activity.findViewById(R.id.tvRateType).performClick();
        pickFromPopup(0);
        assertEquals(activity.getString(R.string.banknotes), view(R.id.tvRateType).toString());
        // Banknote buy rates: 100 / 0.1 = 1000 HKD, and 1000 × 0.05 = 50 EUR.
        assertRows("100", "50");
        activity.findViewById(R.id.tvPriceType).performClick();
        pickFromPopup(1);
        // Banknote sell rates: 100 / 0.2 = 500 HKD, and 500 × 0.3 = 150 EUR.
        assertRows("100", "150");

        // After the reset, getInstance is called anew, and the calculation is read back from the
        // __default__ key that onRateSelected and the pickers wrote to.
        TestSupport.resetSingletons();
        Calculation saved = FinanceDao.getInstance(RuntimeEnvironment.getApplication()).getCalculation("__default__");
        assertEquals(Bank.BANK_BEA, saved.getBankName());
        // Rate type 2 is banknotes and price type 2 is sell, matching the labels checked after
        // reopening.
        assertEquals(2, saved.getRateType());
        assertEquals(2, saved.getPriceType());
        assertEquals(5, saved.getProcesses().size());
        assertEquals("EUR", saved.getProcesses().get(1).getCurrencyCode());
        open();
        assertEquals(activity.getString(R.string.banknotes), view(R.id.tvRateType).toString());
        assertEquals(activity.getString(R.string.sell), view(R.id.tvPriceType).toString());
        assertRows("100", "150");
    }

    @Test
    public void theOfflineNoticeFollowsTheConnectivityBroadcasts() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the test can restore it and take the back-online
        // path.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        TextView notice = activity.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(activity.getString(R.string.network_required), notice.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Each change of network info is followed by a CONNECTIVITY_ACTION broadcast, and the
        // notice is checked after the looper has run.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, notice.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, notice.getVisibility());
    }
}
