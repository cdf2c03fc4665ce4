/*
 * Shows a splash screen that waits for the user's agreement, the ad configuration and runtime
 * permissions before showing a splash ad and then leaving for the main screen. onCreate subscribes
 * to the agreement check, whose result posts ConfigurationCheck after 300 ms. That check proceeds
 * at once if the configuration is loaded, or registers ConfigurationReceiver to wait for its
 * broadcast. Both paths call checkAndRequestPermissions, which reaches showSplashAd directly or
 * through onRequestPermissionsResult. Ad callbacks and delayed tasks on one main-looper handler
 * then call goToMain, whose navigated, jumpPending and destroyed flags let it start the next
 * screen at most once.
 */
package com.lordavia.calculator.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdConfig;
import com.lordavia.ad.AdHelper;
import com.lordavia.ad.SplashAdManager;
import com.lordavia.ad.base.Ad;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.config.AppConfig;
import com.lordavia.userdatacollection.core.UserDataCollector;
import com.lordavia.userdatacollection.core.impl.DefaultUserDataCollector;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.LambdaObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lordavia.calculator.currencyexchange.R;

public class SplashActivity extends FragmentActivity {

    // Runs the postponed jump to the main screen once the splash screen is back in front.
    Runnable pendingJumpTask = new Runnable() {
        @Override
        public final void run() {
            // The flag is cleared before calling goToMain because goToMain does nothing while
            // jumpPending is true.
            if (SplashActivity.this.jumpPending) {
                SplashActivity.this.jumpPending = false;
                SplashActivity.this.goToMain();
            }
        }
    };

    ShimmerFrameLayout shimmerView;
    WeakReference<ViewGroup> adContainer;
    BroadcastReceiver configReceiver;
    /**
     * Set after an ad click or a vlion ad error so the jump waits; while true, goToMain is
     * blocked, and the jump is done later by pendingJumpTask or by the next onResume.
     */
    boolean jumpPending;
    /**
     * Set in onDestroy so delayed tasks or ad callbacks arriving late cannot start MainActivity
     * after the activity is gone.
     */
    private boolean destroyed;
    private Runnable goMainTask = new Runnable() {
        @Override
        public final void run() {
            SplashActivity.this.goToMain();
        }
    };
    /**
     * Guards goToMain so it acts once, even though timeouts, ad dismissal, errors and permission
     * results can all call it.
     */
    private boolean navigated = false;
    /**
     * False when launched with the resume-splash action; then the "splash2" strategy is used and
     * goToMain only finishes, without starting MainActivity.
     */
    boolean showMain = true;
    private SplashAdManager splashAd;
    private UserDataCollector dataCollector = new DefaultUserDataCollector();
    /**
     * Filled in showSplashAd and applied to the ad container when a facebook ad is shown.
     */
    int backgroundColor = 0;

