/*
 * Draws one of the top three influencer cards: a banner across the card with a round avatar over
 * it, a rank icon, the influence score and the follower count. The constructor maps ranks 1 to 3
 * to colour and icon resources. It also makes two loaders: one on the thumbnail cache for the
 * avatar, one on the normal cache for the banner. inflateHolder sizes the banner, avatar and card
 * padding from the list width and screen orientation and keeps the banner size in the holder. When
 * a user has no banner, bindData uses that size to build a shared tiled placeholder. Clicks send
 * action 0 with the user.
 */
package com.elmetia.adapter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapUtil;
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
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTCircleImageView;
import com.elmetia.widget.KTRoundRectImageView;
import com.elmetia.widget.PressFeedbackTouchListener;

public class Top3InfluencerItem extends ListItem {
    // Shared tiled banner used when a user has no banner image
    public static Bitmap placeholderBitmap;
    public int rank;
    public int rankColor;
    public int rankIcon;
    /**
     * Banner images go through this loader on the normal cache. The avatar uses the inherited
     * imageLoader, which has the thumbnail cache and the head placeholder.
     */
    ImageLoader bannerLoader;

    static class Top3InfluencerHolder {
        View root;
        KTCircleImageView avatar;
        KTRoundRectImageView banner;
        TextView nickname;
        ImageView rankIcon;
        TextView influencePoint;
        TextView followers;
        /**
         * The banner size is worked out in inflateHolder and read in bindData to size the tiled
         * placeholder.
         */
        int bannerWidth;
        int bannerHeight;
    }

    public Top3InfluencerItem(ItemActionListener actionListener, User user, int rank) {
        this.rank = rank;
        // Ranks outside 1 to 3 leave rankColor and rankIcon at 0.
        switch (rank) {
            case 1:
                this.rankColor = R.color.kt_theme_rank_1st;
                this.rankIcon = R.drawable.kt_influence_rank_1;
                break;
            case 2:
                this.rankColor = R.color.kt_theme_rank_2nd;
                this.rankIcon = R.drawable.kt_influence_rank_2;
                break;
            case 3:
                this.rankColor = R.color.kt_theme_rank_3rd;
                this.rankIcon = R.drawable.kt_influence_rank_3;
                break;
        }
        this.layoutId = R.layout.lanvotec_influencers_top3_item_layout;
        setActionListener(actionListener);
        this.data = user;

        BitmapCacheManager.getInstance();
        BitmapCache avatarCache = BitmapCacheManager.getThumbnailCache();
        imageLoader = new ImageLoader(this, avatarCache);
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);


