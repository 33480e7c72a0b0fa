/*
 * Renders one option of a poll topic, either as a selectable choice before voting or as a result
 * row with count, percentage and a proportional bar. The constructor copies what the row needs for
 * its position out of the Topic: whether the option's child topic still exists (optionId equals
 * matchedTopicId), the linked video and one of three display modes. bindData picks the layout from
 * displayMode and pollType. A tap on the image opens the video or reports the image URL, and a tap
 * on the row checks the option. The static inputLocked flag is shared by every VoteItem.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ListItem;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.config.ConfigEntry;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.LayoutMetrics;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Poll;
import com.elmetia.model.Topic;
import com.elmetia.model.Video;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;

/**
 * 投票选项
 */
public class VoteItem extends ListItem {

    /**
     * Local check state. In voting mode it drives the checkbox, and in results it adds a
     * highlight. A tap on a single-choice poll sets it, and handleEvent state 1 clears it.
     */
    public boolean checked;
    public Topic voteData;
    public Topic selectedVote;
    /**
     * Taken from the constructor's chosen argument. It highlights the result row whatever the
     * counters say.
     */
    public boolean forceHighlight;
    /**
     * Index into both vote.options and vote.counters, so both lists need an entry here. The title
     * shows it one-based.
     */
    public int position;
    public ArrayList matchedTopicIds;
    public int matchedTopicId;
    /**
     * The video of the first child topic whose topicId equals this option's typeId, or null when
     * none matches.
     */
    public Video attachment;
    public int childTopicId;
    public int optionId;
    /**
     * The row click handler treats pollType 1 as single choice and 2 as multiple choice.
     * displayMode 0 means voting, 1 means the user has voted, and 2 means styleOptions.state is
     * zero or less. Modes 1 and 2 both show results.
     */
    public int pollType,displayMode;
    public boolean isChosen;
    public int totalVotes,optionVotes;
    public String imageUrl,optionTitle;
    /**
     * True when no option in the whole poll has an icon URL. In that case every row hides its
     * image view.
     */
    public boolean textOnly;

