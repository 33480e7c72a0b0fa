/*
 * Shows one message-box row with icon, title, content, time, an action button, and a "more" button
 * that expands long content. `getActionType` maps the message type to a code from 0 to 6.
 * `bindData` uses the code for button visibility and label, and the click listener uses it to pick
 * the action id. Claiming works like this: `handleEvent` event 1 sets status to "2" and refreshes,
 * and the next bind shows the claimed label with the button disabled. Expansion works like this:
 * after layout, a pre-draw listener shows "more" for unexpanded content of 10 or more lines.
 * Tapping it sets `dirty` and sets `storeVersion` to the line limit that later binds apply.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.MessageItem;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.widget.PressFeedbackTouchListener;

public class MsgBoxAdapter extends ListItem {

    static class MsgBoxHolder {
        View root;
        ImageView icon;
        TextView title;
        TextView moreButton;
        TextView content;
        TextView time;
        TextView actionButton;
    }

    @Override
    public Object createViewHolder(View root) {
        return createHolder(root);
    }

    public MsgBoxAdapter(ItemActionListener itemListener, MessageItem messageItem) {
        layoutId = R.layout.lanvotec_adapter_item_msgbox;
        setActionListener(itemListener);
        data = messageItem;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getThumbnailCache());
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
    }

    public MsgBoxHolder createHolder(View root) {
        MsgBoxHolder holder = new MsgBoxHolder();
        holder.icon = (ImageView) root.findViewById(R.id.kt_item_icon);
        holder.title = (TextView) root.findViewById(R.id.kt_item_title);
        holder.content = (TextView) root.findViewById(R.id.kt_item_content);
        holder.time = (TextView) root.findViewById(R.id.kt_item_time);
        holder.actionButton = (TextView) root.findViewById(R.id.kt_action);
        holder.moreButton = (TextView) root.findViewById(R.id.lanvotec_msgbox_more_textview);
        holder.root = root;
        return holder;
    }

    /**
     * Returns 1 for "reward", 3 for "invite", 4 for "deeplink", 5 for "gotopic" and 6 for
     * "gocollection". "notification" returns 2 only when a `downloadUrl` is present, otherwise 0.
     * Unknown or null types return 0, because each comparison calls `equals` on the literal.
     */
    public int getActionType() {
        MessageItem item = (MessageItem) data;

        if ("reward".equals(item.type)) {
            return 1;
        } else if ("notification".equals(item.type)) {
            if (TextUtils.isEmpty(item.downloadUrl)) {
                return 0;
            } else {
                return 2;
            }
        } else if ("invite".equals(item.type)) {
            return 3;
        } else if ("deeplink".equals(item.type)) {
        	return 4;
        } else if ("gotopic".equals(item.type)) {
        	return 5;
        } else if ("gocollection".equals(item.type)) {
        	return 6;
        }
        return 0;
    }

    /**
     * Status "2" is what `bindData` treats as claimed. After setting it, `getAdapter().refresh()`
     * is called so the row can show the claimed label and the disabled button.
     */
    public void markClaimed() {
        MessageItem item = (MessageItem) data;
        item.status = "2";
        getAdapter().refresh();
    }

    /**
     * Copies the string and rewrites characters one by one. 12288 becomes 32, and any character
     * strictly between 65280 and 65375 is lowered by 65248, for example 65313 becomes 65. Other
     * characters are kept. A null argument throws from `toCharArray`, so content must be non-null
     * here.
     */
    public String toHalfWidth(String spacesTr) {
        char[] c = spacesTr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    @Override
    public void bindData(Object holder, boolean isScrolling) {
        MessageItem messageItem = (MessageItem) data;
        MsgBoxHolder msgBoxHolder = (MsgBoxHolder) holder;

        if (data != null && msgBoxHolder != null) {
            Context context = AppContext.getContext();

            // With no icon URL the icon is hidden. Otherwise a 120 by 120 image URL is built and
            // the icon is made visible again, since this view may have been hidden on an earlier
            // bind.
            if (TextUtils.isEmpty(messageItem.iconUrl)) {
                msgBoxHolder.icon.setVisibility(View.GONE);
            } else {
                String iconUrl = ToastUtil.buildImageUrl(messageItem.iconUrl,
                        120, 120);
                imageLoader.load(iconUrl, msgBoxHolder.icon, !isScrolling);
                msgBoxHolder.icon.setVisibility(View.VISIBLE);
            }

            msgBoxHolder.title.setText("" + messageItem.title);

            msgBoxHolder.content.setText("" + toHalfWidth(messageItem.content));
            // `status` must be non-null, since `equals` is called on it. Status "0" keeps title,
            // content and time enabled, and any other value disables them.
            boolean read = messageItem.status.equals("0");
            msgBoxHolder.title.setEnabled(read);
            msgBoxHolder.content.setEnabled(read);

            // `createTime` is in seconds. Multiplying by `1000L` does the math in long, whereas an
            // int product would overflow for any value above about 2,147,483 seconds.
            msgBoxHolder.time.setText(""
                    + DateUtils.formatTime(context,
                    messageItem.createTime * 1000L, false));
            msgBoxHolder.time.setEnabled(read);

            // Unexpanded content is capped at 10 lines. Expanded content uses `storeVersion`,
            // which becomes `Integer.MAX_VALUE` after a "more" tap. Both branches hide "more", and
            // the pre-draw listener decides later whether to show it.
            if (!messageItem.dirty) {
                msgBoxHolder.content.setMaxLines(10);
                msgBoxHolder.moreButton.setVisibility(View.GONE);
            } else {
                msgBoxHolder.content.setMaxLines(messageItem.storeVersion);
                msgBoxHolder.moreButton.setVisibility(View.GONE);
            }

            int actionType = getActionType();
            // Every non-zero type shows an enabled button. The reward case below may disable it
            // again.
            if (actionType != 0) {
                msgBoxHolder.actionButton.setVisibility(View.VISIBLE);
                msgBoxHolder.actionButton.setEnabled(true);
            } else {
                msgBoxHolder.actionButton.setVisibility(View.GONE);
            }

            switch (actionType) {
                case 1:
                    // A reward with status "2" gets a disabled button labelled claimed. An
                    // unclaimed reward shows the claim label, and every other type shows the go
                    // label.
                    boolean claimed = "2".equals(messageItem.status);
                    msgBoxHolder.actionButton.setEnabled(!claimed);
                    msgBoxHolder.actionButton.setText(claimed ? R.string.kt_claimed : R.string.kt_claim);
                    break;
                default:
                    msgBoxHolder.actionButton.setText(R.string.kt_go);
            }
        }
    }

    @Override
    public void bindListeners(Object holder) {
        final MessageItem messageItem = (MessageItem) data;
        final MsgBoxHolder msgBoxHolder = (MsgBoxHolder) holder;

        if (msgBoxHolder != null) {
            msgBoxHolder.actionButton.setOnClickListener(new ClickListener() {

                @Override
                public void onSingleClick(View v) {
                    // The type is read again at click time and mapped to an action id: 1 sends 4,
                    // 2 and 3 send 3, 4 sends 5, 5 sends 7 and 6 sends 8. Type 0 sends nothing,
                    // and its button is hidden anyway.
                    switch (getActionType()) {
                        case 1:
                            dispatchAction(4, data);
                            break;
                        case 2:
                        case 3:
                            dispatchAction(3, data);
                            break;
                        case 4:
                        	dispatchAction(5, data);
                        	break;
                        case 5:
                        	dispatchAction(7, data);
                        	break;
                        case 6:
                        	dispatchAction(8, data);
                        	break;
                    }
                }
            });

            msgBoxHolder.actionButton
                    .setOnTouchListener(new PressFeedbackTouchListener());

            msgBoxHolder.icon.setOnClickListener(new ClickListener() {

                @Override
                public void onSingleClick(View v) {
                    // An icon tap sends action 0 with the message, whatever its type.
                    dispatchAction(0, data);
                }
            });

            // Pre-draw runs after layout, so the line count reflects the bound text and width. The
            // listener removes itself first, so it runs once for each time listeners are bound.
            // Returning true lets the frame draw.
            msgBoxHolder.content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            Log.v("", "OnPreDrawListener.onPreDraw");

                            ViewTreeObserver.OnPreDrawListener that = this;

                            msgBoxHolder.content.getViewTreeObserver().removeOnPreDrawListener(that);

                            // The row's data can be cleared before the first draw happens. In that
                            // case "more" is left as `bindData` set it.
                            if (MsgBoxAdapter.this.data != null) {
                                int width = msgBoxHolder.content.getWidth();
                                int count = msgBoxHolder.content.getLineCount();
                                float contentWidth = msgBoxHolder.content.getPaint().measureText(msgBoxHolder.content.getText().toString());
                                // This fires only while the message is unexpanded and its content
                                // laid out to 10 or more lines, which can happen at the 10-line
                                // cap from `bindData`.
                                if (!messageItem.dirty && (count >= 10)) {
                                    msgBoxHolder.moreButton.setVisibility(View.VISIBLE);
                                    msgBoxHolder.moreButton.setOnClickListener(new ClickListener() {

                                        @Override
                                        public void onSingleClick(View v) {
                                            // The visibility check ignores taps after the button
                                            // is hidden. Setting `dirty` and `storeVersion` on the
                                            // message makes later binds keep the text expanded
                                            // through the `else` branch in `bindData`.
                                            if (msgBoxHolder.moreButton.getVisibility() == View.VISIBLE) {
                                                msgBoxHolder.content.setMaxLines(Integer.MAX_VALUE);
                                                msgBoxHolder.moreButton.setVisibility(View.GONE);
                                                messageItem.dirty = true;
                                                messageItem.storeVersion = Integer.MAX_VALUE;
                                            }
                                        }
                                    });
                                } else {
                                    msgBoxHolder.moreButton.setVisibility(View.GONE);
                                }
                            }
                            return true;
                        }
                    }
            );
        }
    }

    @Override
    public void handleEvent(int eventId, int eventStatus, Object data) {
        switch (eventId) {
            case 1:
                // Only event 1 is handled, and it marks a reward as claimed.
                markClaimed();
                break;
        }
    }

    @Override
    public boolean isViewHolder(Object view) {
        // `instanceof` is already false for null, so this accepts exactly the non-null
        // `MsgBoxHolder` objects.
        return (null != view && view instanceof MsgBoxHolder);
    }

}
