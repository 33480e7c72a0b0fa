/*
 * Shows one list row with a formatted count taken from `extra3`, a title from `extra2` and a
 * new-message dot. The dot follows the public `visible` flag, which `handleEvent` sets and which
 * is only read in `bindData`, so the row has to be bound again before a change shows. Clicking the
 * row sends action 0 with the item's data.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.ListItemData;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;

public class GrowthPlayerItem extends ListItem {

    static class NumbersHolder {
        View root;
        TextView count;
        TextView title;
        View newMessageDot;
    }

    /**
     * True shows the new-message dot. It is set by `handleEvent` event 1 and only takes effect on
     * the next `bindData`.
     */
    public boolean visible;

    @Override
    public Object createViewHolder(View root) {
        return createHolder(root);
    }

    public GrowthPlayerItem(ItemActionListener listener, ListItemData data) {
        this.data = data;
        setActionListener(listener);
        layoutId = R.layout.kt_numbers;
    }

    public NumbersHolder createHolder(View root) {
        NumbersHolder holder = new NumbersHolder();
        holder.count = (TextView) root.findViewById(R.id.kt_count);
        holder.title = (TextView) root.findViewById(R.id.kt_item_title);
        holder.newMessageDot = root.findViewById(R.id.kt_newmsg);
        holder.root = root;
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean isScrolling) {
        NumbersHolder numberHolder = (NumbersHolder) holder;
        ListItemData data = (ListItemData) this.data;
        // `formatCount` turns the raw `extra3` value into the text shown in the count field.
        numberHolder.count.setText(DateUtils.formatCount(data.extra3));
        numberHolder.title.setText(data.extra2);
        // `GONE` is used rather than `INVISIBLE`, so the hidden dot also gives up its layout
        // space.
        numberHolder.newMessageDot.setVisibility(visible ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void bindListeners(Object holder) {
        NumbersHolder numberHolder = (NumbersHolder) holder;
        numberHolder.root.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                // This sends the current `data` field, so it reflects any data assigned after the
                // listener was attached.
                dispatchAction(0, data);
            }
        });
    }

    @Override
    public void handleEvent(int eventId, int eventStatus, Object data) {
        switch (eventId) {
            case 1:
                // A status above zero shows the dot, and zero or a negative value hides it. Event
                // ids other than 1 are ignored.
                visible = eventStatus > 0;
                break;
        }
    }
}
