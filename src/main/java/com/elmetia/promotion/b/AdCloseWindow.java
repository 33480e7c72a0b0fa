/*
 * Full page that shows the cached ad unit of the ad_close_window position and dismisses itself
 * when a unit is clicked. createContentView takes the position's first cached unit, logs an
 * impression and builds the unit's view. onViewCreated then marks the position shown and, when a
 * DelayClose strategy exists, starts a countdown on the host window's countdown and close views.
 * onResume switches the panel and title bar to the dark ad colour, and onDestroy restores the
 * theme colours and deactivates the position.
 */
package com.elmetia.promotion.b;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PanelController;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteStrategy;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;
import com.elmetia.support.PromoteDialogs;

import java.util.HashMap;

public class AdCloseWindow extends BasePage {

    public AdCloseWindow(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    @Override
    public String[] getEventNames() {
        // Subscribes to the unit-click event, which handleNotification turns into a dismissal.
        return new String[] { "kt.pr.unit.clicked" };
    }

    @Override
    public View createTitleBar(Context context) {

        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.leftHidden = true;

        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        showContent();

        KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");
        position.onShow();

        KTPromoteStrategy.DelayClose closeStrategy = (KTPromoteStrategy.DelayClose) position
                .strategyForType(KTPromoteStrategy.DelayClose.class);

        // The countdown starts only for a positive delay. Its views are looked up in the host
        // window's decor view, not in this page's content.
        if (closeStrategy != null && closeStrategy.timeAsSeconds > 0) {
            View dialogRoot = PanelController.getHostCallback().getWindow().getDecorView();

            if (dialogRoot != null) {
                TextView count = (TextView) dialogRoot.findViewById(R.id.kt_countdown);
                View close = dialogRoot.findViewById(R.id.kt_close);

                PromoteDialogs.startCloseCountdown(closeStrategy, count, close);
            }
        }

    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        Resources resources = context.getResources();
        // The title bar background is cast to GradientDrawable, so any other drawable type throws
        // ClassCastException here and in onDestroy.
        PanelController.setPanelMode(resources.getColor(R.color.kt_ad_bg_dark));
        ((GradientDrawable) getTitleBar().getBackground()).setColor(resources.getColor(R.color.kt_ad_bg_dark));
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);

        options.transparent = false;
    }

    @Override
    public View createContentView(Context context) {
        View contentView = null;
        KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");
        if (position != null) {
            // Returns null when the position is unknown or holds no cached unit. The impression is
            // logged before the view is built.
            KTPromoteUnit unit = position.firstCache();
            if (unit != null) {
                unit.logImpressed();
                contentView = unit.getView(context, null);
            }
        }

        return contentView;
    }

    @Override
    public void onDestroy(Context context) {
        Resources resources = context.getResources();
        // Restores the panel and title bar theme colours that onResume replaced with the dark ad
        // colour.
        PanelController.setPanelMode(resources.getColor(R.color.kt_theme_background));
        ((GradientDrawable) getTitleBar().getBackground()).setColor(resources.getColor(R.color.kt_theme_titlebar_background));

        KTPromotePosition position = KTPromoteManager.positionById("ad_close_window");

        if (position != null) {
            position.onDeactivated();
        }

        super.onDestroy(context);

    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.matchesName("kt.pr.unit.clicked")) {
            // Dismissal is posted rather than done immediately, and the notification still reaches
            // the base class afterwards.
            PanelController.postDismiss();
        }
        super.handleNotification(notification);
    }

}
