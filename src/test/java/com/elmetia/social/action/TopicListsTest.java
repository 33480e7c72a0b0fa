/*
 * Robolectric UI tests for the window's topic lists: the hot page, the topics tab's categories and
 * following tab, collections and recently viewed topics and players. Each test first starts the
 * game and seeds players, topics, highlights, follows or collections through TopicApi and the
 * SdkServer helpers, with LoginManager.loginUser naming the acting player. Then it opens the
 * window and drives it by clicks. Loads are asynchronous, so every check polls with waitFor
 * through rows, hot or TopicPageTest's helpers before asserting. setUp starts a fresh server per
 * test, and tearDown hands it to TopicPageTest.reset so no window, server or static state reaches
 * the next test.
 */
package com.elmetia.social.action;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.jpeg;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.shows;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static com.elmetia.social.action.TopicPageTest.awaitTopic;
import static com.elmetia.social.action.TopicPageTest.logIn;
import static com.elmetia.social.action.TopicPageTest.menu;
import static com.elmetia.social.action.TopicPageTest.post;
import static com.elmetia.social.action.TopicPageTest.reply;
import static com.elmetia.social.action.TopicPageTest.row;
import static com.elmetia.social.action.TopicPageTest.topicsTab;
import static com.elmetia.social.action.TopicPageTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.hot.HotPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CollectionItem;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.profile.settings.RecentTopicsPage;
import com.elmetia.profile.settings.RecentUsersPage;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.profile.settings.RecentViewedPage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.SdkServer;
import standin.Topics;

