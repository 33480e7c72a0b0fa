/*
 * Panel page offering two media choices in a single-row grid. One is an album picker limited to
 * one image, whose selection is re-sent as the kt.chat.select.image.finish notification; the other
 * is a topic selection page for deeplinks. The grid width is computed from the icon size so the
 * items sit side by side with half an icon of spacing between them.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.album.AlbumPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.IconTextAdapter;
import com.elmetia.core.page.ItemModel;
import com.elmetia.core.page.PanelController;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 聊天中添加媒体的选择页面
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class AddMediaPage extends BasePage {

    public AddMediaPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        // The page is placed in whichever panel container is current at construction time.
        setContainer(PanelController.getCurrentContainer());
    }

    @Override
    public void configurePage(PageOptions config) {
        super.configurePage(config);
        // The layout supplies the kt_container grid that onViewCreated looks up.
        config.layoutId = R.layout.kt_chat_add_media;
    }

    @Override
    public void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        GridView gvAddMediaIcons = (GridView) v.findViewById(R.id.kt_container);
        // Item ids 0 and 1 choose the branch in the click switch below, independent of the item's
        // position.
        final ArrayList<ItemModel> items = new ArrayList<ItemModel>(2);
        items.add(new ItemModel(0, null, R.drawable.lanvotec_chat_album_background));
        items.add(new ItemModel(1, null, R.drawable.lanvotec_chat_deeplink_background));
        IconTextAdapter adapter = new IconTextAdapter(items, R.layout.kt_chat_media_item);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same items list that was given to the adapter.
                ItemModel item = items.get(position);
                switch (item.id) {
                    case 0:
                        // Album selection needs external storage; without it, only a toast is
                        // shown.
                        if(SysUtils.isExternalStorageAvailabe(getAppContext())){
                            HashMap<String, Object> param = new HashMap<String, Object>();
                            // 最多选1张图片
                            param.put("imageMaxCount", 1);
                            // 创建相册选择页，并将页面返回结果带回
                            param.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {

                                @Override
                                public boolean handleMessage(Message msg) {
                                    // The album page's result arrives on the main thread, and the
                                    // list in msg.obj is forwarded unchanged as the notification
                                    // payload. Returning false lets the Handler's own
                                    // handleMessage run as well.
                                    ArrayList obj = (ArrayList) msg.obj;
                                    Notification n = new Notification("kt.chat.select.image.finish");
                                    n.obj = obj;
                                    NotificationCenter.enqueueNotification(n);
                                    return false;
                                }
                            }));

                            BasePage page = new AlbumPage(AppContext.getContext(), null, param);
                            presentPage(page);

                        } else {
                            ToastUtil.showToast(R.string.kt_sdcard_unavailable);
                        }
                        break;
                    case 1:
                        // 创建Deeplink选择页
                        BasePage page = new TopicSelectPage(getAppContext(), null, null);
                        pushPage(getAppContext(), page);
                        break;
                    default:
                        break;
                }
            }
        });
        gvAddMediaIcons.setAdapter(adapter);
        // 设置GridView的列数为列表项个数
        gvAddMediaIcons.setNumColumns(items.size());
        // Changing params.width below edits the grid's current layout params object in place.
        ViewGroup.LayoutParams params = gvAddMediaIcons.getLayoutParams();
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.kt_iconsize_large);
        // Spacing is half an icon width. For example, a 96 px icon gives 48 px spacing and a grid
        // width of 96 × 2 + 48 × 1 = 240 px.
        int horizontalSpacing = itemWidth / 2;
        // 设置固定宽度为列表项的宽度乘以项目个数再加上项目之间的水平间隔总宽度
        params.width = itemWidth * items.size() + horizontalSpacing * (items.size() - 1);
        gvAddMediaIcons.setHorizontalSpacing(horizontalSpacing);
        // Content is shown as soon as the grid is set up, with no loading phase.
        super.showContent();
    }
}
