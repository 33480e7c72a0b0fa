/*
 * Shows one ranked user in an influencer list. The constructor stores the user and rank and sets
 * up an avatar loader on the thumbnail cache with a default head placeholder. inflateHolder looks
 * up the row's views. bindData writes the name, avatar, rank, influence score, follower count and
 * background colour. A click sends action 0 with the user through a listener made once per item.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.social.action.TopicActions;

public class InfluencerItem extends ListItem {
    public int rank;

    static class InfluencerHolder {
        View root;
        ImageView avatar;
        TextView title;
        TextView tag;
        TextView rankView;
        TextView influencePoint;
        TextView followers;
    }

    public InfluencerItem(ItemActionListener actionListener, User user, int rank) {
        this.layoutId = R.layout.lanvotec_influencers_item_layout;
        this.rank = rank;
        setActionListener(actionListener);
        this.data = user;

        BitmapCacheManager.getInstance();
        BitmapCache avatarCache = BitmapCacheManager.getThumbnailCache();
        imageLoader = new ImageLoader(this, avatarCache);
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    @Override
    public Object createViewHolder(View view) {
        return inflateHolder(view);
    }

    public InfluencerHolder inflateHolder(View view) {
        InfluencerHolder holder = new InfluencerHolder();
        holder.root = view;
        holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) view.findViewById(R.id.kt_item_title);
        holder.tag = (TextView) view.findViewById(R.id.kt_item_tag);
        holder.rankView = (TextView) view.findViewById(R.id.kt_user_influence_rank);
        holder.influencePoint = (TextView) view.findViewById(R.id.kt_user_influence_point);
        holder.followers = (TextView) view.findViewById(R.id.kt_user_followers);
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean flinging) {
        InfluencerHolder itemHolder = (InfluencerHolder) holder;
        if (data == null) {
            return;
        }
        itemHolder.title.setText(((User) data).nickname);
        PageUtils.loadAvatar(((User) data).headUrl, imageLoader,
                ((InfluencerHolder) holder).avatar, flinging);
        itemHolder.rankView.setText(String.valueOf(rank));
        // A negative score is formatted from its absolute value with a minus sign put in front, so
        // formatNumber only sees digits: -1234 becomes "-" followed by the formatted "1234".
        if (((User) data).influence.score < 0) {
            itemHolder.influencePoint.setText("-" + ToastUtil.formatNumber("" + Math.abs(((User) data).influence.score), 3));
        } else {
            itemHolder.influencePoint.setText(ToastUtil.formatNumber("" + ((User) data).influence.score, 3));
        }
        // The label comes from a string resource and is joined by one space to the follower count
        // as formatted by DateUtils.formatCount.
        itemHolder.followers.setText(AppContext.getContext().getResources().getString(R.string.kt_followers)
                + " " + DateUtils.formatCount(((User) data).followerCount));

        TopicActions.bindTopicTitle(AppContext.getContext(), itemHolder.root, (User) data, false, R.color.kt_theme_primary_textcolor);
        // The background is reset to the normal list colour on every bind, before the highlight
        // check, because a recycled row may still carry the highlight it had for another user.
        itemHolder.root.setBackgroundColor(AppContext.getContext().getResources()
                .getColor(R.color.kt_theme_listitem_background));
        // The highlight is applied only when someone is logged in and that login user's id equals
        // this row's user id.
        if (LoginManager.isLoggedIn()
                && ((User) data).userId.equals(LoginManager.getLoginUser().userId)) {
            itemHolder.root.setBackgroundColor(AppContext.getContext().getResources()
                    .getColor(R.color.kt_theme_highlighted_item_background));
        }
    }

    @Override
    public void bindListeners(Object holder) {
        ((InfluencerHolder) holder).root.setOnClickListener(getClickListener());
    }

    public View.OnClickListener clickListener;

    /**
     * The listener is made lazily on the first call and then kept, so every later bind of this
     * item reuses the same object.
     */
    public View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(0, data);
                }
            };
        }
        return clickListener;
    }
}
