/*
 * Provides the shared lifecycle for pages shown in a PageContainer. createView builds a content
 * frame holding the body and a hidden overlay, stacks it under a title bar when there is one, and
 * keeps it invisible until showContent. The attach, view-created, resume, pause, destroy and
 * detach callbacks set up and undo click listeners, pull-to-refresh, notification observers,
 * adapter caches and request tags, and they time visibility for the page-view event sent from
 * onDestroy. Notifications arriving through update are either handled at once or queued in
 * pendingNotifications until the next onResume flushes them. Loading indicators go through a
 * main-looper Handler with a 200 ms delay, and a hideLoading before that delay ends cancels the
 * show.
 */
package com.elmetia.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusBarManager;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.WindowHost;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.network.request.RequestManager;
import com.elmetia.sdk.R;
import com.elmetia.widget.OriginController;
import com.elmetia.widget.PageContainer;
import com.elmetia.widget.PressFeedbackTouchListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * 页面基类
 */
@TargetApi(8)
public abstract class BasePage extends OriginController implements Handler.Callback, PullRefreshView.OnPullRefreshViewListener, Observer {

    /**
     * Set by scheduleLoading when the delayed show message is queued, and cleared by hideLoading
     * or the hide message. handleMessage shows the indicator only while this is still true, and a
     * second scheduleLoading before a hide is ignored.
     */
    public boolean loadingScheduled;//页面是否显示loading动画
    /**
     * Zero means no interval is running. recordPageVisit sets it on each resume, and
     * reportPageView resets it to zero after sending.
     */
    public long pageStartTime;//标记页面开始显示的时间
    /**
     * Milliseconds, summed by onPause and reportPageView. onPause does not reset pageStartTime, so
     * reportPageView adds the open interval only when isPaused() is false.
     */
    public long pageDuration;//统计页面可见的累积时间
    /**
     * Set by showContent and cleared by hideContent. refreshTitleBar reads it to show the add
     * button again on a rebuilt title bar.
     */
    public boolean addButtonShown;//添加按钮是否显示
    /**
     * FrameLayout holding the body view and the overlay. createView leaves it INVISIBLE until
     * showContent, and updateStatusBarMargin changes its top margin.
     */
    public View contentView;
    /**
     * Static, so all pages share it: it holds the quick-action icon last shown in the host window.
     * updateQuickAction uses it to skip the entry animation when the button is still visible with
     * the same icon.
     */
    public static int lastQuickActionRes = 0;

    /**
     * Per-page settings. getPageConfig creates one lazily, and createView passes it to
     * configurePage before any view is built, so fields read during layout, such as layoutId and
     * fullScreen, must be set there.
     */
    public static class PageOptions implements Cloneable {
        public String name;//页面名称
        /**
         * 页面布局文件ID
         */
        public int layoutId;
        /**
         * 是否透明页面（弹出层）
         */
        public boolean transparent = false;
        /**
         * 是否应用一体化状态栏,StatusBar
         */
        public boolean integratedStatusBar = false;
        /**
         * 页面接收系统Notification的类型 0:不接收，>0代表接收
         */
        public int notificationType = 0;
        /**
         * 页面接收的Notification的总数，默认20
         */
        public int notificationLimit = 20;
        /**
         * 在伸缩panel上的右上角快捷action按钮
         */
        public int quickActionRes;
        /**
         * 绑定响应的控件id数组
         */
        public int[] clickableIds;
        /**
         * 是否是在其他容器中弹出的的页面
         */
        public boolean embedded;
        /**
         * 是否占满全屏幕,即TitleBar和内容都占满
         */
        public boolean fullScreen = false;
        /**
         * 此页面在PopupContainer中显示
         */
        public boolean inPopupContainer = false;
        /**
         * 页面显示时是否不上报pv事件,默认上报
         */
        public boolean skipReport = false;
        /**
         * 列表每页的条数 (PagedListPanel's page size)
         */
        public int rows = 20;
        /**
         * 列表分页方式 (PagedListPanel's paging mode: 0 pages by number, otherwise by offset)
         */
        public int columns;
        /**
         * 页面优先级
         */
        public int priority;
        /**
         * 标题栏是否有返回/首页按钮 (set by PageBuilder)
         */
        public boolean hasLeftButton;
    }

    /**
     * Upper bounds in seconds (5 s, 20 s, 60 s, 5 min, 20 min) for the duration buckets in
     * reportPageView. DURATION_LABELS has one more entry, which is used when a duration reaches
     * the last bound.
     */
    public static final int[] DURATION_BOUNDS = new int[]{5, 20, 60, 5 * 60, 20 * 60};

    public static final String[] DURATION_LABELS = new String[]{"0-5s", "5-20s", "20-60s", "1-5m", "5-20m", ">20m"};

    public static int pageCounter = 0;

