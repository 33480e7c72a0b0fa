/*
 * Shows one video signature option as a preview card that can be marked as selected. Its data is a
 * PromoteHelper. When the helper has a view and its name is not "default", bindData shows the
 * helper's nickname background and foreground image and the logged-in user's portrait under the
 * helper's mask; otherwise it shows only the plain title. Selection changes only through
 * handleEvent, and it switches the check icon and the card background. The item attaches no click
 * listeners of its own, and release recycles the helper.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.sdk.R;
import com.elmetia.video.ui.PromoteHelper;
import com.elmetia.video.ui.PromoteHelperFactory;
import com.elmetia.widget.KTMaskableImageView;

/**
 * 视频
 */
public class VideoSignatureItem extends ListItem {
	
	/**
	 * Read by bindData for the check icon and background. It is set by handleEvent state 2 and
	 * cleared by state 1.
	 */
	public boolean selected = false;
	
	/**
	 * Passed to PromoteHelperFactory.loadPortrait. Layout inflation uses AppContext instead.
	 */
	public Context context;

    public VideoSignatureItem(ItemActionListener actionListener, PromoteHelper promoteHelper,Context context) {
        layoutId = R.layout.kt_video_signature_category_layout;
        setActionListener(actionListener);
        data = promoteHelper;
        this.context = context;
    }

    @Override
    public View inflateView(View convertView, boolean fromScroll) {
        // convertView is ignored: every call inflates a fresh layout, builds its holder and binds
        // data and listeners, so a recycled view never carries an old signature. bound is set only
        // after binding.
        View view = LayoutInflater.from(AppContext.getContext()).inflate(layoutId, null);
        VideoSignatureHolder holder = createHolder(view);
        bindData(holder, fromScroll);
        bindListeners(holder);
        bound = true;
        return view;
    }
    
    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    public VideoSignatureHolder createHolder(View view) {
    	VideoSignatureHolder holder = new VideoSignatureHolder();
    	holder.signatureLayout = view.findViewById(R.id.kt_video_siginature_model_layout);
    	holder.signatureContainer = (ViewGroup) view.findViewById(R.id.kt_create_topic_video_signature_layout);
    	holder.nicknameBg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
    	holder.avatar = (KTMaskableImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar);
    	holder.avatarFg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
    	holder.title = (TextView) view.findViewById(R.id.kt_create_topic_video_signature_title);
    	holder.checkIcon = (ImageView) view.findViewById(R.id.kt_video_signature_check);
        return holder;
    }

    @Override
    public void bindData(Object hold, boolean fromScroll) {
        VideoSignatureHolder holder = (VideoSignatureHolder) hold;
        PromoteHelper promoteHelper = (PromoteHelper)data;
        // The name is compared only when the helper has a view, so getSignatureName must not
        // return null in that case.
        if(promoteHelper.getView()!=null && !promoteHelper.getSignatureName().equals("default")){
        	holder.signatureContainer.setVisibility(View.VISIBLE);
        	holder.title.setVisibility(View.GONE);
        	holder.nicknameBg.setImageBitmap(promoteHelper.getNicknameBackground());
        	holder.avatarFg.setImageBitmap(promoteHelper.getPortraitBefore());
        	User user=LoginManager.getLoginUser();
        	// The portrait belongs to whoever is logged in at bind time, shaped by the helper's
        	// portrait mask.
        	PromoteHelperFactory.loadPortrait(context, user, holder.avatar, promoteHelper.getPortraitMask());
        }else{
        	holder.signatureContainer.setVisibility(View.GONE);
        	holder.title.setVisibility(View.VISIBLE);
        }
        
        // The selected state is set on the icon, while visibility hides the icon entirely when the
        // item is not selected.
        holder.checkIcon.setSelected(selected);
        if(selected){
        	holder.checkIcon.setVisibility(View.VISIBLE);
        	holder.signatureLayout.setBackgroundResource(R.drawable.kt_video_background_corners_rect);
        }else{
        	holder.checkIcon.setVisibility(View.GONE);
        	holder.signatureLayout.setBackgroundResource(R.drawable.kt_video_top_signature_background);
        }
  	
        
    }

    @Override
    public void bindListeners(Object hold) {
    }

    @Override
    public void release() {
        // Only a non-null helper is recycled, with true as the argument, and data stays set when
        // the base release runs.
        if (data!=null) {
        	PromoteHelper promoteHelper = (PromoteHelper)data;
        	promoteHelper.recycle(true);
        }
        super.release();
    }

	@Override
	public void handleEvent(int state, int type, Object o) {
		 // The numbering differs from VideoItem: here 2 selects and 1 clears. Any other state,
		 // including 3, leaves the selection unchanged.
		 switch (state) {
      case 2:
          selected = true;
          break;
      case 1:
          selected = false;
          break;
      default:
          break;
      }
	}
	
    static class VideoSignatureHolder {
    	View signatureLayout;
    	ViewGroup signatureContainer;
    	ImageView nicknameBg;
    	KTMaskableImageView avatar;
    	ImageView avatarFg;
    	TextView title;
    	ImageView checkIcon;
    }
}
