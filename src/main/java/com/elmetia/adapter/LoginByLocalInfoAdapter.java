/*
 * Shows one locally stored sign-in account (`SsoUser`) as a row with avatar, nickname and a
 * checkbox. Clicking an unchecked row marks it checked and sends action 0 with the `SsoUser`.
 * Clicking a checked row does nothing, so deselection only comes through `handleEvent` event 3.
 * The checkbox shows the flag on the next `bindData`. The avatar loads from `headUrl`, or falls
 * back to a default bitmap that is decoded once per item and dropped in `release`.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.SsoUser;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

public class LoginByLocalInfoAdapter extends ListItem {

    static class LoginHolder {
        View             root;
        ImageView        avatar;
        CheckBox         check;
        TextView         title;
    }

    /**
     * The selection flag. Only a row click sets it to true, and only event 3 sets it back to
     * false.
     */
    public boolean checked;

    /**
     * Decoded lazily the first time this item binds without a `headUrl`, then reused on later
     * binds until `release` clears it.
     */
    public Bitmap defaultBitmap;

    public LoginByLocalInfoAdapter(ItemActionListener itemListener,
                                       SsoUser ssoUser, boolean isChecked) {
        layoutId = R.layout.lanvotec_adapter_item_login_by_local_info;

        setActionListener(itemListener);

        data = ssoUser;

        if (imageLoader == null) {
            // The loader's placeholder is the app icon, but the no-URL branch in `bindData` shows
            // the head drawable instead.
            imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
            imageLoader
                    .setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
        }
        checked = isChecked;
    }

    public LoginHolder createHolder(View root) {
        LoginHolder holder = new LoginHolder();
        holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) root.findViewById(R.id.kt_item_title);
        holder.check = (CheckBox) root.findViewById(R.id.lanvotec_login_check);
        holder.root = root;
        return holder;
    }

    @Override
    public Object createViewHolder(View root) {
        return createHolder(root);
    }

    @Override
    public void bindListeners(Object holder) {
        final LoginHolder loginHolder = (LoginHolder) holder;

        loginHolder.root.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The guard stops repeated clicks on a selected row from sending action 0 again.
                if (!checked) {
                    checked = true;
                    dispatchAction(
                            0,
                            LoginByLocalInfoAdapter.this.data);
                }
            }
        });
    }

    @Override
    public void bindData(Object holder, boolean isScrolling) {

        LoginHolder loginHolder = (LoginHolder) holder;

        // The cast runs before the null check. A null `data` casts to null, and the check below
        // then skips binding.
        SsoUser item = (SsoUser)data;

        if (data != null && loginHolder != null) {
            if (!TextUtils.isEmpty(item.user.headUrl)) {
                // The image is requested as an imageSize square.
                String url = ToastUtil.buildImageUrl(item.user.headUrl,
                        CoreDefaults.imageSize, CoreDefaults.imageSize);
                imageLoader.load(url, loginHolder.avatar);
            } else {
                // This decodes on the first bind only. After that, every bind without a URL reuses
                // the same bitmap.
                if (defaultBitmap == null) {
                    Resources res = AppContext.getContext().getResources();
                    defaultBitmap = BitmapFactory.decodeResource(res,
                            R.drawable.lanvotec_default_icon_head);
                }
                loginHolder.avatar.setImageBitmap(defaultBitmap);
            }

            loginHolder.title.setText(item.user.nickname);

            // The checkbox just mirrors the field. It has no click listener of its own in this
            // class.
            loginHolder.check.setChecked(checked);
        }
    }

    @Override
    public void release() {
        // The cached bitmap reference is dropped before the base class releases the rest.
        defaultBitmap = null;
        super.release();
    }

    @Override
    public void handleEvent(int eventId, int eventStatus, Object data) {
        // The base handling runs first for every event. Event 3 then clears the selection, which
        // shows on the next bind.
        super.handleEvent(eventId, eventStatus, data);
        switch (eventId) {
            case 3:
                checked = false;
                break;
        }
    }
}
