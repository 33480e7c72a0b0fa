package com.elmetia.collection;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.adapter.VoteItem;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.Poll;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.publish.ImageLoaderWithPlaceholder;
import com.elmetia.social.action.TopicActions;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.support.DateUtils;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.ui.VideoSignatureState;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 话题详情
 * 
 */
public class TopicDetailItem extends ListItem implements ItemActionListener {
	public Topic topic;

	public View rootView;

	public ActionButton likeButton;
	public ActionButton favoriteButton;
	public ActionButton shareButton;

	public TextView replyCountView;

	public ImageView imageView;
	public KTNoScrollGridView imageGrid;

	public ImageView videoImage;
	public ImageView videoMask;
	public View videoView;

	public ImageView avatarView;
	public TextView timeView;
	KTEmojiText titleView;
	KTEmojiText contentView;

	public String repliesFormat;

	ImageLoader avatarLoader;
	ImageLoader videoLoader;

	public TextView voteText;
	public TextView voteButton;

	public LinearLayout voteLayout;
	public LinearLayout voteButtonLayout;
	public KTListViewInScrollView voteList;

	public ItemAdapter voteAdapter = null;
	public ArrayList<VoteItem> selectedOptions = new ArrayList<VoteItem>();

	public TopicDetailItem(Topic topic, ItemActionListener l){
		super();
		this.topic = topic;

		setActionListener(l);

		Context context = AppContext.getContext();
		// repliesFormat must be set before initialize(), because both inflateViews and refresh
		// format the reply count with it.
		repliesFormat = context.getString(R.string.kt_replies_count);
		// videoLoader exists only when the video feature is on. bindVideo hands it to the video
		// card as the tracker.
		if(ConfigManager.isEnabled()){
			videoLoader = new ImageLoader(this,
					BitmapCacheManager.getNormalCache());
		}

		initialize();
	}

	/**
	 * Order matters: the views must exist before listeners are bound and before refresh fills
	 * them.
	 */
	public void initialize(){
		inflateViews();
		bindListeners();
		refresh();
	}

	/**
	 * selectedOptions is kept across topic changes.
	 */
	public void setTopic(Topic topic){
		this.topic = topic;
		updateViews(false);
	}

	public void bindVideo(){
		// A topic with a video shows only the video card. Otherwise the video container is hidden
		// and the images are bound to a new loader at card width.
		if(topic.video != null){
			videoView.setVisibility(View.VISIBLE);
			VideoSignatureState state = new VideoSignatureState();
			// The list width is passed as selectedIndex; the card uses a 2.3 aspect ratio.
			state.selectedIndex = LayoutMetrics.listRect.width();
			state.aspectRatio = 2.3;
			state.video = topic.video;
			state.signatureModel = topic;
			state.completed = true;
			state.container = videoView;
			state.tracker = videoLoader;
			PageUtils.bindVideoCard(state);
		}
		else{
			videoView.setVisibility(View.GONE);
			imageLoader = new ImageLoaderWithPlaceholder(imageView, null,
					LayoutMetrics.cardWidth);
			PageUtils.bindImageGrid(topic.images, imageView, imageGrid, false,
					LayoutMetrics.cardWidth, imageLoader, listener);
		}
	}

	public void selectOption(VoteItem item){
		// type 1 is a single-choice poll
		if(topic.vote.type != 1){
			// Removing inside the for-each is allowed only because the loop breaks right after.
			// Continuing to iterate would throw ConcurrentModificationException.
			for(VoteItem option : selectedOptions){
				if(item.position == option.position){
					selectedOptions.remove(option);
					break;
				}
			}
			selectedOptions.add(item);
		}
		else{
			if(voteAdapter != null){
				for(VoteItem option : selectedOptions){
					String id = "" + option.position;
					// The expression evaluates to 1. Each previously chosen option gets this state
					// change before the list is reset, so only the new choice stays marked.
					int type = 1 | (0 << 8);
					ListItem ui = voteAdapter.findItem(id);
					ui.handleEvent(type, 0, null);
				}
				voteAdapter.refresh();
			}

			selectedOptions.clear();
			selectedOptions.add(item);
		}

		voteButton.setEnabled(!selectedOptions.isEmpty());
	}

	public void deselectOption(VoteItem item){
		for(VoteItem option : selectedOptions){
			if(item.position == option.position){
				selectedOptions.remove(option);
				break;
			}
		}

		voteButton.setEnabled(!selectedOptions.isEmpty());
	}

