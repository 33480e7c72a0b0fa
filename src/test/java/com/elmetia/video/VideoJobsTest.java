/*
 * Robolectric tests that drive the community window through GameWindow's helpers to publish video
 * topics and play them against the SdkServer. Videos is a ContentProvider registered for
 * MediaStore.AUTHORITY on the first add; each add writes a file to external storage and a row with
 * its length and size. The video pages read the device's videos from those rows. The tests check
 * the requests sent to game/video/create/qiniu, game/video/confirm and topic/play through last and
 * count, then read topics back with TopicApi.getVideoTopics. tearDown clears the static state the
 * pages and Videos keep, so one test's videos and signatures never reach the next.
 */
package com.elmetia.video;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.support.ToastUtil;
import com.elmetia.runtime.VideoPageState;
import com.elmetia.video.ui.PromoteHelper;
import com.elmetia.video.ui.VideoSelectPage;
import com.elmetia.video.ui.VideoSignatureFragment;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeedItem;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.model.Video;
import com.elmetia.network.request.Outcome;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.publish.DraftTopic;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicPage;
import com.elmetia.topic.TopicApi;
import com.elmetia.open.GameWindow;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.PublishJobsTest;
import com.elmetia.publish.TopicPublishTask;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.social.action.CreateTopicVideoPage;
import com.elmetia.social.action.PublishPage;
import com.elmetia.social.action.VideoListController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.SdkServer;

