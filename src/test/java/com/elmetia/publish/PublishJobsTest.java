/*
 * Drives the publishing flows through the community window that GameWindow opens over a started
 * game, against a local SdkServer. The flows covered are a topic with picked photos, a failed
 * reply kept as a draft and then resent, a shared screenshot, and saving a topic image to storage.
 * Each test logs a user in by setting LoginManager.loginUser, opens pages by clicking views, and
 * waits for asynchronous results with waitFor. It then checks the calls the server received
 * through last and count. TopicPublishTask.lastRequestTime is static and sets how long a publish
 * is held back, so setUp clears it, and some tests set it just before sending to force a wait.
 */
package com.elmetia.publish;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.album.AlbumPage;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.StatusBarManager;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.social.action.DraftListController;
import com.elmetia.social.action.TopicActions;
import com.elmetia.social.action.TopicPage;
import com.elmetia.topic.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.social.action.ImageLayoutConfig;
import com.elmetia.social.action.PublishPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.SdkServer;

/** The publishing jobs through the community window, under the start's graphics (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// Zero means no earlier publish, so the first send of each test isn't held back by the
		// time left over from a previous test.
		TopicPublishTask.lastRequestTime = 0;
	}

	@After
	public void tearDown() {
		// Resets the game window's state before the server stops, so the next test starts with no
		// open window.
		GameWindow.reset();
		server.stop();
	}

	/** The last call the stand-in received on the path, or null. */
	private SdkServer.Call last(String path) {
		List<SdkServer.Call> calls = server.calls(path);
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/**
	 * Waits until the server has received at least one call on the path. The assertNotNull names
	 * the path when it fails.
	 */
	private void awaitCall(final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return last(path) != null;
			}
		});
		assertNotNull(path, last(path));
	}

	/**
	 * Taps the composer's add cell and, in the album, the first photos, and sends them back.
	 */
	private static void pickPhotos(PublishPage page, final int count) throws Exception {
		// The composer's current attachment page is the image grid, whose last child is always the
		// add cell. That is why the add cell is the one tapped below.
		final ImageLayoutConfig images = (ImageLayoutConfig) page.attachments.getCurrentPage();
		click(images.imageGrid.getChildAt(images.imageGrid.getChildCount() - 1).findViewById(R.id.lanvotec_image_thumbnail));
		final AlbumPage album = awaitPage(AlbumPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The check waits until every album item has a laid-out child, because getChildAt
				// below needs the views, not just the adapter's count.
				return album.gridView.getCount() > 0 && album.gridView.getChildCount() == album.gridView.getCount();
			}
		});
		for (int i = 0; i < count; i++) {
			click(album.gridView.getChildAt(i).findViewById(R.id.lanvotec_album_check));
		}
		// The confirm control is the first child of the album's title-bar add button, and tapping
		// it returns the checked photos to the composer.
		click(((ViewGroup) album.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		awaitPage(PublishPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The grid shows one cell per picked photo plus the add cell. For example, picking
				// 2 photos leaves 3 children.
				return images.imageGrid.getChildCount() == count + 1;
			}
		});
		assertEquals(count, images.draft.images.size());
	}

	@Test
	public void aTopicWithTwoPickedPhotosAndACategoryIsPublishedFromTheTopicsTab() throws Exception {
		// Two solid-colour photos are added to the device's album, green and blue, so the album
		// has exactly the images that pickPhotos checks.
		startGame();
		GameWindow.Photos.add("green.jpg", 0xff00ff00);
		GameWindow.Photos.add("blue.jpg", 0xff0000ff);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		click(dialog.findViewById(R.id.kt_quick_action));
		final PublishPage page = awaitPage(PublishPage.class);
		View root = page.getRootView();

		// nothing typed: refused, the composer stays
		click(root.findViewById(R.id.kt_publish_send));
		// Sending an empty composer only shows the kt_require_content toast and leaves the
		// composer as the current page.
		assertEquals(AppContext.getContext().getString(R.string.kt_require_content), ShadowToast.getTextOfLatestToast());
		assertSame(page, currentPage());

		// Tapping the Strategy category is what makes the create call carry category "2", as
		// checked below.
		clickText(root, "Strategy");
		pickPhotos(page, 2);
		// a picked photo opens full screen
		GridView grid = ((ImageLayoutConfig) page.attachments.getCurrentPage()).imageGrid;
		click(grid.getChildAt(0).findViewById(R.id.lanvotec_image_thumbnail));
		Dialog preview = ShadowDialog.getLatestDialog();
		// The preview is a second dialog over the window, and pressing back on it returns to the
		// same composer with both photos kept.
		assertTrue(preview != dialog && preview.isShowing());
		pressBack(preview);
		assertSame(page, currentPage());
		assertEquals(2, page.draft.images.size());

		((EditText) root.findViewById(R.id.kt_publish_title)).setText("Two photos");
		((EditText) root.findViewById(R.id.kt_publish_content)).setText("Green and blue");
		// the last publish was 4 s ago: this one waits 6 s more, under the status bar
		TopicPublishTask.lastRequestTime = System.currentTimeMillis() - 4000;
		// Sending returns to the topic list at once. The held-back publish then shows in a status
		// bar, a ListView tagged with the StatusBarManager class, that has a progress view.
		click(root.findViewById(R.id.kt_publish_send));
		awaitPage(CommunityTopicListPage.class);
		final View window = dialog.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return window.findViewWithTag(StatusBarManager.class) != null;
			}
		});
		ListView bar = (ListView) window.findViewWithTag(StatusBarManager.class);
		// The status bar labels an image topic by its title with an [Image] prefix.
		assertNotNull(findText(bar, "[Image] Two photos"));
		assertTrue(bar.findViewById(R.id.kt_progress).isShown());
		awaitCall("game/topic/create");
		// The status bar is removed once the create call has gone through.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return window.findViewWithTag(StatusBarManager.class) == null;
			}
		});
		assertNull(window.findViewWithTag(StatusBarManager.class));
		SdkServer.Call created = last("game/topic/create");
		assertEquals("Two photos", created.param("title"));
		assertEquals("2", created.param("category"));
		// Each picked photo arrives at the server as a separate uploaded file.
		assertEquals(2, created.files.size());
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		// The list refreshes after the publish, so the new topic's title appears in it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "Two photos") != null;
			}
		});
		assertNotNull(findText(list, "Two photos"));
	}

	@Test
	public void aReplyThatFailsIsKeptAsADraftWhosePhotoOpensAndThatIsResentFromTheDrafts() throws Exception {
		// Bo creates the topic through TopicApi directly. Outcome.ok returns the server's JSON,
		// from which the topic_id is read.
		startGame();
		GameWindow.Photos.add("red.jpg", 0xffff0000);
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome created = new Outcome();
		TopicApi.createTopic("First", "Text of First", 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		long topicId = ((JSONObject) created.ok()).getLong("topic_id");
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "First") != null;
			}
		});
		clickText(list, "First");
		final TopicPage topic = awaitPage(TopicPage.class);
		// The topic page counts as loaded once its content view is visible, and only then is the
		// quick action read as the reply composer.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return topic.contentView.getVisibility() == View.VISIBLE;
			}
		});
		click(dialog.findViewById(R.id.kt_quick_action));
		PublishPage reply = awaitPage(PublishPage.class);
		((EditText) reply.getRootView().findViewById(R.id.kt_publish_content)).setText("Nice one");
		pickPhotos(reply, 1);
		// meanwhile bo deletes his topic: the reply fails
		LoginManager.loginUser = bo;
		Outcome deleted = new Outcome();
		TopicApi.deleteTopic(topicId, deleted);
		deleted.ok();
		LoginManager.loginUser = ann;
		click(reply.getRootView().findViewById(R.id.kt_publish_send));
		awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A failed reply becomes the newest draft, with the server's message as its
				// failureReason. The wait is for that field because the draft may exist before the
				// failure is recorded.
				return !DraftHelper.getDrafts().isEmpty() && DraftHelper.getDrafts().get(0).failureReason != null;
			}
		});
		DraftTopic draft = DraftHelper.getDrafts().get(0);
		assertEquals(0, draft.status);
		assertEquals("Nice one", draft.content);
		assertEquals("no such topic", draft.failureReason);
		// the me tab's dot tells of the draft until the drafts are opened
		View dot = GameWindow.tabDot(dialog, 4);
		assertEquals(View.VISIBLE, dot.getVisibility());

		final ProfileController profile = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return profile.contentView.getVisibility() == View.VISIBLE;
			}
		});
		ListView menu = profile.listView;
		// Scrolling to the last row makes the drafts row exist as a view, and idle lets the list
		// lay it out before it is looked up.
		menu.setSelection(menu.getCount() - 1);
		GameWindow.idle();
		// the drafts row (its id 9), with the count of the unsent drafts
		View row = PageUtils.findViewForItem(menu, ItemAdapter.from(menu).findItem("9"));
		clickText(row, "Drafts 1");
		final DraftListController drafts = awaitPage(DraftListController.class);
		// The drafts list shows each draft's failure reason. Opening the list is what hides the
		// dot.
		assertNotNull(findText(drafts.listView, "no such topic"));
		assertEquals(View.GONE, dot.getVisibility());
		// the draft's photo, full screen
		click(drafts.listView.getChildAt(0).findViewById(R.id.lanvotec_topic_item_image));
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview != dialog && preview.isShowing());
		pressBack(preview);

		// resent, it leaves the list, fails again and comes back (the failed reply went 8 s ago:
		// the resend waits 2 s more)
		TopicPublishTask.lastRequestTime = System.currentTimeMillis() - 8000;
		click(drafts.listView.getChildAt(0).findViewById(R.id.kt_resend));
		// A resend removes the draft from the list at once, before any answer from the server.
		assertEquals(0, ItemAdapter.from(drafts.listView).getCount());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The resend fails for the same reason, so the draft is put back, and the server
				// has then received two reply calls.
				return ItemAdapter.from(drafts.listView).getCount() == 1;
			}
		});
		assertEquals(1, ItemAdapter.from(drafts.listView).getCount());
		assertEquals(2, count("topic/reply/create"));
	}

	private int count(String path) {
		return server.calls(path).size();
	}

	/** Waits for the window that a quick share opens with the composer. */
	public static PublishPage awaitWindow() throws Exception {
		// A quick share opens its own panel rather than the main window, so the wait is for
		// PanelController's current container before the composer is looked up.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PanelController.getCurrentContainer() != null;
			}
		});
		return awaitPage(PublishPage.class);
	}

	@Test
	public void aScreenshotSharedFromTheGameIsPublishedWithItsTitleOnceThePlayerIsLoggedIn() throws Exception {
		startGame();
		File screenshot = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
		// Writes a red 320×240 JPEG to external storage, which shareScreenshot then reads from
		// that path.
		try (FileOutputStream out = new FileOutputStream(screenshot)) {
			out.write(GameWindow.jpeg(0xffff0000, 320, 240));
		}
		// logged out, the composer asks for a login and sends nothing
		TopicActions.shareScreenshot(screenshot.getPath(), "My battle");
		PublishPage page = awaitWindow();
		click(page.getRootView().findViewById(R.id.kt_publish_send));
		// With no logged-in user, sending opens the login landing page instead of publishing. The
		// message shows which page is current if the check fails.
		assertTrue(String.valueOf(currentPage()), currentPage() instanceof LoginLandingPage);
		assertNull(last("game/topic/create"));
		// The login panel is dismissed so that the second share opens a new composer.
		PanelController.dismissPanel();

		LoginManager.loginUser = register("ann");
		TopicActions.shareScreenshot(screenshot.getPath(), "My battle");
		page = awaitWindow();
		final ImageLayoutConfig images = (ImageLayoutConfig) page.attachments.getCurrentPage();
		View root = page.getRootView();
		// The title passed to shareScreenshot fills the composer's title field.
		assertEquals("My battle", ((EditText) root.findViewById(R.id.kt_publish_title)).getText().toString());
		// the screenshot, and the add cell
		assertEquals(2, images.imageGrid.getChildCount());
		((EditText) root.findViewById(R.id.kt_publish_content)).setText("Won it");
		click(root.findViewById(R.id.kt_publish_send));
		awaitCall("game/topic/create");
		SdkServer.Call created = last("game/topic/create");
		assertEquals("My battle", created.param("title"));
		assertEquals("Won it", created.param("content"));
		// Only the screenshot is uploaded, since the add cell isn't a file.
		assertEquals(1, created.files.size());
	}

	@Test
	public void aTopicImageOpensFullScreenAndIsSavedToTheDevice() throws Exception {
		startGame();
		LoginManager.loginUser = register("bo");
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		images.add(GameWindow.jpeg(0xffff0000, 64, 48));
		Outcome created = new Outcome();
		// 64 << 16 | 48 packs the image's 64 and 48 into one int, 64 × 65,536 + 48 = 4,194,352,
		// which is passed as this image's only entry.
		TopicApi.createTopic("Red", "A red image", 0, images, Arrays.asList(64 << 16 | 48), created);
		created.ok();
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		showTab(dialog, 1, CommunityTopicListPage.class);
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "Red") != null;
			}
		});
		clickText(list, "Red");
		final TopicPage topic = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait is both for the content and for the item's image view to show the red
				// bitmap, because the image loads after the content.
				return topic.contentView.getVisibility() == View.VISIBLE
						&& GameWindow.shows((ImageView) topic.getRootView().findViewById(R.id.kt_item_image), 0xffff0000);
			}
		});
		click(topic.getRootView().findViewById(R.id.kt_item_image));
		final Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview != dialog && preview.isShowing());
		// the image, full screen, as the stand-in serves it back
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownImage(preview.getWindow().getDecorView()) != null;
			}
		});
		assertNotNull(shownImage(preview.getWindow().getDecorView()));
		View download = preview.findViewById(R.id.lanvotec_more_imagepreview_title_right_download);

		// no storage: nothing is saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(download);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppContext.getContext().getString(R.string.kt_sdcard_unavailable).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(AppContext.getContext().getString(R.string.kt_sdcard_unavailable), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(download);
		// The save folder is elmetia/save/ followed by the app's package name on external storage,
		// and the saved toast names that folder with a trailing slash.
		final File saved = new File(Environment.getExternalStorageDirectory(), "elmetia/save/" + AppContext.getContext().getPackageName());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ToastUtil.format(AppContext.getContext().getString(R.string.kt_saved), saved.getPath() + "/")
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		File[] files = saved.listFiles();
		// Exactly one file was saved, because the unmounted attempt wrote nothing.
		assertEquals(1, files.length);
		Bitmap image = BitmapFactory.decodeFile(files[0].getPath());
		int centre = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		// JPEG compression alters the colour slightly, so the centre pixel is checked against
		// ranges, strongly red and barely green, rather than an exact value.
		assertTrue(Color.red(centre) > 200 && Color.green(centre) < 50);
	}

	/** A shown image view with a bitmap of the red image, or null. */
	private static ImageView shownImage(View root) {
		// Searches depth first and returns the first match, so a hidden view or one showing
		// another bitmap is passed over. A ViewGroup is searched child by child in order.
		if (root instanceof ImageView && root.isShown() && GameWindow.shows((ImageView) root, 0xffff0000)) {
			return (ImageView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ImageView found = shownImage(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
