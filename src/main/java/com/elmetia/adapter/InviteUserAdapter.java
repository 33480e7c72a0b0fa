/*
 * Shows a selectable user row for inviting people, with avatar, nickname, an optional username
 * line, a gender icon, a checkbox and an invited label. Two flags drive the row: `checked` is the
 * user's current selection, and `invited` is set by `handleEvent` event 1. Selecting sends action
 * 0 with this item and deselecting sends action 1. An avatar click sends action 2 with the `User`.
 * Once invited, `bindData` shows the box ticked but disabled and clears `checked`, and
 * `bindListeners` removes the row click listener.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;

public class InviteUserAdapter extends ListItem {
    /**
     * The selection as this item knows it. The click listeners keep it in step with the checkbox,
     * and `bindData` clears it once the row is invited.
     */
    public boolean checked;

    /**
     * Set to true only by `handleEvent` event 1. Both click listeners read it at click time, so an
     * invite that arrives after binding still blocks toggling.
     */
    public boolean invited;

    @Override
    public Object createViewHolder(View root) {
        return createHolder(root);
    }

    public InviteUserAdapter(ItemActionListener itemListener, User user, boolean isChecked) {
        layoutId = R.layout.lanvotec_adapter_item_inviteuser;
        // The listener is set before the dispatch below, so a pre-checked item reaches it.
        setActionListener(itemListener);
        data = user;
        imageLoader = new ImageLoader(this, BitmapCacheManager.getInstance().getThumbnailCache());
        imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        checked = isChecked;
        // An item created already checked reports itself with action 0 straight away, so the
        // listener counts it among the selections without a click.
        if (checked) {
            dispatchAction(0, this);
        }
    }

    static class InviteUserHolder {
        View root;
        ImageView avatar;
        CheckBox check;
        TextView title;
        TextView username;
        TextView status;
        ImageView gender;
    }

    public InviteUserHolder createHolder(View root) {
        InviteUserHolder holder = new InviteUserHolder();
        holder.avatar = (ImageView) root.findViewById(R.id.kt_item_avatar);
        holder.title = (TextView) root.findViewById(R.id.kt_item_title);
        holder.username = (TextView) root.findViewById(R.id.lanvotec_inviteuser_username);
        holder.check = (CheckBox) root.findViewById(R.id.lanvotec_inviteuser_check);
        holder.gender = (ImageView) root.findViewById(R.id.lanvotec_inviteuser_gender);
        holder.status = (TextView) root.findViewById(R.id.lanvotec_inviteuser_status);
        holder.root = root;
        return holder;
    }

    @Override
    public void bindData(Object holder, boolean isScrolling) {
        final User user = (User) data;
        final InviteUserHolder inviteuserHolder = (InviteUserHolder) holder;
        // An invited row shows a ticked checkbox that cannot be changed. It stops counting as
        // selected, because `checked` is cleared.
        if (invited) {
            checked = false;
            inviteuserHolder.check.setChecked(true);
            inviteuserHolder.check.setEnabled(false);
            inviteuserHolder.check.setClickable(false);
        } else {
            inviteuserHolder.check.setChecked(checked);
        }
        if (user != null && inviteuserHolder != null) {
            PageUtils.loadAvatar(user.headUrl, imageLoader, inviteuserHolder.avatar, isScrolling);
            // A gender value of 2 shows the female icon and 1 shows the male icon. Any other value
            // clears the image with resource 0.
            if (user.gender == 2) {
                inviteuserHolder.gender.setImageResource(R.drawable.lanvotec_female);
            } else if (user.gender == 1) {
                inviteuserHolder.gender.setImageResource(R.drawable.lanvotec_male);
            } else {
                inviteuserHolder.gender.setImageResource(0);
            }
            inviteuserHolder.title.setText(user.nickname);

            // The username line appears only for a non-empty username, shown as the label string,
            // a tab, then the name.
            if (!TextUtils.isEmpty(user.username)) {
                inviteuserHolder.username.setVisibility(View.VISIBLE);
                inviteuserHolder.username.setText(AppContext.getContext().getString(R.string.kt_field_username) + "\t" + user.username);
            } else {
                inviteuserHolder.username.setVisibility(View.GONE);
            }
            // A null text clears the status for rows that are not invited.
            inviteuserHolder.status.setText(invited ? AppContext.getContext().getString(R.string.kt_invited) : null);
        }
    }

    @Override
    public void bindListeners(Object holder) {
        final InviteUserHolder inviteuserHolder = (InviteUserHolder) holder;

        // avatar click passes the user on to the listener
        inviteuserHolder.avatar.setOnClickListener(new ClickListener() {

            @Override
            public void onSingleClick(View v) {
                dispatchAction(2, data);
            }
        });
        if (invited) {
            // already invited: row clicks do nothing
            inviteuserHolder.root.setOnClickListener(null);
        } else {
            // This undoes the disabling that `bindData` applies to invited rows, so the box is
            // usable again when this row is not invited.
            inviteuserHolder.check.setEnabled(true);
            inviteuserHolder.check.setClickable(true);
            invited = false;
            // A row click decides from the checkbox's displayed state, flips it, and sends action
            // 1 (unchecked) or 0 (checked) with this item.
            inviteuserHolder.root.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!invited) {
                        inviteuserHolder.check.setEnabled(true);
                        inviteuserHolder.check.setClickable(true);
                        // the mark item click listener, for mark/unmark
                        if (inviteuserHolder.check.isChecked()) {
                            inviteuserHolder.check.setChecked(false);
                            checked = false;
                            dispatchAction(1, InviteUserAdapter.this);
                        } else {

                            inviteuserHolder.check.setChecked(true);
                            checked = true;
                            dispatchAction(0, InviteUserAdapter.this);
                        }
                    }
                }
            });
        }

        // `CheckBox` toggles its own ticked state before calling a click listener. For that reason
        // this listener decides from the `checked` field and then sets the box explicitly, instead
        // of reading `isChecked()`.
        inviteuserHolder.check.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (!invited) {
                    inviteuserHolder.check.setEnabled(true);
                    inviteuserHolder.check.setClickable(true);
                    // the mark item click listener, for mark/unmark
                    if (checked) {
                        inviteuserHolder.check.setChecked(false);
                        checked = false;
                        dispatchAction(1, InviteUserAdapter.this);
                    } else {

                        inviteuserHolder.check.setChecked(true);
                        checked = true;
                        dispatchAction(0, InviteUserAdapter.this);
                    }
                }
            }
        });
    }

    @Override
    public void handleEvent(int eventId, int eventStatus, Object data) {
        switch (eventId) {
            case 1:
            	// Only event 1 is handled. The new state is drawn on the next `bindData` and
            	// `bindListeners`.
            	invited = true;
            	break;
        }
    }
}
