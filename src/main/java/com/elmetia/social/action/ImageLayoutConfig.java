/*
 * Shows a draft's images as a grid of thumbnails that ends in an add-button cell, and keeps that
 * grid matched to draft.images. New images go through appendToDraft, which adds them to the draft
 * first and then posts message 3 so that handleMessage draws them through addImages. Message 1
 * adds a single image and message 2 opens PhotoPicker, limited to the slots still free. Thumbnail
 * taps come to onItemAction: action 0 removes the image from both the grid and the draft, and
 * action 1 either asks for the picker or opens a preview. The grid holds at most maxImageCount
 * images plus the add cell, and the add cell is dropped once the cap is reached.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.adapter.ImageThumbnailAdapter;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.ImageItemModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.DraftTopic;
import com.elmetia.support.PhotoPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片选择页面
 */
public class ImageLayoutConfig extends BasePage implements ItemActionListener {

    /**
     * Cap on images per draft, taken from CoreDefaults.maxImages; it sets the grid's limit and the
     * count of free slots passed to the picker and to the preview.
     */
    public final static int  maxImageCount  = CoreDefaults.maxImages;

    public DraftTopic        draft;

    public GridView          imageGrid;

    public ItemAdapter         imageAdapter;

    public ImageThumbnailAdapter           addButtonItem;

    /**
     * Static, so every instance shares it; each onViewCreated sets it again from the current
     * orientation.
     */
    public static int        columnCount;

    public boolean           isShareScreenshot;

    /**
     * Starts true; the constructor replaces it only when params holds the key.
     */
    public boolean           hasPreviewAnimation = true;

    /**
     * Both flag keys are unboxed from Boolean casts, so a key that is present must map to a
     * non-null Boolean. The draft under "draft" is dereferenced unconditionally, and a null images
     * list is swapped for an empty one so later code can add to it.
     */
    public ImageLayoutConfig(Context androidContext, Intent intent, HashMap<String, Object> params) {
        super(androidContext, intent, params);
        if (params != null) {
            if (params.containsKey("isShareScreenshot")) {
                isShareScreenshot = (Boolean) params.get("isShareScreenshot");
            }
            if (params.containsKey("hasPreviewImageAnimation")) {
                hasPreviewAnimation = (Boolean) params.get("hasPreviewImageAnimation");
            }
            draft = (DraftTopic) params.get("draft");
        }
        if (draft.images == null) {
            draft.images = new ArrayList<ImageItemModel>();
        }
        setContainer(PanelController.getCurrentContainer());
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_create_or_reply_topic_select_image_layout;
    }

    @Override
    public void onViewCreated(Context androidContext, View view) {
        super.onViewCreated(androidContext, view);

        imageGrid = (GridView) view.findViewById(R.id.lanvotec_createtopic_image_group);

        // Landscape gets 6 columns and any other orientation gets 4.
        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 6;
        } else {
            columnCount = 4;
        }
        imageGrid.setNumColumns(columnCount);

        List<ListItem> initialAdapters = new ArrayList<ListItem>();
        if (FeatureFlags.isEnabled(4096L) || FeatureFlags.isEnabled(2048L)) {
        }

        // The add cell is kept in addButtonItem so onItemAction can check by identity whether it
        // is still last and put it back.
        ImageItemModel addButtonItemInfoForShow = new ImageItemModel();
        addButtonItemInfoForShow.bitmap = BitmapFactory.decodeResource(getAppContext().getResources(),
                R.drawable.lanvotec_button_add_image_icon);
        addButtonItem = new ImageThumbnailAdapter(this, addButtonItemInfoForShow);
        initialAdapters.add(addButtonItem);
        
        // The adapter starts with only the add cell, so index getCount() - 1 always points at the
        // add cell until the cap removes it.
        imageAdapter = new ItemAdapter(getAppContext(), imageGrid, initialAdapters);
        imageGrid.setAdapter(imageAdapter);

