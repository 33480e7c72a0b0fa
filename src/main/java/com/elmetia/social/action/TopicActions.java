/*
 * Static helpers for topic actions that share one notification observer, one main-thread Handler
 * and one lazily built task executor. The observer is registered in the static block. It shows a
 * toast when a queued publish finishes, drops the cached topic-summaries response after like,
 * favorite or reply changes, and clears the cached recommend icon when the language changes. The
 * share and open entry points pack their arguments into a Message for the Handler, which builds a
 * draft or page on the UI thread and shows it as a panel or pushes it onto the current page. The
 * like, favorite, report and delete helpers check login first, send a TopicApi request, update the
 * model in place on success and then enqueue a notification.
 */
package com.elmetia.social.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.HttpCache;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.BaseTask;
import com.lanvotec.util.TaskExecutor;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.analytics.Analytics;
import com.elmetia.collection.DialogHelper;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.DraftTopic;
import com.elmetia.publish.TopicPublishTask;
import com.elmetia.d.adapter.Draft;
import com.elmetia.topic.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.EmojiUtil;
import com.elmetia.support.ToastUtil;
import com.elmetia.tagging.Tagging;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PageContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This class encapsulates actions on Topic
 */
@TargetApi(8)
public class TopicActions {

	/**
	 * Message "what" codes handled by the handler's switch. Each code expects its own payload
	 * type: a String[] for the share codes and a Map keyed by the constants below for the two
	 * notification codes.
	 */
	private static final int SCREENSHOT = 1;
	private static final int QUICK_SHARE_IMAGE = 2;
	private static final int TOPIC_NOTIFICATION = 3;
	private static final int QUICK_SHARE_VIDEO = 4;
	private static final int COLLECTION_NOTIFICATION = 5;
	/**
	 * Keys of the Map that openTopicNotification and openCollectionNotification build and that the
	 * matching handler cases unbox.
	 */
	private static final String KEY_TOPIC_ID = "topicId";
	private static final String KEY_COLLECTION_ID = "collectionId";
	private static final String KEY_FROM = "from";
	private static final String KEY_INLINE = "inline";
	/**
	 * Icon cached with its bounds already set. getRecommendIcon reuses it while it is non-null,
	 * and the observer sets it back to null on "kt.language.changed" so the next call reloads it
	 * from resources.
	 */
	public static BitmapDrawable recommendIcon;
	/**
	 * Created on first use by getExecutor under the class lock, limited to five concurrent tasks.
	 */
	public static TaskExecutor executor;