	public void inflateViews(){
		Context context = AppContext.getContext();
		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		View root = inflater.inflate(R.layout.lanvotec_topic_detail, null);

		avatarView = (ImageView)root.findViewById(R.id.kt_item_avatar);

		// This method requires topic.creator and topic.title to be non-null. Both are dereferenced
		// without checks.
		TopicActions.bindTopicTitle(context, root, topic.creator, false, 0);

		TextView nick = (TextView)root.findViewById(R.id.kt_item_title);
		nick.setText(topic.creator.nickname);
		timeView = (TextView)root.findViewById(R.id.kt_item_time);

		if(topic.locked){
			timeView.setText("[" + context.getString(R.string.kt_locked) + "]");
		}
		else{
			timeView.setText("" + DateUtils.formatTime(context, topic.createTimeMillis, false));
		}

		TextView catView = (TextView)root.findViewById(R.id.kt_item_category);

		String category = AppContext.getContext().getString(R.string.kt_all_topics);
		// If the category id is unknown, the label falls back to the "all topics" string.
		GameConfig.Category m = GameConfig.findTopicCategory(topic.category);
		if(m != null){
			category = m.categoryName;
		}
		catView.setVisibility(View.VISIBLE);
		catView.setText(" · " + category);

		likeButton = new ActionButton(context, root.findViewById(R.id.kt_like));
		likeButton.setIcon(R.drawable.kt_icon_like);
		likeButton.setCount(topic.likeCount);
		likeButton.setState(context, topic.liked);

		favoriteButton = new ActionButton(context, root
				.findViewById(R.id.kt_favorite));
		favoriteButton.setIcon(R.drawable.kt_icon_favorite);
		favoriteButton.setCount(topic.favoriteCount);
		favoriteButton.setState(context, topic.favorited);

		shareButton = new ActionButton(context, root.findViewById(R.id.kt_share));
		shareButton.setIcon(R.drawable.lanvotec_icon_share);
		shareButton.getView().setVisibility(
				KTSNSUtils.getShareTargets(AppContext.getContext()) != null ? View.VISIBLE
						: View.GONE);

		replyCountView = (TextView)root
				.findViewById(R.id.lanvotec_topic_detail_replay_count);
		replyCountView.setText(ToastUtil.format(repliesFormat,
				topic.replyCount));
		if(topic.replyCount > 0){
			replyCountView.setVisibility(View.VISIBLE);
		}
		else{
			replyCountView.setVisibility(View.GONE);
		}

		videoView = root.findViewById(R.id.kt_video);
		videoImage = (ImageView)root.findViewById(R.id.lanvotec_video_image);
		videoMask = (ImageView)root.findViewById(R.id.lanvotec_video_mask_image);
		if(!ConfigManager.isEnabled()){
			videoView.setVisibility(View.GONE);
		}

		titleView = (KTEmojiText)root.findViewById(R.id.kt_item_topic_title);
		contentView = (KTEmojiText)root.findViewById(R.id.kt_item_content);

		if(topic.highlighted == true){
			if(!TextUtils.isEmpty(topic.title.trim())){
				titleView.setVisibility(View.VISIBLE);
				TopicActions.bindImageText(titleView, topic, false);

				CharSequence text = topic.getContent();
				if(TextUtils.isEmpty(text)){
					contentView.setText("");
					contentView.setVisibility(View.GONE);
				}
				else{
					contentView.setVisibility(View.VISIBLE);
					contentView.setImageText(text);
				}// end if
			}
			else{
				titleView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				TopicActions.bindImageText(contentView, topic, false);
			} // end if
		}
		else{
			if(TextUtils.isEmpty(topic.title.trim())){
				titleView.setText("");
				titleView.setVisibility(View.GONE);
			}
			else{
				titleView.setVisibility(View.VISIBLE);
				titleView.setImageText(topic.title.trim());
			}

			CharSequence text = topic.getContent();
			if(TextUtils.isEmpty(text)){
				contentView.setText("");
				contentView.setVisibility(View.GONE);
			}
			else{
				contentView.setVisibility(View.VISIBLE);
				contentView.setImageText(text);
			}// end if
		}

		View menu = root.findViewById(R.id.kt_item_menu);
		if(menu != null){
			menu.setVisibility(View.GONE);
		}

		voteText = (TextView)root.findViewById(R.id.kt_vote_text);
		voteButton = (TextView)root.findViewById(R.id.kt_vote_button);
		voteLayout = (LinearLayout)root.findViewById(R.id.kt_vote_layout);
		voteButtonLayout = (LinearLayout)root.findViewById(R.id.kt_vote_button_layout);
		voteList = (KTListViewInScrollView)root.findViewById(R.id.kt_vote_list);

		imageView = (ImageView)root.findViewById(R.id.kt_item_image);
		imageGrid = (KTNoScrollGridView)root.findViewById(R.id.kt_item_gridview);

		avatarLoader = new ImageLoader(avatarView, BitmapCacheManager
				.getThumbnailCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

		rootView = root;
	}

	public boolean isOptionSelected(int index){
		String extra = topic.extraText;
		// The tokens are joined with no separator, and the decimal index is searched for as a
		// substring of the result. A null extraText is not handled here, so callers check it
		// first.
		StringTokenizer tokenizer = new StringTokenizer(extra, ",");

		StringBuilder buffer = new StringBuilder();
		while(tokenizer.hasMoreTokens()){
			String text = tokenizer.nextToken();
			buffer.append(text);
		}

		return buffer.indexOf(String.valueOf(index)) >= 0;
	}

	public ArrayList<ListItem> buildOptions(){
		int count = 0;
		if(topic != null && topic.vote != null && topic.vote.counters != null){
			count = topic.vote.counters.size();
		}

		ArrayList<ListItem> model = new ArrayList<ListItem>();
		for(int i = 0; i < count; i++){
			boolean isSelected = false;
			boolean isEnabled = false;

			// Only options already in selectedOptions can come out selected or enabled. Every
			// other option is built with both flags false.
			for(VoteItem el : selectedOptions){
				if(i != el.position){
					continue;
				}

				// Called with i + 1 because extraText numbers options from 1. For example,
				// extraText "1,3" is joined to "13", and option index 2 asks for "3", which is
				// found.
				if(!TextUtils.isEmpty(topic.extraText) && isOptionSelected(i + 1)){
					isSelected = true;
				}
				else{
					isSelected = false;
				}

				if(topic.styleOptions.remainingTime > 0 && !topic.vote.voted){
					isEnabled = true;
				}
				else{
					isEnabled = false;
				}

				break;
			}

			VoteItem item = new VoteItem(this, topic, i, isEnabled, isSelected);
			model.add(item);
		}

		return model;
	}

	public void setOptions(ArrayList<ListItem> options){
		voteAdapter = new ItemAdapter(AppContext.getContext(), voteList, options);
		voteList.setAdapter(voteAdapter);
	}

	public void refresh(){
		updateViews(false);
	}

	public void updateVote(){
		final int NONE = 0;
		final int VOTED = 1;
		final int EXPIRED = 2;

		int state = NONE;
		// style 1 marks a topic that carries a poll
		if(topic.style != 1){
			voteLayout.setVisibility(View.GONE);
		}
		else{
			// Each refresh replaces the adapter with freshly built items. The selection itself
			// survives in selectedOptions.
			setOptions(buildOptions());
			voteButton.setEnabled(!selectedOptions.isEmpty());

			// Expiry is checked before the voted flag, so an expired poll shows the expired text
			// even if the user has voted. inputLocked is static, so this locks every VoteItem, not
			// just this topic's options.
			if(topic.styleOptions.remainingTime <= 0){
				VoteItem.inputLocked = true;
				state = EXPIRED;
			}
			else if(topic.vote.voted){
				state = VOTED;
			}

			if(state == EXPIRED){
				voteButtonLayout.setVisibility(View.GONE);
				voteText.setText(AppContext.getContext().getResources().getString(
						R.string.kt_vote_expired));
			}
			else if(state == VOTED){
				voteButtonLayout.setVisibility(View.GONE);

				voteText.setText(AppContext.getContext().getResources().getString(
						R.string.kt_vote_thank));
			}
			else{
				voteText.setText(AppContext.getContext().getResources().getString(
						R.string.kt_vote_now));
			}
		}
	}

	public void updateViews(boolean notify){
		updateVote();

		Context context = AppContext.getContext();
		likeButton.setCount(topic.likeCount);
		likeButton.setState(context, topic.liked, true);

		favoriteButton.setCount(topic.favoriteCount);
		favoriteButton.setState(context, topic.favorited, true);

		if(topic.replyCount > 0){
			replyCountView.setVisibility(View.VISIBLE);
		}
		else{
			replyCountView.setVisibility(View.GONE);
		}
		replyCountView.setText(ToastUtil.format(repliesFormat,
				topic.replyCount));

		if(LoginManager.isLoggedIn()
				&& LoginManager.getLoginUser().userId.equals(topic.creator.userId)){
		}

		if(!TextUtils.isEmpty(topic.creator.avatarUrl)){
			avatarLoader.load(ToastUtil.buildImageUrl(topic.creator.avatarUrl,
					CoreDefaults.avatarSize, CoreDefaults.avatarSize), avatarView);
		}
		else{
			avatarView.setImageResource(R.drawable.lanvotec_default_icon_head);
		}

		if(topic.locked){
			timeView.setText("[" + AppContext.getContext().getString(R.string.kt_locked) + "]");
		}
		else{
			timeView.setText("" + DateUtils.formatTime(AppContext.getContext(),
					topic.createTimeMillis, false));
		}

		if(topic.highlighted == true){
			if(!TextUtils.isEmpty(topic.title.trim())){
				titleView.setVisibility(View.VISIBLE);
				TopicActions.bindImageText(titleView, topic, false);

				CharSequence text = topic.getContent();
				if(TextUtils.isEmpty(text)){
					contentView.setText("");
					contentView.setVisibility(View.GONE);
				}
				else{
					contentView.setVisibility(View.VISIBLE);
					contentView.setImageText(text);
				}// end if
			}
			else{
				titleView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				TopicActions.bindImageText(contentView, topic, false);
			} // end if
		}
		else{
			if(TextUtils.isEmpty(topic.title.trim())){
				titleView.setText("");
				titleView.setVisibility(View.GONE);
			}
			else{
				titleView.setVisibility(View.VISIBLE);
				titleView.setImageText(topic.title.trim());
			}

			CharSequence text = topic.getContent();
			if(TextUtils.isEmpty(text)){
				contentView.setText("");
				contentView.setVisibility(View.GONE);
			}
			else{
				contentView.setVisibility(View.VISIBLE);
				contentView.setImageText(text);
			}// end if
		}

		bindVideo();
	}

	public void bindListeners(){
		ClickListener clickListener = new ClickListener(){
			@Override
			public void onSingleClick(View v){
				// action codes toggle like/favorite state or request sharing
				if(v == likeButton.getView()){
					// The code sent depends on the current state: 1004 when already liked, 1003
					// when not. Favorite works the same way with 1012 and 1011.
					int action = topic.liked ? 1004 : 1003;
					dispatchAction(action, topic);
				}
				else if(v == favoriteButton.getView()){
					int action = topic.favorited ? 1012
							: 1011;
					dispatchAction(action, topic);
				}
				else if(v == shareButton.getView()){
					dispatchAction(1013, topic);
				}
			}
		};

		likeButton.getView().setOnClickListener(clickListener);
		shareButton.getView().setOnClickListener(clickListener);
		favoriteButton.getView().setOnClickListener(clickListener);

		avatarView.setOnClickListener(new ClickListener(){
			@Override
			public void onSingleClick(View v){
				dispatchAction(1005, topic.creator);
			}
		});

		voteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dispatchAction(1010, getSelectedIds());
			}
		});
	}

	public String getSelectedIds(){
		String itemIds = "";
		if(selectedOptions != null){
			for(int i = 0; i < selectedOptions.size(); i++){
				// Positions are 0-based but the submitted ids are 1-based. For example, positions
				// 0 and 2 give "1,3" once the trailing comma is cut. An empty selection gives "".
				itemIds += (selectedOptions.get(i).position + 1) + ",";
			}
		}

		if(itemIds.length() > 0){
			itemIds = itemIds.substring(0, itemIds.length() - 1);
		}

		return itemIds;
	}

	/** 获得主视图 */
	public View getView(){
		return rootView;
	}

	@Override
	public View inflateView(View convertView, boolean reuse){
		// This item supplies its view through getView, not through the list adapter path.
		return null;
	}

	@Override
	public void handleEvent(int status, int id, Object subId){
		switch(status){
		case 1: {
			// content changed
			updateViews(true);
			break;
		}
		case 2: {
			// vote submission finished; id 1 means it succeeded
			if(id == 1){
				// When a Poll is returned, the server totals replace the local ones. The vote is
				// marked done either way.
				Poll p = (Poll)subId;
				if(p != null){
					topic.vote.topicId = p.topicId;
					topic.vote.total = p.total;
					topic.vote.counters = p.counters;
				}
				topic.vote.voted = true;
				VoteItem.inputLocked = true;
				voteButtonLayout.setVisibility(View.GONE);
				updateVote();
			}
			else{
				// On failure, input is unlocked and the button is re-enabled so the user can
				// submit again.
				VoteItem.inputLocked = false;
				voteButton.setEnabled(true);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public Object createViewHolder(View v){
		return null;
	}

	@Override
	public void onItemAction(ListItem item, int action, Object subid){
		switch(action){
		case 1:{
			// option selected
			if(topic.styleOptions.remainingTime > 0 && !topic.vote.voted){
				VoteItem voteItem = (VoteItem)subid;
				selectOption(voteItem);
			}
			break;
		}
		case 2:{
			// option deselected
			VoteItem voteItem = (VoteItem)subid;
			deselectOption(voteItem);
			break;
		}
		case 3:{
			// image clicked
			dispatchAction(50, subid);
			break;
		}
		default:
			break;
		}
	}

}
