/*
 * Links the promotion manager to app events and shows promotion units as interstitial dialogs.
 * registerObservers listens for app notifications that enable the manager, start preloads and
 * refresh units. showInterstitial checks a position and loads one unit asynchronously. When the
 * unit arrives, it builds a dialog around the unit's view, wires closing and clicks through the
 * "kt.pr.unit.clicked" notification, and runs the delay-display and delay-close countdowns.
 * Dismissing the dialog deactivates the position through deactivatePosition, which also calls
 * BitmapCacheManager.releaseAll.
 */
package com.elmetia.support;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.SysUtils;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteStrategy;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.promotion.b.AdInstallViewProvider;
import com.elmetia.promotion.mediation.MediationService;
import com.elmetia.sdk.R;

import java.util.Observable;
import java.util.Observer;

@TargetApi(5)
public class PromoteDialogs {

    /**
     * Registers one observer for four notification names, and update dispatches on the name. Every
     * later service registration and preload uses the captured context.
     */
    public static void registerObservers(final Context context) {

        Observer observer = new Observer() {

            public void update(Observable observable, Object data) {
                if (data != null && data instanceof Notification) {
                    Notification notification = (Notification) data;
                    if (notification.matchesName("kt.bi.updated")) {
                        // Only arg1 == 1 switches promotions on. It installs the view provider and
                        // the mediation service, sets the preload start time, and enables the
                        // manager after that setup.
                        if (notification.arg1 == 1) {
                            KTPromoteManager.UIProvider = AdInstallViewProvider.getInstance();
                            KTPromoteManager.registerService(context, MediationService.getInstance());
                            // Uses the time the main window opened when one has been recorded;
                            // while mainWindowOpenTime is 0 or less, the app start time is used
                            // instead.
                            KTPromoteManager.appStrategies.preloadEnabledStartTime = AppConfig2.mainWindowOpenTime > 0 ? AppConfig2.mainWindowOpenTime
                                    : AppConfig2.startTime;
                            KTPromoteManager.setEnabled(context, true);
                        }
                    } else if (notification.matchesName("elmetia.window.closed")) {
                        KTPromoteManager.checkRefreshUnits();
                    } else if (notification.matchesName("kt.mainwindow.open")) {
                        // Records the opening time that a later "kt.bi.updated" uses as the
                        // preload start time.
                        KTPromoteManager.startPreload(context, 3);
                        AppConfig2.mainWindowOpenTime = System.currentTimeMillis();
                    } else if (notification.matchesName("kt.topiclistdisplaymodechange")) {
                    }
                }
            }
        };
        NotificationCenter.addObserver(observer, "kt.bi.updated");
        NotificationCenter.addObserver(observer, "elmetia.window.closed");
        NotificationCenter.addObserver(observer, "kt.mainwindow.open");
        NotificationCenter.addObserver(observer, "kt.topiclistdisplaymodechange");
    }

