/*
 * Shows a swipeable full-screen gallery in which the user can pick images up to a limit and save
 * the current image to external storage. The constructor reads the list, start index and flags
 * from the intent and params. onViewCreated binds views, wires the title, checkbox and download
 * handlers, then installs ImagePagerAdapter, which builds a page per entry and fills image pages
 * through loadImage. loadedPaths is shared by loadImage, the adapter and the download button, and
 * marks which pages finished loading from a URL. Promotion units may be spliced into the list
 * afterwards, shifting indexes.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItemModel;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.sdk.R;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.elmetia.page.BasePage;
import com.elmetia.support.PromoteDialogs;
import com.elmetia.support.TimeFormatter;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.Validator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Page built on BasePage: configurePage supplies the layout, and onViewCreated runs once that
 * layout is inflated.
 */
public class ImagePreviewPage extends BasePage {

    public ViewPager pager;

    public ImageView titleLeftIcon;
    public ImageView titleRightIcon;
    public ImageView downloadButton;
    public ImageView selectCheckbox;

    public TextView titleText;
    public TextView titleRightText;

    public FrameLayout titleLayout;
    public FrameLayout bottomLayout;

    public int maxCount;
    public boolean isPreview;
    public boolean showDownload;

    public boolean promoteEnabled;

    /**
     * Maps a pager index to the derived image URL that finished loading for that page; destroyItem
     * drops the entry, so an index has one only while its page exists and has loaded.
     */
    HashMap<Integer, String> loadedPaths;

    /**
     * Registered in bindViews with a ViewEnabler on the confirm icon; it holds only while at least
     * one image is selected, and the checkbox handler calls update() after each change.
     */
    public Validator selectionCallback;
    public int defaultMaxCount = CoreDefaults.maxImages;

    /**
     * Holds ImageItemModel entries for images and KTPromoteUnit entries for promotion pages; the
     * adapter counts this same list, so inserting into it adds pages.
     */
    public List<Object> imageUrls;
    /**
     * Start index, kept at 0 or above; used to place the pager and again to re-place it after
     * promotion units are inserted.
     */
    public int position;
    /**
     * Separate list from the caller's; membership is tested with contains against imageUrls
     * entries, so a match depends on ImageItemModel equality.
     */
    public ArrayList<ImageItemModel> selectedUrls;

    public ImagePreviewPage(Context context, Intent intent,
            HashMap<String, Object> params) {
        super(context, intent, params);

        // The image list comes from params, not the intent, and is cast unchecked.
        this.imageUrls = (List<Object>) params.get("image_urls");
        this.position = intent.getIntExtra("image_postion", 0);
        // Only negative values are corrected; an index past the end is left as given.
        if (this.position < 0) {
            this.position = 0;
        }

        this.isPreview = intent.getBooleanExtra("image_isPreview", true);
        this.showDownload = intent.getBooleanExtra("is_show_download", true);
        // Download is offered page-wide only when entry 0 has a URL starting with "http", which
        // includes https; imageUrls must be non-empty here since entry 0 is read.
        if (this.showDownload) {
            ImageItemModel first = (ImageItemModel) this.imageUrls.get(0);
            this.showDownload = !TextUtils.isEmpty(first.url) && first.url.startsWith("http");
        }

        // The intent value wins; CoreDefaults.maxImages applies only when the extra is absent.
        this.maxCount = intent.getIntExtra("image_select_max_count", this.defaultMaxCount);

        // Copied into a new list, so selection changes stay in selectedUrls until they are sent
        // out in a notification.
        List selectedList = (List) params.get("selected_image_urls");
        this.selectedUrls = new ArrayList<ImageItemModel>();
        if (selectedList != null) {
            this.selectedUrls.addAll(selectedList);
        }

        this.loadedPaths = new HashMap<Integer, String>();
        this.promoteEnabled = intent.getBooleanExtra("promote_enabled", false);
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_more_imagepreview_layout;
        options.name = "image_preview";
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // bindViews must fill the view fields before bindListeners reads them, and setupPager
        // comes last so the first page callback finds the title and checkbox ready.
        bindViews(view);
        bindListeners();
        setupPager();
    }