	/**
	 * Bound to the main looper, so share and open calls from any thread build and show their pages
	 * on the UI thread.
	 */
	public static Handler handler;
	static {
		// One observer instance is registered for all eight names below and branches on the
		// notification name.
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Events that arrive before the config is initialised are ignored.
				if (!AppConfig.initialized) {
					return;
				}

				if (data == null || !(data instanceof Notification)) {
					return;
				}

				Notification notification = (Notification) data;
				if (notification.matchesName("kt.queuedtask.execute.complete")) {
					// topic published
					if ("topic".equals(notification.obj)) {
						// The extra is cast to a list of tasks. Tasks in any other state count
						// toward neither total. Example: states [2, 3, 4, 2] give succCount 2 and
						// failCount 2, so the partial-failure toast is shown with 2.
						List<BaseTask> publishedTasks = (List<BaseTask>) notification.extra;
						int succCount = 0;
						int failCount = 0;
						// state 2 counts as succeeded, 3 and 4 as failed
						for (BaseTask task : publishedTasks) {
							if (task.state == 2) {
								succCount++;
							} else if (task.state == 3 || task.state == 4) {
								failCount++;
							}
						}
						// The toast appears only while the SDK UI is showing. Any failure picks
						// the partial-failure message, and succCount does not affect the text.
						if (ElmeTia.isShowing()) {
							if (failCount == 0) {
								ToastUtil.showToast(R.string.kt_create_topic_success);
							} else {
								String tip = AppContext.getContext().getResources().getString(R.string.kt_upload_failed_part);
								tip = ToastUtil.format(tip, new Object[] { failCount });
								ToastUtil.showToast(tip);
							}
						}
					}
				} else if (notification.matchesName("kt.likedtopic") || notification.matchesName("kt.unlikedtopic")
						|| notification.matchesName("kt.unfavoritedtopic") || notification.matchesName("kt.favoritedtopic")
						|| notification.matchesName("kt.createdreply") || notification.matchesName("kt.deletedreply")) {
					// Every like, favorite or reply change invalidates the cached summaries URL so
					// the next fetch returns fresh counts.
					HttpCache.invalidate(TopicApi.getTopicSummariesUrl());
				} else if (notification.matchesName("kt.language.changed")) {
					recommendIcon = null;
				}
			}
		};

		NotificationCenter.addObserver(observer, "kt.queuedtask.execute.complete");
		NotificationCenter.addObserver(observer, "kt.likedtopic");
		NotificationCenter.addObserver(observer, "kt.unlikedtopic");
		NotificationCenter.addObserver(observer, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(observer, "kt.favoritedtopic");
		NotificationCenter.addObserver(observer, "kt.createdreply");
		NotificationCenter.addObserver(observer, "kt.deletedreply");
		NotificationCenter.addObserver(observer, "kt.language.changed");

		// Returning false from this callback lets the Handler's own handleMessage run too. That
		// method does nothing on a plain Handler.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case SCREENSHOT: {
						Context context = AppContext.getContext();
						Intent intent = new Intent();
						// The payload is a String[] where element 0 becomes the draft title and
						// element 1 its content.
						String[] data = (String[]) msg.obj;
						intent.putExtra("standalone-mode", true);
						intent.putExtra("screenshot", true);
						intent.putExtra("pageSource", "quick_share_screenshot");
						// A new text draft is passed to PublishPage under "draft".
						// "standalone-mode" true opens it as its own panel rather than inside a
						// page stack.
						DraftTopic draft = DraftHelper.createTextDraft(context);
						draft.title = data[0];
						draft.content = data[1];
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("draft", draft);
						PanelController.postShowPanel(new PublishPage(context, intent, params));
						Tagging.startCommunityOpen(AppContext.getContext(), "quick_share_screenshot", LoginManager.isLoggedIn());
						Analytics.logEvent(AppContext.getContext(), "take_screenshot", null);
						break;
					}
					// The payload layout is [path, title, content], and the path is attached to
					// the draft as its one image.
					case QUICK_SHARE_IMAGE: {
						Intent intent = new Intent();
						String[] data = (String[]) msg.obj;
						DraftTopic draft = DraftHelper.createTextDraft(AppContext.getContext());
						draft.title = data[1];
						draft.content = data[2];
						draft.addImage(null, data[0], true);
						intent.putExtra("standalone-mode", true);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("draft", draft);
						intent.putExtra("pageSource", "quick_share_image");
						PanelController.postShowPanel(new PublishPage(AppContext.getContext(), intent, params));
						Tagging.startCommunityOpen(AppContext.getContext(), "quick_share_image", LoginManager.isLoggedIn());
						Analytics.logEvent(AppContext.getContext(), "quick_share", null);
						break;
					}
					// Same [path, title, content] layout as image sharing, but the path goes into
					// a new Video set on the draft.
					case QUICK_SHARE_VIDEO: {
						Intent intent = new Intent();
						String[] data = (String[]) msg.obj;
						DraftTopic draft = DraftHelper.createTextDraft(AppContext.getContext());
						draft.title = data[1];
						draft.content = data[2];
						Video video = new Video();
						video.path = data[0];
						draft.video = video;
						intent.putExtra("standalone-mode", true);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("draft", draft);
						intent.putExtra("pageSource", "quick_share_video");
						PanelController.postShowPanel(new PublishPage(AppContext.getContext(), intent, params));
						Tagging.startCommunityOpen(AppContext.getContext(), "quick_share_video", LoginManager.isLoggedIn());
						break;
					}
					case TOPIC_NOTIFICATION: {
						Map<String, Object> data = (Map<String, Object>) msg.obj;
						// The boxed values are unboxed directly, which relies on
						// openTopicNotification always putting all three keys. The inline flag
						// picks push-onto-current-page or new panel, and "standalone-mode" is set
						// to its inverse.
						boolean inline = (Boolean) data.get(KEY_INLINE);
						Intent intent = new Intent();
						intent.putExtra("standalone-mode", !inline);
						Topic topic = new Topic();
						topic.topicId = (Long) data.get(KEY_TOPIC_ID);
						int from = (Integer) data.get(KEY_FROM);
						// The from code maps to a source name: 0 gives "mid_notification", 1 gives
						// "interstitial_notification", 2 gives "link", and any other value gives
						// null.
						String pageSource;
						if (from == 0) {
							pageSource = "mid_notification";
						} else if (from == 1) {
							pageSource = "interstitial_notification";
						} else if (from == 2) {
							pageSource = "link";
						} else {
							pageSource = null;
						}
						intent.putExtra("pageSource", pageSource);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("mode", topic);
						TopicPage topicPage = new TopicPage(AppContext.getContext(), intent, params);
						// When no container is current, the inline request shows nothing.
						if (inline) {
							PageContainer container = PanelController.getCurrentContainer();
							if (container != null) {
								BasePage basePage = (BasePage) container.getCurrentPage();
								basePage.pushPage(AppContext.getContext(), topicPage);
							}
						} else {
							PanelController.postShowPanel(topicPage);
							// Community-open tagging runs only on the standalone path, not for
							// inline pushes.
							Tagging.startCommunityOpen(AppContext.getContext(), pageSource, LoginManager.isLoggedIn());
						}
						break;
					}

					case COLLECTION_NOTIFICATION: {
						Map<String, Object> data = (Map<String, Object>) msg.obj;
						boolean inline = (Boolean) data.get(KEY_INLINE);
						Intent intent = new Intent();
						intent.putExtra("standalone-mode", !inline);
						CollectionItem collItem = new CollectionItem();
						// The id arrives as a boxed Long and is stored as its decimal string.
						// Example: 42L becomes "42".
						collItem.collectionId = data.get(KEY_COLLECTION_ID).toString();
						int from = (Integer) data.get(KEY_FROM);
						// Only codes 0 and 1 are mapped here. Code 2 and every other value leave
						// pageSource null.
						String pageSource = null;
						if (from == 0) {
							pageSource = "mid_notification";
						} else if (from == 1) {
							pageSource = "interstitial_notification";
						}
						intent.putExtra("pageSource", pageSource);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("mode", collItem);
						params.put("source", "notification");
						CollectionsDetailController collectionPage = new CollectionsDetailController(AppContext.getContext(), intent, params);
						if (inline) {
							PageContainer container = PanelController.getCurrentContainer();
							if (container != null) {
								BasePage basePage = (BasePage) container.getCurrentPage();
								basePage.pushPage(AppContext.getContext(), collectionPage);
							}
						} else {
							PanelController.postShowPanel(collectionPage);
							Tagging.startCommunityOpen(AppContext.getContext(), pageSource, LoginManager.isLoggedIn());
						}
						break;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Does nothing before initialisation or when feature flag 2048L is off. Otherwise it posts to
	 * the main-thread handler, so callers need not be on the UI thread.
	 */
	public static void shareScreenshot(String pathToScreenshot, String topicTitle) {
		if (!AppConfig.initialized) {
			return;
		}

		if (FeatureFlags.isEnabled(2048L)) {
			String[] data = new String[] { pathToScreenshot, topicTitle };
			handler.obtainMessage(SCREENSHOT, data).sendToTarget();
		}
	}

	/**
	 * There is no initialised check here. The handler exists from class load, so posting always
	 * works, and the page is built when the message runs.
	 */
	public static void openTopicNotification(long topicId, int from, boolean asInlinePage) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(KEY_TOPIC_ID, topicId);
		data.put(KEY_FROM, from);
		data.put(KEY_INLINE, asInlinePage);
		handler.obtainMessage(TOPIC_NOTIFICATION, data).sendToTarget();
	}

	/**
	 * The id is boxed as a Long. The handler case turns it into a String for CollectionItem.
	 */
	public static void openCollectionNotification(long collectionId, int from, boolean asInlinePage) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(KEY_COLLECTION_ID, collectionId);
		data.put(KEY_FROM, from);
		data.put(KEY_INLINE, asInlinePage);
		handler.obtainMessage(COLLECTION_NOTIFICATION, data).sendToTarget();
	}

	public static void shareImage(String pathToImage, String topicTitle, String topicContent) {
		if (!AppConfig.initialized) {
			return;
		}

		String[] data = new String[] { pathToImage, topicTitle, topicContent };
		handler.obtainMessage(QUICK_SHARE_IMAGE, data).sendToTarget();
	}

	public static void shareVideo(String pathToVideo, String topicTitle, String topicContent) {
		if (!AppConfig.initialized) {
			return;
		}
		// Video sharing also requires ConfigManager.isEnabled(). Both gates fail silently.
		if (ConfigManager.isEnabled()) {
			String[] data = new String[] { pathToVideo, topicTitle, topicContent };
			handler.obtainMessage(QUICK_SHARE_VIDEO, data).sendToTarget();
		}

	}

	/**
	 * Shows the tag view for official authors or role > 0, with official taking precedence for the
	 * label. A textColorId of 0 derives the colour: theme colour when tagged, otherwise the dark
	 * primary colour in feeds or the hint colour elsewhere. Any non-zero id is used as-is.
	 */
	public static void bindTopicTitle(Context context, View view, User author, boolean isFeeds, int textColorId) {
		if (view == null || author == null) {
			return;
		}

		boolean tag = author.official || (author.role > 0);
		View tagView = view.findViewById(R.id.kt_item_tag);
		if (tagView != null) {
			tagView.setVisibility(tag ? View.VISIBLE : View.GONE);
			if (tag) {
				((TextView) tagView).setText(author.official ? R.string.kt_account_adm : R.string.kt_account_mod);
			}
		}
		TextView nameTextView = (TextView) view.findViewById(R.id.kt_item_title);
		Resources res = context.getResources();
		if (textColorId == 0) {
			if (tag) {
				nameTextView.setTextColor(res.getColor(R.color.kt_theme_color));
			} else {
				nameTextView.setTextColor(isFeeds ? res.getColor(R.color.kt_theme_primary_textcolor_dark) : res.getColor(R.color.kt_theme_hint_textcolor));
			}
		} else {
			nameTextView.setTextColor(res.getColor(textColorId));
		}
	}

	/**
	 * The report page is pushed only when requireLogin returns true. The report "type" is 1 for
	 * topics here and 5 for users in reportUser.
	 */
	public static void reportTopic(Context context, Topic topic, final BasePage page) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (PageUtils.requireLogin(page, intent)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("reportId", topic.topicId);
			params.put("type", 1);
			page.pushPage(context, new ReportSelectionHolder(context, intent, params));
		}
	}

	public static void reportUser(Context context, User user, final BasePage page) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (PageUtils.requireLogin(page, intent)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The user id is boxed as a Long, so "reportId" has the same type as in reportTopic.
			params.put("reportId", Long.valueOf(user.userId));
			params.put("type", 5);
			page.pushPage(context, new ReportSelectionHolder(context, intent, params));
		}
	}

	public static void deleteTopic(final Context context, final Topic topic, final BasePage page) {
		// Checks login without an intent, then asks for confirmation before any request is sent.
		if (!PageUtils.requireLogin(page, (Intent) null)) {
			return;
		}

		DialogHelper.showDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// start to delete the topic
				page.showLoading();
				int requestId = TopicApi.deleteTopic(topic.topicId, new KTNetRequestAdapter() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object resObj, Object errObj) {
						page.hideLoading();
						if (succeeded) {
							// The deletion notification carries no object, so listeners get no
							// reference to the deleted topic.
							NotificationCenter.enqueueNotification(new Notification("kt.deletedtopic"));
						} else {
							PageUtils.showErrorToast(errObj);
						}
					}
				});
				// Registers the request id with the page's request tags, tying the in-flight
				// request to that page.
				page.addRequestTag(requestId);
			}
		}, true);

	}

	public static void unfavoriteTopic(final Context context, final Topic topic, final BasePage page) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (!PageUtils.requireLogin(page, intent)) {
			return;
		}

		page.showLoading();

		// On success the shared Topic is changed in place before the notification is enqueued, so
		// observers receive the updated object. Example: favoriteCount 3 becomes 2 and favorited
		// becomes false.
		int requestId = TopicApi.unfavoriteTopic(topic.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succ, Object resObject, Object errorObject) {
				page.hideLoading();
				if (succ) {
					topic.favoriteCount--;
					topic.favorited = false;
					Notification notification = new Notification("kt.unfavoritedtopic");
					notification.obj = topic;
					NotificationCenter.enqueueNotification(notification);
				} else {
					// The error object is cast to KTError and its description is shown as a toast.
					KTError error = (KTError) errorObject;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);

	}

	public static void likeTopic(final Context context, final Topic topic, final BasePage page) {

		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (!PageUtils.requireLogin(page, intent)) {
			return;
		}

		page.showLoading();

		// Likes pass the topic id as a String, while the favorite calls pass it as a number.
		int requestId = TopicApi.likeTopic(String.valueOf(topic.topicId), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succ, Object resObject, Object errorObject) {
				page.hideLoading();
				if (succ) {
					// The count and flag are updated only after the server confirms, so a failed
					// request leaves the topic unchanged.
					topic.likeCount++;
					topic.liked = true;
					Notification notification = new Notification("kt.likedtopic");
					notification.obj = topic;
					NotificationCenter.enqueueNotification(notification);
				} else {
					KTError error = (KTError) errorObject;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);
	}

	public static void unlikeTopic(final Context context, final Topic topic, final BasePage page) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (!PageUtils.requireLogin(page, intent)) {
			return;
		}

		page.showLoading();

		int requestId = TopicApi.unlikeTopic(String.valueOf(topic.topicId), new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succ, Object resObject, Object errorObject) {
				page.hideLoading();
				if (succ) {
					topic.likeCount--;
					topic.liked = false;
					Notification notification = new Notification("kt.unlikedtopic");
					notification.obj = topic;
					NotificationCenter.enqueueNotification(notification);
				} else {
					KTError error = (KTError) errorObject;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);
	}

	public static void favoriteTopic(final Context context, final Topic topic, final BasePage page) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", page.getPageSource());
		if (!PageUtils.requireLogin(page, intent)) {
			return;
		}

		page.showLoading();

		int requestId = TopicApi.favoriteTopic(topic.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succ, Object resObject, Object errorObject) {
				page.hideLoading();
				if (succ) {
					topic.favoriteCount++;
					topic.favorited = true;
					Notification notification = new Notification("kt.favoritedtopic");
					notification.obj = topic;
					NotificationCenter.enqueueNotification(notification);
				} else {
					KTError error = (KTError) errorObject;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);
	}

	public static com.lanvotec.util.TaskExecutor getExecutor() {
		// The whole check-and-create runs under the class lock, so only one executor is ever built
		// even with concurrent first calls.
		synchronized (TopicActions.class) {
			if (executor == null) {
				executor = new TaskExecutor();
				executor.setMaxConcurrent(5);
			}
		}
		return executor;
	}

	/**
	 * Publish the draft of topic through the shared task queue.
	 * 
	 * @param draft
	 *            a draft of topic
	 * @return true if the queued task is created.
	 */
	public static boolean publishDraft(DraftTopic draft) {
		// A draft needs a non-empty title or content. A draft with only images is rejected with
		// the require-content toast and false.
		if (draft != null && (!TextUtils.isEmpty(draft.title) || !TextUtils.isEmpty(draft.content))) {
			TopicPublishTask task = new TopicPublishTask();
			// The draft is marked with status 1 before it is queued. The outcome arrives later
			// through "kt.queuedtask.execute.complete", which the observer turns into a toast.
			draft.status = 1;
			task.draft = draft;
			task.enqueue(getExecutor());
		} else {
			ToastUtil.showToast(AppContext.getContext().getString(R.string.kt_require_content));
			return false;
		}
		return true;
	}

	/**
	 * Unlike unlikeReply, this method shows and hides no loading indicator. Reply.liked is an int
	 * set to 1 here and 0 on unlike.
	 */
	public static void likeReply(final Context context, final Reply reply, BasePage page) {
		if (!PageUtils.requireLogin(page, (Intent) null)) {
			return;
		}
		// start to like
		int requestId = TopicApi.likeReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object resObj, Object errObj) {
				if (succeeded) {
					reply.likeCount++;
					reply.liked = 1;

					// send notification
					Notification notification = new Notification("kt.likedreply");
					notification.obj = reply;
					NotificationCenter.enqueueNotification(notification);
				} else {
					KTError error = (KTError) errObj;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);
	}

	public static void unlikeReply(final Context context, final Reply reply, final BasePage page) {
		if (!PageUtils.requireLogin(page, (Intent) null)) {
			return;
		}
		// start to unlike
		int requestId = TopicApi.unlikeReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean succeeded, Object resObj, Object errObj) {
				page.hideLoading();
				if (succeeded) {
					reply.likeCount--;
					reply.liked = 0;
					// send notification
					Notification notification = new Notification("kt.unlikedreply");
					notification.obj = reply;
					NotificationCenter.enqueueNotification(notification);
				} else {
					KTError error = (KTError) errObj;
					ToastUtil.showToast(error.description);
				}
			}
		});
		page.addRequestTag(requestId);
	}

	/**
	 * Changes only highlighted topics. The text becomes the emoji cache key (mapped to the
	 * recommend icon through putImage), a space, and then the first available of: trimmed title,
	 * content, the bracketed image label when hasImage, or nothing.
	 */
	public static void bindImageText(KTEmojiText text, Topic topic, boolean hasImage) {
		if (topic.highlighted) {
			// The loaded icon is stored in the static cache so later calls skip the resource
			// lookup.
			recommendIcon = getRecommendIcon();
			text.putImage(EmojiUtil.cacheKey, recommendIcon);
			CharSequence textContent = topic.getContent();
			if (!TextUtils.isEmpty(topic.title)) {
				text.setImageText(EmojiUtil.cacheKey + " " + topic.title.trim());
			} else if (!TextUtils.isEmpty(textContent)) {
				text.setImageText(EmojiUtil.cacheKey + " " + textContent);
			} else if (hasImage) {
				text.setImageText(EmojiUtil.cacheKey + " [" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]");
			} else {
				text.setImageText(EmojiUtil.cacheKey + " ");
			}
		}
	}

	/**
	 * Returns the cached icon or loads a new one sized to a square of kt_recommendicon_size
	 * pixels. This method does not store it; bindImageText does.
	 */
	public static BitmapDrawable getRecommendIcon() {
		BitmapDrawable imageDrawable = null;
		if (recommendIcon != null) {
			imageDrawable = recommendIcon;
		} else {
			Resources res = AppContext.getContext().getResources();
			imageDrawable = (BitmapDrawable) res.getDrawable(R.drawable.kt_rec_icon);
			int size = res.getDimensionPixelSize(R.dimen.kt_recommendicon_size);
			imageDrawable.setBounds(0, 0, size, size);
		}
		return imageDrawable;

	}

	/**
	 * Appends to the caller's list without clearing it, then returns the index of the first URL
	 * matching currSrcPath, ignoring case. With no match the result equals the list size. Example:
	 * items holding 2 and 3 paths, with currSrcPath equal to the second item's third path, return
	 * 4.
	 */
	public static int findImageIndex(ItemAdapter adapter, String currSrcPath, List<ImageItemModel> images) {

		if (adapter != null && !TextUtils.isEmpty(currSrcPath)) {
			List<ListItem> listItems = adapter.getItems();
			if (listItems != null) {
				List<String> urls;
				for (ListItem item : listItems) {
					urls = null;
					Object data = item.getData();
					// Only items whose data is a Draft or a saved draft add images. Their image paths
					// are added in adapter order.
					if (data instanceof Draft) {
						urls = ((Draft) data).getImagePaths();
					} else if (data instanceof DraftTopic) {
						urls = new ArrayList<String>();
						for (ImageItemModel image : ((DraftTopic) data).images) {
							urls.add(image.path);
						}
					}
					if (urls != null) {
						for (int i = 0, size = urls.size(); i < size; i++) {
							ImageItemModel image = new ImageItemModel();
							image.url = urls.get(i);
							images.add(image);
						}
					}
				}
			}
		}
		// This search runs even when the adapter is null or has no items, and then scans only what
		// the caller passed in.
		int startIndex = 0;
		for (ImageItemModel image : images) {
			if (currSrcPath.equalsIgnoreCase(image.url)) {
				break;
			}
			startIndex++;
		}
		return startIndex;
	}

	public static void openImagePreview(String srcPath, ListView listView, BasePage page, boolean promoteEnabled) {
		// A fresh list is used, so the start index counts positions among the images of the whole
		// list view.
		List<ImageItemModel> images = new ArrayList<ImageItemModel>();
		ItemAdapter adapter = ItemAdapter.from(listView);
		int startIndex = findImageIndex(adapter, srcPath, images);
		Intent intent = new Intent();
		HashMap<String, Object> params = new HashMap<String, Object>();
		intent.putExtra("image_isPreview", true);
		intent.putExtra("image_postion", startIndex);
		intent.putExtra("promote_enabled", promoteEnabled);
		params.put("image_urls", images);
		PageUtils.showImagePreview(intent, params, page);
	}

	/**
	 * Colours the concatenated string in three runs: nick in the primary colour, user title in the
	 * hint colour (skipped when empty) and date in the secondary colour. Example: "Ann", "Mod",
	 * "2h" give spans 0–3, 3–6 and 6–8.
	 */
	public static Spanned buildColoredText(String nickStr, String userTitle, String dateStr) {
		Resources res = AppContext.getContext().getResources();
		ForegroundColorSpan primaryColorSpan = new ForegroundColorSpan(res.getColor(R.color.kt_theme_primary_textcolor));
		ForegroundColorSpan briefColorSpan = new ForegroundColorSpan(res.getColor(R.color.kt_theme_hint_textcolor));
		ForegroundColorSpan timeColorSpan = new ForegroundColorSpan(res.getColor(R.color.kt_theme_secondary_textcolor));
		SpannableString spanText = new SpannableString(nickStr + userTitle + dateStr);
		spanText.setSpan(primaryColorSpan, 0, nickStr.length(), 0);
		int index = nickStr.length();
		if (!TextUtils.isEmpty(userTitle)) {
			spanText.setSpan(briefColorSpan, index, index + userTitle.length(), 0);
			index += userTitle.length();
		}
		spanText.setSpan(timeColorSpan, index, index + dateStr.length(), 0);
		return spanText;
	}

	/**
	 * Opens the publish page only for logged-in users, with a new text draft preset to the list
	 * page's category.
	 */
	public static void openDraft(Context context, TopicListPage topicListPage) {
		Intent intent = new Intent();
		intent.putExtra("pageSource", topicListPage.getPageSource());
		if (PageUtils.requireLogin(topicListPage, intent)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			DraftTopic draft = DraftHelper.createTextDraft(context);
			draft.category = topicListPage.categoryId;
			params.put("draft", draft);
			topicListPage.pushPage(context, new PublishPage(context, intent, params));
		}
	}

	/**
	 * Returns the title when hasTitle is set and the title is non-empty. Otherwise it returns the
	 * content, then the bracketed image label when the draft has image paths, then an empty
	 * string, so the result is never null.
	 */
	public static CharSequence getDisplayText(Draft draft, boolean hasTitle) {
		CharSequence contentTextView = null;
		if (hasTitle) {
			contentTextView = draft.getTitle();
			if (!TextUtils.isEmpty(contentTextView)) {
				return contentTextView;
			}
		}
		contentTextView = draft.getContent();
		if (TextUtils.isEmpty(contentTextView)) {
			List<String> images = draft.getImagePaths();
			if (images != null && !images.isEmpty()) {
				contentTextView = "[" + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + "]";
			} else {
				contentTextView = "";
			}
		}
		return contentTextView;
	}
}
