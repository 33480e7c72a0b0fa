/*
 * Binds one User into a row of a following list, with avatar, nickname, username and a follow
 * button. The constructor sets the layout, flags, action listener, data and a thumbnail-cache
 * ImageLoader. createViewHolder collects the child views into a holder, bindData fills them, and
 * bindListeners wires the clicks. Clicks never change state here: the row sends code 4002 and the
 * follow button sends code 4001, both through dispatchAction with the bound User, and the action
 * listener decides what follows.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class FollowingAdapter extends ListItem {
    public boolean showFollowState;
    public boolean showUnfollowState;

    public FollowingAdapter(User data, ItemActionListener actionListener, boolean showFollowState, boolean showUnfollowState) {
        this.layoutId = R.layout.lanvotec_adapter_item_following;
        this.showFollowState = showFollowState;
        this.showUnfollowState = showUnfollowState;
        this.setActionListener(actionListener);
        this.data = data;
        // The return value is discarded; the call runs only for its side effects, before the
        // static getThumbnailCache lookup on the next line.
        BitmapCacheManager.getInstance();
        BitmapCache cache = BitmapCacheManager.getThumbnailCache();
        // Avatars come from the shared thumbnail cache, and the default head icon is shown until a
        // bitmap arrives.
        this.imageLoader = new ImageLoader(this, cache);
        this.imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    static class FollowingViewHolder {
        View itemView;
        ImageView avatarView;
        TextView nicknameView;
        TextView usernameView;
        TextView followButton;
    }

    /**
     * The casts assume that the inflated layout declares these ids with these view types; a
     * missing id leaves the holder field null and fails later in bindData.
     */
    public FollowingViewHolder createHolder(View view) {
        FollowingViewHolder holder = new FollowingViewHolder();
        holder.itemView = view;
        holder.avatarView = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.nicknameView = (TextView) view.findViewById(R.id.kt_item_following_nickname);
        holder.usernameView = (TextView) view.findViewById(R.id.kt_item_following_username);
        holder.followButton = (TextView) view.findViewById(R.id.kt_item_following);
        return holder;
    }

    @Override
    public void bindData(Object view, boolean fling) {
        // The object passed in must be the holder built by createHolder, or this cast throws.
        FollowingViewHolder holder = (FollowingViewHolder) view;
        User user = (User) data;
        // When data is null nothing is rebound, so a recycled row keeps the text and avatar from
        // its previous item.
        if (user != null) {
            holder.nicknameView.setText(user.nickname);
            holder.usernameView.setText(user.username);
            PageUtils.loadAvatar(user.headUrl, imageLoader, holder.avatarView, fling);

            // The button is hidden on the logged-in user's own row. Short-circuit evaluation skips
            // getLoginUser when nobody is logged in, and equals needs the login user's userId to
            // be non-null.
            if (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(((User) data).userId)) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                // Each of the three ternaries switches on the same flag: a followed user gets
                // theme-colored text on a white background with the "following" label, and any
                // other user gets white text on green with the "follow" label.
                holder.followButton.setTextColor(user.following ? AppContext.getContext().getResources()
                        .getColor(R.color.kt_theme_color) : AppContext.getContext().getResources()
                        .getColor(R.color.lanvotec_text_white));
                holder.followButton.setBackgroundResource(user.following ? R.drawable.lanvotec_colorbg_white
                        : R.drawable.lanvotec_colorbg_green);
                holder.followButton.setText(user.following ? R.string.kt_following : R.string.kt_follow);

                // Only the following state touches the margins; the other branch leaves the layout
                // params as they are.
                if (user.following) {
                    RelativeLayout.LayoutParams temParams = (android.widget.RelativeLayout.LayoutParams) holder.followButton
                            .getLayoutParams();
                    temParams.setMargins(0, 0, 0, 0);
                }
            }
        }
    }

    @Override
    public void bindListeners(Object viewholder) {

        FollowingViewHolder holder = (FollowingViewHolder) viewholder;
        // The row click is bound to the child with id lanvotec_topic_listview_item, not to
        // itemView itself. It reuses the one cached listener from getItemClickListener.
        holder.itemView.findViewById(R.id.lanvotec_topic_listview_item).setOnClickListener(getItemClickListener());
        holder.followButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The payload is the bound User itself, read when the click happens rather than
                // when the listener is bound.
                dispatchAction(4001, data);
            }
        });
    }

    public View.OnClickListener itemClickListener;

    /**
     * The listener is created once per adapter on first use and returned on every later bind, so
     * rebinding never allocates a new one.
     */
    public View.OnClickListener getItemClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dispatchAction(4002, data);
                }
            };
        }
        return itemClickListener;
    }
}
