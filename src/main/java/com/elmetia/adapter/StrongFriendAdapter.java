/*
 * Shows an authorized user's avatar in a list row. The constructor creates the avatar loader plus
 * one extra loader per authorized game, capped at three. `release` frees those extra loaders
 * before the base class release. `createHolder` also applies a small right padding to the row's
 * info layout each time a holder is built. No action listener is set, so this row dispatches
 * nothing.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.AuthorizedUser;
import com.elmetia.sdk.R;

public class StrongFriendAdapter extends ListItem{
    /**
     * Holds one loader per authorized game, at most three. The array is set to null after
     * `release`.
     */
    public ImageLoader[] imageLoaders;
    public StrongFriendAdapter(AuthorizedUser authorizedUser){
        layoutId = R.layout.lanvotec_strong_adapter_item_friend;
        data = authorizedUser;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getInstance().getThumbnailCache());
        // `authorizedUser` must be non-null, because its fields are read here. A null game list
        // gives 0 loaders, 2 games give 2, and 5 games are capped at 3.
        int size = 0;
        if(authorizedUser.authorizedGames == null){
            size = 0;
        }else{
            size= authorizedUser.authorizedGames.size();
            if(size > 3){
                size = 3;
            }
        }
        imageLoaders = new ImageLoader[size];
        for (int i = 0; i < size; i++) {
        	imageLoaders[i] = new ImageLoader(this, BitmapCacheManager.getInstance()
                    .getThumbnailCache());
        }
        // The placeholder is set on the avatar loader only, not on the per-game loaders.
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
    }
    public class StrongFriendHolder{
        ImageView avatar;
    }

    @Override
    public Object createViewHolder(View root) {
        return createHolder(root);
    }

    public StrongFriendHolder createHolder(View root){
        StrongFriendHolder holder = new StrongFriendHolder();
        View view = root.findViewById(R.id.lanvotec_strong_friend_info_layout);
        Resources res = AppContext.getContext()
                .getResources();
        // Only the right side gets padding, the small user list spacing dimension converted to
        // pixels, and the other sides are set to 0.
        view.setPadding(0, 0,
                res.getDimensionPixelSize(R.dimen.lanvotec_user_listview_spacing_small),0);
        holder.avatar = (ImageView)root.findViewById(R.id.kt_item_avatar);
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean isScrolling) {
        StrongFriendHolder friendHolder = (StrongFriendHolder)holder;
        // Binding is skipped if either the data or the holder is null.
        if (data!=null && holder!=null) {
            AuthorizedUser user = (AuthorizedUser)data;
            PageUtils.loadAvatar(user.headUrl, imageLoader, friendHolder.avatar,isScrolling);
        }
    }

    @Override
    public void release() {
        if (imageLoaders != null) {
            for (ImageLoader loader : imageLoaders) {
                loader.release();
            }
            // Nulling the array makes a second `release` skip the loop instead of releasing the
            // same loaders twice.
            imageLoaders = null;
        }
        super.release();
    }
}