    public VoteItem(ItemActionListener actionListener, Topic voteData, int position, boolean checked, boolean chosen) {
        
        this.layoutId=R.layout.kt_vote_item;
        setActionListener(actionListener);
        this.position = position;
        this.data = voteData.vote.options.get(position); 

        this.voteData=voteData;

        this.forceHighlight = chosen;

        matchedTopicIds = new ArrayList();

        // For each option, matchedTopicIds holds the option's typeId when a child topic has a
        // matching topicId, and 0 otherwise.
        for (int i = 0; i < voteData.vote.options.size(); i++) {
            // optionId serves as a loop variable here and is set again for this position after the
            // loop.
            optionId = voteData.vote.options.get(i).typeId;
            matchedTopicIds.add(Integer.valueOf(0));
            for (int j = 0; j < voteData.vote.childTopics.size(); j++) {
        	    childTopicId=(int)voteData.vote.childTopics.get(j).topicId;

                if (optionId == childTopicId){
                	matchedTopicIds.set(i, childTopicId);
                }
            }
        }

        // matchedTopicId equals optionId only when this option has a matching child topic. That
        // equality is the "content still exists" check used throughout.
        matchedTopicId = Integer.parseInt((String.valueOf(matchedTopicIds.get(position))));
        optionId=voteData.vote.options.get(position).typeId;
        for(Topic topic : voteData.vote.childTopics) {
            // Only the first matching child topic is kept, for attachment and selectedVote.
            if(topic.topicId == ((Poll.PollOption)data).typeId) {
                attachment = topic.video;
                selectedVote = topic;
                break;
            }
        }

        BitmapCacheManager.getInstance();
        imageLoader = new ImageLoader(this, BitmapCacheManager.getNormalCache());
        pollType = voteData.vote.type;
        // The state check comes first, so results show in mode 2 even when vote.voted is false.
        if(voteData.styleOptions.state <= 0){
            displayMode = 2;
        }else if(voteData.vote.voted){
            displayMode = 1;
        }else{
            displayMode = 0;
        }
        // The counters are read at the same position as the option, so both lists must line up
        // index by index.
        isChosen=voteData.vote.counters.get(position).selected;

        totalVotes=voteData.vote.total;
        optionVotes=voteData.vote.counters.get(position).count;
        imageUrl=voteData.vote.options.get(position).iconUrl;
        optionTitle=voteData.vote.options.get(position).desc;

        textOnly = isTextless(voteData);

        this.checked = checked;
        // Each new item resets the shared lock, so building any VoteItem also unlocks taps on
        // every existing one.
        inputLocked = false;
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    public VoteHolder createHolder(View view) {
        VoteHolder holder = new VoteHolder();
        holder.images = (ImageView) view.findViewById(R.id.lanvotec_vote_images);
        holder.playIcon = (ImageView) view.findViewById(R.id.lanvotec_vote_video_play);
        holder.playMask = (ImageView) view.findViewById(R.id.lanvotec_vote_video_play_mask);
        holder.titleText = (TextView) view.findViewById(R.id.lanvotec_vote_title);
        holder.checkBox = (CheckBox) view.findViewById(R.id.lanvotec_vote_check);

        holder.bar = (TextView)view.findViewById(R.id.lanvotec_vote_bar);
        holder.percent = (TextView)view.findViewById(R.id.lanvotec_vote_percent);
        holder.layout = (LinearLayout) view.findViewById(R.id.lanvotec_vote_layout);

        holder.root = view;
        return holder;
    }

    /**
     * Whole-number percent, truncated: 37 of 120 gives 3700 / 120 = 30. Zero or negative counts
     * give 0 instead of dividing.
     */
    public int getPercent() {
        return (optionVotes <= 0 || totalVotes <= 0) ? 0 : (optionVotes * 100/totalVotes);
    }

    /**
     * Gives the result bar width in pixels: the width left after padding and, when this option has
     * an image, the image column, scaled by this option's share of the votes. For example, a 1080
     * px list, 30 px padding, a text-only poll and 30 of 120 votes give (1080 − 60 − 30) × 0.25 =
     * 247. With 0 votes of 0 total the ratio is NaN, which casts to 0.
     */
    public int getBarWidth() {
        Resources res = AppContext.getContext().getResources();
        int maxPadding=res.getDimensionPixelSize(R.dimen.kt_card_hpadding);

        //title and imageview width
        int width = TextUtils.isEmpty(imageUrl)?
                (LayoutMetrics.listRect.width() - maxPadding*2 - maxPadding):
                (LayoutMetrics.listRect.width() - maxPadding*2 - res.getDimensionPixelSize(R.dimen.kt_vote_image_width)-maxPadding);
        //bar width
        if (! textOnly && TextUtils.isEmpty(imageUrl)){
            width = (LayoutMetrics.listRect.width() - maxPadding*2 - res.getDimensionPixelSize(R.dimen.kt_vote_image_width) - maxPadding);
        }
        width = (int) ((double)width*((double)optionVotes/totalVotes));

        return  width;
    }

    public boolean isTextless(Topic vote) {
        if(vote.vote.options!=null){
            for(int i=0;i<vote.vote.options.size();i++){
                    // The scan stops at the first option with a non-empty icon URL.
                    if (!TextUtils.isEmpty(vote.vote.options.get(i).iconUrl))
                        return false;
            }
        }
        return true;
    }

    @Override
    public void bindData(Object hold, boolean fromScroll) {

        Poll.PollOption option = (Poll.PollOption) data;
        VoteHolder holder = (VoteHolder) hold;

        // The play icon marks video options (type 1) in every display mode.
        if (option.type == 1) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }

        if (data != null && holder != null) {

            if (textOnly) {
                holder.images.setVisibility(View.GONE);
            } else {
                // load image
                if (!TextUtils.isEmpty(imageUrl)) {
                	String sizedUrl = ToastUtil.buildImageUrl(imageUrl, CoreDefaults.iconSize, CoreDefaults.iconSize);
                	imageLoader.load(sizedUrl, holder.images,!fromScroll);
                    holder.images.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE instead of GONE keeps the empty slot's space, so this row keeps
                    // the same layout as rows with images.
                    holder.images.setVisibility(View.INVISIBLE);
                }
            }
            // Position 2 with title "Blue" shows as "3. Blue".
            holder.titleText.setText((position + 1) + ". " + optionTitle);
        }

        if (displayMode == 2 || displayMode == 1) {

            // When the option's content no longer exists, the row shows the mask, hides the image
            // and shows the removed-content text in place of the title.
            if (optionId == matchedTopicId) {
                holder.playMask.setVisibility(View.GONE);
            } else {
                holder.playMask.setVisibility(View.VISIBLE);
                holder.images.setVisibility(View.GONE);
                holder.titleText.setText(R.string.kt_content_already_removed);
            }

            Resources res = AppContext.getContext().getResources();

            // Any one of the server's selected flag, the forced highlight or the local check is
            // enough to highlight the row.
            boolean isHighlight = isChosen || forceHighlight || checked;
            if (isHighlight) {
                holder.layout.setBackgroundColor(res.getColor(R.color.kt_theme_highlighted_item_background));
                // Highlighted rows show the formatted count, then the percent in brackets such as
                // " (30%)", then the voted label. Other rows leave out the label.
                holder.percent.setText(ToastUtil.formatNumber(Integer.toString(optionVotes), 3) + " ("
                        + getPercent() + "%)" + AppContext.getContext().getString(R.string.kt_voted));
            } else {

                holder.layout.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
                holder.percent.setText(ToastUtil.formatNumber(Integer.toString(optionVotes),3) + " ("
                        + getPercent() + "%)");
            }
            holder.checkBox.setVisibility(View.GONE);
            holder.percent.setTextAppearance(AppContext.getContext(),R.style.lanvotec_secondary_text_light);
            // The bar is sized on every bind, so new counts resize it.
            holder.bar.setWidth(getBarWidth());

        } else {

            // Both choice types hide the bar and title while voting, and the option text goes in
            // the percent view instead.
            if (pollType == 1) {

                holder.bar.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);

            } else if (pollType == 2) {

                holder.bar.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);
            }
            holder.percent.setTextAppearance(AppContext.getContext(),R.style.lanvotec_menu_text);