    public void bindViews(View container) {
        this.pager = (ViewPager) container.findViewById(R.id.lanvotec_more_imagepreview_viewpager);

        this.titleLeftIcon = (ImageView) container.findViewById(R.id.lanvotec_more_imagepreview_title_left_imageview);
        this.titleRightIcon = (ImageView) container.findViewById(R.id.lanvotec_more_imagepreview_title_right_imageview);
        this.downloadButton = (ImageView) container.findViewById(R.id.lanvotec_more_imagepreview_title_right_download);
        this.selectCheckbox = (ImageView) container.findViewById(R.id.lanvotec_more_imagepreview_bottom_right_checkbox);

        this.titleText = (TextView) container.findViewById(R.id.lanvotec_more_imagepreview_title_textview);
        this.titleRightText = (TextView) container.findViewById(R.id.lanvotec_more_imagepreview_title_right_textview);

        this.titleLayout = (FrameLayout) container.findViewById(R.id.lanvotec_more_imagepreview_title_layout);
        this.bottomLayout = (FrameLayout) container.findViewById(R.id.lanvotec_more_imagepreview_bottom_layout);

        // refresh evaluates the validator once now, so the confirm icon reflects the starting
        // selection before any tap.
        ViewEnabler ok = new ViewEnabler(this.titleRightIcon);
        this.selectionCallback = new Validator() {
            @Override
            public boolean isValid() {
                return ImagePreviewPage.this.selectedUrls.size() > 0;
            }
        };
        ok.addValidator(this.selectionCallback);
        ok.refresh();

        if (!showDownload) {
            this.downloadButton.setVisibility(View.GONE);
        }

        // Preview mode hides the count, the confirm icon and the bottom bar; the tap handler in
        // the adapter also keeps the bottom bar hidden in this mode.
        if (isPreview) {
            titleRightIcon.setVisibility(View.GONE);
            titleRightText.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public void bindListeners() {
        // Sets the start-page state that onPageSelected keeps current later; for example position
        // 2 of 5 images gives a title of "3/5".
        this.titleRightText.setText("" + this.selectedUrls.size());

        Object imgUrl = this.imageUrls.get(this.position);

        boolean isSelected = this.selectedUrls.contains(imgUrl);
        this.selectCheckbox.setSelected(isSelected);

        this.titleText.setText((this.position + 1) + "/" + this.imageUrls.size());

        this.titleLeftIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back and confirm both post selectedUrls and then pop; they differ only in the
                // notification name. The notification is queued even when the page is already
                // destroyed; only the pop is skipped then.
                Notification n = new Notification("kt_more_image_selected_back");
                n.obj = ImagePreviewPage.this.selectedUrls;
                NotificationCenter.enqueueNotification(n);

                if (isDestroyed())
                    return;

                getContainer().popPage(ImagePreviewPage.this.getAppContext(), null, null);
            }
        });

        this.titleRightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Notification n = new Notification("kt_more_image_selected_ok");
                n.obj = ImagePreviewPage.this.selectedUrls;
                NotificationCenter.enqueueNotification(n);

                if (isDestroyed())
                    return;

