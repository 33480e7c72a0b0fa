/*
 * Shows and dismisses the main panel through static methods that share activePanel, launchIntent
 * and hostCallback. Requests are posted as messages to a new Handler on the main looper, which
 * makes them callable from any thread. A show request passes through showIfAllowed: configuration,
 * network and initialization checks, an optional test-mode dialog, and the storage permission
 * check. It ends in showPanel, which replaces any open MainFrame, shows it in a full-screen
 * PopupDialog and opens either a given page or a tab. Other helpers read or change the active
 * panel and the launch intent's action flags.
 */
package com.elmetia.core.page;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.PermissionCallback;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.PermissionManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tagging.Tagging;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.PageContainer;

/**
 * Message codes that the handler from createHandler understands.
 */
@TargetApi(8)
public class PanelController {

    private final static int MSG_SHOW = 1;
    private static final int MSG_DISMSIS = 2;

    public static MainFrame activePanel;
    public static Intent launchIntent;
    public static WindowHost hostCallback;

    // creates a new main-thread handler for panel show/dismiss messages
    public static Handler createHandler() {
        // Each call returns a new Handler bound to the main looper, so messages are always handled
        // on the main thread.
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_SHOW:
                        // The message object selects the entry: null shows with no intent, a
                        // BasePage opens that page, and anything else is cast to Intent.
                        if (msg.obj == null) {
                            showIfAllowed(null, null);
                        } else {
                            if (msg.obj instanceof BasePage) {
                                showIfAllowed(null, (BasePage) msg.obj);
                            } else {
                                showIfAllowed((Intent) msg.obj, null);
                            }
                        }
                        break;
                    case MSG_DISMSIS:
                        dismissPanel();
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, and a plain
                // Handler's version does nothing.
                return false;
            }
        });
    }

    public static void showEmpty() {
        postShowIntent(null);
    }

    // post the launcher action in handler
    public static void postShowIntent(Intent intent) {
        Message msg = new Message();
        msg.what = MSG_SHOW;
        msg.obj = intent;
        createHandler().sendMessage(msg);
    }

    // post the launcher action in handler
    public static void postShowPanel(BasePage startPage) {
        Message msg = new Message();
        msg.what = MSG_SHOW;
        msg.obj = startPage;
        createHandler().sendMessage(msg);
    }

    /**
     * The actual entry to show panel
     */
    public static void showIfAllowed(final Intent intent, final BasePage startPage) {

        // When any of these checks fails, the request is dropped without feedback.
        if (GameConfig.enabled && SysUtils.isNetworkAvailable(AppContext.getContext())
                && GameConfig.isInitialized()) {
            // report first launch
            Analytics.reportFirstLaunch(AppContext.getContext());

            // check development mode
            if (GameConfig.testMode) {
                AlertDialogBuilder dlg = new AlertDialogBuilder(
                        AppContext.getContext(), R.layout.lanvotec_dialog);

                dlg.setTitle(R.string.kt_development_mode);
                dlg.setMessage(R.string.kt_in_development);
                dlg.setPositiveButton(R.string.kt_i_know,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The storage permission check only continues once the test-mode
                                // dialog's button is pressed.
                                checkStoragePermission(intent, startPage);
                            }
                        });
                dlg.show();
            } else {
                checkStoragePermission(intent, startPage);
            }
        }
    }

    public static void checkStoragePermission(final Intent intent,
                                              final BasePage startPage) {

        ToastUtil.requestPermission(AppContext.getContext(), new PermissionCallback(Manifest.permission.WRITE_EXTERNAL_STORAGE) {

            @Override
            public void onPermissionResult(boolean isPermissionGranted,
                                           boolean willNeverAskAgain) {
                // When permission is denied, a settings dialog is shown instead, with the app name
                // formatted into both messages.
                if (isPermissionGranted) {
                    showPanel(intent, startPage);
                    return;
                }
                Context context = AppContext.getContext();
                String appName = SysUtils.getAppName(context);
                PageUtils.showSettingsDialog(
                        context,
                        ToastUtil.format(
                                context.getString(R.string.kt_allow_storage),
                                new Object[]{appName}),
                        ToastUtil.format(
                                context.getString(R.string.kt_activate_storage),
                                new Object[]{appName}));

            }
        });

    }

    public static void showPanel(Intent intent, BasePage startPage) {
        // After this line launchIntent is never null, so the markActionHandled flags from an
        // earlier show are discarded.
        launchIntent = (intent != null) ? intent : new Intent();

        // close existing panel if existed
        Context context = AppContext.getContext();

        // Only one panel is kept: the previous one is closed before the new MainFrame replaces it.
        if (activePanel != null) {
            activePanel.close(context);
        }

        CoreConfig.getWindowSettings().setEnabled(true);
        CoreConfig.getInstance().setFrameShowing(true);

        // init a new panel
        activePanel = new MainFrame(context);

        // show panel
        PopupDialog dlg = new PopupDialog(context, activePanel);
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dlg.show();

        // dispatch selected tab
        if (startPage != null) {
            // A given start page is pushed onto the new panel's page stack after the tabs are
            // cleared. This relies on activePanel having just been assigned.
            activePanel.clearTabs();
            PageContainer container = getCurrentContainer();
            container.pushPage(context, startPage, null, null);
        } else {
            // determine targetModule
            int defaultModule = 0;
            // Example: without a tablet layout and with defaultTabEnabled set, the default module
            // is 1002. This default is used only when no intent is given.
            if (AppConfig.tabletLayout) {
                defaultModule = 1000;
            } else {
                if (AppConfig.defaultTabEnabled) {
                    defaultModule = 1002;
                } else {
                    defaultModule = 1004;
                }
            }

            int target = 0;
            if (intent != null) {
                // An intent without the "target-module" extra opens module 1000.
                target = intent.getIntExtra("target-module", 1000);
            } else {
                target = defaultModule;
            }

            activePanel.selectTab(target, null, "show");
            Tagging.startCommunityOpen(context, "show", LoginManager.isLoggedIn());
        }

        // The permission refresh runs on both the start-page path and the tab path.
        PermissionManager.refresh();
    }

    /**
     * Get the arguments from the outside caller
     */
    public static Intent getLaunchIntent() {
        return launchIntent;
    }

    /**
     * Return the page container of the active panel
     */
    public static PageContainer getCurrentContainer() {
        return activePanel != null ? activePanel.getPageStack() : null;
    }

    /**
     * Get the actual current page item
     */
    public static BasePage getCurrentPanelItem() {
        PageContainer container = getCurrentContainer();
        return container != null ? (BasePage) container.getCurrentPage() : null;
    }

    public static BaseDialog getHostCallbackAsDialog() {
        // Casting fails with ClassCastException if the registered host is not a BaseDialog.
        return (BaseDialog) hostCallback;
    }

    public static WindowHost getHostCallback() {
        return hostCallback;
    }

    public static void setHostCallback(WindowHost dialog) {
        PanelController.hostCallback = dialog;
    }

    /**
     * Dismiss the panel
     */
    public static void postDismiss() {
        // Dismissal is posted like show, so it runs on the main thread after any show messages
        // already queued.
        createHandler().sendEmptyMessage(MSG_DISMSIS);
    }

    public static void dismissPanel() {
        if (null != activePanel) {
            activePanel.close(AppContext.getContext());
            Tagging.endCommunityOpen(AppContext.getContext());
        }
        // The reference is cleared and the "kt.dismiss" notification is posted even when no panel
        // was open.
        activePanel = null;
        NotificationCenter.postNotification("kt.dismiss");
    }

    /**
     * Set the flag indicate that the action has been consumed by some page.
     *
     * @param action
     */
    public static void markActionHandled(String action) {
        if (launchIntent != null) {
            // The flag is stored as an extra on the launch intent under "action-handled-" plus the
            // action name, so it lasts only until the next showPanel.
            launchIntent.putExtra("action-handled-" + action, true);
        }
    }

    public static boolean isActionHandled(String action) {
        boolean ret = false;
        if (launchIntent != null) {
            ret = launchIntent.getBooleanExtra("action-handled-" + action, false);
        }
        return ret;
    }

    public static void setTabIndicatorVisible(boolean visibility) {
        if (null == activePanel) {
            return;
        }
        View rootView = activePanel.getRootView();
        if (null == rootView) {
            return;
        }
        View indicatorView = rootView
                .findViewById(R.id.lanvotec_tabpage_indicator_parentview);
        if (indicatorView != null) {
            int visible = visibility ? View.VISIBLE : View.GONE;
            // The view is only touched when its visibility actually changes.
            if (indicatorView.getVisibility() != visible) {
                indicatorView.setVisibility(visible);
            }
        }

        // With a custom frame background, a visible indicator picks the portrait or landscape
        // drawable, while a hidden indicator uses the full-screen drawable.
        if (AppConfig.customFrameBackground) {// custom frame background
            //show Indicator
            ViewFlipper contentView = (ViewFlipper) rootView
                    .findViewById(R.id.lanvotec_tabpage_content_parentview);
            int orientation = AppContext.getContext().getResources().getConfiguration().orientation;

            if (visibility) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    contentView.setBackgroundResource(R.drawable.lanvotec_frame_background_port);
                } else {
                    contentView.setBackgroundResource(R.drawable.lanvotec_frame_background_land);
                }
            } else {//hide Indicator
                contentView.setBackgroundResource(R.drawable.lanvotec_frame_background_full_screen);
            }
        }
    }

    /**
     * API for dispatching action to tab for system
     *
     * @param tabId
     */
    public static void dispatchAction(int tabId, BasePage activePage,
                                      String source) {
        // When no panel is open, the action is ignored.
        if (null != activePanel) {
            activePanel.selectTab(tabId, activePage, source);
        }
    }

    /**
     * A simplified version for {@link #dispatchAction(int, BasePage, String)}
     *
     * @param tabId
     */
    public static void dispatchActionSimple(int tabId, String source) {
        dispatchAction(tabId, null, source);
    }

    /**
     * Set the flag indicating if setting full-screen
     *
     * @param enable
     */
    public static void setFullScreen(boolean enable) {
        // The flag is stored for LayoutMetrics.computeLayout even when no panel is open. An open
        // panel is also told to reapply its orientation.
        LayoutMetrics.fullScreen = enable;
        if (activePanel != null) {
            activePanel.applyOrientation(enable);
        }
    }

    public static Animation getEnterAnimation() {
        return null;
    }

    public static Animation getExitAnimation() {
        return null;
    }


    public static void setPanelMode(int panelMode) {
        if (null == activePanel) {
            return;
        }
        // The mode value is passed straight through as the panel's background colour.
        activePanel.setBackgroundColor(panelMode);
    }

}