        BitmapCacheManager.getInstance();
        BitmapCache imageCache = BitmapCacheManager.getNormalCache();
        this.bannerLoader = new ImageLoader(this, imageCache);
    }

    @Override
    public Object createViewHolder(View view) {
        return inflateHolder(view);
    }

    public Top3InfluencerHolder inflateHolder(View view) {
        Top3InfluencerHolder holder = new Top3InfluencerHolder();

        Resources res = AppContext.getContext().getResources();
        boolean isLandScape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape places three cards per row and portrait two. Padding sits between cards and on
        // both outer edges, so there are columnCount + 1 gaps in all.
        int columnCount = isLandScape ? 3 : 2;
        int padding = res.getDimensionPixelSize(R.dimen.kt_content_padding);
        int containWidth = LayoutMetrics.listRect.width();
        // Portrait example: a 1080 px list with 24 px padding gives (1080 − 48 − 24) / 2 = 504 px
        // of banner width.
        int bannerWidth = (containWidth - padding * columnCount - padding) / columnCount;

        // The banner is a third of its width, 504 → 168 px. The avatar is 1.3 times the banner
        // height: 168 × 13 / 10 = 218 px after integer division. The max keeps the avatar at least
        // bannerWidth / 3, here 168, so 218 stands.
        int bannerHeight = (int) (bannerWidth / 3.0f);
        int avatarSize = bannerHeight * 13 / 10;

        avatarSize = Math.max(avatarSize, bannerWidth / 3);
        holder.bannerWidth = bannerWidth;
        holder.bannerHeight = bannerHeight;

        holder.root = view;
        holder.avatar = (KTCircleImageView) view.findViewById(R.id.kt_item_avatar);
        android.view.ViewGroup.LayoutParams layoutParams = holder.avatar.getLayoutParams();
        layoutParams.width = avatarSize;
        layoutParams.height = avatarSize;
        holder.banner = (KTRoundRectImageView) view.findViewById(R.id.kt_user_banner);
        // The avatar border is 1 dp converted to pixels for the current density; bindData sets its
        // colour to white.
        holder.avatar.setBorderWidth(SysUtils.dip2px(AppContext.getContext(), 1.0f));
        layoutParams = holder.banner.getLayoutParams();
        layoutParams.width = bannerWidth;
        layoutParams.height = bannerHeight;
        holder.banner.setRadius(res.getDimensionPixelSize(R.dimen.kt_card_radius));
        // The banner is rounded with the card radius, with the first two corner flags on and the
        // last two off.
        holder.banner.setCornerRounding(true, true, false, false);

        View v = view.findViewById(R.id.kt_user_card_container);
        // The card body's top padding becomes half the banner height, 84 px in the example above;
        // the other three paddings stay as laid out.
        v.setPadding(v.getPaddingLeft(), bannerHeight / 2, v.getPaddingRight(), v.getPaddingBottom());

        holder.nickname = (TextView) view.findViewById(R.id.kt_item_nickname);
        holder.rankIcon = (ImageView) view.findViewById(R.id.kt_user_influence_rank);
        holder.influencePoint = (TextView) view.findViewById(R.id.kt_user_influence_point);
        holder.followers = (TextView) view.findViewById(R.id.kt_user_followers);
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean flinging) {
        Top3InfluencerHolder itemHolder = (Top3InfluencerHolder) holder;
        User user = (User) data;
        if (user == null) {
            return;
        }
        itemHolder.nickname.setText(user.nickname);
        PageUtils.loadAvatarSized(user.headUrl, imageLoader, ((Top3InfluencerHolder) holder).avatar, flinging, CoreDefaults.avatarSize);
        Resources res = AppContext.getContext().getResources();
        itemHolder.avatar.setBorderColor(res.getColor(R.color.lanvotec_base_color_white));
        // This picks the small rank icon shown in the row, separate from the rankIcon chosen in
        // the constructor. Ranks other than 1 to 3 set no icon here.
        switch (rank) {
            case 1:
                itemHolder.rankIcon.setImageResource(R.drawable.kt_icon_rank_1);
                break;
            case 2:
                itemHolder.rankIcon.setImageResource(R.drawable.kt_icon_rank_2);
                break;
            case 3:
                itemHolder.rankIcon.setImageResource(R.drawable.kt_icon_rank_3);
                break;
        }
        // A negative score is formatted from its absolute value, with the minus sign put in front
        // afterwards.
        if (((User) data).influence.score < 0) {
            itemHolder.influencePoint.setText("-" + ToastUtil.formatNumber("" + Math.abs(((User) data).influence.score), 3));
        } else {
            itemHolder.influencePoint.setText(ToastUtil.formatNumber("" + ((User) data).influence.score, 3));
        }
        itemHolder.followers.setText(AppContext.getContext().getResources().getString(R.string.kt_followers)
                + " " + DateUtils.formatCount(((User) data).followerCount));

        // With a banner URL, the image is requested at CoreDefaults.bannerWidth × bannerHeight,
        // passing true only while the list is not flinging.
        if (!TextUtils.isEmpty(user.bannerUrl)) {
            bannerLoader.load(ToastUtil.buildImageUrl(user.bannerUrl, CoreDefaults.bannerWidth,
                    CoreDefaults.bannerHeight), itemHolder.banner, !flinging);
        } else {
            // The placeholder is tiled from a drawable only when the static field is null, at the
            // banner size of the holder being bound. It is then shared by every Top3InfluencerItem
            // until a release clears it.
            if (null == placeholderBitmap) {
                placeholderBitmap = BitmapUtil.tiledBitmap(AppContext.getContext(),
                        R.drawable.kt_hot_text_bg, itemHolder.bannerWidth, itemHolder.bannerHeight);
            }
            itemHolder.banner.setImageBitmap(placeholderBitmap);
        }
    }

    @Override
    public void release() {
        // Clearing the static placeholder on any item's release makes the next bind without a
        // banner build a new one.
        placeholderBitmap = null;
        super.release();
    }


    /**
     * A press-feedback touch listener is set along with the click listener. The click listener
     * comes from getClickListener, so it is made once and reused.
     */
    @Override
    public void bindListeners(Object holder) {
        ((Top3InfluencerHolder) holder).root.setOnTouchListener(new PressFeedbackTouchListener());
        ((Top3InfluencerHolder) holder).root.setOnClickListener(getClickListener());
    }

    public View.OnClickListener clickListener;

    /**
     * Made lazily on the first call and kept. Each click sends action 0 with this item's user.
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