                getContainer().popPage(ImagePreviewPage.this.getAppContext(), null, null);
            }
        });

        this.selectCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the pager's current item rather than the position field, since the user may
                // have swiped. A clear box adds the image unless the limit is reached, and a
                // ticked box removes it. Example: maxCount 9 with 9 selected shows the max-photos
                // toast and leaves the box clear.
                int position = ImagePreviewPage.this.pager.getCurrentItem();
                Object imgUrl = ImagePreviewPage.this.imageUrls.get(position);
                boolean currentContains = ImagePreviewPage.this.selectedUrls.contains(imgUrl);
                if (!ImagePreviewPage.this.selectCheckbox.isSelected()) {
                    if (!currentContains) {
                        // The <= test also rejects every add when maxCount is 0 or below.
                        if (ImagePreviewPage.this.maxCount <= ImagePreviewPage.this.selectedUrls.size()) {
                            ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_max_of_photos),
                                    new Object[]{ImagePreviewPage.this.maxCount}));
                            ImagePreviewPage.this.selectCheckbox.setSelected(false);
                            return;
                        }
                        ImagePreviewPage.this.selectedUrls.add((ImageItemModel) ImagePreviewPage.this.imageUrls.get(position));
                        ImagePreviewPage.this.selectCheckbox.setSelected(true);
                    }
                } else {
                    if (currentContains) {
                        ImagePreviewPage.this.selectedUrls.remove(ImagePreviewPage.this.imageUrls.get(position));
                    }
                    ImagePreviewPage.this.selectCheckbox.setSelected(false);
                }
                // Reached only when no limit toast returned early; the count label and the confirm
                // icon's validator are refreshed together.
                ImagePreviewPage.this.titleRightText.setText("" + ImagePreviewPage.this.selectedUrls.size());
                ImagePreviewPage.this.selectionCallback.update();
            }

        });

        this.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The key is the derived URL loadImage stored for the current page. It is fetched
                // again from the large bitmap cache, then JPEG-encoded and written on BitmapUtil's
                // pool so disk work stays off the main thread. If nothing loaded for the page, the
                // path is null.
                String path = ImagePreviewPage.this.loadedPaths.get(ImagePreviewPage.this.pager.getCurrentItem());
                com.elmetia.imagecache.BitmapCacheManager.getLargeCache().load(path, new BitmapLoadListener() {

                    @Override
                    public void onLoadFinished(String url, final Bitmap bitmap) {
                        if (ImagePreviewPage.this.isDestroyed()) {
                            return;
                        }

                        if (bitmap != null) {
                            BitmapUtil.getThreadPool().execute(new Runnable() {

                                @Override
                                public void run() {
                                    // Writing needs the storage state "mounted"; otherwise only
                                    // the unavailable toast is shown.
                                    if (Environment.getExternalStorageState().equals("mounted")) {
                                        String fullFileName = saveJpegToGallery(BitmapUtil.bitmapToJpeg(bitmap));
                                        // A null result means storage was missing or the write
                                        // failed, which gets the failure toast.
                                        if (fullFileName != null) {
                                            ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_saved),
                                                    new Object[]{fullFileName}));
                                        } else {
                                            ToastUtil.showToast(AppContext.getContext().getResources().getString(R.string.kt_update_failed));
                                        }
                                    } else {
                                        ToastUtil.showToast(R.string.kt_sdcard_unavailable);
                                    }

                                }
                            });

                        }
                    }

                    @Override
                    public void onLoadStarted(String url) {

                    }
                });
            }

        });
    }

    public void setupPager() {
        this.pager.setAdapter(new ImagePagerAdapter());
        // Clearing first keeps repeated setupPager calls from stacking a second title and checkbox
        // updater.
        this.pager.clearOnPageChangeListeners();
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float f1, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // The total counts promotion units once they are inserted into imageUrls.
                ImagePreviewPage.this.titleText.setText((ImagePreviewPage.this.pager.getCurrentItem() + 1)
                        + "/" + ImagePreviewPage.this.imageUrls.size());

                Object imgUrl = ImagePreviewPage.this.imageUrls.get(i);

                boolean isSelected = ImagePreviewPage.this.selectedUrls.contains(imgUrl);
                ImagePreviewPage.this.selectCheckbox.setSelected(isSelected);

                //图片加载完毕后再显示下载按钮
                if (!TextUtils.isEmpty(loadedPaths.get(pager.getCurrentItem()))) {
                    // A loaded page is not enough on its own: showDownload must also hold.
                    downloadButton.setVisibility(showDownload ? View.VISIBLE : View.GONE);
                } else {
                    downloadButton.setVisibility(View.GONE);
                }

                // logImpressed runs every time a promotion page is selected, including revisits.
                if (imageUrls.get(i) instanceof KTPromoteUnit) {
                    KTPromoteUnit unit = (KTPromoteUnit) imageUrls.get(i);
                    unit.logImpressed();
                }
            }
        });
        // bindListeners already set the title and checkbox for this index, so the start page shows
        // correctly even if no selection callback fires for it.
        pager.setCurrentItem(position);
        pager.getAdapter().notifyDataSetChanged();

        // When enabled and the ad_image_slide_list position can display, units are requested for a
        // range as long as the image list, with the width converted from pixels to dp, and spliced
        // into imageUrls when the batch arrives.
        if (promoteEnabled) {

            final KTPromotePosition promotePosition = KTPromoteManager.positionById("ad_image_slide_list");
            if (promotePosition != null && promotePosition.checkDisplayable()) {
                // Eager loading and caching are set on the position's options before the batch
                // request.
                promotePosition.loadOptions.isLazyLoad = false;
                promotePosition.loadOptions.isCacheEnabled = true;
                int width = LayoutMetrics.listRect.width();
                int unitWidth = SysUtils.px2dip(AppContext.getContext(), width);

                PromoteDialogs.loadPositionUnits(promotePosition, 0, imageUrls.size(), unitWidth,
                        new KTPromotePosition.BatchLoadListener() {
                            @Override
                            public void onBatchLoadFinish(KTPromotePosition.PageLoadInfo pageInfo) {
                                if (isDestroyed()) {
                                    return;
                                }

                                // insertUnitsToList changes imageUrls in place, the list the
                                // adapter counts, so notifyDataSetChanged must follow for the
                                // pager to see the new size.
                                promotePosition.insertUnitsToList(imageUrls, pageInfo, new KTPromotePosition.UnitUIProvider() {
                                    @Override
                                    public Object unitUIItem(KTPromoteUnit unit) {
                                        return unit;
                                    }

                                    @Override
                                    public Class unitClass() {
                                        return KTPromoteUnit.class;
                                    }
                                });

                                ImagePreviewPage.this.pager.getAdapter().notifyDataSetChanged();

                                Object currentObject = ImagePreviewPage.this.imageUrls.get(ImagePreviewPage.this.position);
                                // If the user is still on the start page, the pager moves to where
                                // that image sits after insertion. Example: position 3 with units
                                // inserted at 1 and 5: 3>=1 gives delta 1 and tracks 4, then 4<5,
                                // so the pager goes to 4.
                                if (ImagePreviewPage.this.pager.getCurrentItem() == ImagePreviewPage.this.position) {
                                    int delta = countInsertedBefore(pageInfo.insertionPos, ImagePreviewPage.this.position);
                                    ImagePreviewPage.this.pager.setCurrentItem(delta + ImagePreviewPage.this.position);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Counts inserted units landing at or before the item at pos. pos rises by one on each hit, so
     * each later insertion index is compared with the item's shifted place in the growing list,
     * which suits indexes in ascending order. Null gives 0. Example: [0,2,10] with pos 1: 1>=0 so
     * pos 2, 2>=2 so pos 3, 3<10; returns 2.
     */
    public int countInsertedBefore(ArrayList<Integer> insertionPos, int pos) {
        int delta = 0;
        if (insertionPos != null) {
            int size = insertionPos.size();
            for (int i = 0; i < size; i++) {
                if (pos >= insertionPos.get(i)) {
                    delta++;
                    pos++;
                }
            }
        }
        return delta;
    }

    /**
     * Keys pages by index: views keeps the view added at each index so destroyItem can remove it,
     * and the view itself is returned as the page object, which isViewFromObject matches by
     * identity.
     */
    class ImagePagerAdapter extends PagerAdapter {

        /** views in the pager */
        HashMap<Integer, View> views;

        LayoutInflater inflater;

        public ImagePagerAdapter() {
            ((Activity) AppContext.getContext()).getLayoutInflater();
            this.inflater = LayoutInflater.from(AppContext.getContext());
            views = new HashMap<Integer, View>();
        }

        @Override
        public int getCount() {
            // Grows when promotion units are inserted, since imageUrls is read live.
            return ImagePreviewPage.this.imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if ((object instanceof ImageItemModel) || (!(object instanceof KTPromoteUnit))) {
                return view == object;
            }
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The PagerAdapter default reports POSITION_UNCHANGED, so after insertion
            // notifyDataSetChanged leaves existing page views at their old indexes and new pages
            // appear as the user scrolls.
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
            // Removing the loadedPaths entry hides download for this index until loadImage runs
            // for it again.
            views.remove(position);
            loadedPaths.remove(position);
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // An entry of neither type adds no view and returns null.
            View pageView = null;
            Object urlOrModel = ImagePreviewPage.this.imageUrls.get(position);
            if (urlOrModel instanceof ImageItemModel) {
                pageView = this.inflater.inflate(R.layout.lanvotec_adapter_item_more_image_preview, null);
                YoMoveImage imageView = (YoMoveImage) pageView.findViewById(R.id.lanvotec_more_imageview);
                imageView.editable = false;
                loadImage(imageView, (ImageItemModel) urlOrModel, position);
                ((ViewPager) container).addView(pageView);
                views.put(position, pageView);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Tapping an image toggles the title bar with an animation; the bottom bar
                        // hides with it and shows again only outside preview mode.
                        boolean mIsShow = titleLayout.getVisibility() == View.VISIBLE;
                        if (mIsShow) {
                            Animation translateAnimation1 = AnimationUtils.loadAnimation(AppContext.getContext(),
                                    R.anim.lanvotec_preview_title_to_show);
                            titleLayout.startAnimation(translateAnimation1);
                            titleLayout.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);
                        } else {
                            Animation translateAnimation1 = AnimationUtils.loadAnimation(AppContext.getContext(),
                                    R.anim.lanvotec_preview_title_to_close);
                            titleLayout.startAnimation(translateAnimation1);
                            titleLayout.setVisibility(View.VISIBLE);

                            if (!isPreview) {
                                bottomLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });
            } else if (urlOrModel instanceof KTPromoteUnit) {
                KTPromoteUnit unit = (KTPromoteUnit) urlOrModel;
                pageView = unit.getView(getAppContext(), null);

                // A unit's view may still be attached from an earlier instantiation. It is
                // detached from its old parent so addView does not throw.
                ViewGroup parent = (ViewGroup) pageView.getParent();
                if (parent != null) {
                    parent.removeView(pageView);
                }

                ((ViewPager) container).addView(pageView);
                views.put(position, pageView);
            }

            return pageView;
        }

    }

    /**
     * Fills one image page from the first source present, in this order: local path, network URL,
     * then raw bytes; an item with none stays blank. Each branch shows the shared progress view
     * and decodes off the main thread. Only the URL branch records loadedPaths, so only URL images
     * become downloadable.
     */
    public void loadImage(final YoMoveImage imageView, final ImageItemModel urlOrModel, final int position) {
        final byte[] data = urlOrModel.data;
        final String localPath = urlOrModel.path;

        String url = urlOrModel.url;
        // Clears the view before the asynchronous load starts.
        imageView.setImageBitmap(null);
        if (!TextUtils.isEmpty(localPath)) {
            showProgress();
            BitmapUtil.getThreadPool().execute(new Runnable() {

                @TargetApi(3)
                @Override
                public void run() {
                    // Runs on BitmapUtil's pool; optimizeBitmap is given 1440 by 1440 for the
                    // local file.
                    final Bitmap bitmap = BitmapUtil.optimizeBitmap(localPath, 1440, 1440);

                    // A main-looper Handler is made for this one message and receives the bitmap
                    // as msg.obj, so the view is touched only on the UI thread.
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            if (!isDestroyed()) {
                                hideProgress();
                                Bitmap temp = (Bitmap) msg.obj;
                                // A failed decode shows the default album icon; the image is
                                // marked ready in both cases.
                                if (temp == null) {
                                    Drawable imgDraw = getAppContext().getResources().getDrawable(R.drawable.lanvotec_default_icon_album);
                                    imageView.setImageDrawable(imgDraw);
                                } else {
                                    KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + (temp.getWidth()) + "x" + (temp.getHeight()));
                                    imageView.setImageBitmap(temp);
                                }
                                imageView.setImageReady(true);
                            }

                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();

                }
            });

        } else if (!TextUtils.isEmpty(url)) {
            showProgress();
            // buildImageUrl derives the request URL from the raw URL with 720 and 1280;
            // loadedPaths stores this derived URL, and download loads it again.
            final String imgUrl = ToastUtil.buildImageUrl(url, 720, 1280);
            com.elmetia.imagecache.BitmapCacheManager.getLargeCache().load(imgUrl, new BitmapLoadListener() {

                @Override
                public void onLoadStarted(String url) {

                }

                @Override
                public void onLoadFinished(String url, Bitmap bitmap) {
                    if (ImagePreviewPage.this.isDestroyed()) {
                        return;
                    }

                    // On failure no path is recorded, so download stays hidden for this page.
                    if (bitmap == null) {
                        ToastUtil.showToast(R.string.kt_request_img_failed);
                    } else {
                        hideProgress();
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        // Recording the path lets onPageSelected and the download button treat
                        // this index as loaded.
                        loadedPaths.put(position, imgUrl);
                        imageView.setImageBitmap(bitmap);
                        imageView.setImageReady(true);

                        //图片加载完毕后再显示下载按钮
                        if (!TextUtils.isEmpty(loadedPaths.get(pager.getCurrentItem()))) {
                            // Requires an http URL on this item as well as the page-wide
                            // showDownload flag.
                            boolean showDownload = !TextUtils.isEmpty(urlOrModel.url) && urlOrModel.url.startsWith("http") && ImagePreviewPage.this.showDownload;

                            downloadButton.setVisibility(showDownload ? View.VISIBLE : View.GONE);
                        }
                    }

                }
            });

        } else if (data != null) {
            showProgress();
            BitmapUtil.getThreadPool().execute(new Runnable() {

                @TargetApi(3)
                @Override
                public void run() {
                    // Raw bytes are decoded at full size with BitmapFactory on the pool thread.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            if (isDestroyed()) {
                                return false;
                            }

                            hideProgress();
                            Bitmap temp = (Bitmap) msg.obj;
                            KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + (temp.getWidth()) + "x" + (temp.getHeight()));
                            imageView.setImageBitmap(temp);
                            imageView.setImageReady(true);

                            return false;
                        }
                    }).obtainMessage(0, bitmap).sendToTarget();

                }
            });

        }
    }

    /**
     * One kt_progress view in the root layout serves every page, so whichever load finishes first
     * hides it.
     */
    public void showProgress() {
        getRootView().findViewById(R.id.kt_progress).setVisibility(
                View.VISIBLE);
    }

    public void hideProgress() {
        getRootView().findViewById(R.id.kt_progress).setVisibility(
                View.GONE);
    }

    @Override
    public void onDestroy(Context activity) {
        // Clears state before the base teardown; the load and promotion callbacks check
        // isDestroyed before using these fields.
        this.loadedPaths.clear();
        this.loadedPaths = null;
        this.imageUrls = null;
        this.position = 0;
        this.selectedUrls = null;
        super.onDestroy(activity);
    }

    @Override
    public void onDetach(Context activity) {
        // Detaching posts the selection under the back name, like the back icon, and pops the page
        // unless it is already destroyed.
        Notification n = new Notification("kt_more_image_selected_back");
        n.obj = selectedUrls;
        NotificationCenter.enqueueNotification(n);

        if (isDestroyed()) {
            return;
        }

        getContainer().popPage(getAppContext(), null, null);
        super.onDetach(activity);
    }

    /**
     * Saves to <external storage>/elmetia/save/<package>/elmetia_img_<formatted time>.jpg. It
     * returns the directory, or null if storage is missing or the write fails.
     */
    public String saveJpegToGallery(byte[] jpeg) {
        String fullFileName = null;
        File storageDir = Environment.getExternalStorageDirectory();
        if (storageDir != null) {

            final long time = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            // The file name is elmetia_img_ plus the formatted current time plus .jpg.
            StringBuilder fileName = new StringBuilder("elmetia_img_");
            fileName.append(TimeFormatter.formatFullTime(
                    getAppContext(), cal.getTime())).append(".jpg");
            fullFileName = storageDir.toString() + "/elmetia/save/"
                    + getPackageName() + "/";
            // writeFile returns the directory or null; that value is passed straight back.
            String localFileName = writeFile(jpeg, fullFileName,
                    fileName.toString());
            fullFileName = localFileName;
        }

        return fullFileName;
    }

    /**
     * Returns the app package name, or null if the package info lookup throws.
     */
    public String getPackageName() {
        Context context = AppContext.getContext();
        String packageName = null;
        try {
            packageName = context.getPackageName();
            String str = context.getPackageManager().getPackageInfo(
                    packageName, 0).versionName;
            int version = context.getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;
        } catch (Exception e) {
            packageName = null;
        }

        return packageName;
    }

    /**
     * Writes the data into filePath + fileName and asks the media scanner to pick it up.
     *
     * @param fileName
     *            file name
     * @return the directory written to, or null on failure
     */
    public String writeFile(byte[] data, String filePath, String fileName) {
        String savedPath = filePath;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            File dir = new File(filePath);
            // If the folders can't be created, opening the stream below throws and the catch
            // returns null.
            if (!dir.exists())
                dir.mkdirs();

            String fullPath = filePath + fileName;

            file = new File(fullPath);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data);

            // The scan broadcast is what lets gallery apps see the new file.
            AppContext.getContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                    Uri.parse("file://" + fullPath)));
        } catch (Exception e) {
            e.printStackTrace();
            savedPath = null;
        } finally {
            // bos is closed before fos, because closing the buffered stream flushes its bytes into
            // fos; the later fos close is then a repeat close.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return savedPath;
    }

}