    /**
     * Visit counts keyed by page name, shared by every page in the process. recordPageVisit
     * increments them and getVisitCount reads them. A page without a name counts under the null
     * key, which HashMap accepts.
     */
    public static Map<String, Integer> pageVisitCounts = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Notifications received while the page is paused and not listed in subscribedTypes. update
     * creates it lazily, flushPendingNotifications drains it, and onDestroy sets it to null.
     */
    public Vector<Notification> pendingNotifications;//未被处理的notification
    /**
     * Names that update handles even while the page is paused. addSubscription fills it, and
     * update reads it under a lock on the list itself.
     */
    public ArrayList<String> subscribedTypes;//已订阅的Notification类型
    public PageOptions pageConfig;
    /**
     * Read from the standalone-mode intent extra. It stays false when the intent or the extra is
     * absent.
     */
    public boolean standaloneMode; //页面是否在单独的容器中显示
    public Context appContext;

    /**
     * Copies the source page and the standalone flag from the intent extras. A null intent leaves
     * pageSource null, so getPageSource later falls back to the previous page in the container.
     */
    public BasePage(Context context, Intent intent, HashMap<String, Object> data) {
        this(context);
        if (intent != null) {
            pageSource = intent.getStringExtra("pageSource");
        }
        if (intent != null) {
            standaloneMode = intent.getBooleanExtra("standalone-mode", false);
        }
    }

    /**
     * Keeps the context for getAppContext. showPopupMenu casts that stored context to Activity.
     */
    public BasePage(Context context) {
        super(context);
        appContext = context;
    }

    /** 在此方法中配置页面选项 */
    public void configurePage(PageOptions options) {
    }

    /**
     * 通过pageConfig.layoutId 指定页面body的资源
     * 或者,重写此方法:创建页面主体内容视图.
     */
    public View createContentView(Context context) {
        // The default returns null. It is only consulted when layoutId is 0.
        return null;
    }

    public int overlayId;//遮罩view的id

