/*
 * Runs MainActivity's bank list, rate list, calculator and exit flows under Robolectric, with bank
 * data fed straight into FinanceHelper and FinanceDao. Each test seeds rates, starts the activity,
 * taps through fragments found by tag, and reads the visible RecyclerView rows back as text.
 * Network reads reach a local HttpServer whose handler records every host and path in asked and
 * answers from the pages map. A test therefore proves that a fetch did or did not happen by
 * comparing asked, and supplies a bank page by putting it in pages before the tap. Main-looper
 * work is run by idle(), which moves the clock 400 ms at a time.
 */
package com.lordavia.calculator.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.TestSupport;
import com.lordavia.calculator.adapter.BaseListAdapter;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.config.Configuration;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.provider.SearchableBankRate;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.RateDialogHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The bank and rate screens from MainActivity; outside hosts are answered on 127.0.0.1 through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Skeleton of a bank page for the pages map. String.format puts the rate rows in place of %s,
     * after three header rows whose cells hold only placeholder text.
     */
    private static final String HSBC_PAGE = "<form><table class='hsbcTableStyleForRates02'><tr><td>h</td></tr>"
            + "<tr><td>h</td></tr><tr><td>h</td></tr>%s</table></form>";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by host plus path, the same key the handler builds. Like asked, it is a concurrent
     * collection, because the server handler runs on its own thread while the test thread writes
     * pages and reads asked.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Background work runs at once; its result waits on the main looper like on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.startProxy();
        // Catch-all context: every proxied request is logged, then answered with the stored page,
        // or with a 404 and an empty body when no page is stored for that host and path.
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            asked.add(uri.getHost() + uri.getPath());
            String page = pages.get(uri.getHost() + uri.getPath());
            TestSupport.respond(exchange, page == null ? 404 : 200, page == null ? "" : page);
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopProxy(server);
        TestSupport.resetSingletons();
    }

    private static void idle() {
        // 400 ms is enough to run delayed work, such as the rate list's read 300 ms after it
        // opens, which a plain idle() would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Starts a fresh MainActivity, keeps it in the field that the other helpers read, and lets its
     * startup work settle.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    private static View row(RecyclerView list, int position) {
        // Needs the row to be laid out: findViewHolderForAdapterPosition returns null for a
        // position with no view, and this then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Toolbar toolbar(Fragment fragment) {
        return fragment.getView().findViewById(R.id.toolbar);
    }

    private static void search(Fragment fragment, String query) {
        ((SearchView) toolbar(fragment).getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        idle();
    }

    /** The bank records are AES-encrypted in the app: HSBC is given to FinanceHelper beside Yahoo. */
    private Bank giveHsbc() throws Exception {
        Bank hsbc = new Bank("HSBC", "Hongkong Bank", "HSBC HK");
        hsbc.setUnitCode("HKD");
        // The rate URL points at a host served from the pages map, so a test controls what this
        // bank's refresh reads.
        hsbc.setRateUrls(Arrays.asList("http://bank.test/hsbc"));
        // Added to the list that FinanceHelper hands out, so this bank appears as the second bank
        // row in the tests below.
        FinanceHelper.getInstance(app).getBanks().add(hsbc);
        return hsbc;
    }

    /**
     * Builds one stored rate. The type is what the rate list's type spinner filters on: in these
     * tests, 1 is shown under telegraphic transfer and 2 under banknotes.
     */
    private static BankRate rate(String source, String target, int type, double buy, double sell) {
        BankRate rate = new BankRate();
        rate.setCodeSource(source);
        rate.setCodeTarget(target);
        rate.setRateType(type);
        rate.setBuyRate(buy);
        rate.setSellRate(sell);
        // The comparison strings name the side and the currency, so a copied value shows which
        // field was taken, as in the "sell JPY" clipboard check.
        rate.setComparisonBuyRate("buy " + target);
        rate.setComparisonSellRate("sell " + target);
        return rate;
    }

    @Test
    public void bankList_listsSearchesOpensARateListAndCalculates() throws Exception {
        giveHsbc();
        // Rates from USD are stored with type 3 under the YAHOO key; the bank from giveHsbc gets
        // no stored rates here.
        FinanceDao.getInstance(app).saveBankRates("YAHOO", Arrays.asList(rate("USD", "EUR", 3, 0.5, 0.5),
                rate("USD", "JPY", 3, 100, 100)));
        // Read back after saving, so the expected update-time text matches what the row formats.
        long saved = FinanceDao.getInstance(app).getBankLastUpdateTime("YAHOO");
        start().findViewById(R.id.btn_bank).performClick();
        idle();
        Fragment banks = fragment("BankFragment");
        RecyclerView list = list(banks);
        // Two rows: the bank stored under YAHOO, which has rates, and the one from giveHsbc.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("YAHOO", text(row(list, 0), R.id.name));
        assertEquals(app.getString(R.string.last_update_at, FormatUtils.formatDateTime(saved)), text(row(list, 0), R.id.updateTime));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.updateTime).getVisibility());
        assertEquals("Hongkong Bank", text(row(list, 1), R.id.title));
        // The second bank has no stored rates, so its update time is hidden but still takes up its
        // space.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.updateTime).getVisibility());

        // The search matches the name, the local title or the title.
        search(banks, "hsbc");
        assertEquals("HSBC", ((Bank) ((BaseListAdapter) list.getAdapter()).getItem(0)).getName());
        search(banks, "Yahoo Finance Q");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("YAHOO", text(row(list, 0), R.id.name));
        search(banks, "");
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping a bank row pushes that bank's rate list on top of the bank list; its toolbar
        // shows the title given in giveHsbc.
        row(list, 1).performClick();
        idle();
        Fragment rates = fragment("BankRateFragment");
        assertEquals("Hongkong Bank", toolbar(rates).getTitle());
        activity.onBackPressed();
        idle();
        // Back pops only the rate list, so the bank list stays as the one remaining entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Yahoo's rates are fresh: the calculation comes from finance.db, with no request.
        int requests = asked.size();
        row(list, 0).findViewById(R.id.btn_calculate).performClick();
        idle();
        assertEquals(requests, asked.size());
        // Calculate clears the back stack, so the calculator is shown again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The calculator's first row is 100 USD, and 100 × 0.5 gives EUR=50.
        assertEquals(Arrays.asList("USD=100", "EUR=50"), calculatorRows().subList(0, 2));

        // HSBC was never updated: its page is fetched first.
        pages.put("bank.test/hsbc", String.format(HSBC_PAGE, "<tr><td>US Dollar (USD)</td><td>7.70</td><td>7.75</td><td>7.85</td><td>7.90</td></tr>"
                + "<tr><td>Euro (EUR)</td><td>8.70</td><td>8.75</td><td>8.85</td><td>8.90</td></tr>"));
        activity.findViewById(R.id.btn_bank).performClick();
        idle();
        // Looked up again by tag rather than reusing the earlier list, since the bank screen was
        // popped and then reopened.
        row(list(fragment("BankFragment")), 1).findViewById(R.id.btn_calculate).performClick();
        idle();
        assertTrue(asked.contains("bank.test/hsbc"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The subtitle is built from the bank's name and the unit code set in giveHsbc.
        assertEquals("Rates by HSBC, in HKD", text(fragment("CalculatorFragment").getView(), R.id.subTitle));
    }

    @Test
    public void searchBeforeTheListsAreLoaded_showsThemOnceLoaded() throws Exception {
        giveHsbc();
        FinanceDao.getInstance(app).saveBankRates("HSBC", Arrays.asList(rate("HKD", "USD", 2, 0.126, 0.125)));
        start();
        // The bank list is still being read when the search is typed.
        List<Runnable> reading = new ArrayList<>();
        // Queues the bank list's background read instead of running it, so the search is typed
        // while the list is still empty.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        activity.findViewById(R.id.btn_bank).performClick();
        idle();
        search(fragment("BankFragment"), "h");
        // The executor is restored before the queued reads run, so any task they start runs inline
        // as in setUp.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        reading.forEach(Runnable::run);
        idle();
        RecyclerView list = list(fragment("BankFragment"));
        // Both bank names contain an h, so two rows is the count expected with the early query
        // applied to the loaded list.
        assertEquals(2, list.getAdapter().getItemCount());

        // The rate list reads its rates 300 ms after it opens.
        row(list, 1).performClick();
        // A bare idle() runs only what is due now. This leaves the rate read, delayed 300 ms,
        // pending until the search's 400 ms idle.
        shadowOf(Looper.getMainLooper()).idle();
        search(fragment("BankRateFragment"), "u");
        // Only one banknote rate is stored: 0.126 per HKD, shown per 100 HKD as 12.6.
        assertEquals(Arrays.asList("USD 12.6 $"), shown(list(fragment("BankRateFragment"))));
    }

    @Test
    public void nativeAds_standBetweenTheRowsAndMoveBetweenRecycledRows() throws Exception {
        giveHsbc();
        // Two rates for this bank; with an ad at each place, they give the five items checked at
        // the end.
        FinanceDao.getInstance(app).saveBankRates("HSBC", Arrays.asList(rate("HKD", "USD", 2, 0.126, 0.125),
                rate("HKD", "EUR", 2, 0.115, 0.114)));
        Configuration config = ConfigManager.getInstance(app).getConfiguration();
        config.setShowAd(true);
        // With an interval of 1, an ad sits before, between and after the rows, so two banks
        // become five items.
        config.setListNativeAdInterval(1);
        start();
        activity.findViewById(R.id.btn_bank).performClick();
        idle();
        RecyclerView list = list(fragment("BankFragment"));
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        List<String> banks = new ArrayList<>();
        for (Object bank : adapter.getItems()) banks.add(((Bank) bank).isAd() ? "ad" : ((Bank) bank).getName());
        assertEquals(Arrays.asList("ad", "YAHOO", "ad", "HSBC", "ad"), banks);

        // A recycled holder takes the first ad's view out of the row that showed it.
        ViewGroup container = (ViewGroup) row(list, 0);
        // The ad row's container holds the ad view as its first child.
        View ad = container.getChildAt(0);
        // Creates a holder of view type 1 outside the RecyclerView and binds it to position 0, the
        // first ad, as a recycled row would be bound.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 1);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(ad, ((ViewGroup) holder.itemView).getChildAt(0));
        // A view can have only one parent, so moving the ad leaves the old container empty.
        assertEquals(0, container.getChildCount());

        row(list, 3).performClick();
        idle();
        // The rate list places ads the same way: two rates and three ads.
        assertEquals(5, list(fragment("BankRateFragment")).getAdapter().getItemCount());
    }

    /**
     * Opens the bank list, then the rate list of the second bank (the one from giveHsbc), and
     * returns that rate list.
     */
    private RecyclerView openHsbcRates() {
        activity.findViewById(R.id.btn_bank).performClick();
        idle();
        row(list(fragment("BankFragment")), 1).performClick();
        idle();
        return list(fragment("BankRateFragment"));
    }

    /**
     * Reads every adapter position as code, rate text and a star when the like button is selected;
     * each position must be laid out for row() to work.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            rows.add(text(row, R.id.currency_name) + " " + text(row, R.id.symbol) + (row.findViewById(R.id.list_item_like).isSelected() ? " *" : ""));
        }
        return rows;
    }

    @Test
    public void rateList_filtersStarsCopiesRefreshesAndCalculates() throws Exception {
        giveHsbc();
        FinanceDao dao = FinanceDao.getInstance(app);
        // Two telegraphic (type 1) and two banknote (type 2) rates, with USD in both, so switching
        // the type spinner changes which USD price is shown.
        dao.saveBankRates("HSBC", Arrays.asList(rate("HKD", "USD", 1, 0.128, 0.127),
                rate("HKD", "USD", 2, 0.126, 0.125), rate("HKD", "EUR", 2, 0.115, 0.114), rate("HKD", "JPY", 1, 20, 19)));
        start();
        RecyclerView list = openHsbcRates();
        // Banknotes and buy at first, per 100 HKD; the time of the stored rates is the subtitle.
        assertEquals(Arrays.asList("USD 12.6 $", "EUR 11.5 €"), shown(list));
        Fragment rates = fragment("BankRateFragment");
        // The subtitle is the stored update time, formatted the same way as in the bank list.
        assertEquals(FormatUtils.formatDateTime(dao.getBankLastUpdateTime("HSBC")), toolbar(rates).getSubtitle());
        row(list, 1).findViewById(R.id.list_item_like).performClick();
        idle();
        // Starring the EUR row saves it as the first favourite in the database.
        assertEquals("EUR", dao.getFavoriteProcesses().get(0).getCurrencyCode());
        activity.onBackPressed();
        idle();
        list = list(fragment("BankFragment"));
        row(list, 1).performClick();
        idle();
        rates = fragment("BankRateFragment");
        list = list(rates);
        // On reopening, the favourite EUR row is listed first and starred, ahead of USD.
        assertEquals(Arrays.asList("EUR 11.5 € *", "USD 12.6 $"), shown(list));

        // Telegraphic transfer, then sell.
        ((Spinner) rates.getView().findViewById(R.id.spinner2)).setSelection(1);
        // The second type entry shows the type 1 rates on the buy side: 0.128 and 20 per HKD
        // become 12.8 USD and 2,000 JPY per 100 HKD.
        idle();
        assertEquals(Arrays.asList("USD 12.8 $", "JPY 2,000 ¥"), shown(list));
        ((Spinner) rates.getView().findViewById(R.id.spinner3)).setSelection(1);
        idle();
        // The sell side gives 0.127 and 19, shown as 12.7 and 1,900.
        assertEquals(Arrays.asList("USD 12.7 $", "JPY 1,900 ¥"), shown(list));
        View calculate = rates.getView().findViewById(R.id.btn_calculate);
        search(rates, "jap");
        assertEquals(Arrays.asList("JPY 1,900 ¥"), shown(list));
        // Calculate is disabled while a query filters the list; clearing the query enables it
        // again.
        assertFalse(calculate.isEnabled());
        search(rates, "");
        assertTrue(calculate.isEnabled());

        // Long press, Copy: the shown (sell) rate goes to the clipboard.
        row(list, 1).performLongClick();
        // The long-press menu opens as its own window; the newest window added to the window
        // manager is taken to be that menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Clicks the menu's first item, the Copy entry, through the list view found inside the
        // menu.
        find(windows.get(windows.size() - 1), ListView.class).performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 1 is JPY under sell, so the sell comparison string from rate() is what lands on the
        // clipboard.
        assertEquals("sell JPY", clipboard.getPrimaryClip().getItemAt(0).getText());

        // Refresh spins its icon while the page is read, then shows the new rates and time.
        pages.put("bank.test/hsbc", String.format(HSBC_PAGE, "<tr><td>US Dollar (USD)</td><td>7.70</td><td>8.00</td><td>7.85</td><td>7.90</td></tr>"
                + "<tr><td>Euro (EUR)</td><td>8.70</td><td>10.00</td><td>8.85</td><td>8.90</td></tr>"));
        // Refresh reads the new page. Per 100 HKD, 100 / 8.00 = 12.5 USD and 100 / 10.00 = 10 EUR,
        // so the second price of each page row feeds the telegraphic sell view.
        MenuItem refresh = toolbar(rates).getMenu().findItem(R.id.action_refresh);
        toolbar(rates).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(app.getString(R.string.loading), toolbar(rates).getSubtitle());
        assertNotNull(refresh.getActionView().getAnimation());
        idle();
        // After the fetch, the action view is removed, which ends the spinning icon.
        assertNull(refresh.getActionView());
        // The page brings EUR into this list, still starred and first, with its new price.
        assertEquals(Arrays.asList("EUR 10 € *", "USD 12.5 $"), shown(list));
        assertEquals(FormatUtils.formatDateTime(dao.getBankLastUpdateTime("HSBC")), toolbar(rates).getSubtitle());

        // Offline: the connectivity change shows the notice, and Refresh says so.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // With no active network, the next broadcast and the refresh both report that a network is
        // needed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        toolbar(rates).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        idle();
        assertEquals(app.getString(R.string.network_required), text(rates.getView(), R.id.notice));
        assertEquals(View.VISIBLE, rates.getView().findViewById(R.id.notice).getVisibility());
        assertEquals(app.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());

        // Calculate still works offline, using the rates stored by the last refresh.
        assertTrue(calculate.isEnabled());
        calculate.performClick();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        View calculator = fragment("CalculatorFragment").getView();
        assertEquals("Rates by HSBC, in HKD", text(calculator, R.id.subTitle));
        assertEquals(app.getString(R.string.telegraphic_transfer), text(calculator, R.id.tvRateType));
        assertEquals(app.getString(R.string.sell), text(calculator, R.id.tvPriceType));
        // Telegraphic sell carries over to the calculator: 100 USD × 8.00 = 800 HKD, and 800 /
        // 10.00 = 80 EUR.
        assertEquals(Arrays.asList("USD=100", "EUR=80"), calculatorRows().subList(0, 2));
    }

    @Test
    public void singleRequest_leavesOutTheCalculationsCurrenciesAndHandsTheTappedOneBack() {
        start();
        RecyclerView calculator = list(fragment("CalculatorFragment"));
        // Replace on the calculator's second row opens a rate list under the tag
        // BankRateFragment_yahoo, separate from the bank rate list's tag.
        calculator.getChildAt(1).findViewById(R.id.btn_replace).performClick();
        idle();
        Fragment rates = fragment("BankRateFragment_yahoo");
        RecyclerView list = list(rates);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            codes.add(((SearchableBankRate) ((BaseListAdapter) list.getAdapter()).getItem(i)).getCurrency().getCode());
        }
        // The bundled feed's 14 currencies less EUR, CNY, JPY and HKD, after the requested USD.
        assertEquals("USD", codes.get(0));
        assertEquals(11, codes.size());
        assertTrue(Collections.disjoint(codes, Arrays.asList("EUR", "CNY", "JPY", "HKD")));
        // Tapping a row hands its currency back to the calculator row that asked for it, and
        // closes the list.
        row(list, 2).performClick();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Row 1 of the calculator, the one whose replace button was tapped, now holds the chosen
        // code.
        assertEquals(codes.get(2), calculatorRows().get(1).split("=")[0]);
    }

    /** A back key press, down and up, as the window hands it on. */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private View exitDialog() {
        // The exit dialog is a platform fragment, so it is found through getFragmentManager, not
        // the support manager.
        return activity.getFragmentManager().findFragmentByTag("BottomExitDialogFragment").getView();
    }

    @Test
    public void back_popsTheScreensThenAsksForARatingBeforeExiting() throws Exception {
        giveHsbc();
        start();
        openHsbcRates();
        back();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(fragment("BankRateFragment"));
        back();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The stack is empty and the app is not rated: the exit dialog asks for a rating; its other button exits.
        back();
        assertEquals(View.VISIBLE, exitDialog().findViewById(R.id.rate_prompt_layout).getVisibility());
        assertFalse(activity.isFinishing());
        exitDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());

        // A new activity, sharing the stored not-rated state, repeats the back press so the other
        // button can be tried.
        start();
        back();
        // The sure button opens the app's store page, records the rating, and keeps the app open.
        exitDialog().findViewById(R.id.btn_sure).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.calculator",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(RateDialogHelper.isCommented(activity));
        assertFalse(activity.isFinishing());

        // Once rated, the dialog is a plain exit confirmation, and back exits without it.
        RateDialogHelper.showExitDialog(activity);
        // Called directly to inspect the dialog after rating, because a back press after rating
        // exits without showing it.
        idle();
        assertEquals(View.GONE, exitDialog().findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(app.getString(R.string.sure_exit_app), text(exitDialog(), R.id.btn_sure));
        exitDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertFalse(activity.isFinishing());
        back();
        assertNull(activity.getFragmentManager().findFragmentByTag("BottomExitDialogFragment"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingDialog_showsASecondAfterResumeFromTheThirdStartUntilRated() {
        // The first two starts each pass a second with no dialog; the prompt begins with the third
        // start.
        for (int i = 0; i < 2; i++) {
            start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Built without the helper's 400 ms idle, so the check that nothing shows right after
        // setup is meaningful.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.lordavia.calculator",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(RateDialogHelper.isCommented(activity));

        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A fourth start after rating adds no dialog, so the count stays at the one shown before.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void broadcasts_updateTheBankTimeAndMarkTheLocalCurrency() throws Exception {
        giveHsbc();
        FinanceDao.getInstance(app).saveBankRates("HSBC", Arrays.asList(rate("HKD", "USD", 2, 0.128, 0.127),
                rate("HKD", "JPY", 2, 20, 19)));
        start();
        RecyclerView rates = openHsbcRates();
        RecyclerView banks = list(fragment("BankFragment"));
        assertEquals(View.INVISIBLE, row(banks, 0).findViewById(R.id.updateTime).getVisibility());
        // The rate_changed broadcast names a bank, and the bank list shows that bank's update time
        // without the test reloading it.
        app.sendBroadcast(new Intent("com.lordavia.calculator.rate_changed").putExtra("bank_name", "YAHOO"));
        idle();
        assertEquals(View.VISIBLE, row(banks, 0).findViewById(R.id.updateTime).getVisibility());

        // The device's country (US) is marked until the country code changes to JP.
        assertNotNull(((TextView) row(rates, 0).findViewById(R.id.country_name)).getCompoundDrawables()[0]);
        // Writes JP as the stored country code before the broadcast, so the mark moves from the
        // USD row to the JPY row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_location_last_country_code", "JP").commit();
        app.sendBroadcast(new Intent("com.lordavia.calculator.country_code_changed"));
        idle();
        assertNull(((TextView) row(rates, 0).findViewById(R.id.country_name)).getCompoundDrawables()[0]);
        assertNotNull(((TextView) row(rates, 1).findViewById(R.id.country_name)).getCompoundDrawables()[0]);
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null when there is none.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the calculator rows as code=result, but only for the children attached to the
     * RecyclerView, not for every adapter item; the tests compare a prefix taken with subList.
     */
    private List<String> calculatorRows() {
        RecyclerView list = list(fragment("CalculatorFragment"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.currency_name) + "=" + text(list.getChildAt(i), R.id.result));
        }
        return rows;
    }
}