    /**
     * Returns true once a unit load has been requested, not when a dialog is shown; the dialog
     * appears later in onLoadFinish, and only if loading succeeds. It returns false for a null or
     * non-displayable position. It also returns false when the cache lacks a unit and
     * preloadIfMissing is set, and then starts a preload instead. With preloadIfMissing false, it
     * tries to load even without a cached unit.
     */
    public static boolean showInterstitial(final KTPromotePosition position, final String title, final boolean fullScreen,
            boolean preloadIfMissing, final Handler callbackHandler) {
        final Context context = AppContext.getContext();
        boolean result = false;
        if (position == null) {
            return result;
        }
        if (position.checkDisplayable()) {
            if (!position.checkCache(context, -1) && preloadIfMissing) {
                KTPromoteManager.preload(AppContext.getContext(), position.configuration.positionId);
            } else {
                // The unit width passed to loadUnit is 300 for the popup. For full screen it is
                // SysUtils.px2dip of the screen width in pixels.
                int fullScreenWidth = 300;
                if (fullScreen) {
                    DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
                    fullScreenWidth = SysUtils.px2dip(AppContext.getContext(), metrics.widthPixels);
                }
                position.loadUnit(context, fullScreenWidth, new KTPromotePosition.LoadListener() {

                    public void onLoadFinish(final KTPromoteUnit unit, boolean succeed) {
                        if (succeed) {
                            // The popup side is 9/10 of the shorter content edge, or 8/10 when
                            // LayoutMetrics.fullScreen is set; for a 1080 x 1920 content rect that
                            // is 1080 * 9 / 10 = 972 px. Multiplying before dividing keeps integer
                            // division from truncating early.
                            final int popupWidth = Math.min(LayoutMetrics.contentRect.width(), LayoutMetrics.contentRect.height())
                                    * (LayoutMetrics.fullScreen ? 8 : 9) / 10;
                            final int heightOffset = context.getResources().getDimensionPixelSize(
                                    R.dimen.kt_popup_ad_title_height);
                            final ViewGroup layout;
                            if (fullScreen) {
                                layout = (ViewGroup) View.inflate(AppContext.getContext(),
                                        R.layout.kt_promote_position_interstitial_ad_full_screen, null);
                                layout.setBackgroundColor(0xaa000000);
                            } else {
                                layout = (LinearLayout) View.inflate(AppContext.getContext(),
                                        R.layout.kt_promote_position_interstitial_ad_layout, null);
                                View imageLayout = layout.findViewById(R.id.kt_interstitial_ad_container);
                                android.view.ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
                                // The image area gets the popup width minus the title height; with
                                // popupWidth 972 and a 100 px title height, the image area is 872
                                // px tall.
                                params.height = popupWidth - heightOffset;
                                imageLayout.setLayoutParams(params);
                            }
                            final Dialog dialog;
                            if(fullScreen) {
                                dialog = new Dialog(AppContext.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                Window window = dialog.getWindow();
                                window.requestFeature(Window.FEATURE_NO_TITLE);
                                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }else {
                                dialog = new Dialog(AppContext.getContext());
                            }
                            // Every dismissal, whether from the close button or the click
                            // observer, posts "kt.pr.unit.clicked" and deactivates the position.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                public void onDismiss(DialogInterface dialog) {
                                    NotificationCenter.postNotification("kt.pr.unit.clicked");
                                    deactivatePosition(position);
                                }
                            });
                            final Window window = dialog.getWindow();
                            window.requestFeature(Window.FEATURE_NO_TITLE);
                            // Uses a transparent window background so only the inflated layout is
                            // drawn. The dim behind the dialog is set to 0.3 only where SDK_INT is
                            // 14 or higher.
                            window.setBackgroundDrawable(new ColorDrawable(0));
                            if (Build.VERSION.SDK_INT >= 14) {
                                window.setDimAmount(0.3f);
                            }
                            // Not cancelable, so the back key does not close it; closing goes
                            // through the close button or the click notification.
                            dialog.setCancelable(false);
                            window.setWindowAnimations(R.style.kt_fade_animation);

                            if (layout != null) {
                                // The unit's view may still sit in another parent, so it is
                                // detached first; addView throws if the child already has a
                                // parent.
                                View unitView = unit.getView(AppContext.getContext(), null);
                                unitView.setVisibility(View.VISIBLE);
                                if (unitView.getParent() != null) {
                                    ((ViewGroup) unitView.getParent()).removeView(unitView);
                                }

                                ((ViewGroup) layout.findViewById(R.id.kt_interstitial_ad_content_layout)).addView(unitView);
                            }

                            if (fullScreen) {
                                dialog.setContentView(layout);
                            } else {
                                TextView titleView = (TextView) layout.findViewById(R.id.kt_interstitial_ad_title);
                                // Only the popup layout gets its title text set.
                                titleView.setText(title);

                                dialog.setContentView(layout);
                            }

                            // One-shot listener that removes itself before dismissing, so the
                            // notification posted by the dismiss listener does not reach it again.
                            // The callback fires only when the notification's extra is this same
                            // position object.
                            NotificationCenter.addObserver(new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    Notification notification = (Notification) data;
                                    if (notification.matchesName("kt.pr.unit.clicked")) {
                                        NotificationCenter.removeObserver(this);
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if (notification.extra == position && callbackHandler != null) {
                                            // Sends what 0, arg1 1, arg2 0, the same message the
                                            // close button sends.
                                            Message.obtain(callbackHandler, 0, 1, 0).sendToTarget();
                                        }
                                    }
                                }
                            }, "kt.pr.unit.clicked");

                            layout.findViewById(R.id.kt_interstitial_ad_close).setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    /*
                                     * delay 关闭展示期间或 close 图标没有展示出来时，忽略点击事件
                                     */
                                    View wait = layout.findViewById(R.id.kt_interstitial_ad_wait);
                                    View close = layout.findViewById(R.id.kt_interstitial_ad_close);
                                    // startCloseCountdown keeps exactly this state (countdown text
                                    // shown, close icon gone) until its timer finishes. Without
                                    // this check, a tap could close the dialog before the delay
                                    // ends.
                                    if ((wait != null && wait.getVisibility() == View.VISIBLE)
                                            || (close != null && close.getVisibility() != View.VISIBLE)) {
                                        return;
                                    }
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (callbackHandler != null) {
                                        Message.obtain(callbackHandler, 0, 1, 0).sendToTarget();
                                    }
                                }
                            });
                            dialog.show();
                            // Applies the width after show(). Only the popup is narrowed to
                            // popupWidth; the full-screen dialog keeps its theme's size.
                            if (!fullScreen) {
                                WindowManager.LayoutParams params = window.getAttributes();
                                params.width = popupWidth;
                                window.setAttributes(params);
                            }