    /** 对应LifeCycle中onCreate */
    @Override
    public View createView(Context context) {
        // The lazily created options are passed through configurePage before anything reads them.
        // inPopupContainer is set first, so a subclass can still read or overwrite it there.
        PageOptions pageConfig = getPageConfig();

        pageConfig.inPopupContainer = getContainerRef() != PanelController.getCurrentContainer();//当前容器非面板容器

        configurePage(pageConfig);

        // The navbar flag is taken from isTransparent() and set before computeLayout runs.
        // onResume repeats this pair when the page is in the panel's current container.
        LayoutMetrics.hasNavbar = isTransparent();
        LayoutMetrics.computeLayout(getAppContext());

        //---------------页面背景
        View titleBar = createTitleBar(context);
        contentView = new FrameLayout(context);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        contentView.setBackgroundColor(Color.TRANSPARENT);
        // Either inflated from layoutId or produced by createContentView. It is added to the frame
        // unconditionally, so a subclass must supply one of the two.
        View contentView1 = createBodyView(context);
        //遮罩View
        View overlay = new View(context);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        // The overlay id comes from the current time truncated to int and passed through Math.abs.
        // handleMessage finds the overlay again by this id.
        overlayId = (int) System.currentTimeMillis();
        overlayId = Math.abs(overlayId);
        overlay.setId(overlayId);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Orientation decides which framed title-bar background is used and whether the content
        // keeps a bottom margin.
        int orient = context.getResources().getConfiguration().orientation;

        ((ViewGroup) contentView).addView(contentView1);
        ((ViewGroup) contentView).addView(overlay);

        View wrapper;
        if (titleBar != null) {
            titleBar.setId(TAG_TITLE_BAR);
            // In framed style, portrait and landscape without a navbar use the same rounded
            // background. Only landscape with a navbar uses the land variant.
            if (AppConfig.framedStyle) {
                if (orient == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                    titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
                } else {//横屏
                    if (LayoutMetrics.hasNavbar) {
                        //横屏,底部导航下,TitleBar无圆角
                        titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background_land);
                    } else {//横屏,无底部导航
                        //竖屏图片
                        titleBar.setBackgroundResource(R.drawable.lanvotec_frame_titlebar_background);
                    }
                }
            }

            // With a title bar, the title bar and the content frame are stacked vertically.
            // refreshTitleBar later inserts the rebuilt bar at index 0 of this layout.
            LinearLayout linear = new LinearLayout(context);
            linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.addView(titleBar);
            if (AppConfig.framedStyle) {
                //非竖屏带底部导航时,内容区留出圆角边距
                if (!(orient == Configuration.ORIENTATION_PORTRAIT && LayoutMetrics.hasNavbar)) {
                    // Example: landscape with a navbar in framed style takes this branch. Unless
                    // fullScreen is set, the frame gets a bottom margin of
                    // kt_round_corner_border_size and the body gets a 3 dp bottom padding.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                            .MATCH_PARENT);
                    if (!getPageConfig().fullScreen) {
                        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.kt_round_corner_border_size);
                    }
                    contentView1.setPadding(0, 0, 0, getPageConfig().fullScreen ? 0 : com.lanvotec.util.SysUtils.dip2px(context, 3));
                    linear.addView(contentView, params);
                } else {
                    linear.addView(contentView);
                }
            } else {
                linear.addView(contentView);
            }
            wrapper = linear;
        } else {
            wrapper = contentView;
        }
        //--------------页面背景
        contentView.setVisibility(View.INVISIBLE);//曝光前隐藏
        // The returned root carries TAG_CONTENT_VIEW, whether it is the vertical layout or the
        // bare content frame.
        wrapper.setId(TAG_CONTENT_VIEW);
        return wrapper;
    }

    /**
     * 创建页面主体内容控件树
     */
    public View createBodyView(Context context) {
        // A non-zero layoutId takes precedence over createContentView. Inflation casts the context
        // to Activity, so pages built from a layout need an Activity context.
        PageOptions cfg = getPageConfig();
        int resId = cfg.layoutId;
        if (resId != 0) {
            return ((Activity) context).getLayoutInflater().inflate(resId, null);
        } else {
            return createContentView(context);
        }
    }

    /** for extended */
    public View createTitleBar(Context context) {
        // Returning null builds the page without a title bar, and createView then uses the content
        // frame itself as the root.
        return null;
    }

    /** 重新创建标题栏 */
    public void refreshTitleBar() {
        // Does nothing when the current root has no title bar.
        View titleBar = getRootView().findViewById(TAG_TITLE_BAR);
        if (titleBar != null) {
            ViewGroup vg = (ViewGroup) getRootView();
            // When the root view is itself a FrameLayout, its first child is used as the title
            // bar's parent.
            if (vg instanceof FrameLayout) {
                vg = (ViewGroup) vg.getChildAt(0);
            }
            vg.removeView(titleBar);
            // The new bar keeps the old bar's background, so the framed-style background chosen in
            // createView survives. If createTitleBar returns null, the old bar stays removed.
            View newTitleBar = createTitleBar(getAppContext());
            if (newTitleBar != null) {
                newTitleBar.setBackgroundDrawable(titleBar.getBackground());
                newTitleBar.setId(TAG_TITLE_BAR);
                vg.addView(newTitleBar, 0);
                //titlebar已添加到视图,刷新close button
                updateCloseButton();
            }
            // Restores the add button on the new bar when showContent had shown it.
            if (addButtonShown) {
                showAddButton();
            }
        }
    }

    /**
     * 刷新关闭按钮
     * 标题栏关闭按钮
     */
    public void updateCloseButton() {
        // The close button lives in the host window's decor view, not in this page, so without a
        // host callback the method does nothing.
        WindowHost host = PanelController.getHostCallback();
        if (host != null) {
            PageOptions cfg = getPageConfig();
            View btn = host.getWindow().getDecorView().findViewById(R.id.kt_close);
            // A transparent page hides the button whenever it is found. An opaque page makes it
            // visible only when a title bar exists and the button is enabled.
            if (cfg.transparent && btn != null) {
                //弹出层不显示关闭按钮
                btn.setVisibility(View.GONE);
            }
            View titleBar = getTitleBar();
            if (titleBar != null && btn != null && btn.isEnabled()) {
                btn.setVisibility(cfg.transparent ? View.GONE : View.VISIBLE);
                // Only reached when the button is enabled, so a disabled button leaves the title
                // bar padding as it is.
                if (cfg.transparent && titleBar != null) {
                    titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), 0, titleBar.getPaddingBottom());
                }
            }
        }
    }

    /**
     * @return 返回标题栏
     */
    public View getTitleBar() {
        // Returns null while isLoadingBlocked() is true or before a root view exists. Callers such
        // as onResume and showAddButton then treat the page as having no title bar.
        return !isLoadingBlocked() && getRootView() != null ? getRootView().findViewById(TAG_TITLE_BAR) : null;
    }

    /**
     * Fixed ids given to the title bar and to the returned root in createView. getTitleBar and
     * refreshTitleBar look the title bar up by TAG_TITLE_BAR.
     */
    private static final int TAG_TITLE_BAR = 1000;

    private static final int TAG_CONTENT_VIEW = 2000;

    @Override
    public void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        //-------------内存优化
        releaseViews();
        // The refresh view is found by a fixed id. This page becomes its listener, and its minimum
        // refresh interval is set to 5000 ms.
        PullRefreshView pullRefView = getRefreshView();//下拉刷新控件
        if (pullRefView != null) {
            pullRefView.setOnPullRefreshViewListener(this);
            pullRefView.setMinRefreshInterval(5 * 1000);
        }
        //-------------按钮点击
        bindClickListeners(rootView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //收听相关notification
        String[] notitypes = getEventNames();
        // Each name from getEventNames is observed from attach onward. onDestroy unregisters the
        // page with NotificationCenter.removeObserver(this).
        if (notitypes != null) {
            for (String nt : notitypes) {
                NotificationCenter.addObserver(this, nt);
            }
        }
    }

    public String[] getEventNames() {
        // Null means onAttach registers no notification names.
        return null;
    }

    public boolean isTransparent() {
        // Sets the navbar flag before layout and, in the panel container, the tab indicator
        // visibility.
        return false;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Counts the visit and restarts the visibility timer on every resume, embedded pages
        // included.
        recordPageVisit();
        // Embedded pages skip all host-window updates: close button, quick action, status bar and
        // tab indicator.
        if (!getPageConfig().embedded) {
            updateCloseButton();
            updateQuickAction();
            if (getTitleBar() != null) {
                StatusBarManager.setIntegrated(getPageConfig().integratedStatusBar);
            }

            //接受相关通知
            if (getPageConfig().integratedStatusBar) {
                // These two names reach update, whose handleNotification call recalculates the
                // content top margin.
                NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.hide");
                NotificationCenter.addObserver(this, "kt.queuedtask.statusbar.show");
                updateStatusBarMargin();
            }
            PageUtils.clearPending();//页面可见时,清取消息
            // Only a page in the panel's current container sets the tab indicator and recomputes
            // layout from isTransparent().
            if (getContainerRef() == PanelController.getCurrentContainer()) {
                PanelController.setTabIndicatorVisible(isTransparent());
                LayoutMetrics.hasNavbar = isTransparent();
                LayoutMetrics.computeLayout(getAppContext());
            }
        }
        //页面获得焦点,提升
        CoreConfig.setUserState(1);
        // Runs for embedded pages as well. It sets user state 1 and posts kt.useraction before the
        // notifications queued while paused are drained.
        NotificationCenter.postNotification("kt.useraction");
        flushPendingNotifications();//处理滞留的Notification
    }

    @Override
    public void onPause(Context context) {
        // Adds the time since the last resume to pageDuration. For example, resumed for 8 s then
        // paused adds 8000. pageStartTime is left as it is, and reportPageView avoids counting
        // this interval twice by checking isPaused().
        if (pageStartTime > 0) {
            //记录使用时长
            pageDuration += (System.currentTimeMillis() - pageStartTime);
        }
        releaseViews();
        //adapter释放图片缓存
        int[] adviewids = getAdapterViewIds();
        // Adapters are only paused here. onDestroy releases them and detaches them from their
        // views.
        if (adviewids != null) {
            for (int vid : adviewids) {
                AdapterView<?> adview = (AdapterView<?>) getRootView().findViewById(vid);
                if (adview != null) {
                    ItemAdapter adapter = ItemAdapter.from(adview);
                    if (adapter != null) {
                        adapter.pause();
                    }
                }
            }
        }
        // The superclass pause runs last, after this page's timing and adapter work.
        super.onPause(context);
    }

    /** 绑定按钮等控件点击事件 */
    public void bindClickListeners(View rootView) {
        int[] viewids1 = getPageConfig().clickableIds;
        if (viewids1 != null) {
            for (final int vid : viewids1) {
                final View v = rootView.findViewById(vid);
                // clickedViewIds keeps an id from being bound twice when bindClickListeners runs
                // again on the same page. Ids missing from the root are skipped and can be bound
                // on a later call.
                if (v != null && !clickedViewIds.get(vid)) {
                    v.setOnClickListener(new ClickListener() {

                        @Override
                        public void onSingleClick(View v) {
                            // ClickListener delivers onSingleClick, which forwards to
                            // onViewClicked for subclasses.
                            onViewClicked(v);
                        }

                    });
                    clickedViewIds.put(vid, true);
                    List<Integer> ignoredIds = getIgnoredViewIds();
                    // Press feedback is attached to every bound view except ids in
                    // getIgnoredViewIds. A null list excludes none.
                    if (ignoredIds == null || !ignoredIds.contains(vid)) {
                        v.setOnTouchListener(new PressFeedbackTouchListener());
                    }
                }
            }
        }
    }

    public List<Integer> getIgnoredViewIds() {
        return null;
    }

    /**
     * 页面进入或退出环节提交动画
     */
    public void performTransition(Context context, Animation enterAnim, Animation exitAnim) {
        // Uses getContainerRef, not getContainer, so a container set through setContainer is not
        // the one this page leaves.
        PageContainer container = getContainerRef();
        if (container != null) {
            // The current page is popped with the animations; any other page is removed without
            // them. The window's container, left empty, then triggers action 1000.
            if (container.getCurrentPage() == this) {
                container.popPage(context, enterAnim, exitAnim);
            } else {
                container.removePage(context, this);
            }
            if (container.getPageCount() == 0 && container == PanelController.getCurrentContainer()) {
                PanelController.dispatchActionSimple(1000, "community_notification");
            }
        }
    }

    public void onEnter(Context context) {
        // onEnter and onExit run the same transition, removing this page from its container with
        // the panel's enter and exit animations.
        performTransition(context, PanelController.getEnterAnimation(), PanelController.getExitAnimation());
    }

    public void onExit(Context context) {
        performTransition(context, PanelController.getEnterAnimation(), PanelController.getExitAnimation());
    }

    /**
     * 检查某个界面是否有效
     */
    public boolean isValidPage(OriginController page) {
        // Only null is rejected. pushPage, replacePage and presentPage gate on this check, so a
        // subclass can narrow it.
        return page != null;
    }

    /** 给下级页面压栈 */
    public void pushPage(Context context, OriginController page) {
        if (isValidPage(page)) {
            // A page pushed into a container other than this page's reference container is tagged
            // with this page's name as its source. setPageSource keeps any source already set. The
            // cast requires the pushed page to be a BasePage.
            if (getContainer() != getContainerRef()) {
                ((BasePage) page).setPageSource(getPageConfig().name);
            }
            getContainer().pushPage(context, page, PanelController.getEnterAnimation(), PanelController.getExitAnimation());
        }
    }

    public void replacePage(Context context, OriginController page) {
        if (isValidPage(page)) {
            // The same push as pushPage, but without setting the new page's source.
            getContainer().pushPage(context, page, PanelController.getEnterAnimation(), PanelController.getExitAnimation());
        }
    }

    public void presentPage(OriginController page) {
        if (isValidPage(page)) {
            // Pushes with null animations, using the stored context instead of one from a caller.
            getContainer().pushPage(getAppContext(), page, null, null);
        }
    }

    /**
     * Reports the page view first, while pageStartTime and pageDuration still hold the timing. The
     * remaining steps undo what onAttach, onViewCreated and onResume set up, and the superclass
     * teardown runs last.
     */
    @Override
    public void onDestroy(Context context) {
        //---上报页面浏览
        reportPageView();
        //-----关闭popupmenu
        PopupMenuHelper.dismissPopupMenu();

        // Called with the page alone, unlike the per-name addObserver calls in onAttach and
        // onResume.
        NotificationCenter.removeObserver(this);
        //---取消未完成loading
        hideLoading();
        //-----内存优化
        releaseViews();
        //-----释放下拉刷新
        PullRefreshView pullRefView = getRefreshView();
        if (pullRefView != null) {
            pullRefView.setOnPullRefreshViewListener(null);
        }
        //----释放所有的Click Listener
        int[] viewids2 = getPageConfig().clickableIds;
        // Clears the click and touch listeners set by bindClickListeners on every configured id
        // still found in the root.
        if (viewids2 != null) {
            for (int vid : viewids2) {
                View view = getRootView().findViewById(vid);
                if (view != null) {
                    view.setOnClickListener(null);
                    view.setOnTouchListener(null);
                }
            }
        }

        // The title bar's left button and tip view are cleared separately, because they are not
        // covered by clickableIds.
        View titleBar = getTitleBar();
        if (titleBar != null) {
            View leftButtonView = titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
            if (leftButtonView != null) {
                leftButtonView.setOnTouchListener(null);
                leftButtonView.setOnClickListener(null);
            }
            View noticeBar = titleBar.findViewById(R.id.lanvotec_simpletitlebar_tip);
            if (noticeBar != null) {
                noticeBar.setOnTouchListener(null);
                noticeBar.setOnClickListener(null);
            }
        }

        //清除ItemAdapter的所有缓存
        int[] adviewids = getAdapterViewIds();
        if (adviewids != null) {
            for (int vid : adviewids) {
                AdapterView<?> adview = (AdapterView<?>) getRootView().findViewById(vid);
                if (adview != null) {
                    ItemAdapter adapter = ItemAdapter.from(adview);
                    if (adapter != null) {
                        adapter.release();
                    }
                    // After release the adapter is detached, so the list view no longer refers to
                    // it.
                    adview.setAdapter(null);
                }
            }
        }

        //清除未处理的Notification
        if (pendingNotifications != null) {
            pendingNotifications.clear();
            pendingNotifications = null;
        }
        //取消请求
        if (requestTags != null) {
            // Each tag recorded by addRequestTag has its outstanding requests cancelled. The
            // verbose log line is only built when logging is on.
            synchronized (requestTags) {
                for (int tag : requestTags) {
                    RequestManager.cancelRequestsByTag(tag);
                    if (KTLog.isLogOn()) {
                        KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromController(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
        clickedViewIds = null;
        super.onDestroy(context);
    }

    @Override
    public void onDetach(Context context) {
        super.onDetach(context);
        // Detaching also runs onEnter, so the page is popped or removed from its reference
        // container.
        onEnter(context);
    }

    public Context getAppContext() {
        return appContext;
    }

    /** 页面发起的请求tag，用来取消request */
    public ArrayList<Integer> requestTags;

    /**
     * Ids already given a click listener by bindClickListeners.
     */
    public SparseBooleanArray clickedViewIds = new SparseBooleanArray();//已绑定过的控件id

    /**
     * Message codes handled in handleMessage for showing and hiding the loading indicator.
     */
    private static final int MSG_SHOW_LOADING = 1001;

    private static final int MSG_HIDE_LOADING = 1002;

    /**
     * Queues a show message 200 ms out, carrying showdcolor in arg1 (overlay) and mask in arg2
     * (mask view). Example: scheduleLoading followed 100 ms later by hideLoading clears
     * loadingScheduled, so when the show message arrives at 200 ms handleMessage does nothing.
     */
    public void scheduleLoading(boolean showdcolor, boolean mask) {
        if (!loadingScheduled) {
            loadingScheduled = true;
            Handler handler = getHandler();
            handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_LOADING, showdcolor ? 1 : 0, mask ? 1 : 0), 200);
        }
    }

    public void showLoading() {
        scheduleLoading(false, false);
    }

    /**
     * Sends a hide only when a show was scheduled, and sends it with no delay.
     */
    public void hideLoading() {
        if (loadingScheduled) {
            loadingScheduled = false;
            getHandler().sendEmptyMessage(MSG_HIDE_LOADING);
        }
    }

    public Handler handler;

    public Handler getHandler() {
        if (handler == null) {
            // Created on first use on the main looper with this page as callback, so loading
            // changes run on the UI thread whichever thread calls showLoading or hideLoading.
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_LOADING: {
                // The indicator, overlay and mask are looked up in the container's current page,
                // which need not be this page.
                if (!isLoadingBlocked() && loadingScheduled) {
                    View root = getContainer().getCurrentPage().getRootView();
                    View loading = root.findViewById(R.id.kt_progress);
                    if (loading != null) {
                        PullRefreshView pullRefView = getRefreshView();
                        // While pull-to-refresh is refreshing, the central indicator stays
                        // invisible, though the overlay and mask are still shown when requested.
                        boolean refreshing = pullRefView != null && pullRefView.isRefreshing();
                        loading.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
                        boolean overlay = msg.arg1 > 0;
                        if (overlay) {
                            View overlayView = root.findViewById(overlayId);
                            if (overlayView != null) {
                                overlayView.setVisibility(View.VISIBLE);
                            }
                        }
                        boolean maskBg = msg.arg2 > 0;
                        if (maskBg) {
                            View mask = root.findViewById(R.id.kt_mask);
                            if (mask != null) {
                                mask.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
            }
            case MSG_HIDE_LOADING: {
                if (!isLoadingBlocked()) {
                    // Clears the flag again, so a show message still in the queue does nothing
                    // when it arrives.
                    loadingScheduled = false;
                    OriginController page = getContainer().getCurrentPage();
                    if (page != null) {
                        View loading = page.getRootView().findViewById(R.id.kt_progress);
                        if (loading != null) {
                            loading.setVisibility(View.INVISIBLE);
                            // The overlay is searched in this page's root, while the indicator and
                            // mask come from the current page. The overlay and mask are only reset
                            // when the indicator view exists.
                            View overlay = getRootView().findViewById(overlayId);
                            if (overlay != null) {
                                overlay.setVisibility(View.GONE);
                            }
                            View mask = page.getRootView().findViewById(R.id.kt_mask);
                            if (mask != null) {
                                mask.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * 菜单键返回事件
     */
    @Override
    public void onBackPressed() {
    }

    public PullRefreshView getRefreshView() {
        return (PullRefreshView) getRootView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores anything that is not a Notification, and ignores everything while
        // isLoadingBlocked() is true.
        if (!isLoadingBlocked() && data != null && data instanceof Notification) {
            Notification noti = (Notification) data;
            // Example: while the page is paused, a notification named in subscribedTypes is
            // handled now and any other is queued. When the page is not paused, every notification
            // is handled at once.
            boolean invalidNote = isPaused();
            if (invalidNote) {//如果不需要处理此Notification
                if (subscribedTypes != null) {
                    synchronized (subscribedTypes) {
                        invalidNote = !subscribedTypes.contains(noti.name);
                    }
                }
            }
            if (invalidNote) {//如果不需要处理此Notification,并且未订阅此Notification
                KTLog.v(getClass().getSimpleName(), "LifeCycle.pendingNotification:" + noti);
                if (pendingNotifications == null) {
                    pendingNotifications = new Vector<Notification>();
                }
                pendingNotifications.add(noti);
            } else {
                KTLog.v(getClass().getSimpleName(), "LifeCycle.handleNotification:" + noti);
                handleNotification(noti);
                //没有待处理的Notification时
                if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                    // A direct handling is followed by onPageActive(false) only when nothing is
                    // still queued. flushPendingNotifications calls onPageActive with true
                    // instead.
                    onPageActive(false);
                }
            }
        }
    }

    /** 添加一个notification订阅 */
    public synchronized void addSubscription(String notificationType) {
        // Null or empty names are ignored, and a name is added only once. This method synchronizes
        // on the page, while update reads the list under the list's own lock.
        if (!TextUtils.isEmpty(notificationType)) {
            if (subscribedTypes == null) {
                subscribedTypes = new ArrayList<String>();
            }
            if (!subscribedTypes.contains(notificationType)) {
                subscribedTypes.add(notificationType);
            }
        }
    }

    public void updateStatusBarMargin() {
        if (getPageConfig().integratedStatusBar) {
            // The cast holds for the FrameLayout.LayoutParams set in createView and for the
            // LinearLayout parameters the frame gets when added under a title bar.
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            //状态栏可见
            mp.topMargin = StatusBarManager.isVisible() ? getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_global_statusbar_height) : 0;
            contentView.setLayoutParams(mp);
            StatusBarManager.bind(contentView);
        }
    }

    /**
     * updateQuickAction
     */
    public void updateQuickAction() {
        // A quickActionRes of -1 leaves the host button untouched. A positive id shows the button,
        // and any other value, the default 0 included, hides it.
        int res = getPageConfig().quickActionRes;
        if (res != -1) {
            if (PanelController.getHostCallback() != null) {
                final ImageView button = (ImageView) PanelController.getHostCallback().getWindow().getDecorView().findViewById(R.id.kt_quick_action);
                if (button != null) {
                    if (res > 0) {
                        // Example: page A shows icon R, then page B, also with R, finds the button
                        // visible and lastQuickActionRes equal. It skips the animation and only
                        // takes over the click listener.
                        boolean animation = button.getVisibility() != View.VISIBLE;
                        boolean images = lastQuickActionRes != res;
                        if (animation || images) {
                            lastQuickActionRes = res;
                            //执行动画
                            button.setVisibility(View.VISIBLE);
                            button.setImageResource(res);
                            button.startAnimation(DisplayUtil.loadAnimation(6));
                        }
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onQuickActionClick();
                            }
                        });
                    } else {
                        // Hiding animates only a visible button and sets it GONE when the
                        // animation ends. The click listener is removed at once either way.
                        if (button.getVisibility() == View.VISIBLE) {
                            Animation anim = DisplayUtil.loadAnimation(7);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    button.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            button.startAnimation(anim);
                        }
                        button.setOnClickListener(null);
                    }
                }
            }
        }
    }

    public void onQuickActionClick() {
    }

    /** Notification处理回调 */
    public void handleNotification(Notification noti) {
        // A subclass that overrides this must call super to keep the content margin in step with
        // the status bar notifications.
        if (noti.matchesName("kt.queuedtask.statusbar.hide") || noti.matchesName("kt.queuedtask.statusbar.show")) {
            //显示/隐藏状态栏,重新计算状态栏高度
            updateStatusBarMargin();
        }

    }

    /** 执行未被处理的Notification */
    public synchronized void flushPendingNotifications() {
        // Handling stops as soon as isLoadingBlocked() is true. The list is cleared only when the
        // page is not blocked after the loop, and onPageActive(true) runs whenever the list
        // exists, even when it is empty.
        if (pendingNotifications != null) {
            for (Notification noti : pendingNotifications) {
                if (isLoadingBlocked()) {
                    break;
                }
                handleNotification(noti);
            }
            if (!isLoadingBlocked()) {
                pendingNotifications.clear();
            }
            //执行Notification后调用
            onPageActive(true);
        }

    }

    /**
     * Notification处理回调后调用
     */
    public void onPageActive(boolean visibility) {
    }

    public PageContainer container;

    public void setContainer(PageContainer container) {
        this.container = container;
    }

    public PageContainer getContainer() {
        // A container set with setContainer takes priority over the superclass's reference
        // container.
        return container != null ? container : getContainerRef();
    }

    public synchronized void addRequestTag(int tag) {
        // Created lazily. Duplicates are kept, so a tag added twice is cancelled twice in
        // onDestroy.
        if (requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        requestTags.add(tag);
    }

    public void initViewLayout(View rootView) {
        DisplayUtil.showKeyboard(rootView);
    }

    public void releaseViews() {
        // Hides the soft keyboard for the root. It runs from onViewCreated, onPause and onDestroy,
        // while initViewLayout shows the keyboard.
        DisplayUtil.hideKeyboard(getRootView());
    }

    /** @return 包含AdapterView的id数组 */
    public int[] getAdapterViewIds() {
        return null;
    }

    public void removePage(OriginController page) {
        if (page != null) {
            // Removes through getContainer, which can differ from the reference container that
            // performTransition uses.
            getContainer().removePage(getAppContext(), page);
        }
    }

    /** 显示数据主体内容 */
    public void showContent() {
        // The flag is set before the button is shown, so refreshTitleBar can restore the button
        // later. This also reveals the frame that has been hidden since createView.
        addButtonShown = true;
        if (contentView != null) {
            if (contentView.getVisibility() != View.VISIBLE) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
        showAddButton();
    }

    public void hideContent() {
        addButtonShown = false;
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void showAddButton() {
        View titlebar = getTitleBar();
        if (titlebar != null) {
            View btn = titlebar.findViewById(R.id.lanvotec_title_addbutton);
            if (btn.getVisibility() != View.VISIBLE) {
                btn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showPopupMenu(PopupMenuHelper.PopupMenuParams params) {
        // Lets a subclass adjust the parameters first. The stored context must be an Activity for
        // the cast.
        preparePopupParams(params);
        PopupMenuHelper.showPopupMenu((Activity) getAppContext(), params);
    }

    /**
     * 准备弹出菜单参数
     */
    public void preparePopupParams(PopupMenuHelper.PopupMenuParams params) {
        if (params.passportData == null) {
        }
    }

    public void onViewClicked(View v) {
    }

    public synchronized PageOptions getPageConfig() {
        // Created lazily under the page lock, so concurrent callers share one instance.
        if (pageConfig == null) {
            pageConfig = new PageOptions();
        }
        return pageConfig;
    }

    public String pageSource;//标记页面被打开的来源

    public String getPageSource() {
        // When no source was given, it is taken from the name of the page below this one in the
        // container and cached. Later calls return the cached value.
        if (TextUtils.isEmpty(pageSource)) {
            BasePage fromPage = (BasePage) getContainer().getPreviousPage(this);
            if (fromPage != null) {
                pageSource = fromPage.getPageConfig().name;
            }
        }
        return pageSource;
    }

    public String setPageSource(String pageSource) {
        if (TextUtils.isEmpty(this.pageSource)) {//仅在还未设置过时使用此方法设置的值
            this.pageSource = pageSource;
        }
        // Returns the source now in effect, which is the earlier one if a source was already set.
        return this.pageSource;
    }

    /** 在页面可见时,收集页面浏览信息 */
    public void recordPageVisit() {
        // Fills pageSource first, so the later page-view event has a from value.
        getPageSource();
        pageStartTime = System.currentTimeMillis();
        String pageName = getPageConfig().name;
        Integer visitCountInt = pageVisitCounts.get(pageName);
        // Example: a second resume of a page named detail moves its count from 1 to 2.
        int visitCount = (visitCountInt == null ? 0 : visitCountInt) + 1;
        pageVisitCounts.put(pageName, visitCount);
    }

    /**
     * 上报浏览信息事件,事件名称格式为pv_页面名称
     */
    public void reportPageView() {
        PageOptions pageConfig = getPageConfig();
        // Nothing is sent, and the timers are not reset, when skipReport is set or the page has no
        // name.
        if (!pageConfig.skipReport && !TextUtils.isEmpty(pageConfig.name)) { //如果不过滤掉此事件
            HashMap<String, Object> data = new HashMap<String, Object>(2);
            String reportEventName = "pv_" + pageConfig.name;
            //计算使用时长
            data.put("from", pageSource);
            // Adds the still-open interval only when the page is not paused, since otherwise
            // onPause already added it.
            if (pageStartTime > 0 && !isPaused()) {
                pageDuration += (System.currentTimeMillis() - pageStartTime);
            }
            // Bucketing example: 45 000 ms gives 45 s, which is not below 5 or 20 but is below 60,
            // so the index is 2 and the label is 20-60s. 1 200 s or more passes every bound and
            // ends at index 5, labelled >20m.
            long duration = pageDuration / 1000;
            //检查时长档次
            int index;
            for (index = 0; index < DURATION_BOUNDS.length; index++) {
                if (duration < DURATION_BOUNDS[index]) {
                    break;
                }
            }
            data.put("du", DURATION_LABELS[index]);
            Analytics.forwardEvent(getAppContext(), reportEventName, data);
            // Both timers reset after sending, so a later report starts from zero.
            pageDuration = 0;
            pageStartTime = 0;
        }
    }

    public int getVisitCount() {
        Integer visitCountInt = pageVisitCounts.get(getPageConfig().name);
        return visitCountInt == null ? 0 : visitCountInt;
    }

    /**
     * Closes the pages above the given one in this page's container, so that the user is back on
     * it. When it is not in this container, the container is closed, which uncovers it.
     */
    public void returnTo(OriginController page) {
        PageContainer container = getContainer();
        // Pops without animation until the given page is on top. If that page is never found, the
        // loop empties the container.
        while (container.getCurrentPage() != null && container.getCurrentPage() != page) {
            container.popPage(getAppContext(), null, null);
        }
    }
}
