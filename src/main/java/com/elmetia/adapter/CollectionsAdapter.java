/*
 * Shows one collection entry as a list row with a cover thumbnail, trimmed title and content, a
 * views-and-likes line and a badge driven by the flagged field. The constructor stores the item
 * and creates an image loader on the normal bitmap cache. buildHolder looks up views and widens
 * the image to a 14:9 box, and bindData fills them from the item. Taps on the image or the whole
 * row go through one lazily created listener that sends 5001 with the current item.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapCache;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.CollectionItem;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressFeedbackTouchListener;

@SuppressLint("ResourceAsColor")
public class CollectionsAdapter extends ListItem {
    public CollectionsAdapter(ItemActionListener listener, CollectionItem item) {
        super();
        this.layoutId = R.layout.lanvotec_adapter_item_collections;
        this.setActionListener(listener);

        this.data = item;

        BitmapCacheManager.getNormalCache();
        BitmapCache cache = BitmapCacheManager.getNormalCache();
        imageLoader = new ImageLoader(this, cache);
    }

    @Override
    public View inflateView(View view, boolean fromCache) {
        // Marks the item as bound after the base class has inflated or reused the view.
        view = super.inflateView(view, fromCache);
        bound = true;
        return view;
    }

    static class CollectionsHolder {
        /**
         * Keeps the row view itself so bindListeners can attach the row-wide click.
         */
        View itemView;
        ImageView image;
        TextView newBadge;
        KTEmojiText title;
        KTEmojiText content;
        TextView value;
    }

    @Override
    public Object createViewHolder(View view) {
        return buildHolder(view);
    }

    public CollectionsHolder buildHolder(View view) {
        CollectionsHolder holder = new CollectionsHolder();
        holder.itemView = view;
        holder.image = (ImageView) view.findViewById(R.id.lanvotec_topic_item_image);
        holder.newBadge = (TextView) view.findViewById(R.id.lanvotec_topic_item_image_new);
        holder.title = (KTEmojiText) view.findViewById(R.id.kt_item_title);
        holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        holder.value = (TextView) view.findViewById(R.id.kt_item_value);

        AppContext.getContext().getResources();

        // The image width is derived from its layout height at 14:9; for example, a 90px height
        // gives 140px. This relies on the layout giving the image a fixed pixel height.
        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        lp.width = lp.height * 14 / 9;
        holder.image.setLayoutParams(lp);
        return holder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData(Object viewHolder, boolean fromCache) {
        CollectionItem info = (CollectionItem) data;
        CollectionsHolder holder = (CollectionsHolder) viewHolder;

        // data is null-checked after the cast. A null item leaves the row as an earlier bind left
        // it.
        if (null != data && null != holder) {

            // title and content must be non-null, because trim runs before the emptiness check.
            // Whitespace-only text counts as empty, so it is cleared and its view is hidden.
            if (TextUtils.isEmpty(info.title.trim())) {
                holder.title.setText("");
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setImageText(info.title.trim());
            }

            if (TextUtils.isEmpty(info.content.trim())) {
                holder.content.setText("");
                holder.content.setVisibility(View.GONE);
            } else {
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setImageText(info.content.trim());
            }

            // With an empty coverIconUrl nothing is loaded, so the image view is cleared instead.
            if (!TextUtils.isEmpty(info.coverIconUrl)) {
                imageLoader.load(ToastUtil.buildImageUrl(info.coverIconUrl,
                        CoreDefaults.thumbSize, CoreDefaults.thumbSize),
                        holder.image, !fromCache);
            } else {
                holder.image.setImageDrawable(null);
            }

            // Made visible first so a row hidden by an earlier bind can show again. The branches
            // then hide it when both counts are zero, show one labelled count when the other is
            // zero, or join views and likes with a middle dot.
            holder.value.setVisibility(View.VISIBLE);

            if (info.viewCount == 0 && info.likeCount == 0) {
                holder.value.setVisibility(View.GONE);
            } else if (info.viewCount == 0) {
                holder.value.setText(AppContext.getContext().getString(R.string.kt_like) + " " + DateUtils.formatCount(info.likeCount));
            } else if (info.likeCount == 0) {
                holder.value.setText(AppContext.getContext().getString(R.string.kt_views) + " " + DateUtils.formatCount(info.viewCount));
            } else {
                holder.value.setText(AppContext.getContext().getString(R.string.kt_views) + " " + DateUtils.formatCount(info.viewCount) + " · "
                        + AppContext.getContext().getString(R.string.kt_like) + " " + DateUtils.formatCount(info.likeCount));
            }

            // flagged alone decides whether the badge shows.
            if (info.flagged) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void bindListeners(Object objectHolder) {
        // The image and the row share the same listener instance, and the row also gets press
        // feedback.
        CollectionsHolder holder = (CollectionsHolder) objectHolder;
        if (null != holder) {
            holder.image.setOnClickListener(getClickListener());
            holder.itemView.setOnClickListener(getClickListener());
            holder.itemView.setOnTouchListener(new PressFeedbackTouchListener());
        }
    }

    /**
     * Created on first use by getClickListener and reused afterwards. Because it is public, other
     * code can also replace it.
     */
    public View.OnClickListener clickListener;

    public View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Reads data at click time, so it reports whatever item the adapter holds
                    // then.
                    dispatchAction(5001, data);
                }
            };
        }
        return clickListener;
    }


    @Override
    public boolean isViewHolder(Object tag) {
        // True only for a CollectionsHolder; a null tag gives false.
        return null != tag && tag instanceof CollectionsHolder;
    }
}
