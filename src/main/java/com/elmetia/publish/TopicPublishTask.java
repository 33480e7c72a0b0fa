/*
 * Publishes a DraftTopic in the background, either as a topic (type 0) or as a reply (type 1).
 * start chooses one of three paths. With a video (only when enabled), it registers the video,
 * uploads the file through VideoManager, and reports the outcome with uploadVideoResult. With
 * images, it compresses them to JPEG on a thread pool and then calls submit. Otherwise it calls
 * submit directly. submit keeps requests from all tasks at least 10 seconds apart using the static
 * lastRequestTime, then sends the request. The callbacks record the draft's status (3 after
 * success, 0 otherwise) and save it with DraftHelper. onSuccess and onFailure then release the
 * draft, so nothing may use it afterwards.
 */
package com.elmetia.publish;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.config.Identifiable;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.core.config.ConfigManager;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.core.CoreDefaults;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.ImageItemModel;
import com.elmetia.model.Video;
import com.elmetia.open.KTError;
import com.elmetia.topic.TopicApi;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.video.VideoManager;
import com.elmetia.video.VideoSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.FROYO)
public class TopicPublishTask extends com.lanvotec.util.BaseTask implements Identifiable {
	/**
	 * The draft being published, shared by every callback. It must be set before start and is set
	 * to null by release.
	 */
	public DraftTopic draft;
	public int progress;
	/**
	 * Time of the most recent request in milliseconds; it is static, so the 10-second gap applies
	 * across all task instances.
	 */
	public static long lastRequestTime = 0;
	/**
	 * Set in start and used to compute the totalDuration reported when a video upload is
	 * interrupted.
	 */
	public long startTime;

	public TopicPublishTask() {
		category = "topic";
	}

	public void release() {
		category = null;
		draft = null;
	}

	@Override
	public void onSuccess(Object result) {
		super.onSuccess(result);
		// Topics and replies both increment the logged-in user's topicCount; only replies also
		// bump the original topic's replyCount.
		switch (draft.type) {
			case 0:
				// topic
				if (LoginManager.isLoggedIn()) {
					LoginManager.getLoginUser().topicCount++;
				}
				NotificationCenter.postNotification("kt.createdtopic");
				break;
			case 1:
				// reply
				if (LoginManager.isLoggedIn()) {
					LoginManager.getLoginUser().topicCount++;
				}
				// For a reply, the success result must be a TopicReplyPagination; it is attached
				// to the queued notification.
				TopicReplyPagination pagination = (TopicReplyPagination) result;
				// update reply count for topic
				if (draft.originalTopic != null) {
					draft.originalTopic.replyCount++;
				}
				Notification notification = new Notification("kt.createdreply");
				notification.obj = pagination;
				NotificationCenter.enqueueNotification(notification);
				break;
		}
		// persist the draft state
		draft.status = 3;
		DraftHelper.saveDraft(AppContext.getContext(), draft);
		release();
	}
	
	@Override
	public void onFailure(Object result) {
		super.onFailure(result);
		draft.status = 0;
		// The saved failure text comes from either a KTError or a KTPluginError; a null result
		// keeps the previous failureReason.
		if (result instanceof KTError) {
			draft.failureReason = ((KTError) result).description;
		} else if (result != null) {
			KTPluginError error = (KTPluginError) result;
			draft.failureReason = error.description;
		}
		DraftHelper.saveDraft(AppContext.getContext(), draft);
		release();
	}

	@Override
	public void onStatusChanged(int status) {
		super.onStatusChanged(status);
		// report the interrupted video upload to the server with result code 0
		if (status == 1) {
			if (ConfigManager.isEnabled() && draft.video != null) {
				Context context = AppContext.getContext();
				VideoManager.prepare(context, VideoSession.current());
				Map<String, Object> context2 = new HashMap<String, Object>();
				KTPluginError error = new KTPluginError(0, null, null, null,
						context2);
				File file = new File(draft.video.path);
				if (file.exists()) {
					context2.put("fileSize", file.length());
				}
				context2.put("totalDuration", ((double) (System
						.currentTimeMillis() - startTime)) / 1000);
				context2.put("connType", SysUtils.getConnectionType(context));
				uploadVideoResult(draft.video, 0, error);
			}
		}
		// Every status change resets the draft to status 0 and saves it, whatever the new status
		// is.
		draft.status = 0;
		DraftHelper.saveDraft(AppContext.getContext(), draft);
	}
	
