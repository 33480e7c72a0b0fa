/*
 * Shows a reply row under a topic: avatar, colored text and a relative time. It keeps two loaders
 * on the normal bitmap cache. avatarLoader has a small default placeholder, and the inherited
 * imageLoader is an ImageLoaderWithPlaceholder sized to LayoutMetrics.replyWidth. A change to
 * highlighted appears only at the next bindData, which paints the background from it. The item is
 * its own click and long-click listener, and onClick routes taps by view id.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.model.Answer;
import com.elmetia.model.User;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.social.action.TopicActions;
import com.elmetia.sdk.R;
import com.elmetia.support.DateUtils;
import com.elmetia.widget.KTEmojiText;

/**
 * Row for a reply under a topic: avatar, creator name, optional reply target, content and time.
 * highlighted is switched through handleEvent.
 */
public class TopicReplyAdapter2 extends ListItem implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * A second loader kept only for the avatar. release() frees it before the base class cleans
	 * up.
	 */
	public ImageLoader avatarLoader;
	public boolean highlighted;

	public TopicReplyAdapter2(ItemActionListener actionListener, Answer answer) {
		layoutId = R.layout.kt_adapter_item_topic_sub_reply;
		setActionListener(actionListener);
		data = answer;
		avatarLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);
		imageLoader = new ImageLoaderWithPlaceholder(this, BitmapCacheManager.getNormalCache(), LayoutMetrics.replyWidth);
		imageLoader.setPlaceholderResId(-1);
	}

	@Override
	public Object createViewHolder(View view) {
		return findViews(view);
	}

	public TopicReplyViewHolder findViews(View convertview) {
		TopicReplyViewHolder holder = new TopicReplyViewHolder();
		holder.itemView = convertview;
		holder.avatar = (ImageView) convertview.findViewById(R.id.kt_item_avatar);
		holder.content = (KTEmojiText) convertview.findViewById(R.id.kt_item_content);
		holder.time = (TextView) convertview.findViewById(R.id.kt_item_time);
		return holder;
	}

	@Override
	public void bindData(Object holder, boolean recycling) {
		TopicReplyViewHolder replyHolder = (TopicReplyViewHolder) holder;
		Answer answer = (Answer) data;
		// Both branches set the background, so a recycled view never keeps the highlight from
		// another row.
		if (highlighted) {
			replyHolder.itemView.setBackgroundColor(AppContext.getContext().getResources()
					.getColor(R.color.kt_theme_highlighted_item_background));
		} else {
			replyHolder.itemView.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
		}
		if (answer != null) {
			Context context = AppContext.getContext();

			// createTime is in seconds. The 1000L keeps the multiplication in long, because
			// 1,700,000,000 times 1000 would overflow an int.
			replyHolder.time.setText("" + DateUtils.formatTime(context, answer.createTime * 1000L, false));

			// Assumes creator is non-null. A nickname "n1" becomes the prefix "n1: ".
			String nickName = answer.creator.nickname + ": ";

			String atInfo = "";
			User targetUser = answer.targetUser;
			if (targetUser != null) {
				// The localized kt_create_reply text is followed by a space, the target's nickname
				// and another space. A reply with no target leaves this part empty.
				atInfo = AppContext.getContext().getString(R.string.kt_create_reply) + " " + targetUser.nickname + " ";
			}

			String content = answer.content;
			// A content of "a\nb" becomes "a<br>b". Null or empty content is passed on unchanged.
			if (!TextUtils.isEmpty(content)) {
				// 在Html中‘\n’会被忽略，需要转换为br
				content = content.replaceAll("\n", "<br>");
			}

			// The three parts are kept separate so buildColoredText can style the name, the reply
			// target and the body on their own.
			replyHolder.content.setImageText(TopicActions.buildColoredText(nickName, atInfo, content));

			PageUtils.loadAvatar(answer.creator.headUrl, avatarLoader, replyHolder.avatar, recycling);
		}
	}

	@Override
	public void bindListeners(Object holder) {
		TopicReplyViewHolder replyholder = (TopicReplyViewHolder) holder;
		replyholder.avatar.setOnClickListener(this);
		replyholder.itemView.setOnClickListener(this);
		replyholder.itemView.setOnLongClickListener(this);
	}

	@Override
	public void handleEvent(int eventType, int resultCode, Object result) {
		// Only resultCode is read and eventType is ignored. 1 turns the highlight on, 2 turns it
		// off, and any other code changes nothing.
		switch (resultCode) {
		case 1:
			highlighted = true;
			break;
		case 2:
			highlighted = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void release() {
		if (avatarLoader != null) {
			avatarLoader.release();
			// Setting the field to null makes a second release call skip this block.
			avatarLoader = null;
		}
		super.release();
	}

	@Override
	public void onClick(View v) {
		// Routing is by id. A row tap sends action 1 only if the inflated root view has the id
		// kt_item_layout.
		int id = v.getId();
		if (id == R.id.kt_item_avatar) {
			dispatchAction(0, data);
		} else if (id == R.id.kt_item_layout) {
			dispatchAction(1, data);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press anywhere on the row sends action 3, and returning true stops a click from
		// following it.
		dispatchAction(3, data);
		return true;
	}

	static class TopicReplyViewHolder {
		View itemView;
		ImageView avatar;
		KTEmojiText content;
		TextView time;
	}
}
