package com.elmetia.social.action;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.jpeg;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.shows;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class TopicPageTest {
	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00ff00;

	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
	}

	/** The player posts a topic through the SDK's API, with one image when one is given. */
	private static long post(User player, String title, byte[] image) throws Exception {
		LoginManager.loginUser = player;
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		if (image != null) {
			images.add(image);
		}
		Outcome created = new Outcome();
		TopicApi.createTopic(title, "Text of " + title, 0, images, Arrays.asList(64 << 16 | 48), created);
		return ((JSONObject) created.ok()).getLong("topic_id");
	}

	/** Opens the topics tab and waits for its rows. */
	private static ListView topicsTab(Dialog dialog, final int rows) throws Exception {
		showTab(dialog, 1, CommunityTopicListPage.class);
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == rows
						&& list.getChildCount() > rows;
			}
		});
		return list;
	}

	@Test
	public void aTopicOpenedFromTheTopicsTabShowsItsTextImageAuthorAndReplies() throws Exception {
		startGame();
		User bo = register("bo");
		LoginManager.loginUser = bo;
		Outcome avatar = new Outcome();
		AccountApi.modifyProfile(bo, jpeg(GREEN, 64, 64), null, avatar);
		avatar.ok();
		long first = post(bo, "First", jpeg(RED, 64, 48));
		post(bo, "Second", null);
		LoginManager.loginUser = register("ann");
		Outcome reply = new Outcome();
		TopicApi.createReply("Nice one", new ArrayList<byte[]>(), first, reply);
		reply.ok();
		LoginManager.loginUser = null;

		Dialog dialog = open();
		ListView list = topicsTab(dialog, 2);
		clickText(list, "First");
		final TopicPage page = awaitPage(TopicPage.class);
		final ListView replies = (ListView) page.getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.contentView.getVisibility() == View.VISIBLE && page.replyItems != null
						&& page.replyItems.size() == 1 && shows((ImageView) replies.findViewById(R.id.kt_item_image), RED)
						&& shows((ImageView) replies.findViewById(R.id.kt_item_avatar), GREEN);
			}
		});
		View header = replies.getChildAt(0);
		assertEquals("First", ((TextView) header.findViewById(R.id.kt_item_topic_title)).getText().toString());
		assertEquals("Text of First", ((TextView) header.findViewById(R.id.kt_item_content)).getText().toString());
		assertEquals("bo", ((TextView) header.findViewById(R.id.kt_item_title)).getText().toString());
		// the topic's image and its author's avatar, as the stand-in serves them back
		assertTrue(shows((ImageView) header.findViewById(R.id.kt_item_image), RED));
		assertTrue(shows((ImageView) header.findViewById(R.id.kt_item_avatar), GREEN));

		// the image's full-screen preview, closed with the back key, leaves the topic on top
		click(header.findViewById(R.id.kt_item_image));
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview != dialog && preview.isShowing());
		pressBack(preview);
		assertFalse(preview.isShowing());
		assertSame(page, currentPage());

		// scrolled down to the reply
		replies.setSelection(1);
		idle();
		assertNotNull(findText(replies, "Nice one"));

		click(page.getRootView().findViewById(R.id.lanvotec_simpletitlebar_left));
		awaitPage(CommunityTopicListPage.class);
		assertEquals(1, PanelController.getCurrentContainer().getPageCount());
	}

	@Test
	public void theTopicsTitleBarShowsItsIconsSwitchesRowsToCardsAndOpensTheSearch() throws Exception {
		startGame();
		User bo = register("bo");
		post(bo, "First", null);
		post(bo, "Second", null);
		LoginManager.loginUser = null;
		Dialog dialog = open();
		ListView list = topicsTab(dialog, 2);
		assertTrue(ItemAdapter.from(list).getItem(0) instanceof TopicSummaryAdapter);
		ViewGroup buttons = (ViewGroup) ((CommunityTopicListPage) currentPage()).getTitleBar()
				.findViewById(R.id.lanvotec_title_addbutton);
		// the display-mode toggle and the search
		assertEquals(2, buttons.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((ImageView) buttons.getChildAt(i).findViewById(R.id.kt_icon)).getDrawable());
		}

		click(buttons.getChildAt(0));
		final ListView cards = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(cards).getItem(0) instanceof TopicAdapter;
			}
		});
		assertTrue(ItemAdapter.from(cards).getItem(1) instanceof TopicAdapter);
		assertEquals(2, ((android.graphics.drawable.LevelListDrawable) ((ImageView) buttons.getChildAt(0)
				.findViewById(R.id.kt_icon)).getDrawable()).getLevel());

		click(buttons.getChildAt(1));
		awaitPage(com.elmetia.core.page.SearchTabPage.class);
	}
}
