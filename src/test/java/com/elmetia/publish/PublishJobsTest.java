package com.elmetia.publish;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elmetia.album.AlbumPage;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.social.action.ImageLayoutConfig;
import com.elmetia.social.action.PublishPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
		TopicPublishTask.lastRequestTime = 0;
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		DraftHelper.drafts.clear();
		server.stop();
	}

	/** The last call the stand-in received on the path, or null. */
	private SdkServer.Call last(String path) {
		SdkServer.Call found = null;
		for (SdkServer.Call call : server.calls()) {
			if (call.path.equals(path)) {
				found = call;
			}
		}
		return found;
	}

	private void awaitCall(final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return last(path) != null;
			}
		});
		assertNotNull(path, last(path));
	}

	@Test
	public void aTopicWithTwoPickedPhotosAndACategoryIsPublishedFromTheTopicsTab() throws Exception {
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
		assertEquals(AppContext.getContext().getString(R.string.kt_require_content), ShadowToast.getTextOfLatestToast());
		assertSame(page, currentPage());

		clickText(root, "Strategy");
		final ImageLayoutConfig images = (ImageLayoutConfig) page.attachments.getCurrentPage();
		// the add cell opens the album, where both photos are chosen and sent
		click(images.imageGrid.getChildAt(0).findViewById(R.id.lanvotec_image_thumbnail));
		final AlbumPage album = awaitPage(AlbumPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return album.gridView.getChildCount() == 2;
			}
		});
		click(album.gridView.getChildAt(0).findViewById(R.id.lanvotec_album_check));
		click(album.gridView.getChildAt(1).findViewById(R.id.lanvotec_album_check));
		click(((ViewGroup) album.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		awaitPage(PublishPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return images.imageGrid.getChildCount() == 3;
			}
		});
		assertEquals(2, page.draft.images.size());

		((EditText) root.findViewById(R.id.kt_publish_title)).setText("Two photos");
		((EditText) root.findViewById(R.id.kt_publish_content)).setText("Green and blue");
		click(root.findViewById(R.id.kt_publish_send));
		awaitPage(CommunityTopicListPage.class);
		awaitCall("game/topic/create");
		SdkServer.Call created = last("game/topic/create");
		assertEquals("Two photos", created.param("title"));
		assertEquals("2", created.param("category"));
		assertEquals(2, created.files.size());
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "Two photos") != null;
			}
		});
		assertNotNull(findText(list, "Two photos"));
	}
}