/**
 * The topic lists of the window: the hot page, the topics tab's categories and following tab,
 * the collections and the recently viewed topics.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicListsTest {
	/**
	 * Opaque ARGB blue. jpeg encodes collection covers in it and shows checks the cover against
	 * it, so both sides must use this one constant.
	 */
	private static final int BLUE = 0xff0000ff;

	/**
	 * Replaced in every setUp and stopped through reset in tearDown; Topics.of(server) seeds
	 * manager permissions and collections into this instance.
	 */
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		// Must run after each test: the window, the server and several statics outlive the test
		// object, and without this the next test would start on an old window or old permissions.
		TopicPageTest.reset(server);
	}

	/** Waits until the list shows that many rows. */
	static ListView rows(final ListView list, final int count) throws Exception {
		// The adapter is null-checked before its count is read, because the list may have no
		// adapter until its first answer is applied. The wait ends only on an exact count: 3 rows
		// while 2 are expected keeps it polling.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == count;
			}
		});
		// Repeats the condition as an assertion so a mismatch is reported with both numbers.
		assertEquals(count, ItemAdapter.from(list).getCount());
		return list;
	}

	/** The hot page, once its answer is shown. */
	static HotPage hot() throws Exception {
		final HotPage hot = awaitPage(HotPage.class);
		// Both a non-empty category list and a visible content view are required, so callers read
		// the page only after its answer has been applied to it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hot.categories.size() > 0 && hot.contentView.getVisibility() == View.VISIBLE;
			}
		});
		return hot;
	}

	@Test
	public void theHotPageListsEveryHighlightedTopicAndShowsTheMostInfluentialPlayers() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		long second = post(bo, "Second", null);
		post(bo, "Third", null);
		// Grants topic_highlight for 1, the same value passed first to highlightTopic below. The
		// highlight calls depend on it and check their outcome with ok().
		Topics.of(server).setManager(1, "topic_highlight");
		// Only First and Second are highlighted and Third is not, which is why the recommended
		// list later holds exactly two rows.
		for (long id : new long[] { first, second }) {
			Outcome highlighted = new Outcome();
			TopicApi.highlightTopic("1", String.valueOf(id), highlighted);
			highlighted.ok();
		}
		User ann = register("ann");
		// Likes and replies need a logged-in player, so loginUser is switched to ann, then to bo
		// for the like on ann's reply. It is cleared before open so the window is browsed logged
		// out.
		LoginManager.loginUser = ann;
		TopicApi.likeTopic(String.valueOf(first), new Outcome());
		long nice = reply(ann, second, "Nice");
		LoginManager.loginUser = bo;
		Outcome liked = new Outcome();
		TopicApi.likeReply(nice, second, liked);
		liked.ok();
		LoginManager.loginUser = null;

		open();
		HotPage hot = hot();
		// bo: three topics, one liked; ann: a reply, liked
		ViewGroup influencers = (ViewGroup) hot.getRootView().findViewById(R.id.kt_hot_top_influencers_ll);
		assertEquals(View.VISIBLE, hot.getRootView().findViewById(R.id.lanvotec_hot_top_influencers_layout).getVisibility());
		// Exactly two influencer rows are expected, bo's before ann's, and only bo's row carries
		// the influence label checked here.
		assertEquals(2, influencers.getChildCount());
		assertNotNull(findText(influencers.getChildAt(0), "bo"));
		assertNotNull(findText(influencers.getChildAt(0), "Influence 31"));
		assertNotNull(findText(influencers.getChildAt(1), "ann"));

		click(hot.getRootView().findViewById(R.id.lanvotec_hot_recommended_topic_more_layout));
		RecommendedTopicsPage all = awaitPage(RecommendedTopicsPage.class);
		ListView list = rows((ListView) all.getRootView().findViewById(R.id.lanvotec_topic_listview), 2);
		// Row 0 is Second although First was posted earlier, so the recommended list is not in
		// posting order. Clicking First must then open First's own topic page.
		assertEquals(second, ((com.elmetia.model.Topic) ItemAdapter.from(list).getItem(0).getData()).topicId);
		clickText(list, "First");
		assertEquals(first, awaitTopic().topic.topicId);
	}

	@Test
	public void aCategoryChosenOnTheTopicsTabListsItsTopicsUnderItsName() throws Exception {
		startGame();
		LoginManager.loginUser = register("bo");
		// Topic 1 goes into category 1 and Topic 2 into category 2. The menu choices Strategy and
		// General below must each narrow the list to exactly that one topic.
		for (int category = 1; category <= 2; category++) {
			Outcome created = new Outcome();
			TopicApi.createTopic("Topic " + category, "text", category, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
			created.ok();
		}
		LoginManager.loginUser = null;
		Dialog dialog = open();
		// Before any choice, both topics show under the first tab, which is labelled All topics.
		ListView list = topicsTab(dialog, 2);
		CommunityTopicListPage topics = (CommunityTopicListPage) currentPage();
		View tab = topics.tabView.getItemView(0);
		assertNotNull(findText(tab, "All topics"));

		// Clicking the first tab opens the category popup; once a category is chosen, the tab
		// takes that category's name in place of All topics.
		click(tab);
		menu("Strategy");
		rows(list, 1);
		waitForText(list, "Topic 2");
		assertNotNull(findText(topics.tabView.getItemView(0), "Strategy"));

		click(topics.tabView.getItemView(0));
		menu("General");
		rows(list, 1);
		waitForText(list, "Topic 1");
		assertNotNull(findText(topics.tabView.getItemView(0), "General"));
		assertNull(findText(topics.tabView, "All topics"));
	}

	@Test
	public void theFollowingTabRecommendsPlayersThenListsTheTopicsOfThoseFollowed() throws Exception {
		startGame();
		User bo = register("bo");
		post(bo, "First", null);
		User cy = register("cy");
		post(cy, "Second", null);
		User ann = register("ann");
		// ann logs in through the SDK's login rather than by setting loginUser, and the follow
		// below is made as her.
		logIn("ann");
		Dialog dialog = open();
		topicsTab(dialog, 2);
		CommunityTopicListPage topics = (CommunityTopicListPage) currentPage();
		click(topics.tabView.getItemView(1));
		// The second tab first lists recommended players, two here, each row with a Follow button
		// that turns into Following once the follow succeeds.
		ListView players = rows((ListView) dialog.findViewById(R.id.lanvotec_following_listview), 2);
		clickText(row(players, "bo"), "Follow");
		waitForText(row(players, "bo"), "Following");
		// The follow is checked on the server side through Accounts.follows, not only in the row's
		// text.
		assertEquals(1, standin.Accounts.follows(ann.userId).size());
		// Switching to the first tab and back makes the following tab reload; with one follow it
		// is awaited to show FollowingTopicsController instead of the players.
		click(topics.tabView.getItemView(0));
		click(topics.tabView.getItemView(1));
		final FollowTabController following = (FollowTabController) topics.getContentContainer().getCurrentPage();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return following.subController.getCurrentPage() instanceof FollowingTopicsController
						&& findText(((FollowingTopicsController) following.subController.getCurrentPage()).listView, "First") != null;
			}
		});
		// One row, bo's First; cy's Second stays out because only bo is followed.
		ListView followed = rows(((FollowingTopicsController) following.subController.getCurrentPage()).listView, 1);
		assertNotNull(findText(followed, "First"));
		assertNull(findText(followed, "Second"));
	}

	@Test
	public void theMeTabListsTheTopicsAndPlayersViewedLatelyNewestFirst() throws Exception {
		startGame();
		User bo = register("bo");
		post(bo, "First", null);
		post(register("cy"), "Second", null);
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		// Each topic is opened from the list and left with the title bar's left button, so First
		// is viewed before Second.
		for (String title : new String[] { "First", "Second" }) {
			clickText(topicsTab(dialog, 2), title);
			click(awaitTopic().getRootView().findViewById(R.id.lanvotec_simpletitlebar_left));
		}
		// Tab 4 is the profile. Its list fills asynchronously, so more than one row is awaited
		// before looking for Recently viewed.
		final ProfileController me = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return me.listView.getCount() > 1;
			}
		});
		waitForText(me.listView, "Recently viewed");
		click(row(me.listView, "Recently viewed"));
		RecentViewedPage recent = awaitPage(RecentViewedPage.class);
		ListView topics = rows(((RecentTopicsPage) recent.contentManager.getCurrentPage()).listView, 2);
		// Newest first: Second, viewed last, is child 0.
		assertNotNull(findText(topics.getChildAt(0), "Second"));
		clickText(topics, "First");
		TopicPage first = awaitTopic();
		assertEquals("First", first.topic.title);
		// its author's profile, from the avatar
		click(first.replyAdapter.getView().findViewById(R.id.kt_item_avatar));
		UserProfilePage profile = awaitPage(UserProfilePage.class);
		waitForText(profile.getRootView(), "bo");
		// Two backs: from the profile to the topic page, then from the topic page to the recently
		// viewed page, which is awaited again.
		pressBack(dialog);
		pressBack(dialog);
		recent = awaitPage(RecentViewedPage.class);
		// The second tab lists viewed players; one row, bo, is expected, and clicking it opens his
		// profile.
		click(recent.tabView.getItemView(1));
		ListView players = rows(((RecentUsersPage) recent.contentManager.getCurrentPage()).listView, 1);
		clickText(players, "bo");
		waitForText(awaitPage(UserProfilePage.class).getRootView(), "bo");
	}

	@Test
	public void theHotPageShowsTwoCollectionsAndSeeAllListsEachOfThem() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		// Three collections, each holding First, with a 90 by 30 blue cover.
		for (int i = 1; i <= 3; i++) {
			Topics.of(server).addCollection("Collection " + i, "About " + i, jpeg(BLUE, 90, 30), first);
		}
		LoginManager.loginUser = null;
		open();
		HotPage hot = hot();
		ListView section = rows((ListView) hot.getRootView().findViewById(R.id.lanvotec_hot_collections_layout)
				.findViewById(R.id.lanvotec_topic_listview), 2);
		// The hot section holds only two rows, so Collection 3 is missing there and is reached
		// through See all, which lists all three.
		assertNull(findText(section, "Collection 3"));
		clickText(section, "See all");
		CollectionsController all = awaitPage(CollectionsController.class);
		ListView list = rows((ListView) all.getRootView().findViewById(R.id.lanvotec_topic_listview), 3);
		clickText(list, "Collection 3");
		CollectionsDetailController one = awaitPage(CollectionsDetailController.class);
		waitForText(one.getRootView(), "About 3");
	}

	@Test
	public void aCollectionShowsItsCoverTextAndTopicsWhichOpen() throws Exception {
		startGame();
		User bo = register("bo");
		long first = post(bo, "First", null);
		long second = post(bo, "Second", null);
		String id = Topics.of(server).addCollection("Best of", "Two topics", jpeg(BLUE, 90, 30), first, second);
		// A second collection with no topics makes the hot section exactly two rows; with no third
		// collection, no See all entry is shown.
		Topics.of(server).addCollection("Other", "None", jpeg(BLUE, 90, 30));
		LoginManager.loginUser = null;
		open();
		HotPage hot = hot();
		ListView section = rows((ListView) hot.getRootView().findViewById(R.id.lanvotec_hot_collections_layout)
				.findViewById(R.id.lanvotec_topic_listview), 2);
		assertNull(findText(section, "See all"));
		clickText(section, "Best of");
		final CollectionsDetailController page = awaitPage(CollectionsDetailController.class);
		ListView topics = rows((ListView) page.getRootView().findViewById(R.id.lanvotec_collections_listview), 2);
		waitForText(page.getRootView(), "Two topics");
		// The cover loads asynchronously, so it is polled until the image view shows blue, then
		// asserted once more.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows((ImageView) page.getRootView().findViewById(R.id.kt_item_image), BLUE);
			}
		});
		assertTrue(shows((ImageView) page.getRootView().findViewById(R.id.kt_item_image), BLUE));
		// row scrolls Second into view before clickText, since rows off screen have no views to
		// click.
		row(topics, "Second");
		clickText(topics, "Second");
		assertEquals(second, awaitTopic().topic.topicId);
		Outcome viewed = new Outcome();
		// The collection is read back through the API after the page was shown, and its viewCount
		// is expected to be 2.
		TopicApi.getCollectionDetail(id, viewed);
		assertEquals(2, ((CollectionItem) viewed.ok()).viewCount);
	}
}