    // Gives up on a splash ad that has not been shown in time.
    Runnable adTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            // Acts only when an ad object exists but has not been shown; with no manager or no ad,
            // the jump is left to the scheduled task or the ad callbacks.
            if (SplashActivity.this.splashAd != null && SplashActivity.this.splashAd.getAd() != null && !SplashActivity.this.splashAd.getAd().isShown()) {
                // Drops any scheduled goMainTask so a second jump is not queued after this one.
                SplashActivity.this.cancelScheduledJump();
                SplashActivity.this.goToMain();
            }
        }
    };
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onStart() {
        super.onStart();
        // The application hook runs only when the application is a BaseApplication.
        if (getApplication() instanceof BaseApplication) {
            ((BaseApplication) getApplication()).onSplashStart();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        this.shimmerView = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        findViewById(R.id.skipCounter1);
        // Held weakly and read back with get() when the ad is shown and when its background is
        // set.
        this.adContainer = new WeakReference<>((ViewGroup) findViewById(R.id.ad_container));
        Intent intent = getIntent();
        if (intent != null && "MVT_ACTION_RESUME_SPLASH_SHOW".equals(intent.getAction())) {
            this.showMain = false;
        }
        // Subscribes with only an onNext handler: completion and subscription do nothing, and an
        // error goes to RxJava's global error handler. The returned subscription is not kept.
        Observable<Boolean> agreement = this.dataCollector.checkAgreement(this, true);
        AgreementConsumer onNext = new AgreementConsumer(this);
        Consumer<Throwable> onError = Functions.ON_ERROR_MISSING;
        Action onComplete = Functions.EMPTY_ACTION;
        Consumer<Disposable> onSubscribe = Functions.emptyConsumer();
        ObjectHelper.requireNonNull(onNext, "onNext is null");
        ObjectHelper.requireNonNull(onError, "onError is null");
        ObjectHelper.requireNonNull(onComplete, "onComplete is null");
        ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null");
        agreement.subscribe(new LambdaObserver<>(onNext, onError, onComplete, onSubscribe));
    }

    private void showSplashAd() {
        this.backgroundColor = ContextCompat.getColor(this, R.color.ad_background);
        // showMain selects the strategy: "splash" for the normal launch, "splash2" for the
        // resume-splash launch.
        AdStrategy strategy = this.showMain ? AdConfig.getInstance().getStrategy("splash") : AdConfig.getInstance().getStrategy("splash2");
        // With no strategy, or one whose isShow is false, no ad is created and the jump simply
        // happens after 3000 ms.
        if (strategy == null) {
            scheduleJump(3000);
        } else if (strategy.isShow()) {
            this.splashAd = AdHelper.createSplashAd(strategy);
            this.splashAd.setCallback(new SplashAdCallback(this));
            this.splashAd.setTargetActivity(MainActivity.class);
            // For the "tt" platform the ad is drawn into the container's parent instead of the
            // container itself.
            if (AdConfig.getInstance().isPlatform("tt")) {
                this.splashAd.show((ViewGroup) this.adContainer.get().getParent());
            } else {
                this.splashAd.show(this.adContainer.get());
            }
            // If no ad is shown within 10000 ms in permission-free mode, or 3000 ms otherwise,
            // adTimeoutTask moves on to the main screen.
            this.handler.postDelayed(this.adTimeoutTask, AppConfig.getInstance().isPermissionFreeMode() ? 10000 : 3000);
        } else {
            scheduleJump(3000);
        }
    }

    private void cancelScheduledJump() {
        this.handler.removeCallbacks(this.goMainTask);
    }

    /**
     * Any earlier goMainTask is removed first, so only the latest delay counts: scheduleJump(3000)
     * called twice 1000 ms apart jumps once, 4000 ms after the first call.
     */
    final void scheduleJump(long delay) {
        cancelScheduledJump();
        this.handler.postDelayed(this.goMainTask, delay);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.shimmerView.startShimmerAnimation();
        // A jump postponed while the activity was in the background, such as after an ad click,
        // happens as soon as the splash is in front again.
        if (this.jumpPending) {
            this.jumpPending = false;
            goToMain();
        }
        if (this.splashAd != null) {
            this.splashAd.onResume();
        }
    }

    @Override
    public void onPause() {
        this.shimmerView.stopShimmerAnimation();
        // Removing pendingJumpTask stops the jump while in the background; jumpPending stays true
        // so onResume performs it on return.
        if (this.jumpPending) {
            this.handler.removeCallbacks(this.pendingJumpTask);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        if (this.splashAd != null) {
            this.splashAd.onDestroy();
        }
        // The receiver exists only while waiting for the configuration broadcast;
        // ConfigurationReceiver unregisters and clears it itself, so this covers a destroy before
        // the broadcast arrives.
        if (this.configReceiver != null) {
            unregisterReceiver(this.configReceiver);
        }
        super.onDestroy();
    }

    // The back key is ignored on the splash screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returning true for the back key marks the event handled; all other keys get the default
        // handling.
        return keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, keyEvent);
    }

    final void goToMain() {
        if (!this.navigated && !this.jumpPending && !this.destroyed) {
            this.navigated = true;
            // The static flag is reset before leaving so MainActivity does not see a value left
            // from an earlier splash.
            MainActivity.vlionSplashShown = false;
            // Without showMain no new screen is started; finishing returns to whatever was below
            // this activity.
            if (this.showMain) {
                Intent intent = new Intent(this, MainActivity.class);
                if (this.splashAd != null && this.splashAd.getAd() != null) {
                    Ad ad = this.splashAd.getAd();
                    if (ad instanceof SplashAd) {
                        intent.putExtra("splashAdUrl", ((SplashAd) ad).getAdUrl());
                    }
                }
                startActivity(intent);
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1024 is the request code used in checkAndRequestPermissions; an empty grantResults
        // counts as all granted here and also leads to the ad.
        if (requestCode == 1024) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                showSplashAd();
                return;
            }
        }
        // Counts required permissions that are not held and for which the system will show no
        // rationale; any such permission leads to the settings dialog.
        int deniedCount = 0;
        for (String permission : getRequiredPermissions()) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && !AdHelper.hasPermission(this, permission)) {
                deniedCount++;
            }
        }
        if (deniedCount > 0) {
            showPermissionDialog();
            return;
        }
        // Any required permission still not held also leads to the dialog, so goToMain, without an
        // ad, is reached only when every required permission is held.
        boolean missing = false;
        for (String permission : getRequiredPermissions()) {
            if (!AdHelper.hasPermission(this, permission)) {
                missing = true;
                break;
            }
        }
        if (missing) {
            showPermissionDialog();
            return;
        }
        goToMain();
    }

    /**
     * The dialog cannot be dismissed: OK opens this app's system settings page and finishes the
     * splash, while Cancel continues to the splash ad without the permissions.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.request_permissions).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + SplashActivity.this.getPackageName()));
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SplashActivity.this.showSplashAd();
            }
        }).show();
    }

    /**
     * The list depends on configuration: empty in permission-free mode, two storage permissions
     * otherwise, and five when shouldRequestPermissions also adds phone state and both location
     * permissions.
     */
    private static List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        if (!AppConfig.getInstance().isPermissionFreeMode()) {
            permissions.addAll(Arrays.asList("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"));
            if (AppConfig.getInstance().shouldRequestPermissions()) {
                permissions.addAll(Arrays.asList("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"));
            }
        }
        return permissions;
    }

    final void checkAndRequestPermissions() {
        // Runtime requests happen only on API 23 and later, when configuration asks for them and
        // not in permission-free mode; otherwise the ad is shown straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppConfig.getInstance().shouldRequestPermissions() && !AppConfig.getInstance().isPermissionFreeMode()) {
            List<String> requiredPermissions = getRequiredPermissions();
            List<String> missingPermissions = new ArrayList<>();
            for (String permission : requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            // Only the permissions not yet granted are requested; the answer arrives in
            // onRequestPermissionsResult with code 1024, which then decides between ad, dialog and
            // main screen.
            if (missingPermissions.size() != 0) {
                String[] permissions = new String[missingPermissions.size()];
                missingPermissions.toArray(permissions);
                requestPermissions(permissions, 1024);
                return;
            }
            showSplashAd();
            return;
        }
        showSplashAd();
    }

    /**
     * Receives the agreement result: agreement leads, after 300 ms, to the configuration check;
     * refusal finishes the splash without going anywhere.
     */
    static final class AgreementConsumer implements Consumer<Boolean> {
        final SplashActivity activity;

        AgreementConsumer(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void accept(Boolean agreed) {
            if (agreed) {
                this.activity.handler.postDelayed(new ConfigurationCheck(this), 300);
            } else {
                this.activity.finish();
            }
        }
    }

    /**
     * Reaches the activity through the consumer that posted it.
     */
    static final class ConfigurationCheck implements Runnable {
        private AgreementConsumer consumer;

        ConfigurationCheck(AgreementConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public final void run() {
            SplashActivity splashActivity = this.consumer.activity;
            // A loaded configuration lets the flow continue at once; otherwise it resumes when the
            // configuration broadcast arrives.
            if (AdConfig.getInstance().isConfigLoaded()) {
                splashActivity.checkAndRequestPermissions();
                return;
            }
            // An existing receiver is reused rather than a second one created.
            if (splashActivity.configReceiver == null) {
                splashActivity.configReceiver = new ConfigurationReceiver(splashActivity);
            }
            splashActivity.registerReceiver(splashActivity.configReceiver, new IntentFilter("com.lordavia.ad.action.configuration.load"));
        }
    }

    static final class ConfigurationReceiver extends BroadcastReceiver {
        private SplashActivity activity;

        ConfigurationReceiver(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Unregisters itself and clears the field so onDestroy does not unregister it again,
            // making this a one-time wait.
            this.activity.unregisterReceiver(this.activity.configReceiver);
            this.activity.configReceiver = null;
            this.activity.checkAndRequestPermissions();
        }
    }

    /**
     * Connects the ad manager to the activity: an unavailable ad becomes a plain jump after 3000
     * ms, and each created splash ad gets a listener.
     */
    static final class SplashAdCallback implements SplashAdManager.Callback {
        final SplashActivity activity;

        SplashAdCallback(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onUnavailable() {
            this.activity.scheduleJump(3000);
        }

        @Override
        public final void onAdCreated(Ad ad) {
            // A listener is attached only when the ad has none, so an existing listener is kept.
            if ((ad instanceof SplashAd) && ((SplashAd) ad).getListener() == null) {
                ((SplashAd) ad).setListener(new SplashAdListener(this, (SplashAd) ad));
            }
        }
    }

    static final class SplashAdListener implements SplashAd.Listener {
        private SplashAd splashAd;
        private SplashAdCallback callback;

        SplashAdListener(SplashAdCallback callback, SplashAd splashAd) {
            this.callback = callback;
            this.splashAd = splashAd;
        }

        @Override
        public final void onDismissed() {
            // Every listener path first removes the timeout, so it cannot fire after the ad has
            // reported back.
            this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
            // A dismissed vlion ad does not navigate here; on the resume-splash launch it only
            // marks MainActivity.vlionSplashShown.
            if (this.splashAd.getPlatform().equals("vlion")) {
                if (!this.callback.activity.showMain) {
                    MainActivity.vlionSplashShown = true;
                    return;
                }
                return;
            }
            this.callback.activity.goToMain();
        }

        @Override
        public final void onClicked() {
            // The click blocks goToMain and tries the jump after 1000 ms; if the activity pauses
            // first, onPause removes the task and onResume makes the jump.
            this.callback.activity.jumpPending = true;
            this.callback.activity.handler.postDelayed(this.callback.activity.pendingJumpTask, 1000);
        }

        @Override
        public final void onError(String message) {
            Log.e("SplashActivity", message);
            // A vlion error takes the same delayed pending-jump path as a click; any other
            // platform goes to the main screen at once.
            this.callback.activity.shimmerView.stopShimmerAnimation();
            this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
            if (this.splashAd.getPlatform().equals("vlion")) {
                if (!this.callback.activity.showMain) {
                    MainActivity.vlionSplashShown = true;
                }
                this.callback.activity.jumpPending = true;
                this.callback.activity.handler.postDelayed(this.callback.activity.pendingJumpTask, 1000);
                return;
            }
            this.callback.activity.goToMain();
        }

        @Override
        public final void onShown() {
            this.callback.activity.shimmerView.stopShimmerAnimation();
            this.callback.activity.handler.removeCallbacks(this.callback.activity.adTimeoutTask);
            // For the facebook platform the container gets the ad background color once the ad is
            // shown, if the container is still alive.
            if (AdConfig.getInstance().isPlatform("facebook") && this.callback.activity.adContainer != null && this.callback.activity.adContainer.get() != null) {
                ((ViewGroup) this.callback.activity.adContainer.get()).setBackgroundColor(this.callback.activity.backgroundColor);
            }
        }
    }
}