/** The video jobs through the community window, with videos in the device's media store. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// Zeroed so that a publish time left by an earlier test does not carry into this test's
		// publish.
		TopicPublishTask.lastRequestTime = 0;
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		// Emptying rows also makes the next test's first add register the provider and mount the
		// storage again.
		Videos.rows.clear();
		// Signature state kept in PromoteHelper's static fields is dropped between tests.
		PromoteHelper.signatures = null;
		PromoteHelper.defaultSignature = null;
		VideoPageState.active = false;
		server.stop();
	}

	/**
	 * The device's media store of videos (MediaStore.Video), as the video pages read it: each
	 * video a file on the external storage with its length and size.
	 */
	public static class Videos extends ContentProvider {
		/**
		 * Each row follows the cursor's column order: id, title, MIME type, path, duration in ms,
		 * and size in bytes.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		/** Puts a video of the given length (ms) on the device and in its media store. */
		static String add(String name, long duration) throws Exception {
			// Done only on the first add of a test, when rows is still empty.
			if (rows.isEmpty()) {
				Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			}
			File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
			file.getParentFile().mkdirs();
			// The file holds "the video " plus its name. For "clip.mp4" that is 18 bytes, the
			// value stored as the row's size.
			byte[] data = ("the video " + name).getBytes("UTF-8");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			// Ids count up from "1" in the order videos are added.
			rows.add(new Object[] { String.valueOf(rows.size() + 1), name, "video/mp4", file.getPath(), duration, (long) data.length });
			return file.getPath();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.SIZE });
			// Rows are served newest first. When selection arguments are given, only the first is
			// compared, against the path column, and the selection text itself is ignored.
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (selectionArgs == null || selectionArgs[0].equals(rows.get(i)[3])) {
					cursor.addRow(rows.get(i));
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider only serves queries, so any write throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	/** The last call the stand-in received on the path, or null. */
	private SdkServer.Call last(String path) {
		// Returns null when the path received no call, which lets a test assert that a request was
		// never sent.
		List<SdkServer.Call> calls = server.calls(path);
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** Opens the topics tab's video list and waits for its rows. */
	private static VideoListController videoTab(Dialog dialog, final int rows) throws Exception {
		// Tab 1 is the topics tab. Clicking its third sub-tab (index 2) makes the
		// VideoListController the current page.
		CommunityTopicListPage topics = showTab(dialog, 1, CommunityTopicListPage.class);
		click(topics.tabView.container.getChildAt(2));
		final VideoListController videos = (VideoListController) topics.contentManager.getCurrentPage();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list may have no adapter yet, so the wait also requires one before comparing
				// the row count.
				ItemAdapter adapter = ItemAdapter.from(videos.listView);
				return adapter != null && adapter.getCount() == rows;
			}
		});
		assertEquals(rows, ItemAdapter.from(videos.listView).getCount());
		return videos;
	}

	@Test
	public void aVideoTopicIsPublishedFromTheTopicsTabAndListedAmongTheVideos() throws Exception {
		startGame();
		Videos.add("clip.mp4", 10000);
		// One second over the maximum, and added last, so it is the newest video and the one
		// offered first.
		Videos.add("long.mp4", CoreDefaults.maxVideoDurationMillis + 1000);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		click(dialog.findViewById(R.id.kt_quick_action));
		final PublishPage page = awaitPage(PublishPage.class);
		View root = page.getRootView();
		click(root.findViewById(R.id.kt_publish_video));
		final CreateTopicVideoPage video = (CreateTopicVideoPage) page.attachments.getCurrentPage();
		// the newest video is offered: too long, it is refused
		assertEquals(View.VISIBLE, video.videoHintLayout.getVisibility());
		// Choosing the too-long video leaves the draft without a video and shows kt_video_exceed
		// formatted with 50 and 5.
		click(video.videoHintLayout);
		assertNull(page.draft.video);
		assertEquals(ToastUtil.format(AppContext.getContext().getString(R.string.kt_video_exceed), 50, 5),
				ShadowToast.getTextOfLatestToast());

		// the clip, chosen in the device's videos
		click(video.selectedVideoLayout);
		final VideoSelectPage select = awaitPage(VideoSelectPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return select.gridView.getChildCount() == 2;
			}
		});
		// The first grid cell's check box marks the clip. The first child of the title bar's add
		// button confirms the choice and returns to PublishPage.
		click(select.gridView.getChildAt(0).findViewById(R.id.kt_video_check));
		click(((ViewGroup) select.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		awaitPage(PublishPage.class);
		assertEquals("clip.mp4", page.draft.video.title);
		assertEquals(View.VISIBLE, video.thumbnailDeleteButton.getVisibility());
		// the chosen video plays in the preview
		click(video.selectedVideoLayout);
		// The preview is a new dialog, separate from the community window, and pressing back
		// closes it.
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview != dialog && preview.isShowing());
		GameWindow.pressBack(preview);

		((EditText) root.findViewById(R.id.kt_publish_title)).setText("My clip");
		click(root.findViewById(R.id.kt_publish_send));
		awaitPage(CommunityTopicListPage.class);
		// Publishing goes on after the window returns to the topic list, so the test waits until
		// the confirm request arrives.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return last("game/video/confirm") != null;
			}
		});
		SdkServer.Call create = last("game/video/create/qiniu");
		// The duration goes out in seconds: 10000 ms becomes "10".
		assertEquals("10", create.param("duration"));
		assertEquals("My clip", create.param("title"));
		assertEquals("1", last("game/video/confirm").param("confirm"));
		// the video in review: the me tab's dot
		final View dot = GameWindow.tabDot(dialog, 4);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dot.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, dot.getVisibility());

		VideoListController videos = videoTab(dialog, 1);
		assertNotNull(findText(videos.listView, "My clip"));
	}

	/** The player publishes a video topic of the device's video through the SDK's queued publish. */
	private void publishVideo(User player, String title, String path, long duration) throws Exception {
		LoginManager.loginUser = player;
		DraftTopic draft = DraftHelper.createTextDraft(AppContext.getContext());
		draft.title = title;
		draft.video = new Video();
		draft.video.path = path;
		draft.video.duration = duration;
		draft.video.size = new File(path).length();
		final int confirmed = count("game/video/confirm") + 1;
		TopicActions.publishDraft(draft);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count("game/video/confirm") == confirmed;
			}
		});
		assertEquals(confirmed, count("game/video/confirm"));
	}

	private int count(String path) {
		return server.calls(path).size();
	}

	@Test
	public void aVideoTopicOpenedFromTheVideoListPlaysAndCountsTheView() throws Exception {
		startGame();
		User bo = register("bo");
		// Videos.add returns the file's path, so the draft points to the file just written.
		publishVideo(bo, "Bo's clip", Videos.add("bo.mp4", 12000), 12000);
		publishVideo(bo, "Bo's long clip", Videos.add("long.mp4", 75000), 75000);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		VideoListController videos = videoTab(dialog, 2);
		// Each clip's title, with the length its topic page shows: 12000 ms is 00:12, and 75000
		// ms, 75 s, is 01:15.
		for (String[] clip : new String[][] { { "Bo's clip", "00:12" }, { "Bo's long clip", "01:15" } }) {
			clickText(videos.listView, clip[0]);
			final TopicPage page = awaitPage(TopicPage.class);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Waits until the content is visible and the video layout exists and is shown,
					// since it is clicked next.
					return page.contentView.getVisibility() == View.VISIBLE
							&& page.getRootView().findViewById(R.id.lanvotec_video_layout) != null
							&& page.getRootView().findViewById(R.id.lanvotec_video_layout).isShown();
				}
			});
			// the video's length, as the stand-in tells it in seconds
			assertNotNull(findText(page.getRootView(), clip[1]));
			// The expected number of play requests is taken before the click, so the wait matches
			// exactly this play.
			final int plays = count("topic/play") + 1;
			click(page.getRootView().findViewById(R.id.lanvotec_video_layout));
			Dialog player = ShadowDialog.getLatestDialog();
			assertTrue(player != dialog && player.isShowing());
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return count("topic/play") == plays;
				}
			});
			// The play request names the opened topic in its topic_id parameter.
			assertEquals(String.valueOf(page.topic.topicId), last("topic/play").param("topic_id"));
			// leaving the player closes it
			GameWindow.pressBack(player);
			assertFalse(player.isShowing());
			// Back from the topic page returns the window to the topic list for the next clip.
			GameWindow.pressBack(dialog);
			awaitPage(CommunityTopicListPage.class);
		}
		// the stand-in counts each play
		Outcome listed = new Outcome();
		// Lists the video topics with offset 0 and limit 10. Each one was opened once, so each
		// play count is 1.
		TopicApi.getVideoTopics(null, 0, 10, 0, listed);
		for (Object item : ((ListResponseSpec) listed.ok()).getItems()) {
			assertEquals(1, ((Topic) ((FeedItem) item).item).video.playCount);
		}
	}

	@Test
	public void aVideoSharedFromTheGameGoesOutWithItsLengthAndSizeAndBecomesAVideoTopic() throws Exception {
		startGame();
		String path = Videos.add("battle.mp4", 12000);
		// register() returns the user but loginUser is not set, so the shared video is published
		// while logged out.
		register("ann");
		// Opens the composer with the file's path as the video, "My battle" as the title and "Won
		// it" as the content.
		TopicActions.shareVideo(path, "My battle", "Won it");
		PublishPage page = PublishJobsTest.awaitWindow();
		// logged out, publishing asks for a login first
		click(page.getRootView().findViewById(R.id.kt_publish_send));
		awaitPage(LoginLandingPage.class);
		// No create request was sent while logged out.
		assertNull(last("game/video/create/qiniu"));
		// Logs in with the password that login registers with elsewhere. The wait lets the
		// asynchronous login finish.
		LoginManager.loginWithUsername("ann", "secret1", null);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LoginManager.isLoggedIn();
			}
		});
		// logged in, back in the composer: the video's page, with what the device tells of it
		GameWindow.pressBack(ShadowDialog.getLatestDialog());
		awaitPage(PublishPage.class);
		assertTrue(page.attachments.getCurrentPage() instanceof CreateTopicVideoPage);
		// The duration is the 12000 ms stored in the device row for this path.
		assertEquals(12000, page.draft.video.duration);
		click(page.getRootView().findViewById(R.id.kt_publish_send));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return last("game/video/confirm") != null;
			}
		});
		SdkServer.Call create = last("game/video/create/qiniu");
		// 12000 ms goes out as "12". length is the file's size: "the video battle.mp4" is 20
		// bytes.
		assertEquals("12", create.param("duration"));
		assertEquals(String.valueOf(new File(path).length()), create.param("length"));
		assertEquals("My battle", create.param("title"));
		assertEquals("Won it", create.param("content"));

		// A new community window is opened, and its video list shows the shared topic.
		VideoListController videos = videoTab(open(), 1);
		assertNotNull(findText(videos.listView, "My battle"));
	}

	@Test
	public void aSignatureChosenForALongEnoughVideoGoesOutWithTheVideoTopic() throws Exception {
		startGame();
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		// the first video goes out without a signature, the second with the plain one
		String[][] choices = { { "long.mp4", "default", "Unsigned" }, { "longer.mp4", "kt_video_signature_plain", "Signed" } };
		for (String[] choice : choices) {
			// 20000 ms is over the 15 s at which signatures are offered.
			Videos.add(choice[0], 20000);
			showTab(dialog, 1, CommunityTopicListPage.class);
			click(dialog.findViewById(R.id.kt_quick_action));
			final PublishPage page = awaitPage(PublishPage.class);
			click(page.getRootView().findViewById(R.id.kt_publish_video));
			final CreateTopicVideoPage video = (CreateTopicVideoPage) page.attachments.getCurrentPage();
			// no video yet: no signature to choose
			assertFalse(video.signatureHintLayoutWindows.isShown() || video.signatureHintLayout.isShown()
					|| video.signatureNoView.isShown());
			// The hint offers the newest video, the one just added, and choosing it shows the
			// signature rows.
			click(video.videoHintLayout);
			// a video of 15 s or more offers the signatures; the second time, as the first was chosen
			View row = choice == choices[0] ? video.signatureHintLayoutWindows : video.signatureNoView;
			assertTrue(row.isShown());
			click(row);
			final VideoSignatureFragment signatures = awaitPage(VideoSignatureFragment.class);
			AdapterView<?> list = (AdapterView<?>) signatures.getRootView().findViewById(R.id.kt_video_signature_vp);
			// Clicks the list item whose key is the choice's signature key, whatever its position.
			for (int i = 0; i < list.getCount(); i++) {
				if (((ListItem) list.getItemAtPosition(i)).getKey().equals(choice[1])) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
			assertEquals(choice[1], signatures.selectedItems.get(0).getKey());
			assertTrue(signatures.okButton.isShown());
			click(signatures.okButton);
			// OK returns to the same PublishPage and stores the key in the draft's video as
			// signType.
			assertSame(page, GameWindow.currentPage());
			assertEquals(choice[1], page.draft.video.signType);
			// After the choice, the first round shows signatureNoView and the second round
			// signatureHintLayout.
			assertTrue((choice == choices[0] ? video.signatureNoView : video.signatureHintLayout).isShown());

			((EditText) page.getRootView().findViewById(R.id.kt_publish_title)).setText(choice[2]);
			// Counted before sending, so the wait ends on this round's confirm.
			final int confirmed = count("game/video/confirm") + 1;
			click(page.getRootView().findViewById(R.id.kt_publish_send));
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return count("game/video/confirm") == confirmed;
				}
			});
			// The chosen key goes out as signdata in the create request.
			assertEquals(choice[1], last("game/video/create/qiniu").param("signdata"));
		}
		Outcome listed = new Outcome();
		TopicApi.getVideoTopics(null, 0, 10, 0, listed);
		List<?> topics = ((ListResponseSpec) listed.ok()).getItems();
		assertEquals(2, topics.size());
		for (Object item : topics) {
			Topic topic = (Topic) ((FeedItem) item).item;
			// Each listed topic keeps the signature type it was published with, told apart by its
			// title.
			assertEquals(topic.title.equals("Unsigned") ? "default" : "kt_video_signature_plain", topic.video.signType);
		}
	}
}
