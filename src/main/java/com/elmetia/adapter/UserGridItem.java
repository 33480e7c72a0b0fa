/*
 * Shows one user as a square avatar cell in a grid that fills the list width. createHolder works
 * out the cell size from the list rectangle, the content padding and the grid spacing, using five
 * columns in portrait and seven in landscape. bindData loads the avatar through PageUtils at
 * CoreDefaults.iconSize. A click listener, created on first use, reports the user as action 0.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.User;
import com.elmetia.sdk.R;

public class UserGridItem extends ListItem {

    public UserGridItem(ItemActionListener actionListener, User user) {
        layoutId = R.layout.lanvotec_users_item_layout;
        setActionListener(actionListener);
        data = user;
        // This call runs before getNormalCache, and its return value is not kept.
        BitmapCacheManager.getInstance();
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    public UserGridHolder createHolder(View view) {
        UserGridHolder holder = new UserGridHolder();
        holder.avatar = (ImageView)view.findViewById(R.id.lanvotec_users_head_id);
        int listWidth = LayoutMetrics.listRect.width();
        Resources resources = AppContext.getContext().getResources();
        boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        int cols = 5;
        if (isLandscape) {
            cols = 7;
        }
        // For example, a 1080 px list with 24 px content padding leaves 1032 px. With an 8 px grid
        // space and five columns, each cell is (1032 − 4·8) / 5 = 200 px. Integer division drops
        // any remainder.
        listWidth = listWidth - resources.getDimensionPixelSize(R.dimen.kt_content_padding) * 2;
        int w = (listWidth - resources.getDimensionPixelSize(R.dimen.kt_default_grid_space) * (cols - 1)) / cols;
        // Width and height are both w, so every cell is square.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(w, w);
        holder.avatar.setLayoutParams(params);
        return holder;
    }

    @Override
    public void bindData(Object hold, boolean fromScroll) {
        UserGridHolder holder = (UserGridHolder)hold;
        // With null data nothing is loaded, and a recycled avatar view keeps its previous image.
        if (data != null) {
            PageUtils.loadAvatarSized(((User)data).headUrl, imageLoader, holder.avatar, fromScroll, CoreDefaults.iconSize);
        }
    }

    @Override
    public void bindListeners(Object hold) {
        UserGridHolder holder = (UserGridHolder)hold;
        holder.avatar.setOnClickListener(getClickListener());
    }

    public View.OnClickListener clickListener ;

    public View.OnClickListener getClickListener() {
        // The listener is built once and reused on every bind, so each tap sends action 0 with
        // whatever data holds at that moment.
        if (clickListener == null) {
            clickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    UserGridItem.this.dispatchAction(0,data);
                }
            };
        }
        return clickListener;
    }

    static class UserGridHolder {
        ImageView avatar;
    }
}
