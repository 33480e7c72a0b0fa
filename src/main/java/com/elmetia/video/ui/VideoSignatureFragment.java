/*
 * Lets the user pick a signature overlay for a video and preview it on top of the playing video.
 * The constructor reads the video and the current signature from the arguments. onViewCreated
 * finds the views, then setupView fills the description, loads the video and builds the horizontal
 * list through showSignatureList. Picking an item swaps the single selection, restarts the video
 * near its end and schedules the overlay on handler2. The OK button either enqueues a
 * "kt_video_signature_ok" notification or asks the user to bind an account first.
 * handleNotification receives that notification, or a bind success, stores the chosen key per user
 * and leaves the page.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTPreferences;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.VideoSignatureItem;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.DeviceInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Video;
import com.elmetia.page.BasePage;
import com.elmetia.runtime.VideoPageState;
import com.elmetia.sdk.R;
import com.elmetia.video.VideoHelper;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTLinkableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 视频编辑签名选择
 */
public class VideoSignatureFragment extends BasePage implements
		MediaPlayer.OnCompletionListener, View.OnClickListener, ItemActionListener {

	/**
	 * Link substring inside the description; the link listener acts only when the clicked span
	 * text equals it.
	 */
	public String			linkText		= "";
	/**
	 * User id of the logged-in user; it ends the preference key written in handleNotification and
	 * is passed to isTryout.
	 */
	public String			modelKey;

	public VideoPlayer			videoView;

	public ImageView		backButton;

	public ImageView		okButton;

	public KTLinkableTextView	descText;

	public ViewGroup				playContainer;
	
	public ItemAdapter						listAdapter;

	/**
	 * Signature resolved from the "KTVideoSignature" argument; showSignatureList preselects the
	 * list entry whose id equals its id.
	 */
	public PromoteHelper							currentSignature;

	/**
	 * List position to scroll to after the list is built; for a match at the last of 5 items it
	 * becomes 3, otherwise it is the match's own index.
	 */
	int			scrollIndex		= 0;
	/**
	 * Pixel width of one list entry (150 dp), multiplied by scrollIndex to get the scroll offset.
	 */
	int			itemWidth		= 0;
	public List<PromoteHelper>			signatureItems;
	/**
	 * Selected list entries; handleNotification and onClick read only the first one.
	 */
	public ArrayList<VideoSignatureItem>	selectedItems;
	
	public boolean			playing;

	public View            rootView;
	/** 商标显示延迟时间:1秒 */
	public int 		    delayMillis = 1000;
	/**
	 * Main-looper handler for the delayed overlay and hide-controls messages; each schedule uses
	 * message 0, so removeMessages(0) cancels the pending step.
	 */
	public Handler         handler2;
	public AdapterView.OnItemClickListener itemClickListener;
	public Video                                          video;
	
	/**
	 * Marks the video page active and needs a logged-in user, since modelKey is read from the
	 * login user here.
	 */
	public VideoSignatureFragment(Context context, Intent intent,
			HashMap<String, Object> arguments) {
		super(context, intent, arguments);
		VideoPageState.setActive(true);
		video = (Video) arguments.get("KTVideo");
		String sigstr = (String) arguments.get("KTVideoSignature");
		currentSignature = PromoteHelperFactory.getSignature(getAppContext(), sigstr);
		selectedItems = new ArrayList<VideoSignatureItem>();
		modelKey = LoginManager.getLoginUser().userId;
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		
		// Paired with exitVideoPlayer in onDestroy.
		CoreConfig.getInstance().enterVideoPlayer();
		
		rootView = view;
		// The layout view must be a KTVideoViewExo, or this cast fails.
		videoView = (KTVideoViewExo) view
				.findViewById(R.id.kt_video_signature_view);
		backButton = (ImageView) view
				.findViewById(R.id.kt_video_signature_layer_selecter_back);
		okButton = (ImageView) view
				.findViewById(R.id.kt_video_signature_layer_selecter_ok);
		playContainer = (ViewGroup) view
				.findViewById(R.id.kt_video_signature_play);
		descText = (KTLinkableTextView) view
				.findViewById(R.id.kt_video_signature_des);
		// setupView uses the fields assigned above, so it must run after them.
		setupView();
		bindClickListeners2(view);
	}

	/**
	 * Registers for "kt_video_signature_ok" so that submitSignature's notification reaches
	 * handleNotification. The description is shown only when the profile needs completing and
	 * account binding is enabled; otherwise it is hidden.
	 */
	public void setupView() {

		NotificationCenter.addObserver(this, "kt_video_signature_ok");

		boolean isusingemail = DeviceInfo.isEmailAccount();

		if (LoginManager.needsProfileCompletion() && AppConfig.accountBindingEnabled) {
			String descStr = "";
			// A tryout state selects the kt_verify texts; otherwise the kt_try_verify texts are
			// used.
			if (PromoteHelperFactory.isTryout(getAppContext(), modelKey)) {
				descStr = isusingemail ? getAppContext().getString(
						R.string.kt_verify_email_signature) : getAppContext()
						.getString(R.string.kt_verify_number_signature);

			} else {
				descStr = isusingemail ? getAppContext().getString(
						R.string.kt_try_verify_email_signature) : getAppContext()
						.getString(R.string.kt_try_verify_number_signature);
			}

			//能使用邮箱，则显示点击这个邮箱的文字
			if (isusingemail) {
				linkText = getAppContext().getString(R.string.kt_click_email_signature);
			} else {
				linkText = getAppContext().getString(R.string.kt_click_number_signature);
			}
			descText.setLinkText(linkText);
			descText.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
				// 处理a标签的点击事件
				@Override
				public void onTextLinkClick(View view, String spannedText) {
					// Observers for all four bind results are added before binding starts, so
					// handleNotification hears the outcome; only the success names lead to any
					// action there.
					if (linkText.equals(spannedText)) {
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.email.bind.success");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.email.bind.failure");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.phone.bind.success");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.phone.bind.failure");
						
						HashMap<String, String> extra = new HashMap<String, String>();
						extra.put("source_module", "video_signature");
						extra.put("source_submodule", "text_link");
						Analytics.putAttribute("account_binding", extra);
						
						// Checked again at click time, because the profile may have been completed
						// since the text was built.
						if (LoginManager.needsProfileCompletion()) {
							PageUtils.bindAccount(VideoSignatureFragment.this, 3);
						}
						descText.invalidate();
					}
				}
			});
			descText.setFullText(descStr);
		} else {
			descText.setVisibility(View.GONE);
		}
		int index = video.urls.size() - 1;
		// With no URI the player is left without a source.
		if(video.uri != null){
			videoView.setVideoURI(video.uri);
		}
		signatureItems = PromoteHelperFactory.getSignatures(getAppContext());
		showSignatureList(signatureItems);
	}

	public void bindClickListeners2(View view) {
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	public View createView(Context icontext) {
		return super.createView(icontext);
	}

	@Override
	public void configurePage(PageOptions pageOptions) {
		super.configurePage(pageOptions);
		pageOptions.layoutId = R.layout.kt_video_signature_player_layout;
		pageOptions.transparent = true;
		pageOptions.name = "video_edit_signiture";
	}

	/**
	 * Resets before releasing the player, cancels any pending message-0 step on handler2, and
	 * drops view and list references. Full screen is turned off after the base page is destroyed.
	 */
	@Override
	public void onDestroy(Context icontext) {

		playing = false;
		video = null;
		videoView.reset();
		videoView.release();
		CoreConfig.getInstance().exitVideoPlayer();
		
		videoView = null;
		backButton = null;
		okButton = null;
		descText = null;
		playContainer = null;
		listAdapter = null;
		if (signatureItems != null) {
			signatureItems.clear();
			signatureItems = null;
		}
		if (selectedItems != null) {
			selectedItems.clear();
			selectedItems = null;
		}
		currentSignature.stop(true);
		currentSignature = null;
		itemClickListener = null;
		if (handler2 != null) {
			handler2.removeMessages(0);
			handler2 = null;
		}
		super.onDestroy(icontext);
		PanelController.setFullScreen(false);
	}

	@Override
	public void handleNotification(Notification notice) {
		super.handleNotification(notice);

		// Phone bind success is enough, but email bind success counts only once the login user's
		// email is verified. Other notifications, including bind failures, change nothing here.
		if (notice.matchesName("kt_video_signature_ok")
				|| notice.matchesName("kt.phone.bind.success")
				|| (notice.matchesName("kt.email.bind.success") && LoginManager
						.getLoginUser().emailVerified)) {
			Context context = getAppContext();

			SharedPreferences.Editor pre = KTPreferences.getEditor(context);
			// Stores the first selected key under "kt_video_signature_model_" plus modelKey; with
			// nothing selected the commit writes no new value, yet the page still transitions.
			if (selectedItems != null && selectedItems.size() > 0) {
				String model = selectedItems.get(0).getKey();
				pre.putString("kt_video_signature_model_" + modelKey, model);
			}
			KTPreferences.commit(pre);
			performTransition(getAppContext(), null, null);
			return;
		}
	}

	@Override
	public void onClick(View v) {
		// Back and the dialog's negative button both call onEnter. For OK: no tryout with binding
		// enabled submits at once. Otherwise, when the profile needs completing and binding is
		// enabled, only a first selection keyed "default" submits, and any other selection opens
		// the bind dialog. All remaining cases submit.
		int id = v.getId();
		if (id == backButton.getId()) {
			onEnter(getAppContext());
		} else if (id == okButton.getId()) {
			if (!PromoteHelperFactory.isTryout(getAppContext(), modelKey)
					&& AppConfig.accountBindingEnabled) {
				submitSignature();
			}
			else if (LoginManager.needsProfileCompletion()
					&& AppConfig.accountBindingEnabled) {
				if (selectedItems != null && selectedItems.size() > 0
						&& selectedItems.get(0).getKey().equals("default")) {
					//切换至默认水印
					submitSignature();
				} else {
					showBindDialog();
				}
			} else {
				submitSignature();
			}
		}
	}
	
	/**
	 * Goes through the notification queue, so saving follows the same handleNotification path as a
	 * bind success.
	 */
	public void submitSignature(){
		Notification notice =  new Notification("kt_video_signature_ok");
		notice.obj = selectedItems;
		NotificationCenter.enqueueNotification(notice);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playing = false;
	}

	public void showBindDialog() {
		// The page context must be an Activity for this cast to succeed.
		Activity activity = (Activity) getAppContext();

		String msg;
		if (DeviceInfo.isEmailAccount()) {
			msg = activity.getString(R.string.kt_notice_email_signature);
		} else {
			msg = activity.getString(R.string.kt_notice_number_signature);
		}

		AlertDialogBuilder builder = new AlertDialogBuilder(activity,
				R.layout.lanvotec_dialog);
		builder.setTitle(activity.getString(R.string.kt_signature));
		builder.setMessage(msg);
		builder.setPositiveButton(activity.getString(R.string.kt_verify_confirm_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same observer set-up as the description link, tagged with a different
						// analytics submodule.
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.email.bind.success");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.email.bind.failure");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.phone.bind.success");
						NotificationCenter
								.addObserver(
										VideoSignatureFragment.this,
										"kt.phone.bind.failure");
						
						HashMap<String, String> extra = new HashMap<String, String>();
						extra.put("source_module", "video_signature");
						extra.put("source_submodule", "action_done");
						Analytics.putAttribute("account_binding", extra);
						
						if (LoginManager.needsProfileCompletion()) {
							PageUtils.bindAccount(VideoSignatureFragment.this, 3);
						}
					}
				});
		builder.setNegativeButton(activity.getString(R.string.kt_verify_confirm_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onEnter(getAppContext());
					}
				});
		builder.show();
	}

	/**
	 * Does nothing when the item has no view. Otherwise it shows the promotion over the player in
	 * playContainer and hides the player controls 5000 ms later through a fresh handler2.
	 */
	@TargetApi(11)
	public void playSignatureVideo(PromoteHelper item,
			String resultDefaultModel) {

		View logoView = item.getView();
		if (logoView == null) {
			return;
		}

		VideoHelper.showPromotion(getAppContext(), item, (View) videoView,
				playContainer, LoginManager.getLoginUser(), true, resultDefaultModel);
		
		handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				videoView.hideControls();
				return false;
			}
		} );
		handler2.sendEmptyMessageDelayed(0, 5000);
		
	}

	/**
	 * Wraps each signature in a VideoSignatureItem; a null list gives an empty adapter. The entry
	 * matching currentSignature is preselected, with event 2, which the click listener also sends
	 * to a newly selected entry. Its overlay is scheduled after delayMillis * 2 = 2000 ms, and the
	 * video starts 500 ms later.
	 */
	public void showSignatureList(List<PromoteHelper> signatures) {
		
		final Context vcontext = getAppContext();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int size = signatures == null ? 0 : signatures.size();
		
		for (int i = 0; i < size; i++) {
			final VideoSignatureItem item = new VideoSignatureItem(this, signatures.get(i), getAppContext());
			if (currentSignature != null
					&& currentSignature.getId().equals(signatures.get(i).getId())) {
				final PromoteHelper promoteHelper = signatures.get(i);
				//默认状态
				selectedItems.add(item);
				item.handleEvent(2, 0, null);
				if (i == size - 1) {
					scrollIndex = i - 1;
				} else {
					scrollIndex = i;
				}
				itemWidth = SysUtils.dip2px(getAppContext(), 150);
				//播放视频
				currentSignature.stop(true);
				
				// Clears any overlay and cancels a pending step before scheduling the new one.
				playContainer.removeAllViews();
				if (handler2 != null) {
					handler2.removeMessages(0);
				}
				handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						playSignatureVideo(promoteHelper, "");
						
						return false;
					}
				} );
				handler2.sendEmptyMessageDelayed(0, delayMillis * 2);
				videoView.getView().requestFocus();
				// Seeks delayMillis before the maximum duration, so a maxDuration of 15000 seeks
				// to 14000.
				videoView.seekTo(CoreDefaults.videoSignature.maxDuration - delayMillis);
				playing = true;
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						videoView.start();
					}
				}, 500);
			}
			items.add(item);
		}

		final HorizontalListView listView = (HorizontalListView) getRootView().findViewById(R.id.kt_video_signature_vp);
		listAdapter = new ItemAdapter(vcontext, listView, items);
		//重置选中状态
		 size = selectedItems.size();
		for (int i = 0; i < size; i++) {
			 ListItem item = listAdapter.findItem(selectedItems.get(i).getKey());
			if (item != null) {
				item.handleEvent(2, 0, null);
			}
		}
		listView.setAdapter(listAdapter);
		// Scrolls only when the target is past index 1, and waits 350 ms so the list has been laid
		// out.
		if (scrollIndex > 1) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.scrollTo(itemWidth * scrollIndex, 500);
				}
			}, 350);
		}
		listAdapter.notifyDataSetChanged();
		listAdapter.refresh();
		// Built once and reused by later calls; it reads fields live, so it sees the current
		// adapter and selection.
		if (itemClickListener == null) {
			itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View v, int i, long index) {
					//播放当前选择的
					VideoSignatureItem selected = (VideoSignatureItem) listAdapter.getItem(i);
					//取消已选择的
					if (!selectedItems.contains(selected)) {
						if(!selectedItems.isEmpty()){
							for(int si = 0; si < selectedItems.size(); si++){
								VideoSignatureItem previous = selectedItems.remove(si);
								ListItem pi = listAdapter.findItem(
										previous.getKey());
								if(pi != null){
									pi.handleEvent(1, 0, null);
								}
							}
						}
						selectedItems.add(selected);
						ListItem si = listAdapter.findItem(selected.getKey());
						if(si != null){
							si.handleEvent(2, 0, null);
							
							//显示选中的视频
							final PromoteHelper promoteHelper = (PromoteHelper) selected.getData();
							// A promotion with a view restarts the video near its end and shows
							// the overlay after delayMillis (1000 ms, half the first delay).
							// Without a view, the overlay is only cleared.
							if (promoteHelper.getView() != null) {
								promoteHelper.stop(true);
								playContainer.removeAllViews();
								videoView.reset();
								if(video.uri != null){
									videoView.setVideoURI(video.uri);
								}
								videoView.seekTo(CoreDefaults.videoSignature.maxDuration - delayMillis);
								videoView.start();
								if (handler2 != null) {
									handler2.removeMessages(0);
								}
								handler2 = new Handler(Looper.getMainLooper(), new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										playSignatureVideo(promoteHelper, "");
										return false;
									}
								} );
								handler2.sendEmptyMessageDelayed(0, delayMillis );
							} else {
								promoteHelper.stop(true);
								playContainer.removeAllViews();
							}
						}
					}
					// Refreshes after every tap so the selection change is drawn.
					listAdapter.refresh();
				}
			};
		}

		((HorizontalListView) rootView.findViewById(R.id.kt_video_signature_vp))
				.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onResume(Context context) {
		// Full screen is on only while the page is resumed; onPause and onDestroy turn it off.
		PanelController.setFullScreen(true);
		super.onResume(context);
	}

	@Override
	public void onPause(Context context) {
		PanelController.setFullScreen(false);
		super.onPause(context);
	}

	/**
	 * Item actions are ignored; selection goes through the list's click listener.
	 */
	@Override
	public void onItemAction(ListItem item, int actionID,
			Object actionData) {
	}
}