	@Override
	public void onTaskLimitReached(int taskLimit) {
		super.onTaskLimitReached(taskLimit);
		draft.status = 0;
		DraftHelper.saveDraft(AppContext.getContext(), draft);
		// The limit value is formatted into the toast so the user sees how many tasks are allowed.
		ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(R.string.kt_topic_task_limit), taskLimit));
	}

	@Override
	public void start() {
		// Recorded before the base start so the duration measures the whole attempt.
		startTime = System.currentTimeMillis();
		super.start();
		final List<ImageItemModel> photos = draft.images;
		if (ConfigManager.isEnabled() && draft.video != null) {
			// send video request
			if (TextUtils.isEmpty(draft.video.path)
					|| !(new File(draft.video.path)).exists()) {
				// no video
				submit(null, null);
			} else {
				int width = 0, height = 0;
				// Width and height stay 0 when the video reports no dimensions.
				int[] dimension = draft.video.getDimensions();
				if (dimension != null) {
					width = dimension[0];
					height = dimension[1];
				}
				TopicApi.createVideo(draft.video.duration, draft.video.size,
						draft.category, width, height, draft.title,
						draft.content, draft.video.signType,
						new KTNetRequestAdapter() {

							@Override
							public void onNetRequestComplete(
									KTNetRequest request, boolean succeeded,
									Object resultObject, Object errorObject) {
								if (succeeded) {
									// succeed, upload the video file
									Video video = (Video) resultObject;
									// The server-issued id, token and key are stored on the draft
									// so uploadVideoResult can confirm by videoId, and the later
									// save keeps them.
									draft.video.videoId = video.videoId;
									draft.video.token = video.token;
									draft.video.key = video.key;
									VideoManager.VideoRequest request2 = new VideoManager.VideoRequest();
									request2.session = VideoSession.current();
									request2.filePath = draft.video.path;
									request2.token = video.token;
									request2.key = video.key;
									request2.appId = GameConfig.gameId;
									request2.appSecret = GameConfig.secureKey;
									// start upload the file
									VideoManager
											.upload(AppContext.getContext(),
													request2,
													new Handler(
															Looper.getMainLooper(),
															new Handler.Callback() {
																@Override
																public boolean handleMessage(
																		Message msg) {
																	// Messages arrive on the main looper: what 1 is a
																	// finished upload (save the draft, report 1), 2 is a
																	// failure (report -1), and 3 is progress with an
																	// Integer percent in obj.
																	switch (msg.what) {
																	case 1:
																		DraftHelper.saveDraft(AppContext.getContext(), draft);
																		uploadVideoResult(draft.video, 1, msg.obj);
																		break;
																	case 2:
																		uploadVideoResult(draft.video, -1, msg.obj);
																		break;
																	case 3:
																		postProgress((Integer) msg.obj);
																		break;
																	}
																	return false;
																}
															}));
								} else {
									// If registering the video fails, the task completes with
									// status 3 and no upload starts.
									complete(3, errorObject);
								}
							}
						});

			}
		} else if (photos == null || photos.isEmpty()) {
			// no images
			submit(null, null);
		} else {
			// with images
			BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					// Runs off the calling thread. At most CoreDefaults.maxImages photos are
					// scaled with a 1440 by 1440 limit and encoded as JPEG. Photos that fail to
					// decode or encode are skipped, so data and sizes always stay the same length.
					ArrayList<byte[]> data = new ArrayList<byte[]>();
					ArrayList<Integer> sizes = new ArrayList<Integer>();
					int length = Math.min(photos.size(),
							CoreDefaults.maxImages);
					for (int i = 0; i < length; i++) {
						// start to optimize bitmap
						Bitmap bitmap = BitmapUtil.optimizeBitmap(photos.get(i).path,
								1440, 1440);
						if (bitmap != null) {
							byte[] jpegBuffer = BitmapUtil.bitmapToJpeg(bitmap,
									CoreDefaults.jpegQuality);
							if (jpegBuffer != null) {
								data.add(jpegBuffer);
								// width in the high 16 bits, height in the low 16 bits
								int size = (bitmap.getWidth() & 0xFFFF) << 16
										| bitmap.getHeight() & 0xFFFF;
								sizes.add(size);
							}
						}
					}
					// An empty list becomes null so submit treats it as having no images.
					submit(data.isEmpty() ? null : data, sizes);
				}
			});
		}
	}

	/**
	 * Reports the result of the video upload to the server.
	 */
	public void uploadVideoResult(Video video, final int resultCode,
			final Object resultObj) {
		// On success resultObj is a map whose "response" entry is forwarded as the context. On
		// failure or interruption, the KTPluginError's context is forwarded only when it is a Map,
		// and null otherwise.
		Map<String, Object> context = null;
		if (resultCode == 1) {
			Map<String, Object> resultObject = (Map<String, Object>) resultObj;
			context = (Map<String, Object>)resultObject.get("response");
		} else {
			KTPluginError error = (KTPluginError) resultObj;
			if (error != null && error.context != null
					&& error.context instanceof Map) {
				context = (Map<String, Object>) error.context;
			}
		}
		TopicApi.confirmVideo(video.videoId, resultCode, context, new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean succeeded, Object resultObject, Object errorObject) {
				// Success with code 1 completes the task with status 2, sets badge 1024,
				// optionally posts the signature-tryout notification, and shows a toast. Success
				// with code -1 completes with status 3 and the upload error. A failed confirm
				// completes with status 3 unless the code is 0.
				if (succeeded) {
					if (resultCode == 1) {
						complete(2, null);
						Badges.setBadge(1024, true);
						if(AppConfig2.videoSignatureEnabled){
							NotificationCenter.postNotification("kt_video_signature_tryout_" + LoginManager.getLoginUser().userId);
						}
						ToastUtil.showToast("video");
					} else if (resultCode == -1) {
						complete(3, resultObj);
					}
				} else {
					if (resultCode != 0) {
						complete(3, errorObject);
					}
				}
			}
		});
	}

	/**
	 * Sends the topic or reply request with the encoded images.
	 * 
	 * @param data
	 *            JPEG bytes of the images
	 * @param sizes
	 *            packed width and height of each image
	 */
	public void submit(final ArrayList<byte[]> data, final List<Integer> sizes) {
		// With no images, no content and no title, the task fails at once with a KTError of -1 and
		// sends nothing.
		if (null == data && TextUtils.isEmpty(draft.content) && TextUtils.isEmpty(draft.title)) {
			complete(3, new KTError(-1, AppContext.getContext().getString(R.string.kt_request_img_failed)));
		} else {
			
			// limit minimum interval between two requests
			while (System.currentTimeMillis() < lastRequestTime + 10000) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					KTLog.d("KTTopicPublishTask", "", e);
				}
			}

			draft.status = 2;
			switch (draft.type) {
				case 0:
					// The timestamp is set both before sending and again when the response
					// arrives, so the 10-second gap counts from whichever is later.
					lastRequestTime = System.currentTimeMillis();
					// create topic
					if (draft.category == 0 && GameConfig.topicCategories != null && !GameConfig.topicCategories.isEmpty()) {
						draft.category = GameConfig.topicCategories.get(0).categoryId;
					}
					TopicApi.createTopic(draft.title, draft.content,
							draft.category, data, sizes,
							new KTNetRequestAdapter() {
	
								@Override
								public void onNetRequestComplete(
										KTNetRequest netRequest,
										boolean succeeded, Object resultObject,
										Object errorObject) {
									lastRequestTime = System
											.currentTimeMillis();
									if (succeeded) {
										complete(2, resultObject);
									} else {
										complete(3, errorObject);
									}
								}
	
								@Override
								public void onNetRequestProgress(
										KTNetRequest request,
										int totalBytes2Upload, int uploadedBytes,
										int totalBytes2Download,
										int downloadedBytes) {
									updateProgress(totalBytes2Upload,
											uploadedBytes, totalBytes2Download,
											downloadedBytes);
								}
							});
					break;
				case 1:
					lastRequestTime = System.currentTimeMillis();
					// A reply does not send the sizes list, and it needs draft.originalTopic to be set.
					TopicApi.createReply(draft.content, data, draft.originalTopic.topicId,
							new KTNetRequestAdapter() {
	
								@Override
								public void onNetRequestComplete(
										KTNetRequest netRequest,
										boolean succeeded, Object resultObject,
										Object errorObject) {
									lastRequestTime = System
											.currentTimeMillis();
									if (succeeded) {
										complete(2, resultObject);
									} else {
										complete(3, errorObject);
									}
								}
	
								@Override
								public void onNetRequestProgress(
										KTNetRequest request,
										int totalBytes2Upload, int uploadedBytes,
										int totalBytes2Download,
										int downloadedBytes) {
									updateProgress(totalBytes2Upload,
											uploadedBytes, totalBytes2Download,
											downloadedBytes);
								}
							});
					break;

			}
		 }
	}

	public void postProgress(int p) {
		// Progress stops being posted once release has cleared the draft. The notification carries
		// the percent in arg1 and this task in obj.
		if (draft != null) {
			Notification notification = new Notification(
					"kt.createtopic.progress");
			notification.arg1 = p;
			notification.obj = this;
			NotificationCenter.enqueueNotification(notification);
			KTLog.d("KTTopicPublishTask", "dbg.postNotification:arg1=" + notification.arg1
					+ ",obj=" + notification.obj);
		}
	}

	public void updateProgress(int totalBytes2Upload, int uploadedBytes,
			int totalBytes2Download, int downloadedBytes) {
		// Uploads over 5 KiB count for 80% of the bar, and smaller ones for 50%; the download
		// fills the rest. For example, 50000 of 100000 bytes uploaded gives 40, and then 200 of
		// 400 bytes downloaded adds 20 * 100 / 400 = 10, giving 50.
		boolean uploadFile = totalBytes2Upload > 5 * 1024;
		final int FILE_UPLOAD_PERCENTAGE = uploadFile ? 80 : 50;
		if (totalBytes2Upload > 0) {
			this.progress = uploadedBytes * FILE_UPLOAD_PERCENTAGE
					/ totalBytes2Upload;
		}
		if (totalBytes2Download > 0) {
			int a = totalBytes2Upload == 0 ? 0 : FILE_UPLOAD_PERCENTAGE;
			this.progress += downloadedBytes * (100 - a) / totalBytes2Download;
		}
		postProgress(this.progress);
	}

	@Override
	public String getId() {
		// The task is identified by its draft's id, so it has no id after release.
		return draft == null ? null : draft.getId();
	}
}