                            final KTPromoteStrategy.DelayClose delay = (KTPromoteStrategy.DelayClose) position
                                    .strategyForType(KTPromoteStrategy.DelayClose.class);
                            KTPromoteStrategy.DelayDisplay delayDisplay = (KTPromoteStrategy.DelayDisplay) position
                                    .strategyForType(KTPromoteStrategy.DelayDisplay.class);
                            /*
                             * delayDisplay 倒计时期间显示 loading 层
                             */
                            if (delayDisplay != null && delayDisplay.timeAsSeconds > 0) {
                                // Makes the loading layer clickable so taps during the wait land
                                // on it and do not reach the views beneath. It is hidden when the
                                // countdown ends.
                                final View loadingView = dialog.getWindow().getDecorView()
                                        .findViewById(R.id.kt_interstitial_ad_loading_layout);
                                CountdownTimer timer = new CountdownTimer(delayDisplay.timeAsSeconds, 1);
                                timer.setListener(new CountdownTimer.CountdownListener() {

                                    @Override
                                    public void onTick(CountdownTimer countdown, int left) {
                                    }

                                    @Override
                                    public void onStart(CountdownTimer countdown) {
                                        loadingView.setVisibility(View.VISIBLE);
                                        loadingView.setClickable(true);
                                    }

                                    @Override
                                    public void onFinish(CountdownTimer countdown) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                                timer.start();
                            }
                            /*
                             * delay 延迟关闭
                             */
                            if (delay != null && delay.timeAsSeconds > 0) {
                                // Looks up both views through the decor view, which holds the
                                // content set above; they are the same wait and close views the
                                // close handler checks.
                                startCloseCountdown(delay,
                                        (TextView) dialog.getWindow().getDecorView().findViewById(R.id.kt_interstitial_ad_wait),
                                        dialog.getWindow().getDecorView().findViewById(R.id.kt_interstitial_ad_close));
                            }
                            // The impression is logged and the position notified only after the
                            // dialog is shown and its timers have started.
                            unit.logImpressed();
                            position.onShow();
                        }
                    }
                });
                result = true;
            }
        }
        return result;
    }

    /**
     * Hides closeIconView and shows the remaining count in textView while the timer runs, then
     * swaps them back. Every callback touches both views, so neither may be null.
     */
    public static void startCloseCountdown(final KTPromoteStrategy.DelayClose delay, final TextView textView, final View closeIconView) {
        CountdownTimer timer = new CountdownTimer(delay.timeAsSeconds, 1);
        timer.setListener(new CountdownTimer.CountdownListener() {

            @Override
            public void onTick(CountdownTimer countdown, int left) {
                // The empty-string concatenation passes text; setText(int) would treat the number
                // as a string resource id.
                textView.setText("" + left);
            }

            @Override
            public void onStart(CountdownTimer countdown) {
                textView.setVisibility(View.VISIBLE);
                closeIconView.setVisibility(View.GONE);
            }

            @Override
            public void onFinish(CountdownTimer countdown) {
                textView.setVisibility(View.GONE);
                closeIconView.setVisibility(View.VISIBLE);
            }
        });
        timer.start();
    }

    /**
     * Deactivate one promote position.
     * 
     * @param position
     *            position to deactivate. can be <code>null</code>
     */
    public static void deactivatePosition(KTPromotePosition position) {
        // A null position is allowed, but BitmapCacheManager.releaseAll runs in both cases.
        if (position != null) {
            position.onDeactivated();
        }

        BitmapCacheManager.releaseAll();
    }

    /**
     * Load promote units for position.
     * 
     * @param position
     *            Position defined in promotion center APP
     * @param width
     *            unit width
     * @param height
     *            unit height
     * @param preload
     *            preload count required
     * @param listener
     *            batch loading callback listener
     */
    public static void loadPositionUnits(KTPromotePosition position, int width, int height, int preload, final KTPromotePosition.BatchLoadListener listener) {
        // A null or non-displayable position does nothing. The listener is handed on only when the
        // cache holds enough units for preload. Otherwise a preload starts and nothing reports
        // back from this call, so a later call is needed to get units.
        if (position == null) {
            return;
        }
        if (position.checkDisplayable()) {
            Context context = AppContext.getContext();
            boolean isCacheAvailable = position.checkCache(AppContext.getContext(), preload);
            if (isCacheAvailable) {
                position.loadUnits(context, width, height, preload, listener);
            } else {
                KTPromoteManager.preload(context, position.configuration.positionId);
            }
        }
    }
}