        // Images already in the draft go straight to addImages rather than appendToDraft, which
        // would add them to draft.images a second time.
        if (!draft.images.isEmpty()) {
            addImages(draft.images);
        }
        showContent();
        this.sendDelayedRefresh();
    }

    /**
     * An image with no bitmap is ignored; a valid one is wrapped in a one-element list so it takes
     * the same draft-then-grid path as a batch.
     */
    public void addImage(ImageItemModel image) {
        if (image.bitmap != null) {
            ArrayList<ImageItemModel> images = new ArrayList<ImageItemModel>();
            images.add(image);
            appendToDraft(images);
        }
    }

    /**
     * Null entries in the list are skipped, so the thumbnail count can be smaller than size.
     */
    public void addImages(List<ImageItemModel> images) {
        int size = images == null ? 0 : images.size();
        List<ListItem> appendContents = null;
        if (size > 0) {
            appendContents = new ArrayList<ListItem>();

            for (int i = 0; i < size; i++) {
                ImageItemModel model = images.get(i);
                if (model != null) {
                    ImageThumbnailAdapter thumbnail = new ImageThumbnailAdapter(this, model);
                    appendContents.add(thumbnail);
                }
            }
        }

        // getCount() includes the add cell. With a cap of 9, a grid of the add cell and 5 images
        // (count 6) that gets 3 more gives 9 < 10, so they go in at index 5, ahead of the add
        // cell. Getting 4 more gives exactly 10, so the add cell is removed and the images are
        // appended, leaving 9. A larger sum matches neither branch and adds nothing.
        if (imageAdapter.getCount() + appendContents.size() < maxImageCount + 1) {
            // 插在末尾的添加按钮之前
            imageAdapter.insertItems(appendContents, imageAdapter.getCount() - 1);
            imageAdapter.refresh();
        } else if (imageAdapter.getCount() + appendContents.size() == maxImageCount + 1) {
            // 达到上限时移除添加按钮
            imageAdapter.removeItem((ListItem) imageAdapter.getItem(imageAdapter.getCount() - 1));
            imageAdapter.addItems(appendContents);
            imageAdapter.refresh();
        }
        showContent();
    }

    /**
     * Sends message 4 after 200 ms only for the screenshot-share case; this class has no case for
     * it, so it is handled by super.handleMessage.
     */
    public void sendDelayedRefresh() {
        if (isShareScreenshot) {
            getHandler().sendEmptyMessageDelayed(4, 200);
        }
    }

    /**
     * The draft list changes at once, while the grid update waits on the handler queue as message
     * 3, which carries the same list.
     */
    public void appendToDraft(final ArrayList<ImageItemModel> images) {
        draft.images.addAll(images);

        Message message = getHandler().obtainMessage(3, images);
        message.sendToTarget();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        // Cases 2 and 3 break and then also reach super.handleMessage; case 1 returns true and
        // skips it.
        switch (msg.what) {
        case 1: {
            // 添加单张图片
            ImageItemModel imageModel = (ImageItemModel) msg.obj;
            this.addImage(imageModel);
            return true;
        }
        case 2: {
            // 打开图片选择
            int maxImagesCount = ImageLayoutConfig.maxImageCount - draft.images.size();
            if (maxImagesCount > 0) {
                PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
                params.bounds = new Rect();
                ((View)getRootView().getParent().getParent()).getGlobalVisibleRect(params.bounds);
                DisplayUtil.hideKeyboard(getRootView());
                PhotoPicker.pickPhotos(ImageLayoutConfig.this, true, maxImagesCount, new PhotoPicker.PhotoCallback() {

                    @Override
                    public void onPhotosPicked(byte requestType, ArrayList<ImageItemModel> images) {
                        // A null result is ignored. Otherwise the loading state begins here and is
                        // cleared when message 3 runs.
                        if (images != null) {
                            showLoading();
                            appendToDraft(images);
                        }
                    }
                });
            }

            break;
        }
        case 3: {
            // 已加入草稿的图片显示到列表
            NotificationCenter.enqueueNotification(new Notification("kt.selectedimage"));

            // This is the same list appendToDraft put on the message; an empty list skips the grid
            // update.
            ArrayList<ImageItemModel> images = (ArrayList<ImageItemModel>) msg.obj;
            if (images.size() > 0) {
                addImages((List<ImageItemModel>) images);
            }
            // Runs even for an empty list, so the loading shown by the picker callback is always
            // cleared.
            hideLoading();
            break;
        }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        // data is expected to be the ImageItemModel of the tapped thumbnail.
        ImageItemModel model = (ImageItemModel)data;
        switch (action) {
        case 0: {
            // delete
            imageAdapter.removeItem(item);
            draft.images.remove(model);
            // If the add cell was removed because the cap was reached, deleting an image puts it
            // back at the end so the user can add again.
            if (imageAdapter.getItem(imageAdapter.getCount() - 1) != addButtonItem) {
                imageAdapter.addItem(addButtonItem);
            }
            imageAdapter.refresh();
             NotificationCenter.enqueueNotification(new Notification("kt.selectedimage"));
        }
            break;
        case 1: {
            // open
            if (model.path == null) {
                Message message = Message.obtain();
                message.obj = item;
                message.what = 2;
                getHandler().sendMessage(message);
            } else {
                // open image preview page
                Intent imageIntent = new Intent();

                HashMap<String, Object> params = new HashMap<String, Object>();
                imageIntent.putExtra("image_isPreview", true);
                imageIntent.putExtra("image_from_own_topic", true);
                // The preview starts at this image's index in the draft and is allowed as many
                // further selections as there are free slots.
                imageIntent.putExtra("image_postion", draft.images.indexOf(model));
                imageIntent.putExtra("image_select_max_count", maxImageCount - draft.images.size());

                // The same draft list is passed under both keys.
                params.put("selected_image_urls", draft.images);
                params.put("image_urls", draft.images);
                PageUtils.showImagePreview(imageIntent, params, this);
            }
        }
            break;
        default:
            break;
        }
        
    }
}
