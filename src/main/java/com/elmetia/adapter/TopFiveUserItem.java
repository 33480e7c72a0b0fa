/*
 * Shows one user of a top-five list as an avatar with the number of likes that user has received.
 * The constructor stores the user as data and creates an image loader on the normal bitmap cache.
 * createHolder finds the views, bindData fills them, and bindListeners attaches one shared click
 * listener that reports the user to the action listener. release drops the user and the loader
 * before the base release.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

/**
 * 用户列表项
 */
public class TopFiveUserItem extends ListItem {
    
	public TopFiveUserItem(ItemActionListener actionListener, User user, int position) {
        this.layoutId = R.layout.lanvotec_users_top5_item_layout;

        setActionListener(actionListener);
        
        data = user;
        
        // 初始化图片加载器
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    /**
     * 创建ViewHolder
     */
    public TopFiveUserHolder createHolder(View view) {
        TopFiveUserHolder holder = new TopFiveUserHolder();
        holder.itemView = view;
        holder.avatar = (ImageView)view.findViewById(R.id.lanvotec_users_head_id);
        holder.likeCount=(TextView)view.findViewById(R.id.kt_like);
        

        return holder;
    }
    
    @Override
    public void bindData(Object hold, boolean fromScroll) {
        TopFiveUserHolder holder = (TopFiveUserHolder)hold;
        final User user = (User)data;
        if (data != null) {
            String city = user.city;
            if ((city != null) && "".equals(city)) {
                city = null;
            }

            // The like count is shown as a plain number, so 1234 becomes "1234".
            holder.likeCount.setText(String.valueOf(user.beLikedCount));
            // 加载头像
            String url = user.headUrl;
            // With a URL, a URL sized to CoreDefaults.iconSize in both dimensions is built and
            // loaded, and the last argument is true only when the bind does not come from
            // scrolling. Without a URL, the default head icon is set directly, so a recycled view
            // does not keep the previous user's avatar.
            if (!TextUtils.isEmpty(url)) {
            	url = ToastUtil.buildImageUrl(url, CoreDefaults.iconSize,
                        CoreDefaults.iconSize);
                imageLoader.load(url, holder.avatar, !fromScroll);
            } else {
            	holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
            }
        }
    }

    @Override
    public void bindListeners(Object hold) {
        TopFiveUserHolder holder = (TopFiveUserHolder)hold;
        
        View.OnClickListener listener = getClickListener();

        holder.avatar.setOnClickListener(listener);
        // The avatar and the whole row share one listener, so a tap on either reports action 1
        // with the user.
        holder.itemView.setOnClickListener(listener);
        
    }
    
    public View.OnClickListener clickListener;
    public View.OnClickListener getClickListener() {
        // The listener is created on first use and reused on every later bind, so rebinding
        // allocates no new listeners.
        if (clickListener == null) {
            clickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                        // data is read at click time, so a click after release sends null.
                        TopFiveUserItem.this.dispatchAction(1, data);              
                }
            };
        }
        return clickListener;
    }
    
    static class TopFiveUserHolder {
    	View itemView;
        ImageView avatar;
        TextView likeCount;
        
    }

    @Override
    public void release() {
        data = null;
        
        // The null check lets release run twice without failing on the already cleared loader.
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }

        super.release();
    }

}
