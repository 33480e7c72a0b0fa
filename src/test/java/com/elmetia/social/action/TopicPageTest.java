/*
 * Robolectric UI tests of the topic page, plus the static helpers that TopicListsTest also uses.
 * The helpers seed data through TopicApi while LoginManager.loginUser names the acting player. The
 * tests then open the window, navigate with clicks and back presses, and poll with waitFor until
 * asynchronous loads show. reset must run after every test, because the window, the server and
 * statics such as VoteItem.inputLocked, PermissionManager and ShadowToast outlive it. row and
 * waitForText scroll a ListView position by position, because only rows that are laid out exist as
 * child views to search.
 */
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
import static com.elmetia.open.GameWindow.scroll;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import com.elmetia.collection.TopicDetailItem;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Reply;
import com.elmetia.pagination.TopicReplyPagination;
import java.util.List;
import java.util.Map;
import com.elmetia.core.ListItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.Topics;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.adapter.VoteItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.PermissionManager;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class TopicPageTest {
	/**
	 * Opaque ARGB red and green. Images are encoded in these colours by jpeg and checked with
	 * shows, so the topic image (red) is told apart from the avatar (green) by colour alone.
	 */
	private static final int RED = 0xffff0000;
	private static final int GREEN = 0xff00ff00;

	/**
	 * Replaced in each setUp and passed to reset, which stops it.
	 */
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		reset(server);
	}

	/** Closes the window and forgets what the topic jobs of a test changed. */
	static void reset(SdkServer server) {
		// Called by both test classes' tearDown. Closing the window and stopping the server first
		// keeps a later test from finding the old window on top.
		GameWindow.reset();
		server.stop();
		// These statics belong to no test instance: a moderator role, a permission or a locked
		// vote input set in one test would otherwise leak into the next.
		VoteItem.inputLocked = false;
		PermissionManager.role = 0;
		PermissionManager.permissions.clear();
		// Clears recorded toasts so waitForToast cannot match a toast from an earlier test.
		ShadowToast.reset();
	}

	/** The player posts a topic through the SDK's API, with one image when one is given. */
	static long post(User player, String title, byte[] image) throws Exception {
		// Leaves LoginManager.loginUser set to the player; callers that browse logged out or as
		// someone else set it again afterwards.
		LoginManager.loginUser = player;
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		if (image != null) {
			images.add(image);
		}
		Outcome created = new Outcome();
		// Always category 0 and one packed value, 64 << 16 | 48, whether or not an image is given.
		// The new id is read from the topic_id field of the JSON answer.
		TopicApi.createTopic(title, "Text of " + title, 0, images, Arrays.asList(64 << 16 | 48), created);
		return ((JSONObject) created.ok()).getLong("topic_id");
	}

	/** Opens the topics tab and waits for its rows. */
	static ListView topicsTab(Dialog dialog, final int rows) throws Exception {
		// Tab 1 is the topics tab. The condition needs more child views than rows: for 2 rows at
		// least 3 children must be laid out, so rows are on screen and clickable, not only in the
		// adapter.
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

	/** Logs the registered player in through the SDK's login, as the game does. */
	static void logIn(String name) throws Exception {
		// A one-element array lets the anonymous listener write the result, since captured locals
		// must be final. It stays false on a failed login, so waitFor keeps polling instead of
		// passing.
		final boolean[] done = new boolean[1];
		LoginManager.loginWithUsername(name, "secret1", new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				done[0] = success;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		// Confirms the login took effect before the caller opens the window.
		assertTrue(LoginManager.isLoggedIn());
	}

	/** Opens the topic of that title from the topics tab, which shows that many rows. */
	static TopicPage openTopic(Dialog dialog, String title, int rows) throws Exception {
		// rows is the count the topics tab must show first, so the title is clicked only after the
		// list has settled.
		clickText(topicsTab(dialog, rows), title);
		return awaitTopic();
	}

	/** Waits for the topic page on top to show its topic and replies. */
	static TopicPage awaitTopic() throws Exception {
		final TopicPage page = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Visible content alone is not enough; replyItems must also be set, so callers can
				// read replies and the header adapter right away.
				return page.contentView.getVisibility() == View.VISIBLE && page.replyItems != null;
			}
		});
		assertNotNull(page.replyItems);
		return page;
	}

	/** Goes back to the topic page, which reloads its topic and replies then. */
	static TopicPage backToTopic(Dialog dialog, final TopicPage page) throws Exception {
		// The old topic and reply list are captured before going back. The wait ends only when
		// both fields hold new objects, proving the page reloaded instead of showing its earlier
		// data.
		final Topic topic = page.topic;
		final List<ListItem> replies = page.replyItems;
		pressBack(dialog);
		// Going back must reveal this same page instance, not a new one.
		assertSame(page, awaitTopic());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.topic != topic && page.replyItems != replies;
			}
		});
		return page;
	}

	/** Clicks the item of that title in the popup menu shown. */
	static void menu(String title) {
		// Uses the popup held by PopupMenuHelper, so a menu must already have been opened by a
		// click.
		clickText(PopupMenuHelper.popup.getContentView(), title);
	}

	/** Clicks the button of that text in the dialog shown last (a confirmation). */
	static void confirm(String button) {
		// Searches the decor view of the latest dialog, which must be the confirmation just
		// raised.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
	}

	/** The row of the list that shows the text, scrolled to. */
	public static View row(ListView list, String text) throws Exception {
		// looked for until the list holds it (for at most 10 s), and taken as just seen
		View row = null;
		for (long end = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Each pass scrolls through every position until the text turns up, since rows off
			// screen have no views. The outer loop retries every 10 ms while the adapter is still
			// filling.
			for (int i = 0; i < list.getCount() && findText(list, text) == null; i++) {
				scroll(list, i);
			}
			row = findText(list, text);
		}
		assertNotNull("no " + text, row);
		// findText returns the view that holds the text, which may be nested inside the row.
		// Walking up to the list's direct child gives the whole row, so callers can find its own
		// buttons, such as kt_like or kt_item_menu.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	/**
	 * Waits until the text is found under root. For a ListView, each poll scrolls down position by
	 * position, because only laid-out rows can be searched. The final assertion names the missing
	 * text.
	 */
	static void waitForText(final View root, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// a list is scrolled row by row, as a user looks down it
				if (root instanceof ListView && findText(root, text) == null) {
					ListView list = (ListView) root;
					for (int i = 0; i < list.getCount() && findText(root, text) == null; i++) {
						scroll(list, i);
					}
				}
				return findText(root, text) != null;
			}
		});
		assertNotNull("no " + text, findText(root, text));
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast counts, so an earlier toast with the same text no longer
				// matches once a newer one is shown.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTopicIsLikedAndFavoritedFromItsPageByALoggedInPlayer() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		post(bo, "Second", null);
		LoginManager.loginUser = null;
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 2);
		// logged out, a like asks for the login and sends nothing
		click(page.replyAdapter.likeButton.getView());
		// The login page opening, with liked still false, shows that no like was sent.
		awaitPage(LoginLandingPage.class);
		assertFalse(page.topic.liked);

		// Setting loginUser directly, then going back, makes the page reload the topic as ann, so
		// the buttons now act for her.
		LoginManager.loginUser = register("ann");
		final TopicPage topic = backToTopic(dialog, page);
		click(topic.replyAdapter.likeButton.getView());
		click(topic.replyAdapter.favoriteButton.getView());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return topic.topic.liked && topic.topic.favorited;
			}
		});
		assertTrue(topic.replyAdapter.likeButton.getView().isSelected());
		assertTrue(topic.replyAdapter.favoriteButton.getView().isSelected());
		// The counts are read from the server through detail, not from the page, so the like and
		// the favorite must have reached it.
		Topic kept = detail(first);
		assertEquals(1, kept.likeCount);
		assertEquals(1, kept.favoriteCount);

		// taken back
		click(topic.replyAdapter.likeButton.getView());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !topic.topic.liked;
			}
		});
		assertFalse(topic.replyAdapter.likeButton.getView().isSelected());
		// Taking the like back must bring the server's count from 1 to 0.
		assertEquals(0, detail(first).likeCount);
		// the second topic, from the list
		click(topic.getRootView().findViewById(R.id.lanvotec_simpletitlebar_left));
		// Leaving by the title bar's left button returns to the list, where Second is opened from
		// two rows.
		final TopicPage second = openTopic(dialog, "Second", 2);
		click(second.replyAdapter.favoriteButton.getView());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return second.topic.favorited;
			}
		});
		assertEquals(1, detail(second.topic.topicId).favoriteCount);
	}

	/** The topic as the stand-in keeps it. */
	static Topic detail(long topicId) {
		Outcome detail = new Outcome();
		// ok() returns the result for the cast, so this works only for a topic that still exists;
		// the deleted topic is checked through failure() instead.
		TopicApi.getTopicDetail(topicId, detail);
		return (Topic) detail.ok();
	}

	@Test
	public void aPollIsVotedFromItsTopicPageOnceAnOptionIsChosen() throws Exception {
		startGame();
		User bo = register("bo");
		long red = post(bo, "Red", jpeg(RED, 64, 48));
		long green = post(bo, "Green", jpeg(GREEN, 64, 48));
		long poll = post(bo, "Best colour", null);
		// The assertions below expect the counters in the order the topics are given here: index 0
		// for Red, index 1 for Green.
		Topics.of(server).addPoll(poll, true, 3600, red, green);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		// Three rows, because the two option topics are listed beside the poll.
		final TopicPage page = openTopic(dialog, "Best colour", 3);
		final TopicDetailItem header = page.replyAdapter;
		assertEquals("Vote now", header.voteText.getText().toString());
		assertNotNull(findText(header.voteList, "Red"));
		// nothing chosen yet: the vote button is off
		assertFalse(header.voteButton.isEnabled());

		clickText(header.voteList, "Green");
		// Choosing an option is what enables the vote button.
		assertTrue(header.voteButton.isEnabled());
		click(header.voteButton);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.topic.vote.voted;
			}
		});
		// Once voted, the text changes and the vote button's layout is gone. The server then
		// counts 1 in total: 0 for Red, 1 for Green, which is marked selected.
		assertEquals("Thanks for voting!", header.voteText.getText().toString());
		assertEquals(View.GONE, header.voteButtonLayout.getVisibility());
		Topic kept = detail(poll);
		assertEquals(1, kept.vote.total);
		assertEquals(0, kept.vote.counters.get(0).count);
		assertEquals(1, kept.vote.counters.get(1).count);
		assertTrue(kept.vote.counters.get(1).selected);
	}

	@Test
	public void aTopicIsReportedFromItsMenuOnceAReasonIsChosen() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		post(bo, "Second", null);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 2);
		// The title bar's first add button opens the topic's menu.
		click(((ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		// not the player's topic, and no moderator: only the report
		assertNull(findText(PopupMenuHelper.popup.getContentView(), "Delete"));
		assertNull(findText(PopupMenuHelper.popup.getContentView(), "Manage"));
		menu("Report");
		ReportSelectionHolder report = awaitPage(ReportSelectionHolder.class);
		View send = report.getRootView().findViewById(R.id.lanvotec_topic_reportbutton);
		assertFalse(send.isEnabled());
		clickText(report.classifyListView, "Abuse");
		assertTrue(send.isEnabled());
		click(send);
		awaitPage(TopicReportResultPage.class);
		// The report as the server received it: its type, its type_id (the topic's id) and rtype,
		// where the chosen Abuse arrives as abuse.
		Map<String, String> sent = Topics.of(server).reports.get(0);
		assertEquals("1", sent.get("type"));
		assertEquals(String.valueOf(first), sent.get("type_id"));
		assertEquals("abuse", sent.get("rtype"));
		assertTrue(detail(first).reported);
	}

	@Test
	public void aPlayerDeletesOnlyItsOwnTopicFromItsMenu() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		post(bo, "Second", null);
		// bo is logged in, so First is his own topic and the menu offers Delete.
		LoginManager.loginUser = bo;
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 2);
		click(((ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		menu("Delete");
		confirm("OK");
		awaitPage(CommunityTopicListPage.class);
		// After the delete, the list holds only Second.
		topicsTab(dialog, 1);
		Outcome gone = new Outcome();
		TopicApi.getTopicDetail(first, gone);
		// Fetching the deleted topic fails with 404.
		assertEquals(404, gone.failure());

		// another player's topic has no delete
		LoginManager.loginUser = register("ann");
		// One row now, so openTopic waits for a single row.
		page = openTopic(dialog, "Second", 1);
		click(((ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		assertNull(findText(PopupMenuHelper.popup.getContentView(), "Delete"));
	}

	@Test
	public void aModeratorLocksATopicFromItsMenuAndNoOneCanReplyThen() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		post(bo, "Second", null);
		// With these permissions set for 1, the menu of the logged-in player mod is expected to
		// offer Manage.
		Topics.of(server).setManager(1, "topic_lock", "topic_unlock");
		LoginManager.loginUser = register("mod");
		Dialog dialog = open();
		final TopicPage page = openTopic(dialog, "First", 2);
		// kt_quick_action is the reply button in the dialog. It is kept so that, after the lock,
		// the test can check it lost its click listener.
		View reply = dialog.getWindow().getDecorView().findViewById(R.id.kt_quick_action);
		assertEquals(View.VISIBLE, reply.getVisibility());
		click(((ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		menu("Manage");
		TopicManagePage manage = awaitPage(TopicManagePage.class);
		waitForText(manage.getRootView(), "Lock");
		clickText(manage.getRootView(), "Lock");
		confirm("OK");
		waitForToast("Updated.");
		assertTrue(detail(first).locked);

		// Going back reloads the page, so it is polled until its topic shows locked.
		pressBack(dialog);
		awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.topic.locked;
			}
		});
		assertEquals("[Locked]", page.replyAdapter.timeView.getText().toString());
		assertFalse(reply.hasOnClickListeners());
	}

	/**
	 * Runs with Robolectric's native graphics, so text is measured with real glyph widths, which
	 * tap needs to touch a given character.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLinkInATopicsTextOpensTheTopicCollectionOrAddressItLeadsTo() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		String collection = Topics.of(server).addCollection("Best of", "One topic", jpeg(GREEN, 90, 30), first);
		// The text holds three links: a topic address on the server, an external address, and a
		// collection address on the server. Each is tapped by its character offset.
		String text = "See " + server.address() + "/topic/" + first + " or http://example.com/a in "
				+ server.address() + "/collection/" + collection;
		Outcome created = new Outcome();
		TopicApi.createTopic("Second", text, 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		created.ok();
		LoginManager.loginUser = null;
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "Second", 2);
		TextView content = (TextView) page.replyAdapter.getView().findViewById(R.id.kt_item_content);
		assertEquals(text, content.getText().toString());

		// Two characters into example lands inside the external link. It starts an ACTION_VIEW
		// intent with that address, and the page stays on top.
		tap(content, text.indexOf("example") + 2);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/a", browser.getDataString());
		assertSame(page, currentPage());

		tap(content, text.indexOf("/topic/"));
		final TopicPage second = page;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return currentPage() != second;
			}
		});
		TopicPage linked = awaitTopic();
		assertEquals(first, linked.topic.topicId);
		assertEquals("First", ((TextView) linked.replyAdapter.getView().findViewById(R.id.kt_item_topic_title)).getText().toString());

		click(linked.getRootView().findViewById(R.id.lanvotec_simpletitlebar_left));
		// Coming back shows the same page, so the content view captured earlier is still the one
		// tapped for the collection.
		assertSame(page, awaitTopic());
		tap(content, text.indexOf("/collection/"));
		waitForText(awaitPage(CollectionsDetailController.class).getRootView(), "One topic");
	}

	/** Taps the text view where its character at that offset is. */
	static void tap(TextView view, int offset) {
		Layout layout = view.getLayout();
		// x is the midpoint between the character's horizontal position and the next one's, y the
		// middle of its line, each shifted by the total padding. For example, a character at 100
		// with the next at 110 and left padding 8 gives x = 8 + 105 = 113.
		int line = layout.getLineForOffset(offset);
		float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at one point, 50 ms apart, make a tap; idle then runs what the tap
		// posted, such as opening a page.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void aReplyIsSentFromTheTopicPageAndAnEmptyOneIsRefused() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		post(bo, "Second", null);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		final TopicPage page = openTopic(dialog, "First", 2);
		click(dialog.getWindow().getDecorView().findViewById(R.id.kt_quick_action));
		PublishPage publish = awaitPage(PublishPage.class);
		// Sending with no content shows a toast and keeps the publish page on top.
		click(publish.getRootView().findViewById(R.id.kt_publish_send));
		assertEquals("Please enter some content.", ShadowToast.getTextOfLatestToast());
		assertSame(publish, currentPage());

		publish.contentText.setText("My reply");
		click(publish.getRootView().findViewById(R.id.kt_publish_send));
		// A real send returns to the topic page, which then lists the new reply.
		awaitPage(TopicPage.class);
		waitForToast("Topic posted.");
		ListView replies = (ListView) page.getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
		waitForText(replies, "My reply");
		Outcome listed = new Outcome();
		// Reads the first page of replies back; item 0 is expected to be the reply just sent.
		TopicApi.getReplies(first, 0, 10, 0, listed);
		assertEquals("My reply", ((Reply) ((ListResponseSpec) listed.ok()).getItems().get(0)).content);
	}

	/** The replies of the topic page, once it shows that many. */
	static ListView replies(final TopicPage page, final int count) throws Exception {
		// Polls the page's own replyItems, not the list's views, then returns the list for row
		// lookups.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.replyItems.size() == count;
			}
		});
		assertEquals(count, page.replyItems.size());
		return (ListView) page.getRootView().findViewById(R.id.lanvotec_topicrepley_listview);
	}

	/** The player replies to the topic through the SDK's API. */
	public static long reply(User player, long topicId, String text, byte[]... photos) throws Exception {
		// Leaves loginUser set to the player. The new reply's id is taken from the first item of
		// the pagination the API returns.
		LoginManager.loginUser = player;
		Outcome reply = new Outcome();
		TopicApi.createReply(text, new ArrayList<byte[]>(Arrays.asList(photos)), topicId, reply);
		return ((Reply) ((TopicReplyPagination) reply.ok()).getItems().get(0)).replyId;
	}

	@Test
	public void aReplyIsLikedAndTheLikeTakenBackFromItsRow() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		long nice = reply(bo, first, "Nice");
		reply(bo, first, "Cool");
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 1);
		ListView replies = replies(page, 2);
		// kt_like is also a TextView showing the like count, which reads 1 after the click.
		final View like = row(replies, "Nice").findViewById(R.id.kt_like);
		click(like);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return like.isSelected();
			}
		});
		assertEquals("1", ((TextView) like).getText().toString());
		assertEquals(1, likes(first, nice));
		// A second click on the same row takes the like back; the server's count goes from 1 to 0.
		click(row(replies, "Nice").findViewById(R.id.kt_like));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !like.isSelected();
			}
		});
		assertEquals(0, likes(first, nice));
	}

	/** How many likes the stand-in counts for the reply. */
	static int likes(long topicId, long replyId) {
		// Searches only the first page of replies. -1 means the reply is not there, which the
		// delete tests use as proof that it is gone.
		Outcome listed = new Outcome();
		TopicApi.getReplies(topicId, 0, 10, 0, listed);
		for (Object reply : ((ListResponseSpec) listed.ok()).getItems()) {
			if (((Reply) reply).replyId == replyId) {
				return ((Reply) reply).likeCount;
			}
		}
		return -1;
	}

	@Test
	public void aReplyIsAnsweredTwiceFromItsThreadAndABlankAnswerIsNotSent() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		// Both replies carry red and green photos, which showsPhotos later checks at each thread's
		// head.
		long nice = reply(bo, first, "Nice", photos());
		long mine = reply(register("ann"), first, "Mine", photos());
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 1);
		ListView replies = replies(page, 2);
		click(row(replies, "Nice").findViewById(R.id.kt_reply_imageview));
		final SubReplyPage thread = awaitPage(SubReplyPage.class);
		showsPhotos(thread.headerView);
		ListView answers = (ListView) thread.getRootView().findViewById(R.id.kt_sub_reply_listview);
		View send = thread.getRootView().findViewById(R.id.kt_sub_replay_publish);
		assertTrue(thread.replyEditor.inputField.isShown());
		// Spaces only count as blank: the input stays shown, meaning nothing was sent.
		thread.replyEditor.inputField.setText("   ");
		click(send);
		assertTrue(thread.replyEditor.inputField.isShown());

		thread.replyEditor.inputField.setText("One");
		click(send);
		// Answers are listed as name: text, here from ann, who is still logged in after her reply
		// was posted.
		waitForText(answers, "ann: One");
		// the bar hides once sent, and the reply's answer button brings it back
		assertFalse(thread.replyEditor.inputField.isShown());
		click(thread.headerView.findViewById(R.id.kt_sub_replay));
		assertTrue(thread.replyEditor.inputField.isShown());
		thread.replyEditor.inputField.setText("Two");
		click(send);
		waitForText(answers, "ann: Two");
		Outcome listed = new Outcome();
		TopicApi.getReplyAnswers(nice, 0, 10, listed);
		// The server holds both answers, One and Two, under Nice.
		assertEquals(2, ((ListResponseSpec) listed.ok()).getItems().size());

		// the player's own reply, with photos too, is deleted from its thread
		page = backToTopic(dialog, page);
		click(row(replies(page, 2), "Mine").findViewById(R.id.kt_reply_imageview));
		SubReplyPage own = awaitPage(SubReplyPage.class);
		showsPhotos(own.headerView);
		click(own.headerView.findViewById(R.id.kt_item_menu));
		menu("Delete");
		confirm("OK");
		// After the delete, the thread closes back to the same topic page, whose list then drops
		// to one reply.
		assertSame(page, awaitTopic());
		replies(page, 1);
		assertEquals(-1, likes(first, mine));
	}

	/** Two photos, red and green, as a reply carries them. */
	public static byte[][] photos() {
		return new byte[][] { jpeg(RED, 64, 48), jpeg(GREEN, 64, 48) };
	}

	/** Waits for the reply at the head of a thread to show its two photos, red and green. */
	public static void showsPhotos(View header) throws Exception {
		final GridView photos = (GridView) header.findViewById(R.id.kt_item_images);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Needs the grid shown with exactly two children, each image view showing its
				// colour in order: red first, then green.
				return photos.isShown() && photos.getChildCount() == 2
						&& shows((ImageView) photos.getChildAt(0).findViewById(R.id.lanvotec_adapter_item_sourceImageView), RED)
						&& shows((ImageView) photos.getChildAt(1).findViewById(R.id.lanvotec_adapter_item_sourceImageView), GREEN);
			}
		});
		assertEquals(2, photos.getChildCount());
	}

	@Test
	public void aReplysMenuReportsAnotherPlayersReplyAndDeletesTheOwnOne() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		long nice = reply(bo, first, "Nice");
		User ann = register("ann");
		long mine = reply(ann, first, "Mine");
		Dialog dialog = open();
		TopicPage page = openTopic(dialog, "First", 1);
		ListView replies = replies(page, 2);
		click(row(replies, "Nice").findViewById(R.id.kt_item_menu));
		// reply(ann, ...) leaves ann logged in, so Nice, bo's reply, offers no Delete, while her
		// own Mine does.
		assertNull(findText(PopupMenuHelper.popup.getContentView(), "Delete"));
		menu("Report");
		ReportSelectionHolder report = awaitPage(ReportSelectionHolder.class);
		clickText(report.classifyListView, "Spam");
		click(report.getRootView().findViewById(R.id.lanvotec_topic_reportbutton));
		awaitPage(TopicReportResultPage.class);
		// The report reached the server with Nice's id as its type_id.
		assertEquals(String.valueOf(nice), Topics.of(server).reports.get(0).get("type_id"));
		assertEquals("3", Topics.of(server).reports.get(0).get("type"));

		page = backToTopic(dialog, page);
		replies = replies(page, 2);
		click(row(replies, "Mine").findViewById(R.id.kt_item_menu));
		menu("Delete");
		confirm("OK");
		replies(page, 1);
		assertEquals(-1, likes(first, mine));
	}

	@Test
	public void repliesToMeOpenTheirThreadsWhereThePlayerAnswers() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		User ann = register("ann");
		long hers = post(ann, "Hers", null);
		reply(ann, first, "Nice", photos());
		long mine = reply(bo, hers, "Mine", photos());
		LoginManager.loginUser = ann;
		Outcome answered = new Outcome();
		// ann answers bo's reply Mine, so bo has two notices: ann's reply Nice on his topic First,
		// and this answer, Sure.
		TopicApi.createReplyAnswer(mine, "Sure", 0, answered);
		answered.ok();
		// bo logs in through the SDK's login, so the profile tab lists his notices.
		logIn("bo");
		Dialog dialog = open();
		final ProfileController me = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return me.listView.getCount() > 1;
			}
		});
		waitForText(me.listView, "Replies to me");
		click(row(me.listView, "Replies to me"));
		ReplyPage notices = awaitPage(ReplyPage.class);
		ListView list = TopicListsTest.rows(notices.listView, 2);

		// a reply to the player's topic
		clickText(row(list, "Nice"), "Nice");
		SubReplyPage thread = awaitPage(SubReplyPage.class);
		showsPhotos(thread.headerView);
		thread.replyEditor.inputField.setText("Thanks");
		click(thread.getRootView().findViewById(R.id.kt_sub_replay_publish));
		waitForText(thread.getRootView().findViewById(R.id.kt_sub_reply_listview), "bo: Thanks");

		// an answer to the player's reply
		pressBack(dialog);
		// Back on the notice list, which is waited on again for its two rows before Sure is
		// clicked.
		clickText(row(TopicListsTest.rows(awaitPage(ReplyPage.class).listView, 2), "Sure"), "Sure");
		// This SubReplyPage is the one in the profile.settings package, not the thread page opened
		// from a topic.
		com.elmetia.profile.settings.SubReplyPage answers = awaitPage(com.elmetia.profile.settings.SubReplyPage.class);
		waitForText(answers.replyListView, "ann: Sure");
		showsPhotos(answers.headerView);
		answers.inputController.inputField.setText("Ok");
		click(answers.getRootView().findViewById(R.id.kt_sub_replay_publish));
		// an answer to ann's answer, which the thread opened on
		waitForText(answers.replyListView, "bo: Reply ann Ok");
		Outcome listed = new Outcome();
		TopicApi.getReplyAnswers(mine, 0, 10, listed);
		// Mine now has two answers on the server: ann's Sure and bo's Ok.
		assertEquals(2, ((ListResponseSpec) listed.ok()).getItems().size());

		// the player's reply, at the head of the thread, is deleted there
		click(answers.headerView.findViewById(R.id.kt_item_menu));
		menu("Delete");
		confirm("OK");
		awaitPage(ReplyPage.class);
		// Deleting from the thread's header returns to the notice list and removes Mine from Hers.
		assertEquals(-1, likes(hers, mine));
	}
}