            if (optionId == matchedTopicId) {
            	holder.percent.setText(optionTitle);
                holder.playMask.setVisibility(View.GONE);
            } else {
                holder.playMask.setVisibility(View.VISIBLE);
                holder.images.setVisibility(View.GONE);
                holder.percent.setText(R.string.kt_content_already_removed);
            }
            
            // The checkbox is restored from checked on each bind.
            holder.checkBox.setChecked(checked);
        }
        // The row is re-enabled on each bind, so a recycled view from another state can be tapped
        // again.
        holder.root.setEnabled(true);
        holder.root.setClickable(true);

    }

    /**
     * Shared by all VoteItems. When true, row taps do nothing on every option.
     */
    public static boolean inputLocked = false;

    public void openAttachment(){
        ConfigEntry entry = ConfigManager.getEntry();
        // The reasons are compared without regard to case. Both show the version-support toast and
        // open nothing.
        if("osVersion".equalsIgnoreCase(entry.reason)){
            ToastUtil.showToast(R.string.kt_app_version_support);
        }else if("plugin".equalsIgnoreCase(entry.reason)){
            ToastUtil.showToast(R.string.kt_app_version_support);
        }else{
            // When the content is gone nothing happens here. A match with no attachment shows the
            // removed-content toast.
            if (optionId == matchedTopicId) {
                if(attachment == null){
                    ToastUtil.showToast(R.string.kt_content_already_removed);
                }else{
                    // Opens the topic on the current page of the current container, which must be
                    // a BasePage.
                    PageUtils.openVideoTopic(attachment,selectedVote, (BasePage) PanelController.getCurrentContainer().getCurrentPage());
                }
            }
        }
    }

    @Override
    public void bindListeners(final Object hold) {
        final VoteHolder holder = (VoteHolder) hold;

        holder.images.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Poll.PollOption option = (Poll.PollOption) data;
                // A video option opens its attachment only if its content still exists. Any other
                // option sends action 3 with its image URL.
                if(option.type == 1){
                    if (optionId == matchedTopicId) {
                        openAttachment();
                    }
                }else{
                    VoteItem.this.dispatchAction(3,imageUrl);
                }
            }
        });

        // The lock is checked twice. At bind time no listener is set, and at click time the
        // handler covers a lock set after binding.
        if (inputLocked) {
            holder.root.setOnClickListener(null);
        } else {
            holder.root.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!inputLocked) {

                        if (pollType == 1) {

                            // Single choice only checks and never unchecks. It sends action 1 with
                            // the item itself, and handleEvent state 1 clears the check.
                            if(!checked) {
                                if(optionId == matchedTopicId){
                                    checked = true;
                                    VoteItem.this.dispatchAction(1, VoteItem.this);
                                }
                            }
                        }
                        if (pollType == 2) {
                            // Multiple choice toggles the checkbox view directly, sending action 2
                            // when it unchecks and action 1 when it checks, and only when the
                            // option's content exists.
                            if(holder.checkBox.isChecked()) {
                                if (optionId == matchedTopicId) {
                                    holder.checkBox.setChecked(false);
                                    VoteItem.this.dispatchAction(2, VoteItem.this);
                                }
                            }else {
                                if (optionId == matchedTopicId) {
                                    holder.checkBox.setChecked(true);
                                    VoteItem.this.dispatchAction(1, VoteItem.this);
                                }
                            }
                        }
                    }

                }

                @Override
                public long clickIntervalMs() {
                    // Returns 200 ms as this row listener's click interval.
                    return 200;
                }
            });
        }
    }
    
    @Override
    public void handleEvent(int state, int type, Object item) {
        // The base handling runs first, and then state 1 clears the local check.
        super.handleEvent(state, type, item);
        switch (state) {
        case 1:
            checked = false;
            break;
        default:
            break;
        }
    }

    static class VoteHolder {
        ImageView images;
        ImageView playIcon;
        ImageView playMask;
        TextView titleText;
        CheckBox checkBox;

        TextView bar;
        TextView percent;

        View root;
        LinearLayout layout;
    }

}
